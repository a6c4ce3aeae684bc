/*
 * Shows a scrollable list of calendar widget theme previews, and lets the user apply, import or
 * upload themes. The list's contents depend on the ThemeType extra: built-in presets (SYSTEM),
 * backup files with a file-picker import (BACKUPS), the current widget instances plus backup files
 * (UPLOAD), or pages of themes fetched from a server (COMMUNITY). One `data` list is filled by a
 * setup method and handed to a RecyclerViewAdapter. Asynchronous reloads replace the adapter
 * through swapAdapter, so `currentAdapter` always points at the adapter on screen. Back-press and
 * onPause read its changed flag to report the result and refresh the widget.
 */
package de.welnenor.android.calendar.core.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.backup.BackupManager;
import de.welnenor.android.calendar.core.backup.BackupManagerImpl;
import de.welnenor.android.calendar.core.purchase.InAppPurchaseManager;
import de.welnenor.android.calendar.core.purchase.PurchaseCallback;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.themes.RecyclerViewAdapter;
import de.welnenor.android.calendar.core.themes.preview.BackupPreview;
import de.welnenor.android.calendar.core.themes.preview.CommunityThemePreview;
import de.welnenor.android.calendar.core.themes.preview.SystemPreview;
import de.welnenor.android.calendar.core.themes.preview.WidgetPreview;
import de.welnenor.android.calendar.core.themes.requests.GetThemesAsyncTask;
import de.welnenor.android.calendar.core.themes.requests.UploadThemeAsyncTask;
import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.core.utility.Utility;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ThemesExplorerActivity extends AppCompatActivity {

	/**
	 * Intent extra holding a ThemeType enum value; onCreate reads it back with get() and a cast,
	 * so callers must put the enum itself, not its name.
	 */
	public static String EXTRA_THEME_TYPE = "de.welnenor.android.calendar.Themes.show.system.themes";
	/**
	 * When this request returns RESULT_OK, onActivityResult refreshes the purchase state and
	 * closes the screen.
	 */
	public static int REQUEST_PURCHASE = 1;
	public static int IMPORT_BACKUPS = 10;
	public static int IMPORT_BACKUPS_DONE = 11;
	/**
	 * Used only when the community upload button starts this activity again in UPLOAD mode; the
	 * reply is parsed in onActivityResult.
	 */
	private static int REQUEST_THEME_UPLOAD = 2;
	/**
	 * Key of the result extra that carries the theme to upload, as a Properties XML string.
	 */
	public static String REQUEST_THEME_UPLOAD_RESULT_PARAMETER = "result";

	public enum ThemeType {
		SYSTEM,
		BACKUPS,
		UPLOAD,
		COMMUNITY
	}

	Activity activity;
	ThemeType themeType = ThemeType.SYSTEM;
	RecyclerView mRecyclerView;
	ImageButton fab;
	TextView noDataHint;
	RecyclerViewAdapter currentAdapter;
	/**
	 * Stays 0 when the launching intent has no "appWidgetId" extra.
	 */
	int appWidgetId;
	TabLayout tabLayout;
	/**
	 * Server sort key for community themes; it is read each time a request is built, so a tab
	 * change affects later page loads too.
	 */
	String order = "newest";
	/**
	 * Starts at 0 to match the first tab, "newest", so the first tab selection does not trigger a
	 * reload.
	 */
	int orderIndex = 0;
	List<WidgetPreview> data;
	ProgressBar progressBar;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up button closes the screen without setting the "theme_changed" result that the back
		// callback sets.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				Intent result = new Intent();
				// Reads whichever adapter is current at press time, which may be one swapped in
				// after a community reload.
				result.putExtra("theme_changed", currentAdapter.isWidgetChanged());
				setResult(RESULT_OK, result);
				finish();
			}
		});

		EdgeToEdge.enable(this);

		activity = this;

		if (getIntent().hasExtra("appWidgetId")) {
			appWidgetId = getIntent().getExtras().getInt("appWidgetId");
		}
		if (getIntent().hasExtra(EXTRA_THEME_TYPE)) {
			// The cast fails with a ClassCastException if the extra is present but not a
			// ThemeType.
			themeType = (ThemeType) getIntent().getExtras().get(EXTRA_THEME_TYPE);
		}
		setContentView(R.layout.activity_themes_explorer);

		tabLayout = findViewById(R.id.tablayout);
		tabLayout.setVisibility(View.GONE);
		noDataHint = findViewById(R.id.no_files_hint);
		noDataHint.setVisibility(View.GONE);

		if (themeType == ThemeType.BACKUPS) {
			setTitle(R.string.backup_files_title);
		} else if (themeType == ThemeType.UPLOAD) {
			setTitle(R.string.title_upload);
		} else if (themeType == ThemeType.COMMUNITY) {
			setTitle(R.string.community_themes_title);
			tabLayout.setVisibility(View.VISIBLE);
			tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
				@Override
				public void onTabSelected(TabLayout.Tab tab) {
					// Compared before orderIndex is overwritten, so reselecting the current
					// position does not reload.
					boolean orderChange = orderIndex != tab.getPosition();

					orderIndex = tab.getPosition();
					// Position 0 maps to "newest", 1 to "downloads", and any other position to
					// "popular". For example, going from tab 0 to tab 2 sets order to "popular"
					// and orderIndex to 2, then reloads.
					if (tab.getPosition() == 0) {
						order = "newest";
					} else if (tab.getPosition() == 1) {
						order = "downloads";
					} else {
						order = "popular";
					}
					if (orderChange) {
						// Passes the shared list; its contents are cleared and refilled only once
						// the fetch succeeds.
						setupCommunityThemes(data);
					}
				}

				@Override
				public void onTabUnselected(TabLayout.Tab tab) {

				}

				@Override
				public void onTabReselected(TabLayout.Tab tab) {

				}
			});
		}

		mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);

		progressBar = findViewById(R.id.progress_bar);
		progressBar.setVisibility(View.GONE);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		mRecyclerView.setHasFixedSize(true);

		// use a linear layout manager
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);

		// specify an adapter
		data = new ArrayList<>();
		// The adapter is built over the same list that the setup methods fill below, and it is
		// attached only at the end of onCreate.
		currentAdapter = new RecyclerViewAdapter(this, appWidgetId, data);

		// The restore button is set up first and keeps its listener after `fab` is reassigned to
		// the upload button below. From then on, `fab` (also used in the community callback)
		// refers to the upload button.
		fab = findViewById(R.id.restore_backup_fab);
		fab.setVisibility(View.GONE);
		if (themeType == ThemeType.BACKUPS) {
			fab.setVisibility(View.VISIBLE);
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openFileChooser();
				}
			});
		}

		fab = findViewById(R.id.upload_fab);
		fab.setVisibility(View.GONE);

		if (themeType == ThemeType.BACKUPS) {
			setupDataForBackupFiles(data);
			// Backup files are listed synchronously, so the empty check is accurate here; the
			// community list fills later and never shows this hint.
			if (data.size() == 0) {
				noDataHint.setVisibility(View.VISIBLE);
			}
		} else if (themeType == ThemeType.UPLOAD) {
			setupSharableThemes(data);
			// Only this mode tells the adapter its theme type; adapters built later by swapAdapter
			// do not get it.
			currentAdapter.setThemeType(ThemeType.UPLOAD);

		} else if (themeType == ThemeType.COMMUNITY) {
			//community
			fab.setVisibility(View.VISIBLE);
			fab.setColorFilter(Color.WHITE);
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent activityIntent = new Intent(activity, ThemesExplorerActivity.class);
					activityIntent.putExtra("appWidgetId", appWidgetId);
					// Starts a second instance of this screen in UPLOAD mode; its chosen theme
					// comes back under REQUEST_THEME_UPLOAD.
					activityIntent.putExtra(ThemesExplorerActivity.EXTRA_THEME_TYPE, ThemeType.UPLOAD);
					activityIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					activity.startActivityForResult(activityIntent,REQUEST_THEME_UPLOAD);
				}
			});
			setupCommunityThemes(data);
		} else {
			setupDataForTheme(data);
		}

		// set the adapter object to the Recyclerview
		mRecyclerView.setAdapter(currentAdapter);

	}

	/**
	 * Lets the user pick any file type; the chosen URI comes back under IMPORT_BACKUPS and is
	 * handed to ImportSettingsActivity.
	 */
	private void openFileChooser() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		startActivityForResult(Intent.createChooser(intent, "File"), IMPORT_BACKUPS);
	}

	/**
	 * Adds one upload candidate per widget instance, built from that instance's saved properties
	 * with the id as its string id, then appends the backup files after them.
	 */
	private void setupSharableThemes(List<WidgetPreview> data) {
		BackupManager mgr = new BackupManagerImpl(activity, SettingsManager.getInstance());

		for (int id : Utility.getAllWidgetInstanceIds(activity, true)) {
			Properties properties = mgr.properties(id);
			final CommunityThemePreview layout = new CommunityThemePreview(properties, true);
			layout.setId(String.valueOf(id));
			data.add(layout);
		}
		setupDataForBackupFiles(data);
	}

	/**
	 * Waits 200 ms, then fetches page 0 with 10 themes in the current order. On success, it
	 * replaces the list contents, swaps in a new adapter and installs a scroll listener that loads
	 * further pages. On a null result, the progress bar is hidden and the previous list stays.
	 */
	private void setupCommunityThemes(final List<WidgetPreview> data) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisibility(View.VISIBLE);
				new GetThemesAsyncTask(getApplicationContext(), order, 0, 10, new GetThemesAsyncTask.Callback() {
					@Override
					public void callback(List<WidgetPreview> result) {
						progressBar.setVisibility(View.GONE);
						if (result == null) {
							//error occurred
							return;
						}
						data.clear();
						data.addAll(result);

						fab.setVisibility(View.VISIBLE);
						// A fresh adapter is built over the refilled list rather than notifying
						// the old one; swapAdapter carries the rendered view cache over.
						swapAdapter(new RecyclerViewAdapter(activity, appWidgetId, data));

						// Replaces any listener from an earlier order, so each reload restarts
						// paging with fresh counters.
						mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {

							// Starts at 1 because page 0 was already loaded by the outer request.
							int page = 1;
							boolean allDataLoaded = false;
							boolean loading = false;

							@Override
							public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
								super.onScrollStateChanged(recyclerView, newState);
								if (allDataLoaded) {
									return;
								}
								// Loads the next page only when the list cannot scroll further
								// down. The loading flag stops repeated scroll events from
								// starting duplicate requests for the same page.
								if (!loading && !recyclerView.canScrollVertically(1)) {
									loading = true;
									progressBar.setVisibility(View.VISIBLE);
									new GetThemesAsyncTask(getApplicationContext(), order, page, 10, new GetThemesAsyncTask.Callback() {
										@Override
										public void callback(List<WidgetPreview> result) {
											// On failure, only the loading flag is reset, so the
											// same page is requested again on the next scroll to
											// the bottom.
											if (result == null) {
												//error occurred
												loading = false;
												return;
											}
											// A short page means the server has nothing more. For
											// example, pages returning 10, 10 and 4 items set
											// allDataLoaded after page 2, and no further requests
											// are made.
											if (result.size() < 10) {
												allDataLoaded = true;
											}
											page += 1;
											loading = false;
											progressBar.setVisibility(View.GONE);
											data.addAll(result);
											swapAdapter(new RecyclerViewAdapter(activity, appWidgetId, data));
										}
									}).execute();
								}
							}
						});
					}
				}).execute();
			}
		}, 200);
	}

	/**
	 * Reuses the old adapter's view cache so previews already rendered need not be rebuilt. It
	 * then swaps without recycling the existing views, and records the new adapter so back-press
	 * and onPause check the adapter on screen.
	 */
	private void swapAdapter(RecyclerViewAdapter adapter) {
		if (mRecyclerView.getAdapter() instanceof RecyclerViewAdapter) {
			adapter.setViewCache(((RecyclerViewAdapter) mRecyclerView.getAdapter()).getViewCache());
		}
		mRecyclerView.swapAdapter(adapter, false);
		currentAdapter = adapter;
	}

	/**
	 * Creates one preview per backup file, from its file name. Each preview gets the same widget
	 * id, because addLayout returns the id unchanged.
	 */
	private void setupDataForBackupFiles(List<WidgetPreview> data) {
		BackupManagerImpl backupMgr = new BackupManagerImpl(getApplicationContext(), SettingsManager.getInstance());
		List<File> files = backupMgr.getBackupFiles();
		int id = Constants.PREVIEW_WIDGET_ID_LIMITED_DETAILS;
		for (File file : files) {
			final WidgetPreview layout = BackupPreview.createByFilename(file.getName());
			id = addLayout(data, layout, id);
		}
	}

	/**
	 * Sets the given id on the preview, appends it and returns the id as is. As a result, every
	 * preview in one list shares a single id, such as -100 for the presets.
	 */
	private int addLayout(final List<WidgetPreview> data, final WidgetPreview layout, int id) {
		layout.setAppWidgetId(id);
		data.add(layout);
		return id;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only refreshes the widget if the user changed the theme here. The update is broadcast
		// right away and again 200 ms later on a background thread, with any exception there
		// swallowed.
		if (currentAdapter.isWidgetChanged()) {
			Utility.broadcastUpdateWidget(this, appWidgetId);
			AsyncTask.execute(new Runnable() {

				@Override
				public void run() {
					try {
						Thread.sleep(200);
						Utility.broadcastUpdateWidget(ThemesExplorerActivity.this, appWidgetId);
					} catch (Exception e) {
					}
				}
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {

		// The upload and import branches use their own request codes, so only the branch matching
		// the request that produced this result runs.
		if (requestCode == REQUEST_PURCHASE) {
			if (resultCode == RESULT_OK) {
				// The purchase callbacks are ignored; the screen closes right after starting the
				// refresh.
				new InAppPurchaseManager().updatePurchaseState(this, new PurchaseCallback() {
					@Override
					public void callback(int responseCode, int numPurchases) {
						//ignore
					}

					@Override
					public void callback(int responseCode, String text) {
						//ignore
					}
				});
				finish();
			}
		} else if (requestCode == REQUEST_THEME_UPLOAD) {
			// A null result, for example when the upload screen is left with back or Up, ends
			// quietly without a toast.
			if (result == null) {
				return;
			}
			if (!result.hasExtra(REQUEST_THEME_UPLOAD_RESULT_PARAMETER)) {
				Toast.makeText(activity, activity.getString(R.string.action_upload_failed),Toast.LENGTH_LONG).show();
				return;
			}
			Properties props = new Properties();
			try {
				// If parsing throws an IOException, `props` stays empty and the size check below
				// reports the upload as failed.
				props.loadFromXML(new ByteArrayInputStream(result.getStringExtra(REQUEST_THEME_UPLOAD_RESULT_PARAMETER).getBytes("UTF-8")));
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (props.size() == 0) {
				Toast.makeText(activity, activity.getString(R.string.action_upload_failed),Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(activity, activity.getString(R.string.action_upload_started),Toast.LENGTH_LONG).show();

			// The start toast is shown before the task runs; a second toast reports success or
			// failure when the callback arrives.
			new UploadThemeAsyncTask(activity, props, new UploadThemeAsyncTask.Callback() {
				@Override
				public void callback(boolean success) {
					Toast.makeText(activity, activity.getString(success ? R.string.action_upload_success : R.string.action_upload_failed),Toast.LENGTH_LONG).show();
				}
			}).execute();

		} else if (requestCode == IMPORT_BACKUPS) {
			if (RESULT_OK == resultCode) {
				Intent intent = new Intent(activity, ImportSettingsActivity.class);
				intent.putExtra("appWidgetId", appWidgetId);
				// Passes the picked content URI as a string to the import screen, whose result
				// returns under IMPORT_BACKUPS_DONE.
				String uri = result.getData().toString();
				intent.putExtra(ImportSettingsActivity.FILE_TO_IMPORT_URI, uri);
				activity.startActivityForResult(intent, IMPORT_BACKUPS_DONE);
			}
			// Returns before reaching super for every outcome of the file pick.
			return;
		} else if (requestCode == IMPORT_BACKUPS_DONE) {
			if (RESULT_OK == resultCode) {
				// Rebuilds the backup list from disk so the newly imported file appears, and hides
				// the empty hint if anything is now listed.
				data.clear();
				setupDataForBackupFiles(data);
				swapAdapter(new RecyclerViewAdapter(activity, appWidgetId, data));
				if (data.size() > 0) {
					noDataHint.setVisibility(View.GONE);
				}
			} else {
				//open file picker again;
				openFileChooser();
			}
		}
		// Reached by the purchase, upload-parse-failure-free, and import-done branches; the upload
		// early returns and the IMPORT_BACKUPS branch skip it.
		super.onActivityResult(requestCode, resultCode, result);

	}

	/**
	 * Fills the list with built-in presets in display order. The widget shown as a notification
	 * gets the notification presets; any other widget gets the home-screen presets, then three
	 * extra presets. Six presets are shared by both, and six month presets follow for
	 * non-notification widgets only.
	 */
	private void setupDataForTheme(List<WidgetPreview> data) {
		// True only for the constant id used by the notification widget; every other id, including
		// the default 0, gets the home-screen set.
		boolean qualifiesForPreviews = appWidgetId == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION;
		// Every preset gets this id, because addLayout never changes it.
		int id = -100;

		if (qualifiesForPreviews) {
			final WidgetPreview layout = SystemPreview.small("notification_default", "notification_default.config");
			id = addLayout(data, layout, id);
			final WidgetPreview layout3 = SystemPreview.small("black_notification", "notification_black.config");
			id = addLayout(data, layout3, id);
			final WidgetPreview layout7 = SystemPreview.smallRestricted("notification_blue_badges", "notification_blue_badges.config");
			id = addLayout(data, layout7, id);
			final WidgetPreview layout8 = SystemPreview.smallRestricted("notification_simple_white_with_header", "notification_simple_white_with_header.config");
			id = addLayout(data, layout8, id);
			final WidgetPreview layout9 = SystemPreview.smallRestricted("simple_minimal", "simple_minimal.config");
			id = addLayout(data, layout9, id);
			final WidgetPreview layout10 = SystemPreview.smallRestricted("notification_clean_inline_agenda", "notification_clean_inline_agenda.config");
			id = addLayout(data, layout10, id);
			final WidgetPreview layout11 = SystemPreview.smallRestricted("notification_white_with_header", "notification_white_with_header.config");
			id = addLayout(data, layout11, id);
			final WidgetPreview layout12 = SystemPreview.smallRestricted("notification_white_standard", "notification_white_standard.config");
			id = addLayout(data, layout12, id);

		} else {
			final WidgetPreview layout = SystemPreview.get("white", "home_white.config");
			id = addLayout(data, layout, id);
			final WidgetPreview layoutHome9 = SystemPreview.getBig("home_white_with_month.config", "home_white_with_month.config");
			id = addLayout(data, layoutHome9, id);
			final WidgetPreview layout3 = SystemPreview.get("black", "home_black.config");
			id = addLayout(data, layout3, id);
			final WidgetPreview layout6 = SystemPreview.get("transparent", "home_transparent.config");
			id = addLayout(data, layout6, id);

			final WidgetPreview layout10 = SystemPreview.getStandard("event_background_dark2", "event_background_dark2.config");
			id = addLayout(data, layout10, id);
			final WidgetPreview layout12 = SystemPreview.standardRestrictedTheme("transparent_inline", "transparent_inline.config");
			id = addLayout(data, layout12, id);
			final WidgetPreview layout15 = SystemPreview.getRestricted("home_agenda_transparent_super_bold", "home_agenda_transparent_super_bold.config");
			id = addLayout(data, layout15, id);
			final WidgetPreview layout13 = SystemPreview.getRestricted("home_inline_agenda_transparent", "home_inline_agenda_transparent.config");
			id = addLayout(data, layout13, id);
			final WidgetPreview layout16 = SystemPreview.smallRestricted("home_transparent_super_bold_singleline", "home_transparent_super_bold_singleline.config");
			id = addLayout(data, layout16, id);
			final WidgetPreview layout17 = SystemPreview.smallRestricted("transparent_super_bold", "home_transparent_super_bold.config");
			id = addLayout(data, layout17, id);

			final WidgetPreview layout5 = SystemPreview.veryBigRestrictedTheme("event_background_horizontal_grid", "event_background_horizontal_grid.config");
			id = addLayout(data, layout5, id);
			final WidgetPreview layout1 = SystemPreview.veryBigRestrictedTheme("event_background_with_month_invert2", "event_background_with_month_invert2.config");
			id = addLayout(data, layout1, id);

			final WidgetPreview layout2 = SystemPreview.veryBigRestrictedTheme("event_background_with_month3", "event_background_with_month3.config");
			id = addLayout(data, layout2, id);
			final WidgetPreview layout4 = SystemPreview.veryBigRestrictedTheme("event_background_with_month4", "event_background_with_month4.config");
			id = addLayout(data, layout4, id);
			final WidgetPreview layout7 = SystemPreview.veryBigRestrictedTheme("event_background_with_month6", "event_background_with_month6.config");
			id = addLayout(data, layout7, id);
			final WidgetPreview layout11 = SystemPreview.veryBigRestrictedTheme("event_background_with_month5", "event_background_with_month5.config");
			id = addLayout(data, layout11, id);
			final WidgetPreview layout8 = SystemPreview.bigRestrictedTheme("event_background_with_month1", "event_background_with_month1.config");
			id = addLayout(data, layout8, id);
			final WidgetPreview layout9 = SystemPreview.veryBigRestrictedTheme("event_background_with_month", "event_background_with_month.config");
			id = addLayout(data, layout9, id);

			final WidgetPreview layout18 = SystemPreview.getRestricted("event_background_light", "event_background_light.config");
			id = addLayout(data, layout18, id);

			final WidgetPreview layout19 = SystemPreview.getRestricted("white_calendar_color_pills", "white_calendar_color_pills.config");
			id = addLayout(data, layout19, id);

			final WidgetPreview layout20 = SystemPreview.getRestricted("white_calendar_color_pills_timelined", "white_calendar_color_pills_timelined.config");
			id = addLayout(data, layout20, id);

			final WidgetPreview layout21 = SystemPreview.getRestricted("inline_background_white", "inline_background_white.config");
			id = addLayout(data, layout21, id);
			final WidgetPreview layout22 = SystemPreview.getRestricted("inline_background_black", "inline_background_black.config");
			id = addLayout(data, layout22, id);
			final WidgetPreview layout23 = SystemPreview.getRestricted("inline_background_transparent", "inline_background_transparent.config");
			id = addLayout(data, layout23, id);
			final WidgetPreview layout24 = SystemPreview.getRestricted("inline_background_headerless", "inline_background_headerless.config");
			id = addLayout(data, layout24, id);

			final WidgetPreview layout25 = SystemPreview.getRestricted("event_background_blue_grey", "event_background_blue_grey.config");
			id = addLayout(data, layout25, id);
			final WidgetPreview layout26 = SystemPreview.getRestricted("event_background_blue_grey_separated", "event_background_blue_grey_separated.config");
			id = addLayout(data, layout26, id);
			final WidgetPreview layout27 = SystemPreview.getRestricted("event_background_blue_grey_inline", "event_background_blue_grey_inline.config");
			id = addLayout(data, layout27, id);
			final WidgetPreview layout28 = SystemPreview.getRestricted("event_background_round_corners", "event_background_round_corners.config");
			id = addLayout(data, layout28, id);
			final WidgetPreview layout29 = SystemPreview.getRestricted("event_background_round_corners_headerless", "event_background_round_corners_headerless.config");
			id = addLayout(data, layout29, id);
			final WidgetPreview layout30 = SystemPreview.getRestricted("white_on_transparent", "white_on_transparent.config");
			id = addLayout(data, layout30, id);

			final WidgetPreview layout41 = SystemPreview.smallRestricted("simple_minimal", "simple_minimal.config");
			id = addLayout(data, layout41, id);

			final WidgetPreview layout42 = SystemPreview.smallRestricted("standard_white_small", "home_standard_small_white.config");
			id = addLayout(data, layout42, id);
			final WidgetPreview layout14 = SystemPreview.smallRestricted("standard_dark_small", "standard_dark_small.config");
			id = addLayout(data, layout14, id);

			final WidgetPreview layout43 = SystemPreview.bigRestrictedTheme("event_background_with_month2", "event_background_with_month2.config");
			id = addLayout(data, layout43, id);
			final WidgetPreview layout44 = SystemPreview.bigRestrictedTheme("white_with_month", "home_clean_white_with_month.config");
			id = addLayout(data, layout44, id);
			final WidgetPreview layout32 = SystemPreview.bigRestrictedTheme("simple_classic_month_black", "home_simple_and_classic_month_black.config");
			id = addLayout(data, layout32, id);
			final WidgetPreview layout33 = SystemPreview.bigRestrictedTheme("simple_classic_month", "home_simple_and_classic_month.config");
			id = addLayout(data, layout33, id);
		}
		// Kept apart from the else branch so that these three appear after the branch-specific
		// presets and before the shared ones.
		if (!qualifiesForPreviews) {
			final WidgetPreview layout22 = SystemPreview.getRestricted("clean_white", "clean_white.config");
			id = addLayout(data, layout22, id);
			final WidgetPreview layout24 = SystemPreview.getRestricted("event_background_inline", "event_background_inline.config");
			id = addLayout(data, layout24, id);
			final WidgetPreview layout26 = SystemPreview.getRestricted("home_simple_time_on_top", "home_simple_time_on_top.config");
			id = addLayout(data, layout26, id);
		}

		// Added for both widget kinds, so they appear in both lists.
		final WidgetPreview layout45 = SystemPreview.getRestricted("white_agenda", "home_white_agenda.config");
		id = addLayout(data, layout45, id);
		final WidgetPreview layout46 = SystemPreview.getRestricted("white_inline_agenda", "home_white_inline_agenda.config");
		id = addLayout(data, layout46, id);
		final WidgetPreview layout47 = SystemPreview.getRestricted("white_single_line", "singleline.config");
		id = addLayout(data, layout47, id);
		final WidgetPreview layout48 = SystemPreview.getRestricted("night_gray", "home_simple_grey_and_white.config");
		id = addLayout(data, layout48, id);
		final WidgetPreview layout49 = SystemPreview.getRestricted("sunburst", "home_redish.config");
		id = addLayout(data, layout49, id);
		final WidgetPreview layout50 = SystemPreview.getRestricted("dark_calendar_color", "dark.config");
		id = addLayout(data, layout50, id);

		// Placed after the shared presets, so for home-screen widgets these month presets end the
		// list.
		if (!qualifiesForPreviews) {
			final WidgetPreview layout51 = SystemPreview.bigRestrictedTheme("home_month_dark_with_accent_background", "home_month_dark_with_accent_background.config");
			id = addLayout(data, layout51, id);
			final WidgetPreview layout52 = SystemPreview.bigRestrictedTheme("home_bordered_class_month", "homescreen_bordered_glass.config");
			id = addLayout(data, layout52, id);
			final WidgetPreview layout53 = SystemPreview.bigRestrictedTheme("transparent_new", "home_standard_transparent.config");
			id = addLayout(data, layout53, id);
			final WidgetPreview layout54 = SystemPreview.bigRestrictedTheme("transparent_new_round_thin", "home_month_single_line_transparent.config");
			id = addLayout(data, layout54, id);
			final WidgetPreview layout55 = SystemPreview.bigRestrictedTheme("home_month_dark_with_accent", "home_month_dark_with_accent.config");
			id = addLayout(data, layout55, id);
			final WidgetPreview layout56 = SystemPreview.bigRestrictedTheme("home_month_dark_with_accent_background2", "home_month_dark_with_accent_background2.config");
			id = addLayout(data, layout56, id);
		}
	}
}
