/*
 * Launcher screen that lists the home-screen widget instances in a recycler, with a navigation
 * drawer, a floating button that syncs task data, and a delayed banner ad for non-pro users.
 * onCreate records the first-open date, persists the notification widget entry, may open
 * onboarding, refreshes purchase state, and then builds the toolbar, button, drawer, version
 * header, list and ad in that order. onResume and a granted calendar permission rebuild the list
 * through updateAdapter. Sync results return through onTaskCompleted, which updates all widgets.
 */
package de.welnenor.android.agenda;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.PinkiePie;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import de.welnenor.android.agenda.Changelog.Changelog;
import de.welnenor.android.agenda.Database.WidgetContract;
import de.welnenor.android.agenda.Faq.FrequentlyAskedQuestions;
import de.welnenor.android.agenda.Purchase.InAppProduct;
import de.welnenor.android.agenda.Purchase.InAppPurchaseManager;
import de.welnenor.android.agenda.Purchase.PurchaseCallback;
import de.welnenor.android.agenda.Settings.PreferenceShowNotificationWidget;
import de.welnenor.android.agenda.Settings.Settings;
import de.welnenor.android.agenda.Tasks.AsyncTaskBase;
import de.welnenor.android.agenda.Tasks.AsyncTaskCallback;
import de.welnenor.android.agenda.Tasks.TaskAccessor;
import de.welnenor.android.agenda.Themes.RecyclerViewAdapter;
import de.welnenor.android.agenda.Themes.widget.configurations.InstancePreview;
import de.welnenor.android.agenda.Themes.widget.configurations.NoHomescreenWidget;
import de.welnenor.android.agenda.Themes.widget.configurations.WidgetPreview;

import java.util.ArrayList;
import java.util.List;

public class WidgetInstancesOverviewActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, AsyncTaskCallback {

