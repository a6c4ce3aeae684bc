package de.welnenor.android.calendar.core.settings.fragments;

import android.Manifest;
import android.Manifest.permission;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import de.welnenor.android.calendar.core.AppConfigurationProvider;
import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.WidgetInstanceSettings;
import de.welnenor.android.calendar.core.activities.ThemesExplorerActivity;
import de.welnenor.android.calendar.core.backup.BackupManagerImpl;
import de.welnenor.android.calendar.core.calendar.Calendar;
import de.welnenor.android.calendar.core.calendar.CalendarAccessor;
import de.welnenor.android.calendar.core.events.EventHappen;
import de.welnenor.android.calendar.core.tasks.google.AsyncTaskBase;
import de.welnenor.android.calendar.core.tasks.google.AsyncTaskCallback;
import de.welnenor.android.calendar.core.tasks.google.TaskAccessor;
import de.welnenor.android.calendar.core.layout.builder.BuilderDefault;
import de.welnenor.android.calendar.core.preferences.CustomMultiSelectPreference;
import de.welnenor.android.calendar.core.preview.PreviewRemoteView;
import de.welnenor.android.calendar.core.purchase.InAppPurchaseManager;
import de.welnenor.android.calendar.core.purchase.PurchaseCallback;
import de.welnenor.android.calendar.core.rate.RatingManager;
import de.welnenor.android.calendar.core.settings.CalendarSettings;
import de.welnenor.android.calendar.core.settings.CalendarSettingsGeneral;
import de.welnenor.android.calendar.core.settings.MultiSelectAdapter;
import de.welnenor.android.calendar.core.settings.PreferenceShowNotificationWidget;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.settings.identifier.GeneralLayoutElements;
import de.welnenor.android.calendar.core.settings.identifier.SimpleLayoutSettings;
import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

@SuppressWarnings("deprecation")
public class CalendarPreferenceFragment extends BasePreferenceFragment implements PurchasesUpdatedListener, AsyncTaskCallback {
	/**
	 * Request codes passed to requestPermissions so that the permission result can be matched to
	 * the action that asked for it.
	 */
	public static final int REQUEST_OPEN_CONTACTS = 9;
	public static final int REQUEST_OPEN_TASKS = 10;
	public static final int REQUEST_OPEN_BACKUP_RESTORE = 11;
	public static final int REQUEST_OPEN_BACKUP_SETTINGS = 12;
	/**
	 * Assigned in onCreate, one listener for each pairing of element type and event state.
	 */
	Preference.OnPreferenceClickListener titleGeneral;
	Preference.OnPreferenceClickListener titleNow;
	Preference.OnPreferenceClickListener titleToday;
	Preference.OnPreferenceClickListener titleTomorrow;
	Preference.OnPreferenceClickListener titleCompleted;

	Preference.OnPreferenceClickListener detailsGeneral;
	Preference.OnPreferenceClickListener detailsNow;
	Preference.OnPreferenceClickListener detailsToday;
	Preference.OnPreferenceClickListener detailsTomorrow;
	Preference.OnPreferenceClickListener detailsCompleted;

	/**
	 * Each flag is set once its sub-screen has been filled, so later clicks skip the work;
	 * loadSettings resets them all to false.
	 */
	boolean titlePreferencesLoaded = false;
	boolean detailsPreferencesLoaded = false;
	boolean monthCalendarPreferencesLoaded = false;
	boolean badgesPreferencesLoaded = false;
	boolean weekInfoPreferencesLoaded = false;
	boolean agendaDaysPreferencesLoaded = false;
	boolean advancedPreferencesLoaded = false;
	boolean listitemPreferencesLoaded = false;
	boolean progressBarPreferencesLoaded = false;

	/**
	 * Every load and save in this class is keyed by this inherited widget id.
	 */
	public void setAppWidgetId(int appWidgetId) {
		this.appWidgetId = appWidgetId;
	}

	@Override
	public void setSettingsChanged(boolean settingsChanged) {
		this.settingsChanged = settingsChanged;
	}

	@Override
	public boolean hasSettingsChanged() {
		return settingsChanged;
	}

