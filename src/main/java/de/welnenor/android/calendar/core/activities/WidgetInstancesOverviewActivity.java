/*
 * Shows the app's launcher screen: a list of widget previews with a navigation drawer, an options
 * menu, a button that syncs task data for every widget instance, and a delayed banner ad for users
 * without the pro purchase. onCreate runs the startup checks, builds the UI and fills the list
 * through setupRecycler and setupExistingWidgetList. updateAdapter rebuilds that same list on
 * resume and after the calendar permission is granted. Sync results come back through
 * onTaskCompleted as the AsyncTaskCallback. Leaving the screen broadcasts a widget update on a
 * background thread.
 */
package de.welnenor.android.calendar.core.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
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

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.changelog.Changelog;
import de.welnenor.android.calendar.core.database.WidgetContract;
import de.welnenor.android.calendar.core.faq.FrequentlyAskedQuestions;
import de.welnenor.android.calendar.core.tasks.google.AsyncTaskBase;
import de.welnenor.android.calendar.core.tasks.google.AsyncTaskCallback;
import de.welnenor.android.calendar.core.tasks.google.TaskAccessor;
import de.welnenor.android.calendar.core.promotion.PromotionActivity;
import de.welnenor.android.calendar.core.purchase.InAppProduct;
import de.welnenor.android.calendar.core.purchase.InAppPurchaseManager;
import de.welnenor.android.calendar.core.purchase.PurchaseCallback;
import de.welnenor.android.calendar.core.settings.PreferenceShowNotificationWidget;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.themes.RecyclerViewAdapter;
import de.welnenor.android.calendar.core.themes.preview.InstancePreview;
import de.welnenor.android.calendar.core.themes.preview.NoHomescreenWidget;
import de.welnenor.android.calendar.core.themes.preview.WidgetPreview;
import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.ArrayList;
import java.util.List;