    /**
     * Pro users get no ad. Otherwise a runnable runs 500 ms later on the thread that created the
     * Handler. It returns quietly if the admob layout is missing; if not, it initialises MobileAds
     * with the app id and adds a smart banner with the launcher unit id to the layout.
     */
    private void addAdMob() {
        Context context = this;
        if (Utility.isProVersion(getApplicationContext(), InAppProduct.CalendarWidgetPro)) {
            // dont show ads
        } else {
            // show ads
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    LinearLayout layout = (LinearLayout) findViewById(R.id.admob);
                    if (layout != null) {
                        MobileAds.initialize(context,
                                getApplicationContext().getResources().getString(R.string.banner_app_id));
                        AdView adView = new AdView(getApplicationContext());
                        adView.setAdSize(AdSize.SMART_BANNER);
                        adView.setAdUnitId(getApplicationContext().getResources().getString(R.string.banner_launcher_ad_unit_id));
                        layout.addView(adView);

                        new AdRequest.Builder().build();
                        PinkiePie.DianePie();
                    }
                }
            }, 500);
        }
    }

    private void donate() {
        Intent intent = new Intent(this, DonationActivity.class);
        startActivity(intent);
    }

    private void faq() {
        FrequentlyAskedQuestions faq = new FrequentlyAskedQuestions(this);
        faq.show();
    }

    /**
     * Order ends as: intro card (if shown), the notification pseudo-widget, then each instance id.
     * Boolean.valueOf returns false for anything but "true", ignoring case, so a missing setting
     * shows the intro.
     */
    private void setupExistingWidgetList(List<WidgetPreview> list) {
        int[] ids = Utility.getAllWidgetInstanceIds(this);
        list.add(InstancePreview.fromAppWidgetId(Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION));
        for (int i : ids) {
            list.add(InstancePreview.fromAppWidgetId(i));
        }
        if(Boolean.valueOf(SettingsManager.getInstance().loadSetting(this, Constants.GENERAL_SETTINGS, Settings.DismissIntroductionText, "false")) == false)
            list.add(0, new NoHomescreenWidget());
    }

    private void setupRecycler() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.removeAllViews();
        // Fixed size lets the recycler skip re-measuring itself when items change.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        List<WidgetPreview> list = new ArrayList<>();
        setupExistingWidgetList(list);
        adapter = new RecyclerViewAdapter(this, -68728, list);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Any failure while building or starting the chooser is swallowed.
     */
    private void share() {
        try {
            Intent i = new Intent(android.content.Intent.ACTION_SEND);
            i.setType("text/plain");
            String title = getString(R.string.app_name);
            String text = title + "\n" + "https://play.google.com/store/apps/details?id=de.welnenor.android.calendar";

            i.putExtra(Intent.EXTRA_SUBJECT, title);
            i.putExtra(Intent.EXTRA_TEXT, text);

            startActivity(Intent.createChooser(i, getString(R.string.share_app_chooser_title)));
        } catch (Exception e) {
        }
    }

    /**
     * The mail body starts with three newlines, then app version, SDK level, manufacturer and
     * model. Any exception, such as a missing package name or no app for the mailto link, is
     * swallowed.
     */
    private void support() {
        try {
            String versionCurrent = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

            Intent i = new Intent(Intent.ACTION_VIEW);
            String newline = "\n";
            String manufacturer = "Manufacturer: " + Build.MANUFACTURER + newline;
            String model = "Model: " + Build.MODEL;

            String deviceInfo = newline + newline + newline;
            deviceInfo += "Version: " + versionCurrent + newline;
            deviceInfo += "Android-Version: " + Build.VERSION.SDK_INT + newline;
            deviceInfo += manufacturer + model;

            String uriText = "mailto:" + getString(R.string.support_mail) + "?subject=Your Calendar Widget&body=" + deviceInfo;
            Uri uri = Uri.parse(uriText);
            i.setData(uri);
            startActivity(i);
        } catch (Exception e) {
        }
    }

    private void takeTheTour() {
        Intent intent = new Intent(this, OnboardingActivity.class);
        startActivity(intent);
    }

    /**
     * Does nothing before setupRecycler has created the adapter. It rebuilds the list, and the
     * cache is cleared so previews are redrawn with current settings.
     */
    private void updateAdapter() {
        if (adapter != null) {
            List<WidgetPreview> list = new ArrayList<>();
            setupExistingWidgetList(list);
            adapter.setThemes(list);
            adapter.clearCache();
            adapter.notifyDataSetChanged();
        }
    }

    private void upgradeToPro() {
        try {
            Intent upgradeIntent = new Intent(this, PromotionActivity.class);
            // Started with REQUEST_PURCHASE so a result comes back to this activity; start
            // failures are swallowed.
            startActivityForResult(upgradeIntent, REQUEST_PURCHASE);
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes an open drawer first and only leaves the screen when the drawer is closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Utility.createFirstOpenDate(this);

        try {
            // A failure is only printed, so the screen still opens.
            WidgetContract.Widget.persistWidgetIfNecessary(this, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String onboardingFallback = "false";
        // Onboarding opens on top while the setting is not "true"; this activity keeps setting
        // itself up underneath.
        if (Boolean.valueOf(SettingsManager.getInstance().loadSetting(this, Constants.GENERAL_SETTINGS, Settings.OnboardingCompleted, onboardingFallback)) == false) {
            Intent intent = new Intent(this, OnboardingActivity.class);
            startActivity(intent);
        }

        InAppPurchaseManager inAppPurchaseManager = new InAppPurchaseManager();
        // Both callbacks ignore the result; this screen checks pro status itself through
        // Utility.isProVersion.
        inAppPurchaseManager.updatePurchaseState(this, new PurchaseCallback() {
            @Override
            public void callback(int purchaseState, int widgetId) {
            }

            @Override
            public void callback(int purchaseState, String product) {
            }
        });

        setContentView(R.layout.activity_navigation_acitivity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton actionButton = (FloatingActionButton) findViewById(R.id.fab);
        actionButton.setVisibility(View.VISIBLE);
        Context context = this;
        // A click gathers widget ids (passing true) and starts a sync with this activity as
        // callback. The toast appears only when syncTasks returns true; completion arrives in
        // onTaskCompleted.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int[] widgetList = Utility.getAllWidgetInstanceIds(context, true);

                TaskAccessor task = new TaskAccessor(context);
                if (task.syncTasks(WidgetInstancesOverviewActivity.this, WidgetInstancesOverviewActivity.this, widgetList))
                    Toast.makeText(WidgetInstancesOverviewActivity.this, getString(R.string.message_sync_task_data_started), Toast.LENGTH_LONG).show();
            }
        });

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // Syncing makes the toolbar icon match the drawer's current open or closed state.
        toggle.syncState();

        // Pro users have no upgrade entry in the drawer.
        if (Utility.isProVersion(this, InAppProduct.CalendarWidgetPro))
            navigationView.getMenu().removeItem(R.id.upgrade_pro);

        try {
            String versionCurrent = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            View view = navigationView.getHeaderView(0);
            TextView textView = (TextView) view.findViewById(R.id.textView);
            // A null versionName shows just "Version ".
            textView.setText("Version " + (versionCurrent != null ? versionCurrent : ""));
        } catch (PackageManager.NameNotFoundException e) {
        }

        // The list is built before the ad, so the ad's delay does not hold up the list.
        setupRecycler();

        addAdMob();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.launcher_menu, menu);

        // menu item to navigate to change log
        Changelog log = new Changelog(this);
        boolean hasChangeLogBeenSeen = log.hasChangelogBeenSeen();
        // An unseen changelog switches the changelog item's icon to the unread variant.
        if (!hasChangeLogBeenSeen) {
            // Found new changelog entry!
            // Show new icon drawable
            for (int menuItemIndex = 0; menuItemIndex < menu.size(); menuItemIndex++) {
                if (menu.getItem(menuItemIndex).getItemId() == R.id.changelog)
                    menu.getItem(menuItemIndex).setIcon(R.drawable.whats_new_unread);
            }
        }
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Unknown ids run no action but still close the drawer and report the item as handled.
        int id = item.getItemId();
        if (id == R.id.upgrade_pro)
            upgradeToPro();
        else if (id == R.id.share_the_app)
            share();
        else if (id == R.id.promotion_take_tour)
            takeTheTour();
        else if (id == R.id.contact_developer)
            support();
        else if (id == R.id.donation_in_preference)
            donate();

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.changelog) {
            Changelog log = new Changelog(this);
            log.show();
            // Once the changelog is shown, the icon goes back to the normal one.
            item.setIcon(R.drawable.whats_new);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only REQUEST_READ_CALENDAR is handled. A grant sets the notification widget to always
        // show and refreshes the list. A denial, or an empty result array from a cancelled
        // request, changes nothing.
        switch (requestCode) {
            case REQUEST_READ_CALENDAR: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // everything ok
                    SettingsManager.getInstance()
                            .save(this, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION,
                                    new SettingsManager.SimpleSetting(Settings.UseWidgetAsNotification, PreferenceShowNotificationWidget.Always.toString()));
                    updateAdapter();
                    break;
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is rebuilt on every resume, so widgets added while away appear.
        updateAdapter();
    }

    @Override
    public void onTaskCompleted(AsyncTaskBase.TASK_TYPE tasktype, AsyncTaskBase.TASK_RESULT result) {

        // After a sync, widgets are updated whatever the result, but the success toast appears
        // only on OK.
        if (tasktype == AsyncTaskBase.TASK_TYPE.SYNC_TASK_DATA) {
            CalendarWidgetProvider.updateAll(this, true);
            if (result == AsyncTaskBase.TASK_RESULT.OK) {
                Toast.makeText(this, getString(R.string.message_update_widgets), Toast.LENGTH_LONG).show();
            }
        }
    }

    static final int REQUEST_PURCHASE = 1;
    RecyclerViewAdapter adapter;
    public static final int REQUEST_READ_CALENDAR = 2;
}
