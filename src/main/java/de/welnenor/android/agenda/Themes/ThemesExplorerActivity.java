/*
 * Shows a scrolling list of widget theme previews for one widget, or a list of saved backup files
 * instead, and keeps that widget up to date while the list is open. onCreate reads the widget id
 * and the show-themes flag from the launching intent, then fills one list of WidgetPreview items
 * with either setupDataForTheme or setupDataForBackupFiles and hands it to RecyclerViewAdapter.
 * The notification widget id selects a shorter theme list than any home-screen widget id. Both
 * fill paths go through addLayout, and onActivityResult closes the screen once a purchase flow
 * returns successfully.
 */
package de.welnenor.android.agenda.Themes;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import de.welnenor.android.agenda.Backup.BackupManagerImpl;
import de.welnenor.android.agenda.CalendarWidgetProvider;
import de.welnenor.android.agenda.Constants;
import de.welnenor.android.agenda.Purchase.InAppPurchaseManager;
import de.welnenor.android.agenda.Purchase.PurchaseCallback;
import de.welnenor.android.agenda.R;
import de.welnenor.android.agenda.SettingsManager;
import de.welnenor.android.agenda.Themes.widget.configurations.BackupPreview;
import de.welnenor.android.agenda.Themes.widget.configurations.SystemPreview;
import de.welnenor.android.agenda.Themes.widget.configurations.WidgetPreview;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ThemesExplorerActivity extends AppCompatActivity {

    /**
     * Intent extra read as a string: "true" in any letter case shows the built-in themes, and any
     * other value shows backup files instead.
     */
    public static String EXTRA_SHOW_THEMES = "de.welnenor.android.calendar.Themes.show.system.themes";
    /**
     * Request code that onActivityResult matches to recognise the return from a purchase flow.
     */
    public static int REQUEST_PURCHASE = 1;

    /**
     * Id of the widget being themed, taken from the launch intent; it stays 0 when the intent has
     * no EXTRA_APPWIDGET_ID.
     */
    int appWidgetId;
    /**
     * Defaults to true, so a launch without EXTRA_SHOW_THEMES lists the built-in themes.
     */
    boolean showSystemThemes = true;

    /**
     * Stamps the preview with the given id, appends it and returns that same id unchanged. The
     * callers' running id therefore never moves, and every preview in one list gets the same id:
     * -100 for themes and PREVIEW_WIDGET_ID_LIMITED_DETAILS for backups.
     */
    private int addLayout(List<WidgetPreview> layouts, WidgetPreview preview, int i) {
        preview.setAppWidgetId(i);
        layouts.add(preview);
        return i;
    }

    /**
     * Adds one BackupPreview per file returned by the backup manager, built from the bare file
     * name, in the order the files come back. An empty result leaves the list empty.
     */
    private void setupDataForBackupFiles(List<WidgetPreview> data) {
        List<File> files = new BackupManagerImpl(getApplicationContext(), SettingsManager.getInstance())
                .getBackupFiles();
        int runningAppWidgetId = Constants.PREVIEW_WIDGET_ID_LIMITED_DETAILS;
        for (File file : files) {
            runningAppWidgetId = addLayout(data, BackupPreview.createByFilename(file.getName()), runningAppWidgetId);
        }
    }

    /**
     * Appends the built-in theme previews in display order. For the notification widget id it adds
     * 7 notification-specific entries plus the 6 shared entries at the end, 13 in all. Any other
     * id gets 26 home entries, 3 more home-only ones, the 6 shared ones and 6 final home-only
     * ones, 41 in all.
     */
    private void setupDataForTheme(List<WidgetPreview> data) {
        boolean isNotification = (appWidgetId == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION);
        int runningAppWidgetId;

        // Notification branch: only these 7 entries and the shared block below are added, so none
        // of the larger home layouts appear for the notification.
        if (isNotification) {
            runningAppWidgetId = -100;
            runningAppWidgetId = addLayout(data, SystemPreview.small("notification_default", "notification_default.config"), runningAppWidgetId);
            runningAppWidgetId = addLayout(data, SystemPreview.small("black_notification", "notification_black.config"), runningAppWidgetId);
            runningAppWidgetId = addLayout(data, SystemPreview.smallRestricted("notification_blue_badges", "notification_blue_badges.config"), runningAppWidgetId);
            runningAppWidgetId = addLayout(data, SystemPreview.smallRestricted("simple_minimal", "simple_minimal.config"), runningAppWidgetId);
            runningAppWidgetId = addLayout(data, SystemPreview.smallRestricted("notification_clean_inline_agenda", "notification_clean_inline_agenda.config"), runningAppWidgetId);
            runningAppWidgetId = addLayout(data, SystemPreview.smallRestricted("notification_white_with_header", "notification_white_with_header.config"), runningAppWidgetId);
            runningAppWidgetId = addLayout(data, SystemPreview.smallRestricted("notification_white_standard", "notification_white_standard.config"), runningAppWidgetId);
        } else {
            // Home-screen branch; -100 is the id stamped on every preview that follows.
            runningAppWidgetId = -100;
            runningAppWidgetId = addLayout(data, SystemPreview.get("white", "home_white.config"), runningAppWidgetId);
            runningAppWidgetId = addLayout(data, SystemPreview.get("black", "home_black.config"), runningAppWidgetId);
            runningAppWidgetId = addLayout(data, SystemPreview.get("transparent", "home_transparent.config"), runningAppWidgetId);
            runningAppWidgetId = addLayout(data, SystemPreview.get("event_background_dark2", "event_background_dark2.config"), runningAppWidgetId);
            runningAppWidgetId = addLayout(data, SystemPreview.getRestricted("event_background_light", "event_background_light.config"), runningAppWidgetId);
            runningAppWidgetId = addLayout(data, SystemPreview.getRestricted("white_calendar_color_pills", "white_calendar_color_pills.config"), runningAppWidgetId);
            runningAppWidgetId = addLayout(data, SystemPreview.getRestricted("white_calendar_color_pills_timelined", "white_calendar_color_pills_timelined.config"), runningAppWidgetId);
            runningAppWidgetId = addLayout(data, SystemPreview.getRestricted("inline_background_white", "inline_background_white.config"), runningAppWidgetId);
            runningAppWidgetId = addLayout(data, SystemPreview.getRestricted("inline_background_black", "inline_background_black.config"), runningAppWidgetId);
            runningAppWidgetId = addLayout(data, SystemPreview.getRestricted("inline_background_transparent", "inline_background_transparent.config"), runningAppWidgetId);
            runningAppWidgetId = addLayout(data, SystemPreview.getRestricted("inline_background_headerless", "inline_background_headerless.config"), runningAppWidgetId);
            runningAppWidgetId = addLayout(data, SystemPreview.getRestricted("event_background_blue_grey", "event_background_blue_grey.config"), runningAppWidgetId);
            runningAppWidgetId = addLayout(data, SystemPreview.getRestricted("event_background_blue_grey_separated", "event_background_blue_grey_separated.config"), runningAppWidgetId);
            runningAppWidgetId = addLayout(data, SystemPreview.getRestricted("event_background_blue_grey_inline", "event_background_blue_grey_inline.config"), runningAppWidgetId);
            runningAppWidgetId = addLayout(data, SystemPreview.getRestricted("event_background_round_corners", "event_background_round_corners.config"), runningAppWidgetId);
            runningAppWidgetId = addLayout(data, SystemPreview.getRestricted("event_background_round_corners_headerless", "event_background_round_corners_headerless.config"), runningAppWidgetId);
            runningAppWidgetId = addLayout(data, SystemPreview.getRestricted("white_on_transparent", "white_on_transparent.config"), runningAppWidgetId);

            runningAppWidgetId = addLayout(data, SystemPreview.smallRestricted("simple_minimal", "simple_minimal.config"), runningAppWidgetId);
            runningAppWidgetId = addLayout(data, SystemPreview.smallRestricted("standard_white_small", "home_standard_small_white.config"), runningAppWidgetId);
            runningAppWidgetId = addLayout(data, SystemPreview.smallRestricted("standard_dark_small", "standard_dark_small.config"), runningAppWidgetId);

            runningAppWidgetId = addLayout(data, SystemPreview.getRestricted("transparent_super_bold", "home_transparent_super_bold.config"), runningAppWidgetId);
            runningAppWidgetId = addLayout(data, SystemPreview.bigRestrictedTheme("event_background_with_month", "event_background_with_month.config"), runningAppWidgetId);
            runningAppWidgetId = addLayout(data, SystemPreview.bigRestrictedTheme("event_background_with_month2", "event_background_with_month2.config"), runningAppWidgetId);
            runningAppWidgetId = addLayout(data, SystemPreview.bigRestrictedTheme("white_with_month", "home_clean_white_with_month.config"), runningAppWidgetId);
            runningAppWidgetId = addLayout(data, SystemPreview.bigRestrictedTheme("simple_classic_month_black", "home_simple_and_classic_month_black.config"), runningAppWidgetId);
            runningAppWidgetId = addLayout(data, SystemPreview.bigRestrictedTheme("simple_classic_month", "home_simple_and_classic_month.config"), runningAppWidgetId);
        }

        // Home-only entries placed after the branch-specific ones and before the shared block.
        if (!isNotification) {
            runningAppWidgetId = addLayout(data, SystemPreview.getRestricted("clean_white", "clean_white.config"), runningAppWidgetId);
            runningAppWidgetId = addLayout(data, SystemPreview.getRestricted("event_background_inline", "event_background_inline.config"), runningAppWidgetId);
            runningAppWidgetId = addLayout(data, SystemPreview.getRestricted("home_simple_time_on_top", "home_simple_time_on_top.config"), runningAppWidgetId);
        }

        // Shared block that both the notification and home lists end with, or nearly end with.
        runningAppWidgetId = addLayout(data, SystemPreview.getRestricted("white_agenda", "home_white_agenda.config"), runningAppWidgetId);
        runningAppWidgetId = addLayout(data, SystemPreview.getRestricted("white_inline_agenda", "home_white_inline_agenda.config"), runningAppWidgetId);
        runningAppWidgetId = addLayout(data, SystemPreview.getRestricted("white_single_line", "singleline.config"), runningAppWidgetId);
        runningAppWidgetId = addLayout(data, SystemPreview.getRestricted("night_gray", "home_simple_grey_and_white.config"), runningAppWidgetId);
        runningAppWidgetId = addLayout(data, SystemPreview.getRestricted("sunburst", "home_redish.config"), runningAppWidgetId);
        runningAppWidgetId = addLayout(data, SystemPreview.getRestricted("dark_calendar_color", "dark.config"), runningAppWidgetId);

        // Final home-only entries; the last call's return value is discarded because nothing
        // follows it.
        if (!isNotification) {
            runningAppWidgetId = addLayout(data, SystemPreview.bigRestrictedTheme("home_month_dark_with_accent_background", "home_month_dark_with_accent_background.config"), runningAppWidgetId);
            runningAppWidgetId = addLayout(data, SystemPreview.bigRestrictedTheme("home_bordered_class_month", "homescreen_bordered_glass.config"), runningAppWidgetId);
            runningAppWidgetId = addLayout(data, SystemPreview.bigRestrictedTheme("transparent_new", "home_standard_transparent.config"), runningAppWidgetId);
            runningAppWidgetId = addLayout(data, SystemPreview.bigRestrictedTheme("transparent_new_round_thin", "home_month_single_line_transparent.config"), runningAppWidgetId);
            runningAppWidgetId = addLayout(data, SystemPreview.bigRestrictedTheme("home_month_dark_with_accent", "home_month_dark_with_accent.config"), runningAppWidgetId);
            addLayout(data, SystemPreview.bigRestrictedTheme("home_month_dark_with_accent_background2", "home_month_dark_with_accent_background2.config"), runningAppWidgetId);
        }
    }

    /**
     * When the purchase request comes back with RESULT_OK, purchase state is refreshed with a
     * callback that ignores both results and the screen closes. Other request codes and results
     * fall through to the superclass only.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PURCHASE && resultCode == RESULT_OK) {
            new InAppPurchaseManager().updatePurchaseState(this, new PurchaseCallback() {
                @Override
                public void callback(int state, int type) {
                    // Nothing
                }

                @Override
                public void callback(int state, String theme) {
                    // Nothing
                }
            });
            // finish() runs straight after starting the refresh, without waiting for either
            // callback.
            finish();
        }
        // Called for every result, including after finish(), so superclass and fragment result
        // handling still runs.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only read when present; otherwise appWidgetId keeps its default of 0.
        if (getIntent().hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            appWidgetId = getIntent().getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
        }

        if (getIntent().hasExtra(EXTRA_SHOW_THEMES)) {
            // getString falls back to "true" when the stored value is null, and toLowerCase lets
            // "TRUE" or "True" also count as true.
            showSystemThemes = getIntent().getExtras().getString(EXTRA_SHOW_THEMES, "true").toLowerCase().equals("true");
        }

        setContentView(R.layout.activity_themes_explorer);
        // The default title stays for theme mode; only backup mode swaps in the backup-files
        // title.
        if (!showSystemThemes) {
            setTitle(R.string.backup_files_title);
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // specify an adapter
        List<WidgetPreview> data = new ArrayList<>();
        // The adapter receives the list before it is filled; the fill happens in place on the same
        // list object, so the adapter sees the entries when setAdapter attaches it.
        RecyclerViewAdapter adapter = new RecyclerViewAdapter(this, appWidgetId, data);
        // Exactly one source fills the list: backups when the flag is false, themes otherwise.
        if (!showSystemThemes) {
            setupDataForBackupFiles(data);
        } else {
            setupDataForTheme(data);
        }
        recyclerView.setAdapter(adapter);
    }

    /**
     * Refreshes the widget as the screen leaves the foreground, so a theme picked here shows on
     * the widget.
     */
    @Override
    protected void onPause() {
        super.onPause();

        CalendarWidgetProvider.update(this, appWidgetId);

        // Runs a second refresh 200 ms later on AsyncTask's background executor, off the main
        // thread. Any exception, including an interrupted sleep, is dropped silently, so that
        // second refresh can be skipped without notice.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(200);
                    CalendarWidgetProvider.update(ThemesExplorerActivity.this, appWidgetId);
                } catch (Exception e) {
                    // Nothing
                }
            }
        });
    }
}
