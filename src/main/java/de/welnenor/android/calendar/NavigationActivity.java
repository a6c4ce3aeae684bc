/*
 * Runs the launcher screen: a toolbar with a navigation drawer, a list of widget previews, and an
 * ad banner for users without pro. onCreate does the setup in order. It records the first-open
 * date and persists the notification widget entry. It starts onboarding if that is unfinished,
 * refreshes the purchase state, and then builds the layout, drawer, version header, preview list
 * and banner. The list is rebuilt through updateAdapter on each resume and after the calendar
 * permission is granted. That rebuild only works once setupRecycler has created the adapter.
 */
package de.welnenor.android.calendar;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import com.google.android.material.navigation.NavigationView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.PinkiePie;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.activities.DonationActivity;
import de.welnenor.android.calendar.core.activities.OnboardingActivity;
import de.welnenor.android.calendar.core.changelog.Changelog;
import de.welnenor.android.calendar.core.database.WidgetContract;
import de.welnenor.android.calendar.core.faq.FrequentlyAskedQuestions;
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

public class NavigationActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

	/**
	 * Request code passed when the promotion screen is started for a result in upgradeToPro.
	 */
	static final int REQUEST_PURCHASE = 1;
	/**
	 * Matched in onRequestPermissionsResult, where a grant turns the notification widget setting
	 * to Always.
	 */
	public static final int REQUEST_READ_CALENDAR = 2;

	/**
	 * Stays null until setupRecycler runs, so updateAdapter checks it before use.
	 */
	RecyclerViewAdapter adapter;

	@Override
	public void onBackPressed() {
		// Back closes an open drawer first; only a closed drawer lets the default back handling
		// finish the activity.
		DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Utility.createFirstOpenDate(this);


		// A failure to persist the notification widget entry is only logged, so the rest of the
		// startup still runs.
		try {
			WidgetContract.Widget.persistWidgetIfNecessary(this, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The setting is stored as a string, and Boolean.valueOf is true only for "true" in any
		// case. A missing setting falls back to "false" and launches onboarding on top of this
		// activity, which keeps setting itself up.
		if (!Boolean.valueOf(SettingsManager.getInstance().loadSetting(this, Constants.GENERAL_SETTINGS,
				Settings.OnboardingCompleted, "false"))) {
			startActivity(new Intent(this, OnboardingActivity.class));
		}

		// Both callback overloads ignore their result, so this call only triggers the refresh of
		// the stored purchase state.
		new InAppPurchaseManager().updatePurchaseState(this, new PurchaseCallback() {
			@Override
			public void callback(int requestCode, int resultCode) {

			}

			@Override
			public void callback(int requestCode, String userMessage) {

			}
		});

		// The layout must be set before any of the findViewById calls below, or they would return
		// null.
		setContentView(R.layout.activity_navigation_acitivity);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);

		// The toggle ties the toolbar's drawer icon to the drawer; syncState makes the icon match
		// the drawer's current open or closed state.
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
				this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.addDrawerListener(toggle);
		toggle.syncState();


		// Pro users get no upgrade entry in the drawer.
		if (Utility.isProVersion(this, InAppProduct.CalendarWidgetPro)) {
			navigationView.getMenu().removeItem(R.id.upgrade_pro);
		}


		// A null versionName shows as "Version " with nothing after it. If the package lookup
		// fails, the header keeps the text from the layout.
		String version = null;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
			View headerView = navigationView.getHeaderView(0);
			TextView drawerText = (TextView) headerView.findViewById(R.id.textView);
			if (version == null) {
				version = "";
			}
			drawerText.setText("Version " + version);
		} catch (PackageManager.NameNotFoundException e) {
		}

		setupRecycler();
		addAdMob();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The changelog item gets the unread icon only while the changelog is unseen; each menu
		// item is checked by id.
		getMenuInflater().inflate(R.menu.launcher_menu, menu);

		// if changelog is unread, we display the IconIndicator
		Changelog changelog = new Changelog(this);
		boolean seen = changelog.hasChangelogBeenSeen();

		if (!seen) {
			for (int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				if (item.getItemId() == R.id.changelog) {
					item.setIcon(R.drawable.whats_new_unread);
				}
			}
		}

		return true;
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Ids with no branch here only close the drawer. Returning true marks the tapped item as
		// selected.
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Showing the changelog swaps the icon back to the read one; every other item goes to the
		// default handling.
		if (id == R.id.changelog) {
			Changelog changelog = new Changelog(this);
			changelog.show();
			item.setIcon(R.drawable.whats_new);

			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_READ_CALENDAR) {
			// Only the first grant result is checked. An empty array, as from a cancelled request,
			// changes nothing.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				// store setting
				SettingsManager.getInstance().save(this,
						Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION,
						new SettingsManager.SimpleSetting(Settings.UseWidgetAsNotification,
								PreferenceShowNotificationWidget.Always.toString()));

				// Rebuilds the list so the previews reflect the new notification setting.
				updateAdapter();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onCreate always runs before the first onResume, so the adapter exists here. Later
		// resumes pick up widgets added or removed while the screen was away.
		updateAdapter();
	}


	private void addAdMob() {
		boolean pro = Utility.isProVersion(getApplicationContext(), InAppProduct.CalendarWidgetPro);
		// Pro users get no banner at all.
		if (pro) {
			// don't show an ad-banner on pro-thing!
			return;
		}

		final Context context = this;
		// The Handler uses the main thread's looper, so the banner is built 500 ms later on the UI
		// thread. Nothing happens if the layout has no admob container.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				LinearLayout admobLayout = (LinearLayout) findViewById(R.id.admob);
				if (admobLayout != null) {
					MobileAds.initialize(context,
							getApplicationContext().getResources().getString(R.string.banner_app_id));

					AdView adView = new AdView(getApplicationContext());
					adView.setAdSize(AdSize.SMART_BANNER);
					adView.setAdUnitId(getApplicationContext().getResources().getString(R.string.banner_launcher_ad_unit_id));

					admobLayout.addView(adView);

					AdRequest adRequest = new AdRequest.Builder()
							.build();
					PinkiePie.DianePie();
				}
			}
		}, 500);

	}

	private void donate() {
		// Initiate Donationprocess

		startActivity(new Intent(this, DonationActivity.class));
	}

	private void faq() {
		new FrequentlyAskedQuestions(this).show();
	}


	/**
	 * Builds the list in a fixed order: the notification widget first, then each home-screen
	 * widget id, with the intro card inserted at index 0 unless dismissed. For widgets 5 and 9
	 * with the intro not dismissed, the list is [intro, notification, 5, 9].
	 */
	private void setupExistingWidgetList(List<WidgetPreview> exhibits) {
		int[] allWidgetIds = Utility.getAllWidgetInstanceIds(this);

		exhibits.add(InstancePreview.fromAppWidgetId(Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION));

		for (int id : allWidgetIds) {
			exhibits.add(InstancePreview.fromAppWidgetId(id));
		}

		if (!Boolean.valueOf(SettingsManager.getInstance().loadSetting(this, Constants.GENERAL_SETTINGS,
				Settings.DismissIntroductionText, "false"))) {
			exhibits.add(0, new NoHomescreenWidget());
		}
	}


	/**
	 * add all widgets of this phone to the view
	 */
	private void setupRecycler() {

		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		// Clears any child views before a fresh adapter and layout manager are attached.
		recyclerView.removeAllViews();
		recyclerView.setHasFixedSize(true);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(linearLayoutManager);

		final int infoBackground = -68728;
		ArrayList<WidgetPreview> widgets = new ArrayList<>();
		setupExistingWidgetList(widgets);
		adapter = new RecyclerViewAdapter(this, infoBackground, widgets);
		recyclerView.setAdapter(adapter);

	}


	/**
	 * Any exception while sharing is swallowed, so a failure leaves the screen unchanged.
	 */
	private void share() {
		try {
			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");

			final String appTitle = getString(R.string.app_name);
			final String shareMessage = appTitle + "\n" + "https://play.google.com/store/apps/details?id=" + "de.welnenor.android.calendar";

			shareIntent.putExtra(Intent.EXTRA_SUBJECT, appTitle);
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

			startActivity(Intent.createChooser(shareIntent, getString(R.string.share_app_chooser_title)));
		} catch (Exception e) {
		}
	}

	private void support() {
		String version = null;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
			Intent emailIntent = new Intent(Intent.ACTION_VIEW);
			String m = "Manufacturer: " + Build.MANUFACTURER + "\n";
			String model = "Model: " + Build.MODEL;
			String v = "Version: " + version + "\n";
			String a = "Android-Version: " + Build.VERSION.SDK_INT + "\n";
			// The mail body starts with blank lines, followed by the app version, SDK level,
			// manufacturer and model. If no app can handle the mailto link, the exception is
			// swallowed.
			emailIntent.setData(Uri.parse("mailto:" +
					getString(R.string.support_mail) + "?subject=" +
					"Your Calendar Widget" + "&body=" + "\n\n\n" + v + a + m + model));

			startActivity(emailIntent);
		} catch (Exception e) {
		}
	}


	private void takeTheTour() {
		startActivity(new Intent(this, OnboardingActivity.class));
	}

	/**
	 * Rebuilds the preview list the same way as setupRecycler but reuses the adapter; it does
	 * nothing before setupRecycler has run.
	 */
	private void updateAdapter() {
		if (adapter != null) {
			ArrayList<WidgetPreview> widgets = new ArrayList<>();
			setupExistingWidgetList(widgets);
			adapter.setThemes(widgets);
			adapter.clearCache();
			adapter.notifyDataSetChanged();
		}
	}

	private void upgradeToPro() {

		try {
			// Any exception while starting the promotion screen is swallowed.
			startActivityForResult(new Intent(NavigationActivity.this, PromotionActivity.class), REQUEST_PURCHASE);
		} catch (Exception e) {

		}
	}
}
