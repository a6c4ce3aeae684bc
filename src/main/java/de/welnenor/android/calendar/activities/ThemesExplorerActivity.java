/*
 * Shows a scrollable list of widget theme previews for one widget. The source of the list comes
 * from the theme type passed in the launching intent: built-in themes, backup files, the device's
 * current widget setups for sharing, or community themes fetched page by page. onCreate reads the
 * extras and sets up the tabs, the upload button and the list. It then fills the shared data list
 * through one setup method before attaching an adapter built on it. The upload button reopens this
 * screen in UPLOAD mode for a result, which onActivityResult parses and uploads, and leaving the
 * screen refreshes the widget twice.
 */
package de.welnenor.android.calendar.activities;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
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

import de.welnenor.android.calendar.CalendarWidgetProvider;
import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.backup.BackupManager;
import de.welnenor.android.calendar.backup.BackupManagerImpl;
import de.welnenor.android.calendar.purchase.InAppPurchaseManager;
import de.welnenor.android.calendar.purchase.PurchaseCallback;
import de.welnenor.android.calendar.settings.SettingsManager;
import de.welnenor.android.calendar.themes.RecyclerViewAdapter;
import de.welnenor.android.calendar.themes.preview.BackupPreview;
import de.welnenor.android.calendar.themes.preview.CommunityThemePreview;
import de.welnenor.android.calendar.themes.preview.SystemPreview;
import de.welnenor.android.calendar.themes.preview.WidgetPreview;
import de.welnenor.android.calendar.themes.requests.GetThemesAsyncTask;
import de.welnenor.android.calendar.themes.requests.UploadThemeAsyncTask;
import de.welnenor.android.calendar.utility.Constants;
import de.welnenor.android.calendar.utility.Utility;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ThemesExplorerActivity extends AppCompatActivity {
	/**
	 * Intent extra key holding a ThemeType value. onCreate reads it with get() and casts it, so
	 * senders must put the enum constant itself, as the upload button does.
	 */
	public static String EXTRA_THEME_TYPE = "de.welnenor.android.calendar.Themes.show.system.themes";

	public enum ThemeType {
		SYSTEM,
		BACKUPS,
		UPLOAD,
		COMMUNITY
	};

	/**
	 * Request code used when the upload button starts this activity in UPLOAD mode, so
	 * onActivityResult knows to parse a returned theme.
	 */
	private static int REQUEST_THEME_UPLOAD = 2;
	/**
	 * Extra name under which the upload screen's result intent must carry the theme as an XML
	 * properties string.
	 */
	public static String REQUEST_THEME_UPLOAD_RESULT_PARAMETER = "result";
	/**
	 * Request code for a purchase flow; on RESULT_OK, onActivityResult refreshes the purchase
	 * state and closes this screen.
	 */
	public static int REQUEST_PURCHASE = 1;

	Activity activity;
	/**
	 * Widget the themes are chosen for. It stays 0 when the intent lacks EXTRA_APPWIDGET_ID, and
	 * it is compared with the notification constant to pick the built-in list.
	 */
	int appWidgetId;
	ThemeType themeType = ThemeType.SYSTEM;
	RecyclerView recyclerView;
	ProgressBar progressBar;
	ImageButton fab;
	/**
	 * One list shared by every setup method and every adapter built here; community loading clears
	 * and appends to it in place.
	 */
	List<WidgetPreview> data;
	TabLayout tabLayout;
	/**
	 * Sort key sent with each community request. Tab positions 0 and 1 map to newest and
	 * downloads, and any other position maps to popular.
	 */
	String order = "newest";
	/**
	 * Position of the last selected tab, used to skip a reload when the position has not changed.
	 */
	int orderIndex = 0;


	/**
	 * Stamps the preview with the given id, appends it and returns the id unchanged, so every call
	 * in a chain hands the same id to the next.
	 */
	private int addLayout(List<WidgetPreview> data, WidgetPreview widgetPreview, int layoutStart) {
		widgetPreview.setAppWidgetId(layoutStart);
		data.add(widgetPreview);
		return layoutStart;
	}

	/**
	 * Fills the list with built-in previews in display order, each pairing a preview name with a
	 * config file name through one SystemPreview factory. A notification widget gets the
	 * notification set plus the six shared entries. A home screen widget gets the home set, three
	 * home-only entries, the six shared entries and six month layouts at the end.
	 */
	private void setupDataForTheme(final List<WidgetPreview> data) {
		boolean notification = appWidgetId == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION;

		// Because addLayout returns its input, this value is never changed and every system
		// preview gets the id -100.
		int layoutStart = -100;
		//notification compatible
		if (notification) {
			layoutStart = addLayout(data, de.welnenor.android.calendar.themes.preview.SystemPreview.small("notification_default", "notification_default.config"), layoutStart);
			layoutStart = addLayout(data, de.welnenor.android.calendar.themes.preview.SystemPreview.small("black_notification", "notification_black.config"), layoutStart);
			layoutStart = addLayout(data, de.welnenor.android.calendar.themes.preview.SystemPreview.smallRestricted("notification_blue_badges", "notification_blue_badges.config"), layoutStart);
			layoutStart = addLayout(data, SystemPreview.smallRestricted("notification_simple_white", "notification_simple_white.config"), layoutStart);
			layoutStart = addLayout(data, SystemPreview.smallRestricted("simple_minimal", "simple_minimal.config"), layoutStart);
			layoutStart = addLayout(data, SystemPreview.smallRestricted("notification_clean_inline_agenda", "notification_clean_inline_agenda.config"), layoutStart);
			layoutStart = addLayout(data, SystemPreview.smallRestricted("notification_white_with_header", "notification_white_with_header.config"), layoutStart);
			layoutStart = addLayout(data, SystemPreview.smallRestricted("notification_white_standard", "notification_white_standard.config"), layoutStart);
		} else {
			layoutStart = addLayout(data, de.welnenor.android.calendar.themes.preview.SystemPreview.get("white", "home_white.config"), layoutStart);
			layoutStart = addLayout(data, de.welnenor.android.calendar.themes.preview.SystemPreview.get("black", "home_black.config"), layoutStart);
			layoutStart = addLayout(data, de.welnenor.android.calendar.themes.preview.SystemPreview.get("transparent", "home_transparent.config"), layoutStart);
			layoutStart = addLayout(data, de.welnenor.android.calendar.themes.preview.SystemPreview.get("event_background_dark2", "event_background_dark2.config"), layoutStart);
			layoutStart = addLayout(data, de.welnenor.android.calendar.themes.preview.SystemPreview.getRestricted("home_agenda_transparent_super_bold", "home_agenda_transparent_super_bold.config"), layoutStart);
			layoutStart = addLayout(data, de.welnenor.android.calendar.themes.preview.SystemPreview.smallRestricted("home_transparent_super_bold_singleline", "home_transparent_super_bold_singleline.config"), layoutStart);
			layoutStart = addLayout(data, de.welnenor.android.calendar.themes.preview.SystemPreview.smallRestricted("transparent_super_bold", "home_transparent_super_bold.config"), layoutStart);

			layoutStart = addLayout(data, SystemPreview.bigRestrictedTheme("event_background_with_month3", "event_background_with_month3.config"), layoutStart);
			layoutStart = addLayout(data, SystemPreview.bigRestrictedTheme("event_background_with_month4", "event_background_with_month4.config"), layoutStart);
			layoutStart = addLayout(data, SystemPreview.bigRestrictedTheme("event_background_with_month1", "event_background_with_month1.config"), layoutStart);
			layoutStart = addLayout(data, SystemPreview.bigRestrictedTheme("event_background_with_month", "event_background_with_month.config"), layoutStart);


			layoutStart = addLayout(data, SystemPreview.getRestricted("event_background_light", "event_background_light.config"), layoutStart);
			layoutStart = addLayout(data, SystemPreview.getRestricted("white_calendar_color_pills", "white_calendar_color_pills.config"), layoutStart);
			layoutStart = addLayout(data, SystemPreview.getRestricted("white_calendar_color_pills_timelined", "white_calendar_color_pills_timelined.config"), layoutStart);
			layoutStart = addLayout(data, SystemPreview.getRestricted("inline_background_white", "inline_background_white.config"), layoutStart);
			layoutStart = addLayout(data, SystemPreview.getRestricted("inline_background_black", "inline_background_black.config"), layoutStart);
			layoutStart = addLayout(data, SystemPreview.getRestricted("inline_background_transparent", "inline_background_transparent.config"), layoutStart);
			layoutStart = addLayout(data, SystemPreview.getRestricted("inline_background_headerless", "inline_background_headerless.config"), layoutStart);
			layoutStart = addLayout(data, SystemPreview.getRestricted("event_background_blue_grey", "event_background_blue_grey.config"), layoutStart);
			layoutStart = addLayout(data, SystemPreview.getRestricted("event_background_blue_grey_separated", "event_background_blue_grey_separated.config"), layoutStart);
			layoutStart = addLayout(data, SystemPreview.getRestricted("event_background_blue_grey_inline", "event_background_blue_grey_inline.config"), layoutStart);
			layoutStart = addLayout(data, SystemPreview.getRestricted("event_background_round_corners", "event_background_round_corners.config"), layoutStart);
			layoutStart = addLayout(data, SystemPreview.getRestricted("event_background_round_corners_headerless", "event_background_round_corners_headerless.config"), layoutStart);
			layoutStart = addLayout(data, SystemPreview.getRestricted("white_on_transparent", "white_on_transparent.config"), layoutStart);
			layoutStart = addLayout(data, SystemPreview.smallRestricted("simple_minimal", "simple_minimal.config"), layoutStart);
			layoutStart = addLayout(data, SystemPreview.smallRestricted("standard_white_small", "home_standard_small_white.config"), layoutStart);
			layoutStart = addLayout(data, SystemPreview.smallRestricted("standard_dark_small", "standard_dark_small.config"), layoutStart);

			layoutStart = addLayout(data, SystemPreview.bigRestrictedTheme("event_background_with_month2", "event_background_with_month2.config"), layoutStart);
			layoutStart = addLayout(data, SystemPreview.bigRestrictedTheme("white_with_month", "home_clean_white_with_month.config"), layoutStart);
			layoutStart = addLayout(data, SystemPreview.bigRestrictedTheme("simple_classic_month_black", "home_simple_and_classic_month_black.config"), layoutStart);
			layoutStart = addLayout(data, SystemPreview.bigRestrictedTheme("simple_classic_month", "home_simple_and_classic_month.config"), layoutStart);
		}

		// These three are skipped for the notification widget and sit between the home set and the
		// shared block.
		if (!notification) {
			layoutStart = addLayout(data, SystemPreview.getRestricted("clean_white", "clean_white.config"), layoutStart);
			layoutStart = addLayout(data, SystemPreview.getRestricted("event_background_inline", "event_background_inline.config"), layoutStart);
			layoutStart = addLayout(data, SystemPreview.getRestricted("home_simple_time_on_top", "home_simple_time_on_top.config"), layoutStart);
		}
		// Added for both widget kinds, so a notification list ends with these six entries.
		layoutStart = addLayout(data, SystemPreview.getRestricted("white_agenda", "home_white_agenda.config"), layoutStart);
		layoutStart = addLayout(data, SystemPreview.getRestricted("white_inline_agenda", "home_white_inline_agenda.config"), layoutStart);
		layoutStart = addLayout(data, SystemPreview.getRestricted("white_single_line", "singleline.config"), layoutStart);
		layoutStart = addLayout(data, SystemPreview.getRestricted("night_gray", "home_simple_grey_and_white.config"), layoutStart);
		layoutStart = addLayout(data, SystemPreview.getRestricted("sunburst", "home_redish.config"), layoutStart);
		layoutStart = addLayout(data, SystemPreview.getRestricted("dark_calendar_color", "dark.config"), layoutStart);



		// Month-style layouts, appended last and only for home screen widgets.
		if (!notification) {
			layoutStart = addLayout(data, SystemPreview.bigRestrictedTheme("home_month_dark_with_accent_background", "home_month_dark_with_accent_background.config"), layoutStart);

			layoutStart = addLayout(data,SystemPreview.bigRestrictedTheme("home_bordered_class_month", "homescreen_bordered_glass.config"), layoutStart);
			layoutStart = addLayout(data,SystemPreview.bigRestrictedTheme("transparent_new", "home_standard_transparent.config"), layoutStart);
			layoutStart = addLayout(data,SystemPreview.bigRestrictedTheme("transparent_new_round_thin", "home_month_single_line_transparent.config"), layoutStart);
			layoutStart = addLayout(data,SystemPreview.bigRestrictedTheme("home_month_dark_with_accent", "home_month_dark_with_accent.config"), layoutStart);
			layoutStart = addLayout(data,SystemPreview.bigRestrictedTheme("home_month_dark_with_accent_background2", "home_month_dark_with_accent_background2.config"), layoutStart);
		}
	}

	/**
	 * Builds the upload list. It adds one preview per existing widget instance, built from that
	 * widget's backed-up properties and identified by the widget id as a string. Backup file
	 * previews follow after those.
	 */
	private void setupSharableThemes(final List<WidgetPreview> data) {
		BackupManager backupManager = new BackupManagerImpl(activity, SettingsManager.getInstance());
		int[] ids = Utility.getAllWidgetInstanceIds(activity, true);
		for (int id : ids) {
			Properties pr = backupManager.properties(id);
			CommunityThemePreview item = new CommunityThemePreview(pr, true);
			item.setId(String.valueOf(id));
			data.add(item);
		}
		setupDataForBackupFiles(data);

	}

	/**
	 * Appends one preview per backup file, built from its file name alone. Since addLayout returns
	 * its input, all of them get Constants.PREVIEW_WIDGET_ID_LIMITED_DETAILS as their id; no
	 * backup files means nothing is added.
	 */
	private void setupDataForBackupFiles(final List<WidgetPreview> data) {
		BackupManagerImpl backupManager = new BackupManagerImpl(getApplicationContext(), SettingsManager.getInstance());
		int widgetIdStart = Constants.PREVIEW_WIDGET_ID_LIMITED_DETAILS;
		for(File entry : backupManager.getBackupFiles()) {
			BackupPreview backupPreview = BackupPreview.createByFilename(entry.getName());
			widgetIdStart = addLayout(data, backupPreview, widgetIdStart);
		}
	}

	/**
	 * Requests the first page (page 0, 10 items) in the current order after a 200 ms delay, posted
	 * through a Handler bound to the calling thread's looper. The progress bar shows until the
	 * callback runs.
	 */
	private void setupCommunityThemes(final List<WidgetPreview> data) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisibility(View.VISIBLE);
				(new GetThemesAsyncTask(getApplicationContext(), order, 0, 10,
						new GetThemesAsyncTask.Callback() {
					@Override
					public void callback(final List<WidgetPreview> result) {
						progressBar.setVisibility(View.GONE);
						// On a null result the bar is already hidden, and the previous list and
						// adapter stay as they were.
						if (result == null) return;
						// Cleared in place because the field, the adapters and the scroll listener
						// all hold this same list. A tab change therefore replaces the shown
						// themes instead of appending to them.
						data.clear();
						data.addAll(result);
						fab.setVisibility(View.VISIBLE);
						// Each load builds a new adapter; swapAdapter carries over the old one's
						// view cache.
						swapAdapter(new RecyclerViewAdapter(activity, appWidgetId, data));

						// A new listener is installed after every first-page load, so a tab change
						// restarts paging at page 1 with reset flags for the new order.
						recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
							boolean allDataLoaded = false;
							boolean loading = false;
							int page = 1;
							@Override
							public void onScrollStateChanged(RecyclerView view, int scrollState) {
								super.onScrollStateChanged(view, scrollState);
								// Fetches the next page only when the list cannot scroll further
								// down, no request is running, and no earlier page came back
								// short.
								if (!allDataLoaded && !loading && !view.canScrollVertically(1)) {
									// Set before the request starts so more scroll-state changes
									// while waiting do not send duplicate requests.
									loading = true;
									progressBar.setVisibility(View.VISIBLE);
									(new GetThemesAsyncTask(getApplicationContext(), order, page, 10, new GetThemesAsyncTask.Callback() {
										@Override
										public void callback(final List<WidgetPreview> result1) {
											loading = false;
											if (result1 == null) return;
											// A page with fewer than 10 items counts as the last.
											// For example, 7 items stop paging, while exactly 10
											// allow another request that may return fewer.
											if (result1.size() < 10) allDataLoaded = true;
											// The page number moves on only after a non-null
											// result, so a null result asks for the same page
											// again at the next scroll to the bottom.
											page++;
											progressBar.setVisibility(View.GONE);
											data.addAll(result1);
											swapAdapter(new RecyclerViewAdapter(activity, appWidgetId, data));
										}
									})).execute();
								}
							}
						});

					}
				})).execute();
			}
		}, 200);
	}

	/**
	 * Hands the current adapter's view cache to the new one so previews already built are reused.
	 * It then swaps without removing and recycling the existing views (false); the cache copy is
	 * skipped while no RecyclerViewAdapter is attached.
	 */
	private void swapAdapter(final RecyclerViewAdapter recyclerViewAdapter) {
		if (recyclerView.getAdapter() instanceof RecyclerViewAdapter) {
			recyclerViewAdapter.setViewCache(((RecyclerViewAdapter) recyclerView.getAdapter()).getViewCache());
		}
		recyclerView.swapAdapter(recyclerViewAdapter, false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After a purchase returns OK, the purchase state is refreshed, both callbacks ignore its
		// outcome, and the screen closes right away.
		if (requestCode == REQUEST_PURCHASE) {
			if(resultCode == Activity.RESULT_OK) {
				final InAppPurchaseManager mgr = new InAppPurchaseManager();
				mgr.updatePurchaseState(this, new PurchaseCallback() {
					@Override
					public void callback(final int state, final int errorID) {

					}

					@Override
					public void callback(final int state, final String payload) {

					}
				});
				finish();
			}
		} else if (requestCode == REQUEST_THEME_UPLOAD) {
			// No result intent, as when the upload screen is left without setting one, means
			// nothing happens here and super is not called.
			if (data == null) return;
			if (!data.hasExtra(REQUEST_THEME_UPLOAD_RESULT_PARAMETER)) {
				Toast.makeText(activity, activity.getString(R.string.action_upload_failed), Toast.LENGTH_LONG).show();
				return;
			}
			// The returned string is parsed as UTF-8 XML properties. A parse error is only logged
			// and leaves pr empty, which the size check below reports as a failed upload.
			Properties pr = new Properties();
			try {
				pr.loadFromXML(new ByteArrayInputStream(data.getStringExtra(REQUEST_THEME_UPLOAD_RESULT_PARAMETER).getBytes("UTF-8")));
			} catch (IOException e) {
				e.printStackTrace();
			}
			// An empty property set, whether from bad or empty XML, is treated as a failure and no
			// upload starts.
			if (pr.size() == 0) {
				Toast.makeText(activity, activity.getString(R.string.action_upload_failed), Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(activity, activity.getString(R.string.action_upload_started), Toast.LENGTH_LONG).show();
			// The upload runs asynchronously; the callback shows a success or failure toast.
			UploadThemeAsyncTask uploadThemeAsyncTask = new UploadThemeAsyncTask(activity, pr, new UploadThemeAsyncTask.Callback() {
				@Override
				public void callback(final boolean successful) {
					Toast.makeText(activity, activity.getString(successful ? R.string.action_upload_success : R.string.action_upload_failed), Toast.LENGTH_LONG).show();
				}
			});
			uploadThemeAsyncTask.execute();
		}
		// Reached only when none of the early returns above ran.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;

		// Both extras are optional; without them appWidgetId stays 0 and themeType stays SYSTEM.
		if (getIntent().hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
			appWidgetId = getIntent().getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
		}
		if (getIntent().hasExtra(ThemesExplorerActivity.EXTRA_THEME_TYPE)) {
			// The cast needs the extra to be a ThemeType; any other value throws
			// ClassCastException.
			themeType = (ThemeType)getIntent().getExtras().get(ThemesExplorerActivity.EXTRA_THEME_TYPE);
		}
		setContentView(R.layout.activity_themes_explorer);
		tabLayout = findViewById(R.id.tablayout);
		// Tabs are hidden by default and shown only in community mode.
		tabLayout.setVisibility(View.GONE);
		if (themeType == ThemeType.BACKUPS) {
			setTitle(R.string.backup_files_title);
		} else if (themeType == ThemeType.UPLOAD) {
			setTitle(R.string.title_upload);
		} else if (themeType == ThemeType.COMMUNITY) {
			setTitle(R.string.community_themes_title);
			tabLayout.setVisibility(View.VISIBLE);
			tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
				@Override
				public void onTabSelected(final TabLayout.Tab tab) {
					// Compared before orderIndex is overwritten, so themes reload only when the
					// tab position changes.
					boolean changed = orderIndex != tab.getPosition();
					orderIndex = tab.getPosition();
					if (tab.getPosition() == 0) order = "newest";
					else if (tab.getPosition() == 1) order = "downloads";
					else order = "popular";
					// Passes the shared list, which setupCommunityThemes clears once the new first
					// page arrives.
					if (changed) setupCommunityThemes(data);
				}

				@Override
				public void onTabUnselected(final TabLayout.Tab tab) {

				}

				@Override
				public void onTabReselected(final TabLayout.Tab tab) {

				}

			});
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		progressBar = findViewById(R.id.progress_bar);
		progressBar.setVisibility(View.GONE);
		// Allows the RecyclerView to skip re-measuring itself when its content changes.
		recyclerView.setHasFixedSize(true);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The list is created before the adapter that wraps it. Entries added synchronously by the
		// setup calls below are therefore present when the adapter is attached.
		data = new ArrayList<WidgetPreview>();
		RecyclerViewAdapter adapter = new RecyclerViewAdapter(this, appWidgetId, data);
		fab = (ImageButton) findViewById(R.id.upload_fab);
		fab.setVisibility(View.GONE);
		if (themeType == ThemeType.BACKUPS) {
			setupDataForBackupFiles(data);
		} else if (themeType == ThemeType.UPLOAD) {
			setupSharableThemes(data);
			// Only the upload list puts the adapter in UPLOAD mode; all other modes leave its
			// theme type unset here.
			adapter.setThemeType(ThemeType.UPLOAD);
		} else if (themeType == ThemeType.COMMUNITY) {
			fab.setVisibility(View.VISIBLE);
			// Tints the button icon opaque white.
			fab.setColorFilter(0xFFFFFFFF);
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					Intent intent = new Intent(activity, ThemesExplorerActivity.class);
					intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					// Opens this same activity in UPLOAD mode for the same widget; its result
					// returns under REQUEST_THEME_UPLOAD.
					intent.putExtra(EXTRA_THEME_TYPE, ThemeType.UPLOAD);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					activity.startActivityForResult(intent, REQUEST_THEME_UPLOAD);
				}
			});
			// The community list starts empty and is filled asynchronously, replacing the adapter
			// attached below.
			setupCommunityThemes(data);
		} else {
			// Any other type, including the default SYSTEM, shows the built-in themes.
			setupDataForTheme(data);
		}
		// Attached after the synchronous setup; community loading swaps this adapter out later.
		recyclerView.setAdapter(adapter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// update the widget now and once more shortly afterwards
		CalendarWidgetProvider.update(this, this.appWidgetId);
		// Local copy captured by the background runnable.
		final Activity activity = this;
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				// Runs on AsyncTask's shared executor, sleeps 200 ms and updates the widget again.
				// Any exception, including an interrupt, is ignored.
				try {Thread.sleep(200); CalendarWidgetProvider.update(activity, appWidgetId);} catch (Exception e) {}
			}
		});
	}
}
