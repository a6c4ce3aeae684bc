/*
 * Shows calendar widget theme previews in a RecyclerView, and the ThemeType passed by intent picks
 * the source: built-in system themes, backup files, shareable themes (the current widget instances
 * plus backups) or community themes fetched page by page. onCreate reads the widget id and type,
 * sets up the title, tabs and upload button, fills the one shared data list and attaches an
 * adapter to it. In community mode the tabs choose a sort order and reload the list, and scrolling
 * to the end loads further pages of ten. The upload button opens this same activity in UPLOAD mode
 * for a result, and onActivityResult parses the returned XML properties and uploads them. onPause
 * refreshes the widget once at once and again 200 ms later.
 */
package de.welnenor.android.calendar.Themes;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import de.welnenor.android.calendar.Backup.BackupManager;
import de.welnenor.android.calendar.Backup.BackupManagerImpl;
import de.welnenor.android.calendar.CalendarWidgetProvider;
import de.welnenor.android.calendar.Constants;
import de.welnenor.android.calendar.Purchase.InAppPurchaseManager;
import de.welnenor.android.calendar.Purchase.PurchaseCallback;
import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.SettingsManager;
import de.welnenor.android.calendar.Themes.ThemeRequests.GetThemesAsyncTask;
import de.welnenor.android.calendar.Themes.ThemeRequests.UploadThemeAsyncTask;
import de.welnenor.android.calendar.Themes.widget.configurations.BackupPreview;
import de.welnenor.android.calendar.Themes.widget.configurations.CommunityThemePreview;
import de.welnenor.android.calendar.Themes.widget.configurations.SystemPreview;
import de.welnenor.android.calendar.Themes.widget.configurations.WidgetPreview;
import de.welnenor.android.calendar.Utility;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ThemesExplorerActivity extends AppCompatActivity {

    /**
     * Request code for the upload chooser started from the community upload button; it must differ
     * from REQUEST_PURCHASE so onActivityResult can tell the two results apart.
     */
    private static int REQUEST_THEME_UPLOAD = 2;
    /**
     * Request code for a purchase result; on RESULT_OK the purchase state is refreshed and the
     * activity closes.
     */
    public static int REQUEST_PURCHASE = 1;
    /**
     * Intent extra key under which the upload result carries the chosen theme as an XML properties
     * string.
     */
    public static String REQUEST_THEME_UPLOAD_RESULT_PARAMETER = "result";

    /**
     * Reference to this activity, set at the start of onCreate, for the anonymous listeners and
     * callbacks below.
     */
    Activity activity;

    /**
     * Chooses which preview set onCreate loads and which title, tabs and button are shown; it
     * travels in the intent as a serializable enum.
     */
    public enum ThemeType {
        SYSTEM, BACKUPS, UPLOAD , COMMUNITY
    }
    /**
     * Extra key whose value is a ThemeType; with no such extra the activity keeps SYSTEM.
     */
    public static String EXTRA_THEME_TYPE = "de.welnenor.android.calendar.Themes.show." + "system" + ".themes";
    /**
     * Id of the widget being themed; stays 0 when the intent has no EXTRA_APPWIDGET_ID.
     */
    int appWidgetId;

    ThemeType themeType = ThemeType.SYSTEM;

    /**
     * One list shared by every adapter made here: the setup methods fill it, and the community
     * callbacks clear it or append to it.
     */
    List<WidgetPreview> data;

    ProgressBar progressBar;
    ImageButton fab;

    RecyclerView recyclerView;
    TabLayout tabLayout;

    /**
     * Sort key sent with each community request; the default "newest" matches tab 0 and orderIndex
     * 0, so tab 0 being selected at first does not reload.
     */
    String order = "newest";
    int orderIndex = 0;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_PURCHASE) {
            if (resultCode == Activity.RESULT_OK) {
                // Both callbacks are empty and finish() follows at once, so the activity closes
                // without waiting for the state update.
                new InAppPurchaseManager().updatePurchaseState(this, new PurchaseCallback() {
                    @Override
                    public void callback(int resultCode, int purchaseState) {

                    }

                    @Override
                    public void callback(int resultCode, String productId) {

                    }
                });
                finish();
            }
        }else if (requestCode == REQUEST_THEME_UPLOAD){
            // A closed chooser can return no intent at all, and then nothing is uploaded.
            if (data == null)
                return;

            if(!data.hasExtra(REQUEST_THEME_UPLOAD_RESULT_PARAMETER)){
                Toast.makeText(activity, activity.getString(R.string.action_upload_failed), Toast.LENGTH_LONG ).show();
                return;
            }

            // The extra is read as UTF-8 bytes and parsed with Properties.loadFromXML; a parse
            // error is only logged and leaves the properties empty, which the size check below
            // reports as a failed upload.
            Properties properties = new Properties();
            try {
                properties.loadFromXML( new ByteArrayInputStream( data.getStringExtra(REQUEST_THEME_UPLOAD_RESULT_PARAMETER).getBytes("UTF-8") ) );
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Empty properties, from a bad parse or an empty document, count as a failed upload
            // and no request is sent.
            if(properties.size()==0){
                Toast.makeText(activity, activity.getString(R.string.action_upload_failed), Toast.LENGTH_LONG ).show();
                return;
            }

            Toast.makeText(activity, activity.getString(R.string.action_upload_started), Toast.LENGTH_LONG ).show();
            // The upload runs in the background; its callback shows a success or failure toast
            // from the boolean it gets.
            new UploadThemeAsyncTask(activity, properties, new UploadThemeAsyncTask.Callback() {
                @Override
                public void callback(boolean success) {
                    Toast.makeText(activity, activity.getString(success ? R.string.action_upload_success : R.string.action_upload_failed), Toast.LENGTH_LONG ).show();
                }
            }).execute();

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;

        // Reads the widget id only when present, so appWidgetId otherwise keeps its default 0.
        if(getIntent().hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)){
            appWidgetId = getIntent().getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
        }

        if(getIntent().hasExtra(EXTRA_THEME_TYPE)){
            // The extra holds a serialized ThemeType and is cast back to the enum.
            themeType = (ThemeType) getIntent().getExtras().get(EXTRA_THEME_TYPE);
        }

        setContentView(R.layout.activity_themes_explorer);


        tabLayout = (TabLayout) findViewById(R.id.tablayout);
        // Tabs are hidden by default and shown again only for COMMUNITY, the one mode with sort
        // orders.
        tabLayout.setVisibility(View.GONE);

        if (themeType == ThemeType.BACKUPS)
            setTitle( R.string.backup_files_title);
        else if (themeType == ThemeType.UPLOAD)
            setTitle( R.string.title_upload);
        else if (themeType == ThemeType.COMMUNITY) {
            setTitle(R.string.community_themes_title);

            tabLayout.setVisibility(View.VISIBLE);
            tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {

                    // Reloads only when the position changes: with orderIndex 0, picking tab 2
                    // sets refresh true and order "popular", while picking tab 0 again changes
                    // nothing.
                    boolean refresh = orderIndex != tab.getPosition();

                    orderIndex = tab.getPosition();

                    // Positions 0 and 1 map to "newest" and "downloads"; any other position maps
                    // to "popular".
                    if (tab.getPosition() == 0)
                        order = "newest";
                    else if(tab.getPosition() == 1)
                        order = "downloads";
                    else
                        order = "popular";

                    // Reloads from the first page into the same data list, which also installs a
                    // fresh scroll listener.
                    if (refresh)
                        setupCommunityThemes(data);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
        }

        recyclerView = findViewById(R.id.recycler_view);

        progressBar = findViewById(R.id.progress_bar);
        // Hidden until a community request is running.
        progressBar.setVisibility(View.GONE);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // specify an adapter
        data = new ArrayList<WidgetPreview>();
        // The adapter wraps the same data list the setup calls below fill, so for the sync cases
        // it is already full when set at the end of onCreate; community data arrives later and is
        // shown by swapping in new adapters.
        RecyclerViewAdapter adapter = new RecyclerViewAdapter(this, appWidgetId, data);

        fab = findViewById(R.id.upload_fab);
        fab.setVisibility(View.GONE);
        if(themeType == ThemeType.BACKUPS) {
            setupDataForBackupFiles(data);

        }else if(themeType == ThemeType.UPLOAD) {
            setupSharableThemes(data);
            // Only the UPLOAD list tells the adapter its type; the other modes leave the adapter's
            // own default.
            adapter.setThemeType(ThemeType.UPLOAD);

        }else if(themeType == ThemeType.COMMUNITY){
            // The upload button is shown only in community mode, tinted white.
            fab.setVisibility(View.VISIBLE);
            fab.setColorFilter(Color.WHITE);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens this same activity in UPLOAD mode for the same widget; its result
                    // comes back to onActivityResult under REQUEST_THEME_UPLOAD.
                    Intent intent = new Intent(activity, ThemesExplorerActivity.class);
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    intent.putExtra(EXTRA_THEME_TYPE, ThemesExplorerActivity.ThemeType.UPLOAD);

                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                    activity.startActivityForResult( intent, REQUEST_THEME_UPLOAD );
                }
            });
            setupCommunityThemes(data);

        }else {
            setupDataForTheme(data);
        }


        recyclerView.setAdapter(adapter);

    }

    /**
     * Sets the given id on the preview, appends it and returns that id unchanged, so every preview
     * from one setup call gets the same id: in setupDataForTheme each entry gets -100.
     */
    private int addLayout(List<WidgetPreview> mData, WidgetPreview layout, int id){
        layout.setAppWidgetId(id);
        mData.add(layout);

        return id;
    }

    private void setupCommunityThemes(final List<WidgetPreview> data){

        // The Handler is made on the UI thread in onCreate or a tab listener, so the delayed
        // request and its view changes run on the main thread 200 ms later.
        final Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {

                progressBar.setVisibility(View.VISIBLE);

                // First request: page 0 with page size 10 in the current sort order.
                GetThemesAsyncTask tmp = new GetThemesAsyncTask(getApplicationContext(), order, 0, 10, new GetThemesAsyncTask.Callback() {
                    @Override
                    public void callback(List<WidgetPreview> list) {
                        progressBar.setVisibility(View.GONE);
                        // A null list means the request failed; the spinner is hidden and the
                        // current entries stay as they are.
                        if(list == null)
                            return;

                        // Clearing before adding replaces the old sort order's results instead of
                        // appending to them.
                        data.clear();
                        data.addAll(list);

                        fab.setVisibility(View.VISIBLE);
                        // A new adapter is made on each load; swapAdapter passes on the previous
                        // adapter's view cache.
                        swapAdapter( new RecyclerViewAdapter(activity, appWidgetId, data) );


                        // setOnScrollListener keeps only one listener, so each reload puts in a
                        // fresh one with page 1, loading false and allDataLoaded false for the new
                        // order.
                        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {

                            // State for paging: allDataLoaded stops further requests, loading
                            // blocks duplicate ones while a request is pending, and page is the
                            // next page index after the first (0).
                            boolean allDataLoaded = false;
                            boolean loading = false;
                            int page = 1;

                            @Override
                            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                super.onScrollStateChanged(recyclerView, newState);

                                // load the next page once the end of the list is reached
                                if (!allDataLoaded && !loading) {
                                    // canScrollVertically with a positive direction is false once
                                    // the list cannot scroll further down, meaning the user has
                                    // reached the last item.
                                    if ( !recyclerView.canScrollVertically(RecyclerView.VERTICAL)) {
                                        loading = true;


                                        progressBar.setVisibility(View.VISIBLE);

                                        GetThemesAsyncTask tmp = new GetThemesAsyncTask(getApplicationContext(), order, page, 10, new GetThemesAsyncTask.Callback() {
                                            @Override
                                            public void callback(List<WidgetPreview> list) {

                                                // The flag is cleared before the null check, so
                                                // after a failed page the next scroll to the end
                                                // sends the request again for the same page.
                                                loading = false;
                                                if(list == null)
                                                    return;

                                                // A short page marks the end: 7 results set
                                                // allDataLoaded and no more requests follow, while a
                                                // full page of 10 allows one more.
                                                if(list.size() < 10)
                                                    allDataLoaded = true;

                                                // Advances only after a page with data, so page 1 is
                                                // followed by page 2 and so on.
                                                page ++;
                                                progressBar.setVisibility(View.GONE);

                                                data.addAll(list);
                                                // Appends the page and rebuilds the adapter on the
                                                // same list, so the earlier entries stay at the top.
                                                swapAdapter(new RecyclerViewAdapter(activity, appWidgetId, data));

                                            }
                                        });
                                        tmp.execute();
                                    }
                                }
                            }
                        });
                    }
                });
                tmp.execute();
            }
        }, 200);
    }

    private void setupDataForBackupFiles(List<WidgetPreview> data){
        // Adds one BackupPreview per file returned by the backup manager, built from the file name
        // alone.
        BackupManagerImpl backupManager = new BackupManagerImpl(getApplicationContext(), SettingsManager.getInstance());

        // All backup previews share this one constant id, since addLayout returns it unchanged.
        int id = Constants.PREVIEW_WIDGET_ID_LIMITED_DETAILS;
        for(File file : backupManager.getBackupFiles()) {
            WidgetPreview tmp;
            tmp = BackupPreview.createByFilename(file.getName());
            id = addLayout( data, tmp, id);
        }
    }


    /**
     * Will add widget configurations here. Small layouts are shown when the widget is displayed
     * as notification.
     */
    private void setupDataForTheme(List<WidgetPreview> mData){

        // The special notification widget id switches to the small layouts; any other id gets the
        // home screen set.
        boolean displaySmallLayouts = appWidgetId == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION;

        // Every system preview gets this id because addLayout never changes it.
        int id = -100;

        // Notification mode lists these 8 small themes plus the 6 shared ones below, 14 in all,
        // while home mode lists 45; entries appear in the order they are added.
        if(displaySmallLayouts) {
            id = addLayout(mData, SystemPreview.small( "notification_default", "notification_default.config"), id);
            id = addLayout(mData, SystemPreview.small( "black_notification", "notification_black.config" ), id);
            id = addLayout(mData, SystemPreview.smallRestricted( "notification_blue_badges", "notification_blue_badges.config" ), id);
            id = addLayout(mData, SystemPreview.smallRestricted( "notification_simple_white", "notification_simple_white.config" ), id);
            id = addLayout(mData, SystemPreview.smallRestricted( "simple_minimal", "simple_minimal.config" ), id);
            id = addLayout(mData, SystemPreview.smallRestricted("notification_clean_inline_agenda", "notification_clean_inline_agenda.config" ), id);
            id = addLayout(mData, SystemPreview.smallRestricted( "notification_white_with_header", "notification_white_with_header.config" ), id);
            id = addLayout(mData, SystemPreview.smallRestricted( "notification_white_standard", "notification_white_standard.config" ), id);
        }else {
            // Only these first three home themes use plain get; later ones use the restricted,
            // small restricted or big restricted factories.
            id = addLayout(mData, SystemPreview.get("white", "home_white.config"), id);
            id = addLayout(mData, SystemPreview.get("black", "home_black.config" ), id);
            id = addLayout(mData, SystemPreview.get("transparent", "home_transparent.config" ), id);

            id = addLayout(mData, SystemPreview.get("event_background_dark2", "event_background_dark2.config" ), id);
            id = addLayout(mData, SystemPreview.getRestricted("transparent_super_bold", "home_transparent_super_bold.config" ), id);
            id = addLayout(mData, SystemPreview.getRestricted("home_transparent_super_bold_singleline", "home_transparent_super_bold_singleline.config" ), id);

            id = addLayout(mData, SystemPreview.bigRestrictedTheme( "event_background_with_month3", "event_background_with_month3.config" ), id);
            id = addLayout(mData, SystemPreview.bigRestrictedTheme( "event_background_with_month4", "event_background_with_month4.config" ), id);
            id = addLayout(mData, SystemPreview.bigRestrictedTheme( "event_background_with_month1", "event_background_with_month1.config" ), id);

            id = addLayout(mData, SystemPreview.bigRestrictedTheme( "event_background_with_month", "event_background_with_month.config" ), id);

            id = addLayout(mData, SystemPreview.getRestricted( "event_background_light", "event_background_light.config" ), id);
            id = addLayout(mData, SystemPreview.getRestricted( "white_calendar_color_pills", "white_calendar_color_pills.config" ), id);
            id = addLayout(mData, SystemPreview.getRestricted( "white_calendar_color_pills_timelined", "white_calendar_color_pills_timelined.config" ), id);

            id = addLayout(mData, SystemPreview.getRestricted( "inline_background_white", "inline_background_white.config" ), id);
            id = addLayout(mData, SystemPreview.getRestricted( "inline_background_black", "inline_background_black.config" ), id);
            id = addLayout(mData, SystemPreview.getRestricted( "inline_background_transparent", "inline_background_transparent.config" ), id);
            id = addLayout(mData, SystemPreview.getRestricted( "inline_background_headerless", "inline_background_headerless.config" ), id);
            id = addLayout(mData, SystemPreview.getRestricted( "event_background_blue_grey", "event_background_blue_grey.config" ), id);
            id = addLayout(mData, SystemPreview.getRestricted( "event_background_blue_grey_separated", "event_background_blue_grey_separated.config" ), id);
            id = addLayout(mData, SystemPreview.getRestricted( "event_background_blue_grey_inline", "event_background_blue_grey_inline.config" ), id);
            id = addLayout(mData, SystemPreview.getRestricted( "event_background_round_corners", "event_background_round_corners.config" ), id);
            id = addLayout(mData, SystemPreview.getRestricted( "event_background_round_corners_headerless", "event_background_round_corners_headerless.config" ), id);

            id = addLayout(mData, SystemPreview.getRestricted( "white_on_transparent", "white_on_transparent.config" ), id);
            // simple_minimal appears in both the notification and home sets.
            id = addLayout(mData, SystemPreview.smallRestricted( "simple_minimal", "simple_minimal.config" ), id);


            id = addLayout(mData, SystemPreview.smallRestricted( "standard_white_small", "home_standard_small_white.config" ), id);
            id = addLayout(mData, SystemPreview.smallRestricted( "standard_dark_small", "standard_dark_small.config" ), id);


            id = addLayout(mData, SystemPreview.bigRestrictedTheme( "event_background_with_month2", "event_background_with_month2.config" ), id);

            id = addLayout(mData, SystemPreview.bigRestrictedTheme( "white_with_month", "home_clean_white_with_month.config" ), id);
            id = addLayout(mData, SystemPreview.bigRestrictedTheme( "simple_classic_month_black", "home_simple_and_classic_month_black.config" ), id);
            id = addLayout(mData, SystemPreview.bigRestrictedTheme( "simple_classic_month", "home_simple_and_classic_month.config" ), id);
        }

        // Three more home-only themes, placed after the branch so they come before the shared
        // agenda themes.
        if(!displaySmallLayouts){
            id = addLayout(mData, SystemPreview.getRestricted( "clean_white", "clean_white.config" ), id);
            id = addLayout(mData, SystemPreview.getRestricted("event_background_inline", "event_background_inline.config" ), id);
            id = addLayout(mData, SystemPreview.getRestricted("home_simple_time_on_top", "home_simple_time_on_top.config" ), id);

        }

        // These six restricted themes are appended for both notification and home widgets.
        id = addLayout(mData, SystemPreview.getRestricted("white_agenda", "home_white_agenda.config" ), id);
        id = addLayout(mData, SystemPreview.getRestricted("white_inline_agenda", "home_white_inline_agenda.config" ), id);
        id = addLayout(mData, SystemPreview.getRestricted("white_single_line", "singleline.config" ), id);
        id = addLayout(mData, SystemPreview.getRestricted("night_gray", "home_simple_grey_and_white.config" ), id);
        id = addLayout(mData, SystemPreview.getRestricted("sunburst", "home_redish.config" ), id);
        id = addLayout(mData, SystemPreview.getRestricted("dark_calendar_color", "dark.config" ), id);

        // Large month themes appended last, only for home widgets.
        if(!displaySmallLayouts) {
            id = addLayout(mData, SystemPreview.bigRestrictedTheme( "home_month_dark_with_accent_background", "home_month_dark_with_accent_background.config" ), id);
            id = addLayout(mData, SystemPreview.bigRestrictedTheme( "home_bordered_class_month", "homescreen_bordered_glass.config" ), id);
            id = addLayout(mData, SystemPreview.bigRestrictedTheme( "transparent_new", "home_standard_transparent.config" ), id);
            id = addLayout(mData, SystemPreview.bigRestrictedTheme( "transparent_new_round_thin", "home_month_single_line_transparent.config" ), id);
            id = addLayout(mData, SystemPreview.bigRestrictedTheme( "home_month_dark_with_accent", "home_month_dark_with_accent.config" ), id);
            id = addLayout(mData, SystemPreview.bigRestrictedTheme( "home_month_dark_with_accent_background2", "home_month_dark_with_accent_background2.config" ), id);
        }
    }

    /**
     * Lists one CommunityThemePreview per widget instance, built from that widget's stored
     * properties and tagged with its widget id as a string, and then adds the backup files after
     * them.
     */
    private void setupSharableThemes(List<WidgetPreview> mData){

        BackupManager manager = new BackupManagerImpl(activity, SettingsManager.getInstance());
        for (int widgetId : Utility.getAllWidgetInstanceIds(activity, true)) {
            CommunityThemePreview preview = new CommunityThemePreview( manager.properties(widgetId),true );
            preview.setId(String.valueOf(widgetId));

            mData.add(preview);
        }

        setupDataForBackupFiles(mData);
    }

    /**
     * Moves the old adapter's view cache to the new adapter when the current adapter is a
     * RecyclerViewAdapter, then swaps without removing and recycling the existing views.
     */
    private void swapAdapter(RecyclerViewAdapter adapter){
        // if recyclerView already has adapter, reuse its view cache
        if(recyclerView.getAdapter() instanceof RecyclerViewAdapter) {
            adapter.setViewCache(((RecyclerViewAdapter) recyclerView.getAdapter()).getViewCache());
        }

        recyclerView.swapAdapter(adapter, false);
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Refreshes the widget right away and again 200 ms later on a background thread, so
        // changes made just before leaving also reach the widget.
        CalendarWidgetProvider.update(this, appWidgetId);
        AsyncTask.execute(new Runnable() { // A threaded delay in fire-and-forget style.
            @Override
            public void run() {
                try {
                    // Sleeping here keeps the UI thread free; any exception in the second update
                    // is caught so it does not escape the background thread.
                    Thread.sleep(200); // Delay in a separate thread, so it does not block the UI thread.
                    CalendarWidgetProvider.update(ThemesExplorerActivity.this, appWidgetId);
                } catch (final Exception ex) {
                // exceptions must not bubble up from this thread
                }
            }
        });
    }
}