public class WidgetInstancesOverviewActivity extends AppCompatActivity
    implements NavigationView.OnNavigationItemSelectedListener, AsyncTaskCallback {

  /**
   * Request code passed to startActivityForResult when upgradeToPro opens the promotion screen.
   */
  static final int REQUEST_PURCHASE = 1;
  /**
   * onRequestPermissionsResult acts only on results that carry this request code.
   */
  public static final int REQUEST_READ_CALENDAR = 2;
  /**
   * Created in setupRecycler and reused by updateAdapter, which does nothing while it is still
   * null.
   */
  RecyclerViewAdapter adapter;

  /**
   * Closes an open drawer first, so pressing back with the drawer open does not leave the
   * activity.
   */
  @Override public void onBackPressed() {
    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
    if (drawer.isDrawerOpen(GravityCompat.START)) {
      drawer.closeDrawer(GravityCompat.START);
    } else {
      super.onBackPressed();
    }
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The changelog dialog opens only when the extra is present and true; a missing extra or a
    // false value skips it.
    if (getIntent() != null
        && getIntent().hasExtra("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_SHOW_CHANGELOG")
        && getIntent().getExtras().getBoolean("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_SHOW_CHANGELOG")) {
      new Changelog(this).show();
    }

    Utility.createFirstOpenDate(this);

    // A failure here is printed and swallowed so the rest of startup still runs.
    try {
      // make sure the widget shown as notification is mapped in the database
      WidgetContract.Widget.persistWidgetIfNecessary(this, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION);
    } catch (Exception e) {
      e.printStackTrace();
    }

    // The flag is stored as a string, and Boolean.valueOf is true only for "true" in any case, so
    // a missing setting (default "false") or any other text sends the user to onboarding.
    boolean isOnboardingCompleted = Boolean.valueOf(SettingsManager.getInstance()
        .loadSetting(this, Constants.GENERAL_SETTINGS, Settings.OnboardingCompleted, "false"));
    if (!isOnboardingCompleted) {
      // Onboarding is started on top of this activity, and this activity still completes its own
      // setup below.
      Intent intent = new Intent(this, OnboardingActivity.class);
      startActivity(intent);
    }

    // Both callbacks are empty, so the refreshed purchase state is not used here; the pro checks
    // below read it through Utility.isProVersion.
    new InAppPurchaseManager().updatePurchaseState(this, new PurchaseCallback() {
      @Override public void callback(int resultCode, String response) {

      }

      @Override public void callback(int resultCode, int requetsCode) {

      }
    });

    // Must run before the findViewById calls below, which would otherwise return null.
    setContentView(R.layout.activity_navigation_acitivity);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    ImageButton fab = (ImageButton) findViewById(R.id.fab);
    fab.setVisibility(View.VISIBLE);
    WidgetInstancesOverviewActivity context = this;
    fab.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // Covers every widget instance, and because this activity is passed as the callback, the
        // result arrives in onTaskCompleted. The toast appears only when syncTasks reports that a
        // sync started.
        int[] allWidgetInstanceIds = Utility.getAllWidgetInstanceIds(context, true);
        TaskAccessor helper = new TaskAccessor(context);
        boolean syncInProgress = helper.syncTasks(
            WidgetInstancesOverviewActivity.this,
            WidgetInstancesOverviewActivity.this,
            allWidgetInstanceIds
        );
        if (syncInProgress) {
          Toast.makeText(
              WidgetInstancesOverviewActivity.this, getString(R.string.message_sync_task_data_started),
              Toast.LENGTH_LONG
          ).show();
        }
      }
    });

    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
    NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
    navigationView.setNavigationItemSelectedListener(this);

    // Linking the toggle to the toolbar and calling syncState makes the toolbar icon match the
    // drawer's current open or closed state.
    ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
        this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
    );
    drawer.addDrawerListener(toggle);
    toggle.syncState();

    // Pro users no longer see the upgrade entry in the drawer.
    if (Utility.isProVersion(this, InAppProduct.CalendarWidgetPro)) {
      navigationView.getMenu().removeItem(R.id.upgrade_pro);
    }

    try {
      PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      String version = packageInfo.versionName;
      // versionName may be null, so it is replaced with an empty string and the header then reads
      // "Version ".
      if (version == null) {
        version = "";
      }
      TextView textView = (TextView) navigationView.getHeaderView(0).findViewById(R.id.textView);
      textView.setText("Version " + version);
    } catch (PackageManager.NameNotFoundException e) {
      //nothing to do for us here
    }

    setupRecycler();

    addAdMob();
  }

  /**
   * Returns at once for pro users. Otherwise it posts to a Handler created on the calling (main)
   * thread, so after 500 ms a smart banner is added to the admob container on the UI thread.
   */
  private void addAdMob() {
    Context context = this;

    if (Utility.isProVersion(getApplicationContext(), InAppProduct.CalendarWidgetPro)) {
      return;
    }

    Handler handler = new Handler();
    handler.postDelayed(new Runnable() {
      @Override public void run() {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.admob);
        // If the current layout has no admob container, no ad is set up.
        if (linearLayout != null) {
          MobileAds.initialize(context, getApplicationContext().getResources()
              .getString(R.string.banner_app_id));
          AdView mAdView = new AdView(getApplicationContext());
          mAdView.setAdSize(AdSize.SMART_BANNER);
          mAdView.setAdUnitId(getApplicationContext().getResources()
              .getString(R.string.banner_launcher_ad_unit_id));

          linearLayout.addView(mAdView);

          AdRequest adRequest = new AdRequest.Builder().build();
          PinkiePie.DianePie();
        }
      }
    }, 500);
  }

  /**
   * Appends to the given list without clearing it, which is why callers pass a fresh list. The
   * notification widget comes first, then the home-screen instances in the order Utility returns
   * them, and the introduction card is inserted at index 0 unless it was dismissed. For example,
   * ids {5, 9} with the intro still shown give [intro, notification, 5, 9].
   */
  private void setupExistingWidgetList(List<WidgetPreview> elements) {

    int[] ids = Utility.getAllWidgetInstanceIds(this);

    WidgetPreview widgetAsNotification = InstancePreview.fromAppWidgetId(Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION);
    elements.add(widgetAsNotification);
    for (int id : ids) {
      WidgetPreview widgetPreview = InstancePreview.fromAppWidgetId(id);
      elements.add(widgetPreview);
    }

    boolean dismissIntroductionText = Boolean.valueOf(SettingsManager.getInstance()
        .loadSetting(this, Constants.GENERAL_SETTINGS, Settings.DismissIntroductionText, "false"));
    if (!dismissIntroductionText) {
      elements.add(0, new NoHomescreenWidget());
    }
  }

  /**
   * Builds a fresh list and a new adapter for the recycler, using a vertical linear layout.
   */
  private void setupRecycler() {
    RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
    recyclerView.removeAllViews();
    recyclerView.setHasFixedSize(true);

    // use a linear layout manager
    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    ArrayList<WidgetPreview> widgetSampleElements = new ArrayList<>();
    setupExistingWidgetList(widgetSampleElements);

    adapter = new RecyclerViewAdapter(this, -68728, widgetSampleElements);
    recyclerView.setAdapter(adapter);
  }

  /**
   * Scans every menu item and gives the changelog entry the unread icon while the changelog has
   * not been seen.
   */
  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.launcher_menu, menu);
    if (!new Changelog(this).hasChangelogBeenSeen()) {
      for (int i = 0; i < menu.size(); i++) {
        int itemId = menu.getItem(i).getItemId();
        if (itemId == R.id.changelog) {
          menu.getItem(i).setIcon(R.drawable.whats_new_unread);
        }
      }
    }
    return true;
  }

  /**
   * Dispatches the recognised drawer entries, and for every selection it closes the drawer and
   * returns true.
   */
  @Override public boolean onNavigationItemSelected(MenuItem item) {
    int id = item.getItemId();

    if (id == R.id.upgrade_pro) {
      upgradeToPro();
    } else if (id == R.id.share_the_app) {
      share();
    } else if (id == R.id.promotion_take_tour) {
      takeTheTour();
    } else if (id == R.id.contact_developer) {
      support();
    } else if (id == R.id.donation_in_preference) {
      donate();
    }

    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
    drawer.closeDrawer(GravityCompat.START);
    return true;
  }

  /**
   * Opening the changelog also switches its icon back to the read version; other items fall
   * through to the superclass.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId == R.id.changelog) {
      new Changelog(this).show();
      item.setIcon(R.drawable.whats_new);
    } else {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  /**
   * The broadcast runs on AsyncTask's shared background executor, so it does not block the main
   * thread while the activity is being stopped.
   */
  @Override protected void onStop() {
    AsyncTask.execute(new Runnable() {
      @Override public void run() {
        Utility.broadcastUpdateAllWidgets(WidgetInstancesOverviewActivity.this, true);
      }
    });
    super.onStop();
  }

  /**
   * Runs the same background broadcast as onStop.
   */
  @Override protected void onPause() {
    AsyncTask.execute(new Runnable() {
      @Override public void run() {
        Utility.broadcastUpdateAllWidgets(WidgetInstancesOverviewActivity.this, true);
      }
    });
    super.onPause();
  }

  /**
   * Reloads the list on every return to the screen, so widgets added or removed while the user was
   * away appear.
   */
  @Override protected void onResume() {
    super.onResume();
    updateAdapter();
  }

  /**
   * Reloads the list of widget previews shown by the adapter.
   */
  private void updateAdapter() {
    // clearCache runs before notifyDataSetChanged, so the rebinding triggered by the notify
    // happens after the cache has been emptied.
    if (adapter != null) {
      List<WidgetPreview> widgetSampleElements = new ArrayList<>();
      setupExistingWidgetList(widgetSampleElements);
      adapter.setThemes(widgetSampleElements);
      adapter.clearCache();
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * Any exception while starting the promotion screen is swallowed, and the drawer still closes.
   */
  private void upgradeToPro() {
    try {
      Intent intent = new Intent(this, PromotionActivity.class);
      startActivityForResult(intent, REQUEST_PURCHASE);
    } catch (Exception e) {
    }
  }

  /**
   * Sends a plain-text share with the app name as subject and the app name, a newline and the
   * store link as body, routed through a chooser. Failures are swallowed.
   */
  private void share() {
    try {
      android.content.Intent sendIntent = new android.content.Intent();
      sendIntent.setAction(android.content.Intent.ACTION_SEND);
      sendIntent.setType("text/plain");
      String text = getString(R.string.app_name);
      String url = "https://play.google.com/store/apps/details?id=de.welnenor.android.calendar";
      String totalText = text + "\n" + url;
      sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, text);
      sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, totalText);
      startActivity(Intent.createChooser(sendIntent, getString(R.string.share_app_chooser_title)));
    } catch (Exception e) {
    }
  }

  private void faq() {
    new FrequentlyAskedQuestions(this).show();
  }

  private void donate() {
    Intent intent = new Intent(this, DonationActivity.class);
    startActivity(intent);
  }

  /**
   * Opens a mailto URI whose subject is fixed and whose body starts with blank lines followed by
   * app version, SDK level, manufacturer and model. A lookup failure, or no app that can handle
   * the intent, is silently ignored.
   */
  private void support() {
    try {
      String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
      Intent mailIntent = new Intent(Intent.ACTION_VIEW);
      String manufacturer = "Manufacturer: " + Build.MANUFACTURER + "\n";
      String model = "Model: " + Build.MODEL;
      String version = "Version: " + versionName + "\n";
      String androidVersion = "Android-Version: " + Build.VERSION.SDK_INT + "\n";
      String data = "mailto:" + getString(R.string.support_mail) + "?subject=Your Calendar Widget"
          + "&body="
          + "\n\n\n"
          + version
          + androidVersion
          + manufacturer
          + model;
      mailIntent.setData(Uri.parse(data));
      startActivity(mailIntent);
    } catch (Exception e) {
    }
  }

  private void takeTheTour() {
    Intent intent = new Intent(this, OnboardingActivity.class);
    startActivity(intent);
  }

  /**
   * Only the first grant result is checked. On a grant, the notification widget is set to Always
   * and the list is reloaded. A denial or an empty result changes nothing.
   */
  @Override public void onRequestPermissionsResult(
      int requestCode, String permissions[], int[] grantResults) {
    if (requestCode == REQUEST_READ_CALENDAR) {
      // Check if the only required permission has been granted
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        PreferenceShowNotificationWidget always = PreferenceShowNotificationWidget.Always;

        SettingsManager.getInstance().save(this, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION,
            new SettingsManager.SimpleSetting(Settings.UseWidgetAsNotification, always.toString())
        );
        updateAdapter();
      }
    }
  }

  /**
   * Only task-data sync results are handled. Widgets are refreshed whatever the result, but the
   * confirmation toast is shown only when the result is OK.
   */
  @Override public void onTaskCompleted(
      AsyncTaskBase.TASK_TYPE taskType, AsyncTaskBase.TASK_RESULT taskResult) {
    if (taskType == AsyncTaskBase.TASK_TYPE.SYNC_TASK_DATA) {
      boolean triggerUpdate = true;
      Utility.broadcastUpdateAllWidgets(this, triggerUpdate);
      if (taskResult == AsyncTaskBase.TASK_RESULT.OK) {
        Toast.makeText(this, this.getString(R.string.message_update_widgets), Toast.LENGTH_LONG)
            .show();
      }
    }
  }
}