	/**
	 * Fills the title sub-screen on its first click only. Returning false lets the preference
	 * framework go on with its default click handling, such as opening the nested screen.
	 */
	Preference.OnPreferenceClickListener titleSection = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			if (titlePreferencesLoaded) return false;
			loadTitleOfAppointmentScreen();
			titlePreferencesLoaded = true;
			return false;
		}
	};

	/**
	 * Same first-click pattern for the details sub-screen.
	 */
	Preference.OnPreferenceClickListener detailsSection = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			if (detailsPreferencesLoaded) return false;
			loadDetailsOfAppointmentScreen();
			detailsPreferencesLoaded = true;
			return false;
		}
	};

	/**
	 * Opens a new widget settings activity that shows only MonthCalendarSettingsFragment, without
	 * headers. The widget id goes both into an extra and into the data URI.
	 */
	Preference.OnPreferenceClickListener monthCalendarSection = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			Intent intent = new Intent(context, AppConfigurationProvider.get().getWidgetSettingsClass());
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			intent.setData(Uri.withAppendedPath(Uri.parse("calendar://widget/id/"), String.valueOf(appWidgetId)));
			intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, MonthCalendarSettingsFragment.class.getName());
			intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
			startActivity(intent);
			return false;
		}
	};

	/**
	 * Same first-click pattern for the week information sub-screen.
	 */
	Preference.OnPreferenceClickListener weekInformationSection = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			if (weekInfoPreferencesLoaded) return false;
			loadWeekInformationScreen();
			weekInfoPreferencesLoaded = true;
			return false;
		}
	};

	/**
	 * Same launch pattern as the month calendar entry, showing AdvancedSettingsFragment.
	 */
	Preference.OnPreferenceClickListener advancedSettingsSection = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			Intent intent = new Intent(context, AppConfigurationProvider.get().getWidgetSettingsClass());
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			intent.setData(Uri.withAppendedPath(Uri.parse("calendar://widget/id/"), String.valueOf(appWidgetId)));
			intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, AdvancedSettingsFragment.class.getName());
			intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
			startActivity(intent);
			return false;
		}
	};

	/**
	 * Opens the contacts screen only if the contacts permission is already granted. Otherwise it
	 * asks for the permission with REQUEST_OPEN_CONTACTS, so the answer can be matched to this
	 * action.
	 */
	Preference.OnPreferenceClickListener contactsEventSection = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			int hasReadContactPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);
			if (hasReadContactPermission != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_OPEN_CONTACTS);
			} else {
				openContacts(getActivity(), appWidgetId);
			}


			return false;
		}

	};

	/**
	 * Checks the same contacts permission, using REQUEST_OPEN_TASKS, before opening the tasks
	 * overview.
	 */
	Preference.OnPreferenceClickListener tasksSection = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			int hasReadContactPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);
			if (hasReadContactPermission != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_OPEN_TASKS);
			} else {
				openTasksOverview(getActivity(), appWidgetId);
			}


			return false;
		}

	};

	/**
	 * Same launch pattern as the month calendar entry, showing EventBackgroundSettingsFragment.
	 */
	Preference.OnPreferenceClickListener listitemSettings = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			Intent intent = new Intent(context, AppConfigurationProvider.get().getWidgetSettingsClass());
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			intent.setData(Uri.withAppendedPath(Uri.parse("calendar://widget/id/"), String.valueOf(appWidgetId)));
			intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, EventBackgroundSettingsFragment.class.getName());
			intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
			startActivity(intent);
			return false;
		}
	};

	@Override
	public void initSettings() {
		// The hints screen comes first, the notification screen is added only for the notification
		// widget, and the calendar preferences follow. All three are in place before the lookups
		// by key below.
		addPreferencesFromResource(R.xml.pref_hints);
		if (appWidgetId == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION)
			addPreferencesFromResource(R.xml.pref_notification);
		addPreferencesFromResource(R.xml.pref_calendar);

		// Called only after all preference resources are added, so it can reach any of their
		// entries.
		disableUnavailableFeaturesOfNotificationWidget();

		// A rating check runs on each initSettings call; onResume later records the rating time.
		RatingManager.getInstance(getActivity(), appWidgetId).rate();
		setHasOptionsMenu(true);
		// loadSettings must run after the XML is added, because it looks preferences up by key.
		loadSettings();
		// Backup needs the write-storage permission. Without it, the request is made with
		// REQUEST_OPEN_BACKUP_SETTINGS and no backup runs now. In both branches the click is
		// reported as handled.
		Preference pref = findPreference("preference_backup_key");
		if (pref != null) {
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference pref1) {
					int writeExternalStoragePermission = ContextCompat.checkSelfPermission(getActivity(), permission.WRITE_EXTERNAL_STORAGE);
					if (writeExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(getActivity(), new String[]{permission.WRITE_EXTERNAL_STORAGE}, REQUEST_OPEN_BACKUP_SETTINGS);
						return true;
					} else {
						backupSettings(pref1.getContext(), appWidgetId);
						return true;
					}
				}
			});
		}
		// Each listener is attached only when its key exists in the inflated XML, so screens
		// without that entry are skipped quietly.
		Preference pref2 = findPreference("title_of_appointment_screen");
		if (pref2 != null) {
			pref2.setOnPreferenceClickListener(titleSection);
		}
		Preference pref3 = findPreference("details_of_appointment_screen");
		if (pref3 != null) {
			pref3.setOnPreferenceClickListener(detailsSection);
		}
		Preference pref4 = findPreference("month_calendar_settings");
		if (pref4 != null) {
			pref4.setOnPreferenceClickListener(monthCalendarSection);
		}
		Preference pref5 = findPreference("week_information_screen");
		if (pref5 != null) {
			pref5.setOnPreferenceClickListener(weekInformationSection);
		}
		Preference pref6 = findPreference("advanced_settings_screen");
		if (pref6 != null) {
			pref6.setOnPreferenceClickListener(advancedSettingsSection);
		}

		Preference pref7 = findPreference("contacts_event_screen");
		if (pref7 != null) {
			pref7.setOnPreferenceClickListener(contactsEventSection);
		}

		Preference pref8 = findPreference("tasks_screen");
		if (pref8 != null) {
			pref8.setOnPreferenceClickListener(tasksSection);
		}

		Preference pref9 = findPreference("listitem_background_settings_screen");
		if (pref9 != null) {
			pref9.setOnPreferenceClickListener(listitemSettings);
		}

		// Each title and details entry opens EventTitleAndDetailsSettingsFragment for one event
		// state; EventHappen.Later serves the general entry.
		Preference pref10 = findPreference("title_general");
		if (pref10 != null) {
			pref10.setOnPreferenceClickListener(new MyOnPreferenceChangeListener(getActivity(), appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType.Title, EventHappen.Later));
		}
		pref10 = findPreference("title_now");
		if (pref10 != null) {
			pref10.setOnPreferenceClickListener(new MyOnPreferenceChangeListener(getActivity(), appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType.Title, EventHappen.Now));
		}
		pref10 = findPreference("title_today");
		if (pref10 != null) {
			pref10.setOnPreferenceClickListener(new MyOnPreferenceChangeListener(getActivity(), appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType.Title, EventHappen.Today));
		}
		pref10 = findPreference("title_tomorrow");
		if (pref10 != null) {
			pref10.setOnPreferenceClickListener(new MyOnPreferenceChangeListener(getActivity(), appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType.Title, EventHappen.Tomorrow));
		}
		pref10 = findPreference("title_completed");
		if (pref10 != null) {
			pref10.setOnPreferenceClickListener(new MyOnPreferenceChangeListener(getActivity(), appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType.Title, EventHappen.Completed));
		}
		pref10 = findPreference("details_general");
		if (pref10 != null) {
			pref10.setOnPreferenceClickListener(new MyOnPreferenceChangeListener(getActivity(), appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType.Details, EventHappen.Later));
		}
		pref10 = findPreference("details_now");
		if (pref10 != null) {
			pref10.setOnPreferenceClickListener(new MyOnPreferenceChangeListener(getActivity(), appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType.Details, EventHappen.Now));
		}
		pref10 = findPreference("details_today");
		if (pref10 != null) {
			pref10.setOnPreferenceClickListener(new MyOnPreferenceChangeListener(getActivity(), appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType.Details, EventHappen.Today));
		}
		pref10 = findPreference("details_tomorrow");
		if (pref10 != null) {
			pref10.setOnPreferenceClickListener(new MyOnPreferenceChangeListener(getActivity(), appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType.Details, EventHappen.Tomorrow));
		}
		pref10 = findPreference("details_completed");
		if (pref10 != null) {
			pref10.setOnPreferenceClickListener(new MyOnPreferenceChangeListener(getActivity(), appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType.Details, EventHappen.Completed));
		}

		// Boolean values are mapped to list values: "true" becomes line_round_borders and "false"
		// becomes off. Any other stored value is shown as is, with "off" when nothing is stored.
		String showCalendarColor = SettingsManager.getInstance().loadSetting(this.context, this.appWidgetId, Settings.ShowCalendarColor, "off");
		// still support old settings (booleans)
		if (showCalendarColor.equals("true"))
			showCalendarColor = "line_round_borders";
		else if (showCalendarColor.equals("false"))
			showCalendarColor = "off";
		settingsHelper.list("show_calendar_color", showCalendarColor);
	}

	@Override
	public void loadSettings() {
		// The notification-widget options always read from the notification widget id, whichever
		// widget this screen edits.
		String useWidgetAsNotification = SettingsManager.getInstance().loadSetting(this.context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION, Settings.UseWidgetAsNotification, PreferenceShowNotificationWidget.Off.toString());
		settingsHelper.list("widget_as_notification", useWidgetAsNotification);

		// remark: we invert the logic here for usage of padding in widget notification
		boolean setting = !Boolean.valueOf(SettingsManager.getInstance().loadSetting(this.context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION, Settings.WidgetNotificationUseLeftRightPadding, String.valueOf(!Utility.isXiaomi())));
		// Example: with nothing stored and the device check in Utility returning false, the
		// default string is "true", so the box shows unchecked.
		settingsHelper.checkbox("widget_notification_use_left_right_padding", setting);

		setting = Boolean.valueOf(SettingsManager.getInstance().loadSetting(this.context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION, Settings.WidgetNotificationPriority, Boolean.FALSE.toString()));
		settingsHelper.checkbox("widget_notification_priority", setting);

		setting = Boolean.valueOf(SettingsManager.getInstance().loadSetting(this.context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION, Settings.WidgetNotificationTransparentIcon, Boolean.FALSE.toString()));
		settingsHelper.checkbox("widget_notification_transparent_icon", setting);

		setting = Boolean.valueOf(SettingsManager.getInstance().loadSetting(this.context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION, Settings.WidgetNotificationOnlyOnLockscreen, Constants.NOTIFICATION_WIDGET_LOCKSCREEN_ONLY.toString()));
		settingsHelper.checkbox("widget_notification_lockscreen_only", setting);

		// This flag sets only the summary of the progress entry, to the on or the off text.
		Boolean progressBarEnabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(this.context, appWidgetId, Settings.ProgressBarEnable, "false"));
		Preference pref = findPreference("progress_screen");
		if (pref != null) {
			pref.setSummary(progressBarEnabled ? this.context.getString(R.string.general_on) : this.context.getString(R.string.general_off));
		}

		String scale = SettingsManager.getInstance().loadSetting(this.context, appWidgetId, Settings.Scaling, "1.0");
		settingsHelper.list("scale", scale);
		// The scale is stored as a factor and shown on the seek bar in percent, so "1.25" becomes
		// 125. The cast truncates, so "1.255" also gives 125, and a non-numeric value throws.
		int scaleRaw = (int) (100.0 * Double.valueOf(scale));
		settingsHelper.seekbar("scale_seekbar", Integer.valueOf(String.valueOf(scaleRaw)));

		// The calendar list is filled before its summary is built, so the summary names the
		// calendars selected now.
		CustomMultiSelectPreference listPref = (CustomMultiSelectPreference) findPreference("source_calendars");
		if (listPref != null) {
			settingsHelper.preference("source_calendars");
			setListPreferenceData(listPref);

			listPref.setSummary(listToString(listPref.getValues()));
		}
		// When nothing is stored, at most 90 events are shown.
		String maximumNumberOfEvents = SettingsManager.getInstance().loadSetting(this.context, appWidgetId, Settings.MaxNumberOfEvents, "90");
		settingsHelper.number("maximum_number_of_events", maximumNumberOfEvents, maximumNumberOfEvents);

		// The theme picker reports back through onActivityResult with request code 2, which
		// reloads these settings.
		Preference layoutSelection = findPreference("widget_layout");
		if (layoutSelection != null) {
			layoutSelection.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference pref) {
					Intent intent = new Intent(getActivity(), ThemesExplorerActivity.class);
					intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					startActivityForResult(intent, 2);
					return false;
				}
			});
		}

		// Restore needs the read-storage permission. When it is granted, the backups list opens
		// and false is returned; the permission branch returns true instead.
		pref = findPreference("preference_restore_key");
		if (pref != null)
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference pref) {
					int readExternalStoragePermission = ContextCompat.checkSelfPermission(getActivity(), permission.READ_EXTERNAL_STORAGE);
					if (readExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(getActivity(), new String[]{permission.READ_EXTERNAL_STORAGE}, REQUEST_OPEN_BACKUP_RESTORE);
						return true;
					} else {
						showBackupsOverview(getActivity(), appWidgetId);
					}

					return false;
				}
			});

		pref = findPreference("themes_community");
		if (pref != null)
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference pref) {
					showCommunityThemes(getActivity(), appWidgetId);
					return false;
				}
			});
		// The timeframe defaults to 30 days, and null is passed so the summary is taken from the
		// preference's current value.
		String relevantTimeframeInDays = SettingsManager.getInstance().loadSetting(this.context, appWidgetId, Settings.RelevantTimeFrameInDays, "30");
		// The returned preference may be null, and setupRelevantTimeframeSummary simply returns in
		// that case.
		ListPreference pref2 = settingsHelper.list("relevant_timeframe_in_days", relevantTimeframeInDays);

		setupRelevantTimeframeSummary(pref2, null);

		// Show weeks defaults to the DAYS presentation mode.
		String showWeeks = SettingsManager.getInstance().loadSetting(this.context, appWidgetId, Settings.ShowWeeks, CalendarSettingsGeneral.PresentationMode.DAYS.toString());
		settingsHelper.list("show_weeks", showWeeks);

		String firstDayOfWeek = SettingsManager.getInstance().loadSetting(this.context, appWidgetId, Settings.FirstDayOfWeek, "2");
		settingsHelper.list("first_day_of_week", firstDayOfWeek);

		// The base panel colour comes from the layout element settings of the base panel, not from
		// a single stored value.
		int basePanelBackgroundColor = SettingsManager.getInstance().loadSetting(this.context, appWidgetId, GeneralLayoutElements.BasePanel).backgroundColor();
		settingsHelper.colorPicker("base_panel_background_color", basePanelBackgroundColor);

		// The notification widget appends an extra line about background colour to the existing
		// summary.
		if (appWidgetId == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION) {
			Preference p = findPreference("base_panel_background_color");
			if (p != null)
				p.setSummary(p.getSummary() + "\n" + this.context.getString(R.string.preference_background_color_notification_hint));
		}
		setupFilterHint();
		// Resetting the flags makes each first-click section refill on its next click after a full
		// reload, such as the one onActivityResult triggers.
		titlePreferencesLoaded = false;
		listitemPreferencesLoaded = false;
		detailsPreferencesLoaded = false;
		monthCalendarPreferencesLoaded = false;
		badgesPreferencesLoaded = false;
		weekInfoPreferencesLoaded = false;
		agendaDaysPreferencesLoaded = false;
		advancedPreferencesLoaded = false;
		progressBarPreferencesLoaded = false;
	}

	/**
	 * Turns the selected calendar ids into a list of names, sorted case-insensitively and joined
	 * with ", ". Ids with no matching available calendar are dropped, and an id that is not
	 * numeric throws NumberFormatException. Example: ids for calendars named Work and home give
	 * "home, Work".
	 */
	private String listToString(Set<String> setCalendar) {
		CalendarAccessor calAacc = new CalendarAccessor(getActivity().getApplicationContext());
		List<Calendar> calendars = calAacc.getAvailableCalendars(getActivity().getApplicationContext());

		List<Calendar> selectedCalendar = new ArrayList<Calendar>();

		for (CharSequence string : setCalendar) {
			for (Calendar calendar : calendars) {
				if (calendar.getCalendarId() == Long.valueOf(string.toString()))
					selectedCalendar.add(calendar);
			}
		}
		Collections.sort(selectedCalendar, new Comparator<Calendar>() {
			@Override
			public int compare(Calendar lhs, Calendar rhs) {
				// Lower-casing uses the default locale, so the sort order can vary with the device
				// language.
				return lhs.getCalendarName().toLowerCase().compareTo(rhs.getCalendarName().toLowerCase());
			}
		});

		String result = "";
		for (Calendar calendar : selectedCalendar) {
			// An empty selection gives an empty string.
			result += (result.isEmpty() ? "" : ", ") + calendar.getCalendarName();
		}
		return result;
	}

	/**
	 * Set the preference summary on load
	 *
	 * @param listPreference
	 * @param stringValue    can be set {@code null}
	 */
	private void setupRelevantTimeframeSummary(ListPreference listPreference, String stringValue) {
		// A null preference is ignored.
		if (listPreference == null)
			return;
		if (stringValue == null) {
			stringValue = listPreference.getValue();
		}
		// Values "1" and "2" and the CURRENT_WEEK name use fixed labels at indexes 0, 1 and 2 of
		// the entries array. Any other value, such as "30", is formatted into the generic summary.
		// When stringValue is null, the preference must already hold a value.
		if (stringValue.equals("1"))
			listPreference.setSummary(listPreference.getContext().getResources().getStringArray(R.array.preference_relevant_timeframe_in_days)[0]);
		else if (stringValue.equals("2"))
			listPreference.setSummary(listPreference.getContext().getResources().getStringArray(R.array.preference_relevant_timeframe_in_days)[1]);
		else if (stringValue.equals(CalendarSettings.RelevantTimeframe.CURRENT_WEEK.toString()))
			listPreference.setSummary(listPreference.getContext().getResources().getStringArray(R.array.preference_relevant_timeframe_in_days)[2]);
		else
			listPreference.setSummary(String.format(context.getString(R.string.preference_relevant_timeframe_in_days_summary), stringValue));
	}

	/**
	 * Fills the details sub-screen. Each per-state setting is loaded for its state and merged with
	 * the general details settings before its font size is shown.
	 */
	private void loadDetailsOfAppointmentScreen() {
		settingsHelper.preference("second_row_font");
		settingsHelper.preference("second_row_font_now");
		settingsHelper.preference("second_row_font_today");
		settingsHelper.preference("second_row_font_tomorrow");
		settingsHelper.preference("second_row_font_completed");

		settingsHelper.preference("second_row_font_size");
		settingsHelper.preference("second_row_font_size_now");
		settingsHelper.preference("second_row_font_size_today");
		settingsHelper.preference("second_row_font_size_tomorrow");
		settingsHelper.preference("second_row_font_size_completed");

		// These colour pickers receive null as their value, unlike the general colour below, which
		// is read from the layout element settings.
		settingsHelper.colorPicker("second_row_color_now", null);
		settingsHelper.colorPicker("second_row_color_today", null);
		settingsHelper.colorPicker("second_row_color_tomorrow", null);
		settingsHelper.colorPicker("second_row_color_completed", null);
		settingsHelper.checkbox("second_row_strikethrough_completed", null);

		SettingsManager.LayoutElementSettings layoutElementSetting = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.AppointmentDetails);
		settingsHelper.colorPicker("second_row_color", layoutElementSetting.fontColor());

		// The listener is told about the general detail settings before those settings are read
		// again below.
		getListener().generalDetailSettingsChanged();

		// Reloaded after the listener call, and the sizes below are taken from this new copy.
		layoutElementSetting = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.AppointmentDetails);
		settingsHelper.seekbar("second_row_font_size", layoutElementSetting.fontSizeUnscaled());
		SettingsManager.LayoutElementSettings layoutElementNowSetting = SettingsManager.getInstance().loadSetting(context, appWidgetId, new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isNow(true).build());
		layoutElementNowSetting.merge(layoutElementSetting, false);
		settingsHelper.seekbar("second_row_font_size_now", layoutElementNowSetting.fontSizeUnscaled());

		SettingsManager.LayoutElementSettings layoutElementTodaySetting = SettingsManager.getInstance().loadSetting(context, appWidgetId, new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isToday(true).build());
		layoutElementTodaySetting.merge(layoutElementSetting, false);
		settingsHelper.seekbar("second_row_font_size_today", layoutElementTodaySetting.fontSizeUnscaled());

		SettingsManager.LayoutElementSettings layoutElementTomorrowSetting = SettingsManager.getInstance().loadSetting(context, appWidgetId, new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isTomorrow(true).build());
		layoutElementTomorrowSetting.merge(layoutElementSetting, false);
		settingsHelper.seekbar("second_row_font_size_tomorrow", layoutElementTomorrowSetting.fontSizeUnscaled());

		SettingsManager.LayoutElementSettings layoutElementCompletedSetting = SettingsManager.getInstance().loadSetting(context, appWidgetId, new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isCompleted(true).build());
		layoutElementCompletedSetting.merge(layoutElementSetting, false);
		settingsHelper.seekbar("second_row_font_size_completed", layoutElementCompletedSetting.fontSizeUnscaled());

		// Each use-default box defaults to true, and its value also drives the state of the
		// settings that depend on it.
		boolean detailsUseDefaultForNow = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayoutSettings.DetailsUseDefaultForNow, "true"));
		settingsHelper.checkbox("second_row_use_default_now", detailsUseDefaultForNow);
		settingsHelper.updateStateOfDependentSettingsForDetailsNow(detailsUseDefaultForNow);

		boolean detailsUseDefaultForToday = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayoutSettings.DetailsUseDefaultForToday, "true"));
		settingsHelper.checkbox("second_row_use_default_today", detailsUseDefaultForToday);
		settingsHelper.updateStateOfDependentSettingsForDetailsToday(detailsUseDefaultForToday);

		boolean detailsUseDefaultForTomorrow = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayoutSettings.DetailsUseDefaultForTomorrow, "true"));
		settingsHelper.checkbox("second_row_use_default_tomorrow", detailsUseDefaultForTomorrow);
		settingsHelper.updateStateOfDependentSettingsForDetailsTomorrow(detailsUseDefaultForTomorrow);

		boolean detailsUseDefaultForCompleted = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayoutSettings.DetailsUseDefaultForCompleted, "true"));
		settingsHelper.checkbox("second_row_use_default_completed", detailsUseDefaultForCompleted);
		settingsHelper.updateStateOfDependentSettingsForDetailsCompleted(detailsUseDefaultForCompleted);
	}

	/**
	 * Fills the title sub-screen: the per-state entries first, then the use-default boxes, each
	 * reported to the listener, and finally the general colour, bold and calendar-colour values.
	 */
	private void loadTitleOfAppointmentScreen() {
		settingsHelper.preference("first_row_font");
		settingsHelper.preference("first_row_font_now");
		settingsHelper.preference("first_row_font_today");
		settingsHelper.preference("first_row_font_tomorrow");
		settingsHelper.preference("first_row_font_completed");

		settingsHelper.preference("first_row_font_size");
		settingsHelper.preference("first_row_font_size_now");
		settingsHelper.preference("first_row_font_size_today");
		settingsHelper.preference("first_row_font_size_tomorrow");
		settingsHelper.preference("first_row_font_size_completed");

		settingsHelper.preference("first_row_bold_now");
		settingsHelper.preference("first_row_bold_today");
		settingsHelper.preference("first_row_bold_tomorrow");
		settingsHelper.preference("first_row_bold_completed");
		settingsHelper.preference("first_row_strikethrough_completed");

		settingsHelper.preference("first_row_color_now");
		settingsHelper.preference("first_row_color_today");
		settingsHelper.preference("first_row_color_tomorrow");
		settingsHelper.preference("first_row_color_completed");

		settingsHelper.preference("first_row_use_calendar_color_now");
		settingsHelper.preference("first_row_use_calendar_color_today");
		settingsHelper.preference("first_row_use_calendar_color_tomorrow");
		settingsHelper.preference("first_row_use_calendar_color_completed");

		// Each title use-default flag defaults to "true". Unlike the details screen, its dependent
		// state is updated through the listener with the context.
		Boolean titleUseDefaultForNow = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayoutSettings.TitleUseDefaultForNow, "true"));
		settingsHelper.checkbox("first_row_use_default_now", titleUseDefaultForNow);
		getListener().updateTitleUseDefaultNow(context, titleUseDefaultForNow);

		Boolean titleUseDefaultForToday = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayoutSettings.TitleUseDefaultForToday, "true"));
		settingsHelper.checkbox("first_row_use_default_today", titleUseDefaultForToday);
		getListener().updateTitleUseDefaultToday(context, titleUseDefaultForToday);

		Boolean titleUseDefaultForTomorrow = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayoutSettings.TitleUseDefaultForTomorrow, "true"));
		settingsHelper.checkbox("first_row_use_default_tomorrow", titleUseDefaultForTomorrow);
		getListener().updateTitleUseDefaultTomorrow(context, titleUseDefaultForTomorrow);

		Boolean titleUseDefaultForCompleted = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayoutSettings.TitleUseDefaultForCompleted, "true"));
		settingsHelper.checkbox("first_row_use_default_completed", titleUseDefaultForCompleted);
		getListener().updateTitleUseDefaultCompleted(context, titleUseDefaultForCompleted);

		SettingsManager.LayoutElementSettings layoutElementSetting = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.Title);
		settingsHelper.colorPicker("first_row_color", layoutElementSetting.fontColor());
		settingsHelper.checkbox("first_row_bold", layoutElementSetting.bold());
		// Calendar colour for the general title defaults to false when nothing is stored.
		settingsHelper.checkbox("first_row_use_calendar_color", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TitleUseCalendarColorGeneral, Boolean.FALSE.toString())));
		getListener().generalTitleSettingsChanged();
	}


	/**
	 * Week events default to shown, and the same flag is then passed to updateWeekSettings.
	 */
	private void loadWeekInformationScreen() {
		boolean setting = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowWeeksEvents, "true"));
		settingsHelper.checkbox("show_week_events", setting);

		SettingsManager.LayoutElementSettings layoutElementSetting = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.WeekInformation);
		settingsHelper.colorPicker("week_information_color", layoutElementSetting.fontColor());
		settingsHelper.checkbox("week_information_bold", layoutElementSetting.bold());
		settingsHelper.seekbar("week_information_size", layoutElementSetting.fontSizeUnscaled());
		getListener().updateWeekSettings(setting);
	}

	/**
	 * Stores the chosen calendar ids as one string through Utility.setToString. When a preference
	 * is given, its values and summary are refreshed too. newValue must be a Set of id strings.
	 */
	private void saveCalendar(Context context, Preference preference, Object newValue) {
		final SettingsManager.SimpleSetting calendarSetting = SettingsManager.createEmptySettings(Settings.SourceCalendars);
		Set<String> leTest = (Set<String>) newValue;
		calendarSetting.setValue(Utility.setToString(leTest));
		SettingsManager.getInstance().save(context, appWidgetId, calendarSetting);

		// update the preference display
		if (preference != null) {
			CustomMultiSelectPreference customMultiPreference = (CustomMultiSelectPreference) preference;
			customMultiPreference.setValues((Set<String>) newValue);
			preference.setSummary(listToString(customMultiPreference.getValues()));
		}
	}

	@Override
	public void onSettingChanged(String key, Preference preference, Object newValue, boolean possibleChange) {
		// Source calendar and relevant timeframe changes are saved here, and every key, these two
		// included, still goes on to the base class.
		if (key.equals("source_calendars")) {
			saveCalendar(preference, newValue);
		} else if (preference.getKey().equals("relevant_timeframe_in_days")) {
			// The timeframe path always passes possibleChange as false to the base class.
			possibleChange = false;
			newValue = getListener().parseInteger(newValue.toString());
			// A parsed value of "0" opens the custom-days dialog, prefilled from the stored
			// timeframe, and returns without saving or calling the base class. The dialog sends
			// its number back through this method.
			if (newValue.equals("0")) {
				showRelevantTimeframeCustomInput(Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.RelevantTimeFrameInDays, "30")));
				return;
			}
			// The summary is updated from the parsed value before it is saved; for example, "14"
			// gives the generic summary filled with 14.
			setupRelevantTimeframeSummary((ListPreference) preference, newValue.toString());
			SettingsManager.SimpleSetting calendarSetting = SettingsManager.createEmptySettings(Settings.RelevantTimeFrameInDays);
			calendarSetting.setValue(newValue.toString());
			SettingsManager.getInstance().save(preference.getContext(), appWidgetId, calendarSetting);
		}
		super.onSettingChanged(key, preference, newValue, possibleChange);
	}

	/**
	 * Without a preference there is no context to save with, so nothing happens.
	 */
	private void saveCalendar(Preference preference, Object newValue) {
		if (preference != null)
			saveCalendar(preference.getContext(), preference, newValue);
	}

	/**
	 * This hides the filter hint if not applicable.
	 */
	private void setupFilterHint() {
		// The hint stays, and opens EventFilterFragment, only for a pro version with the event
		// filter enabled; otherwise it is removed from hint_root. Once removed, later calls find
		// no preference and do nothing.
		Preference pref = findPreference("filter_hint");
		PreferenceScreen hintScreen = (PreferenceScreen) findPreference("hint_root");

		if (pref != null && hintScreen != null) {
			if (Utility.isProVersion(context, appWidgetId) && Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.EventFilterEnabled, "false"))) {
				pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(context, AppConfigurationProvider.get().getWidgetSettingsClass());
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
						intent.setData(Uri.withAppendedPath(Uri.parse("calendar://widget/id/"), String.valueOf(appWidgetId)));
						intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, EventFilterFragment.class.getName());
						intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
						startActivity(intent);
						return false;
					}
				});
			} else {
				hintScreen.removePreference(pref);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 2 belongs to the theme picker. The settings are reloaded and the preview
		// redrawn with currentPreviewLayout, whatever the result code is.
		if (requestCode == 2) {
			loadSettings();
			Utility.updateWidgetPreview(getActivity().getApplicationContext(), appWidgetId, new PreviewRemoteView(context, currentPreviewLayout), false, false);

		}
		super.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * Opens the same picker as widget_layout, but on community themes; it is started through the
	 * given activity with request code 2.
	 */
	public void showCommunityThemes(Activity activity, int appWidgetId) {
		Intent intent = new Intent(activity, ThemesExplorerActivity.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.putExtra(ThemesExplorerActivity.EXTRA_THEME_TYPE, ThemesExplorerActivity.ThemeType.COMMUNITY);
		activity.startActivityForResult(intent, 2);
	}

	/**
	 * Shows a number input prefilled with the current timeframe, or with 30 when that is zero or
	 * less. OK passes the raw Editable to onSettingChanged, where parsing happens, and cancel only
	 * closes the dialog.
	 */
	private void showRelevantTimeframeCustomInput(int timeframe) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(R.string.preference_relevant_timeframe_in_days);

		LayoutInflater factory = LayoutInflater.from(context);
		final View inflatedView = factory.inflate(R.layout.preference_popup_relevant_timeframe, null);
		((EditText) inflatedView.findViewById(R.id.timeframe)).setText(String.valueOf(timeframe > 0 ? timeframe : 30));
		alert.setView(inflatedView);

		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				EditText editText = (EditText) inflatedView.findViewById(R.id.timeframe);
				onSettingChanged("relevant_timeframe_in_days", findPreference("relevant_timeframe_in_days"), editText.getText(), false);
			}
		});

		alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		alert.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// currentPreviewLayout is cleared before the base class runs its own onCreate.
		currentPreviewLayout = null;
		super.onCreate(savedInstanceState);
		// When the purchase check reports product 1, the settings cache is cleared and the
		// settings activity is restarted for this widget; the error callback does nothing.
		new InAppPurchaseManager().updatePurchaseState(getActivity(), new PurchaseCallback() {
			@Override
			public void callback(int status, int product) {
				if (product == 1) {
					SettingsManager.getInstance().clearSettingsCache();
					Utility.restartApp(getActivity(), AppConfigurationProvider.get().getWidgetSettingsClass(), appWidgetId);
				}
			}

			@Override
			public void callback(int status, String errorMessage) {
			}
		});

		titleGeneral = new MyOnPreferenceChangeListener(getActivity(), appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType.Title, EventHappen.Later);
		titleNow = new MyOnPreferenceChangeListener(getActivity(), appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType.Title, EventHappen.Now);
		titleToday = new MyOnPreferenceChangeListener(getActivity(), appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType.Title, EventHappen.Today);
		titleTomorrow = new MyOnPreferenceChangeListener(getActivity(), appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType.Title, EventHappen.Tomorrow);
		titleCompleted = new MyOnPreferenceChangeListener(getActivity(), appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType.Title, EventHappen.Completed);

		detailsGeneral = new MyOnPreferenceChangeListener(getActivity(), appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType.Details, EventHappen.Later);
		detailsNow = new MyOnPreferenceChangeListener(getActivity(), appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType.Details, EventHappen.Now);
		detailsToday = new MyOnPreferenceChangeListener(getActivity(), appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType.Details, EventHappen.Today);
		detailsTomorrow = new MyOnPreferenceChangeListener(getActivity(), appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType.Details, EventHappen.Tomorrow);
		detailsCompleted = new MyOnPreferenceChangeListener(getActivity(), appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType.Details, EventHappen.Completed);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The floating button starts a task sync for all widget instances and shows a toast only
		// if the sync was started; onTaskCompleted reports the result.
		View view = inflater.inflate(R.layout.preference_layout, null);

		view.findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int[] widgetIds = Utility.getAllWidgetInstanceIds(context, true);

				if (new TaskAccessor(context).syncTasks(getActivity(), CalendarPreferenceFragment.this, widgetIds))
					Toast.makeText(getActivity(), getString(R.string.message_sync_task_data_started), Toast.LENGTH_LONG).show();

			}
		});
		return onCreateFragmentView(inflater, view);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Item ids: home goes back, 1 shows the purchase status, 2 opens the promotion and 3
		// consumes a purchase. Home and 1 return true at once, while 2, 3 and any other id
		// continue to the base class.
		if (id == android.R.id.home) {
			getActivity().onBackPressed();
			return true;
		} else if (id == 1) {
			getPurchaseStatus();
			return true;
		} else if (item.getItemId() == 2) {
			showPromotionActivity(getActivity().getApplicationContext(), "", "", "");
		} else if (item.getItemId() == 3) {
			consumePurchase();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Non-pro users get one offer item with id 2, added only while the menu is empty, so
		// repeated prepares add no duplicates.
		if (!Utility.isProVersion(getActivity().getApplicationContext(), appWidgetId)) {
			if (menu != null && menu.size() <= 0) {
				menu.add(2, 2, 2, getString(R.string.preference_pro_version_only_popup_offer));
			}
		}

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		// The calendar list and its summary are rebuilt on every resume.
		CustomMultiSelectPreference listPref = (CustomMultiSelectPreference) findPreference("source_calendars");
		setListPreferenceData(listPref);
		if (listPref != null) {
			listPref.setSummary(listToString(listPref.getValues()));
		}
		// Records the current time as the rating time on each resume, following the rate call made
		// in initSettings.
		RatingManager.getInstance(getActivity(), appWidgetId).rateDone(new Date());
		Utility.saveLastAccess(getActivity());
		// For the notification widget, the screen always counts as changed after a resume.
		if (appWidgetId == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION) {
			setSettingsChanged(true);
		}
		// setupFilterHint runs again on each resume, so a change in pro state or in the filter
		// setting applies while the hint is still there.
		setupFilterHint();
		super.onResume();
	}

	/**
	 * Left empty and does not call super, so nothing is written to outState.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * Fills the calendar multi-select with the available calendars and the stored selection. An
	 * empty stored value or "-2" selects every available calendar; any other value is split at
	 * commas and each id trimmed. The stored value is read before the null check, so a null
	 * preference still costs a settings load.
	 */
	protected void setListPreferenceData(CustomMultiSelectPreference preference) {
		Context context = getActivity();
		CalendarAccessor calAacc = new CalendarAccessor(context);
		List<Calendar> calendars = calAacc.getAvailableCalendars(context);

		Set<String> setCalendar = new HashSet<String>();
		String selectedCalendarsStringSaved = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.SourceCalendars, "-2");

		if (preference == null)
			return;

		if (selectedCalendarsStringSaved.isEmpty() || selectedCalendarsStringSaved.equals("-2")) {
			for (Calendar calendar : calendars) {
				setCalendar.add(String.valueOf(calendar.getKey()));
			}

			// Saves unless the stored value is "-2" and no calendars are available, so an empty
			// stored string is written back even when there are no calendars.
			if (!selectedCalendarsStringSaved.equals("-2") || !setCalendar.isEmpty())
				saveCalendar(context, preference, setCalendar);
		} else {
			StringTokenizer tokenizer = new StringTokenizer(selectedCalendarsStringSaved, ",");
			String token;
			while (tokenizer.hasMoreTokens()) {
				token = tokenizer.nextToken().trim();
				setCalendar.add(token);
			}
		}


		preference.setAvailableValues(calendars);
		preference.setValues(setCalendar);
		// The adapter gets the preference's selected items after setValues, so its checked rows
		// match setCalendar.
		preference.setAdapter(new MultiSelectAdapter(context, R.layout.preference_multi_select_listview_listitem, R.id.text1, calendars, preference.getSelectedItems()));
	}

	/**
	 * Clears the cached settings for this widget, then re-registers its settings object under id
	 * -6 with the month calendar hidden and at most five events, before updating its events.
	 */
	@Override
	public void setupWidgetSettings() {
		SettingsManager.getInstance().clearSettings(appWidgetId);
		WidgetInstanceSettings widgetSetting = SettingsManager.getInstance().getOrCreateWidgetSettings(this.context, (int) appWidgetId);
		widgetSetting.setAppWidgetId(-6);
		widgetSetting.setMonthCalendarShow(false);
		widgetSetting.setAppWidgetId(-6);
		widgetSetting.setMaxNumberOfEvents(5);
		SettingsManager.getInstance().putSettings(-6, widgetSetting);
		widgetSetting.updateEvents(true);
	}

	/**
	 * Each call builds a new billing client with this fragment as its purchases listener.
	 */
	public void consumePurchase() {
		final BillingClient mBillingClient = BillingClient.newBuilder(getActivity()).setListener(this)
				.enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();
		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingServiceDisconnected() {
			}

			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				// Only the first in-app purchase returned is consumed, and the consume response is
				// ignored.
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
					mBillingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
						@Override
						public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
							// A null or empty purchase list does nothing.
							if (purchases != null && purchases.size() > 0) {
								mBillingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchases.get(0).getPurchaseToken()).build(), new ConsumeResponseListener() {
									@Override
									public void onConsumeResponse(BillingResult consumeResult, String purchaseToken) {
									}
								});
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Shows in a short toast whether an in-app purchase exists. Any response other than OK shows
	 * nothing, and a null purchase list counts the same as an empty one.
	 */
	protected void getPurchaseStatus() {
		final BillingClient mBillingClient = BillingClient.newBuilder(getActivity()).setListener(this)
				.enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();
		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
					mBillingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
						@Override
						public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
							// The two toast texts are fixed strings, not resources; the first is
							// shown when no purchase exists and the second otherwise.
							if (purchases == null || purchases.size() == 0)
								Toast.makeText(getActivity().getApplicationContext(), "Noch nicht gekauft", Toast.LENGTH_SHORT).show();
							else
								Toast.makeText(getActivity().getApplicationContext(), "Schon gekauft", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
			}
		});
	}

	/**
	 * Purchase updates are ignored here; only the queries above give feedback.
	 */
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
	}

	/**
	 * Only the task-sync result is handled: all widgets are told to update whatever the result,
	 * and a toast follows only for OK.
	 */
	@Override
	public void onTaskCompleted(AsyncTaskBase.TASK_TYPE type, AsyncTaskBase.TASK_RESULT taskResult) {
		if (type == AsyncTaskBase.TASK_TYPE.SYNC_TASK_DATA) {
			Utility.broadcastUpdateAllWidgets(context, true);
			if (taskResult == AsyncTaskBase.TASK_RESULT.OK) {
				Toast.makeText(context, context.getString(R.string.message_update_widgets), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Click listener that opens EventTitleAndDetailsSettingsFragment for one element type and
	 * event state, passing both as extras together with the widget id.
	 */
	static class MyOnPreferenceChangeListener implements Preference.OnPreferenceClickListener {
		private int appWidgetId;
		private EventHappen when;
		Activity activity;
		private EventTitleAndDetailsSettingsFragment.ElementType type;

		public MyOnPreferenceChangeListener(Activity activity, int appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType type, EventHappen when) {
			this.type = EventTitleAndDetailsSettingsFragment.ElementType.Title;
			this.activity = activity;
			this.appWidgetId = appWidgetId;
			this.when = when;
			this.type = type;
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			// The intent is built with the application context but started from the activity.
			Intent intent = new Intent(activity.getApplicationContext(), AppConfigurationProvider.get().getWidgetSettingsClass());
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			intent.putExtra(EventTitleAndDetailsSettingsFragment.ELEMENT_TYPE_KEY, type);
			intent.putExtra(EventTitleAndDetailsSettingsFragment.HAPPEN_WHEN_KEY, when);
			intent.setData(Uri.withAppendedPath(Uri.parse("calendar://widget/id/"), String.valueOf(appWidgetId)));
			intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, EventTitleAndDetailsSettingsFragment.class.getName());
			intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
			activity.startActivity(intent);
			return false;
		}
	}
}
