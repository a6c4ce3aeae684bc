/*
 * Runs the app's main screen: a list of widget previews, a navigation drawer, an options menu with
 * a changelog entry, a floating button that syncs task data, and an ad banner for users without
 * the pro product. onCreate builds the list once through setupRecycler. onResume and a granted
 * calendar permission refill it through updateAdapter, and both paths collect their entries with
 * setupExistingWidgetList. The activity is also the callback for the task sync, so onTaskCompleted
 * refreshes all widgets when a sync ends. Drawer choices go to small helper methods that open
 * other activities, a share chooser or a mail client.
 */
package de.welnenor.android.calendar;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.PinkiePie;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;

import de.welnenor.android.calendar.Changelog.Changelog;
import de.welnenor.android.calendar.Database.WidgetContract;
import de.welnenor.android.calendar.Faq.FrequentlyAskedQuestions;
import de.welnenor.android.calendar.Purchase.InAppProduct;
import de.welnenor.android.calendar.Purchase.InAppPurchaseManager;
import de.welnenor.android.calendar.Purchase.PurchaseCallback;
import de.welnenor.android.calendar.Settings.PreferenceShowNotificationWidget;
import de.welnenor.android.calendar.Settings.Settings;
import de.welnenor.android.calendar.Tasks.AsyncTaskBase;
import de.welnenor.android.calendar.Tasks.AsyncTaskCallback;
import de.welnenor.android.calendar.Tasks.TaskAccessor;
import de.welnenor.android.calendar.Themes.RecyclerViewAdapter;
import de.welnenor.android.calendar.Themes.widget.configurations.InstancePreview;
import de.welnenor.android.calendar.Themes.widget.configurations.NoHomescreenWidget;
import de.welnenor.android.calendar.Themes.widget.configurations.WidgetPreview;

import java.util.ArrayList;
import java.util.List;

public class WidgetInstancesOverviewActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
    AsyncTaskCallback {

    /**
     * Request code matched in onRequestPermissionsResult to react to the calendar read permission
     * result.
     */
    public static final int REQUEST_READ_CALENDAR = 2;
    /**
     * Request code passed with the PromotionActivity launch in upgradeToPro.
     */
    static final int REQUEST_PURCHASE = 1;

    /**
     * Created in setupRecycler and null until then, which updateAdapter checks before using it.
     */
    RecyclerViewAdapter adapter;

    private void addAdMob() {

        Context context = this;

        // Pro users get no banner; the check runs before anything is scheduled.
        if (Utility.isProVersion(getApplicationContext(), InAppProduct.CalendarWidgetPro)) {
            return;
        }

        // The banner setup runs 500 ms later through a handler on the thread that called addAdMob,
        // here the main thread from onCreate.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LinearLayout layout = (LinearLayout) findViewById(R.id.admob);

                // A layout without the admob container gets no ads initialization and no banner.
                if (layout != null) {
                    MobileAds.initialize(context, getApplicationContext().getResources().getString(R.string.banner_app_id));
                    AdView adView = new AdView(getApplicationContext());
                    adView.setAdSize(AdSize.SMART_BANNER);
                    adView.setAdUnitId(getApplicationContext().getResources().getString(R.string.banner_launcher_ad_unit_id));
                    layout.addView(adView);

                    AdRequest adRequest = new AdRequest.Builder().build();

                    PinkiePie.DianePie();
                }
            }
        }, 500);
    }

    private void donate() {
        Intent intent = new Intent(this, DonationActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the frequently asked questions dialog.
     */
    private void faq() {
        new FrequentlyAskedQuestions(this).show();
    }

    private void setupExistingWidgetList(List<WidgetPreview> listToAddWidgetsTo) {

        // List order: the notification widget entry first, then each home-screen widget instance
        // in the order the ids are returned.
        int[] widgetIdsOfExistingWidgets = Utility.getAllWidgetInstanceIds(this);
        listToAddWidgetsTo.add(InstancePreview.fromAppWidgetId(Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION));
        for (int widgetId : widgetIdsOfExistingWidgets) {
            listToAddWidgetsTo.add(InstancePreview.fromAppWidgetId(widgetId));
        }

        // The setting is stored as text. Any value other than "true", ignoring case, puts the
        // introduction card at index 0, ahead of the notification entry.
        if (!Boolean.valueOf(SettingsManager.getInstance().loadSetting(this, Constants.GENERAL_SETTINGS,
            Settings.DismissIntroductionText, "false"))) {
            listToAddWidgetsTo.add(0, new NoHomescreenWidget());
        }
    }

    private void setupRecycler() {

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // Clears child views left from a previous setup before a new layout manager and adapter
        // are attached.
        recyclerView.removeAllViews();
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        ArrayList<WidgetPreview> themes = new ArrayList<>();
        setupExistingWidgetList(themes);

        adapter = new RecyclerViewAdapter(this, -68728, themes);
        recyclerView.setAdapter(adapter);
    }

    private void share() {
        // Any exception while building or starting the chooser is swallowed, leaving the screen as
        // it was.
        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            String appTitle = getString(R.string.app_name);
            String link = appTitle + "\nhttps://play.google.com/store/apps/details?id=de.welnenor.android.calendar";
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, appTitle);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, link);
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_app_chooser_title)));
        }
        catch (Exception ignored) {
        }
    }

    private void support() {

        // getPackageInfo throws when the package name is not found. That case, and a failure to
        // start a mail handler, are ignored by the catch below.
        try {
            PackageManager packageManager = this.getPackageManager();
            String packageName = this.getPackageName();
            int flags = PackageManager.GET_SERVICES | 0;
            String version = packageManager.getPackageInfo(packageName, 0).versionName;

            Intent intent = new Intent(Intent.ACTION_VIEW);

            String manufacturer = "Manufacturer: " + Build.MANUFACTURER + "\n";
            String model = "Model: " + Build.MODEL;
            String versionCode = "Version: " + version + "\n";
            String androidVersion = "Android-Version: " + Build.VERSION.SDK_INT + "\n";

            // Three blank lines come first, so the user writes above the device details. These are
            // the app version, Android SDK level, manufacturer and model, in that order.
            String body = "\n\n\n" + versionCode + androidVersion + manufacturer + model;

            String subject = "Your Calendar Widget";

            String contactMail = getString(R.string.support_mail);
            // The subject and body are placed into the mailto query as given, without further
            // encoding.
            String uriText = "mailto:" + contactMail + "?subject=" + subject + "&body=" + body;
            Uri uri = Uri.parse(uriText);
            intent.setData(uri);
            startActivity(intent);
        }
        catch (Exception ignored) {
        }
    }

    private void takeTheTour() {
        startActivity(new Intent(this, OnboardingActivity.class));
    }

    private void updateAdapter() {

        if (adapter == null) {
            return;
        }

        // Rebuilds the entry list rather than editing it, so widgets added or removed while the
        // activity was away appear. The cache is cleared so that old previews are not reused.
        ArrayList<WidgetPreview> themes = new ArrayList<>();
        setupExistingWidgetList(themes);
        adapter.setThemes(themes);
        adapter.clearCache();
        adapter.notifyDataSetChanged();
    }

    private void upgradeToPro() {
        try {
            startActivityForResult(new Intent(this, PromotionActivity.class), REQUEST_PURCHASE);
        }
        catch (Exception ignored) {
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and only leaves the activity when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utility.createFirstOpenDate(this);

        // A failure here is only logged, so the rest of onCreate still runs and the screen opens.
        try {
            WidgetContract.Widget.persistWidgetIfNecessary(this, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        // Onboarding is started on top of this activity until the setting reads "true"; this
        // activity keeps setting itself up underneath.
        if (!Boolean.valueOf(SettingsManager.getInstance().
            loadSetting(this, Constants.GENERAL_SETTINGS, Settings.OnboardingCompleted, "false"))) {
            startActivity(new Intent(this, OnboardingActivity.class));
        }

        // Refreshes the stored purchase state. Both callbacks ignore their results, so nothing on
        // this screen reacts when the refresh finishes.
        new InAppPurchaseManager().updatePurchaseState(this, new PurchaseCallback() {
            @Override
            public void callback(int error, int purchaseResult) {/*not necessary */ }

            @Override
            public void callback(int error, String purchaseResult) {
                 /* not necessary */
            }
        });

        setContentView(R.layout.activity_navigation_acitivity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ImageButton fab = (ImageButton) findViewById(R.id.fab);
        fab.setVisibility(View.VISIBLE);

        final Context context = this;
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int[] widgetIds = Utility.getAllWidgetInstanceIds(context, true);
                TaskAccessor taskAccessor = new TaskAccessor(context);

                // The activity is passed both as the caller and as the AsyncTaskCallback, so the
                // outcome arrives in onTaskCompleted. The toast appears only when syncTasks
                // reports that the sync started.
                if (taskAccessor.syncTasks(WidgetInstancesOverviewActivity.this, WidgetInstancesOverviewActivity.this, widgetIds)) {
                    Toast.makeText(WidgetInstancesOverviewActivity.this,
                        getString(R.string.message_sync_task_data_started), Toast.LENGTH_LONG).show();
                }
            }
        });

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Ties the toolbar's home button to the drawer. syncState sets the button's icon to match
        // whether the drawer is open.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
            this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        InAppProduct product = InAppProduct.CalendarWidgetPro;
        // Pro users no longer see the upgrade entry in the drawer.
        if (Utility.isProVersion(this, product)) {
            navigationView.getMenu().removeItem(R.id.upgrade_pro);
        }

        try {
            String versionName = getPackageManager()
                .getPackageInfo(getPackageName(), 0).versionName;
            TextView versionTextView = (TextView) navigationView.getHeaderView(0).findViewById(R.id.textView);
            // Guards the header text, which would otherwise read "Version null".
            if (versionName == null) {
                versionName = "";
            }
            versionTextView.setText("Version " + versionName);
        }
        catch (PackageManager.NameNotFoundException ignored) {
        }

        // setupRecycler assigns adapter here, so the updateAdapter call in the following onResume
        // refills the list instead of returning early.
        setupRecycler();

        addAdMob();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.launcher_menu, menu);

        Changelog changelog = new Changelog(this);
        // The changelog entry shows the unread icon until the changelog has been seen;
        // onOptionsItemSelected switches it back once it is opened.
        if (!changelog.hasChangelogBeenSeen()) {
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getItemId() == R.id.changelog) {
                    menu.getItem(i).setIcon(R.drawable.whats_new_unread);
                }
            }
        }

        return true;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Unmatched ids do nothing, but the drawer still closes and the selection is reported as
        // handled.
        if (id == R.id.upgrade_pro) {
            upgradeToPro();
        }
        else if (id == R.id.share_the_app) {
            share();
        }
        else if (id == R.id.promotion_take_tour) {
            takeTheTour();
        }
        else if (id == R.id.contact_developer) {
            support();
        }
        else if (id == R.id.donation_in_preference) {
            donate();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.changelog) {
            new Changelog(this).show();
            item.setIcon(R.drawable.whats_new);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == REQUEST_READ_CALENDAR) {

            // An empty result array, as after a cancelled request, counts as a denial, and a
            // denial changes nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // A grant sets the notification widget's UseWidgetAsNotification to Always and
                // rebuilds the list so the change shows.
                SettingsManager.getInstance()
                    .save(this, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION, new SettingsManager
                        .SimpleSetting(Settings.UseWidgetAsNotification,
                        PreferenceShowNotificationWidget.Always.toString()));
                updateAdapter();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refills the list each time the activity returns to the front, picking up widgets added
        // or changed while it was away.
        updateAdapter();
    }

    @Override
    public void onTaskCompleted(AsyncTaskBase.TASK_TYPE taskType, AsyncTaskBase.TASK_RESULT taskResult) {

        if (taskType == AsyncTaskBase.TASK_TYPE.SYNC_TASK_DATA) {

            // All widgets are redrawn after a sync whatever its result.
            CalendarWidgetProvider.updateAll(this, true);

            // only inform if the sync finished successfully
            if (taskResult == AsyncTaskBase.TASK_RESULT.OK) {
                Toast.makeText(this, getString(R.string.message_update_widgets), Toast.LENGTH_LONG).show();
            }
        }
    }
}
