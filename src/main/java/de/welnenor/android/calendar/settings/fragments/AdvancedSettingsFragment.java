/*
 * Builds the advanced settings screen for one calendar widget, identified by appWidgetId, and
 * routes edits back into per-widget storage. initSettings inflates the preference XML, calls
 * disableUnavailableFeaturesOfNotificationWidget, then calls loadSettings. loadSettings must come
 * after inflation, because every findPreference lookup and every settingsHelper call needs the
 * inflated preferences. loadSettings reads each stored string from SettingsManager, parses it,
 * hands it to settingsHelper, and attaches click listeners that open other settings fragments for
 * the same widget. Edits arrive through onSettingChanged, which saves some keys itself, updates
 * dependent preferences and always hands over to the base class last.
 */
package de.welnenor.android.calendar.settings.fragments;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.activities.SettingsActivity;
import de.welnenor.android.calendar.settings.CalendarSettingsGeneral;
import de.welnenor.android.calendar.settings.Settings;
import de.welnenor.android.calendar.settings.SettingsManager;
import de.welnenor.android.calendar.settings.identifier.SimpleLayoutSettings;
import de.welnenor.android.calendar.utility.Constants;

import java.util.concurrent.TimeUnit;

/**
 * Relies on context, appWidgetId and settingsHelper from BasePreferenceFragment, so they must be
 * set before initSettings runs.
 */
public class AdvancedSettingsFragment extends BasePreferenceFragment {

    /**
     * Each of the nine listeners builds the same intent and differs only in the fragment class it
     * names. This one opens the week information fragment.
     */
    Preference.OnPreferenceClickListener weekInformationSection = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference onScreenPreference) {
            // The widget id travels both as the standard extra and inside the data URI, so the
            // opened screen edits the same widget as this one.
            Intent intent = new Intent(context, SettingsActivity.class);
            // Suppresses the activity transition animation, so the sub-screen replaces this one
            // without a visible switch.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.setData(Uri.withAppendedPath(
                    Uri.parse("calendar://widget/id/"), String.valueOf(appWidgetId)));
            // EXTRA_SHOW_FRAGMENT makes PreferenceActivity show only the named fragment, and
            // EXTRA_NO_HEADERS hides its header list.
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, WeekInfoSettingsFragment.class.getName());
            intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
            startActivity(intent);

            // Returning false reports the click as unhandled, so the preference's default click
            // handling still runs after the activity is started.
            return false;
        }
    };
    /**
     * Opens NotificationFragment for this widget; it is attached to the "notification_screen"
     * entry in loadSettings.
     */
    Preference.OnPreferenceClickListener notificationSection = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference onScreenPreference) {
            Intent intent = new Intent(context, SettingsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.setData(Uri.withAppendedPath(
                    Uri.parse("calendar://widget/id/"), String.valueOf(appWidgetId)));
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, NotificationFragment.class.getName());
            intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
            startActivity(intent);

            return false;
        }
    };
    /**
     * Opens BadgeSettingsFragment; it is attached to "badges_screen" only when that entry exists
     * in the inflated XML.
     */
    Preference.OnPreferenceClickListener badgesSection = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference onScreenPreference) {
            Intent intent = new Intent(context, SettingsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.setData(Uri.withAppendedPath(
                    Uri.parse("calendar://widget/id/"), String.valueOf(appWidgetId)));
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, BadgeSettingsFragment.class.getName());
            intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
            startActivity(intent);

            return false;
        }
    };
    /**
     * Opens AgendaDaySettingsFragment. loadSettings attaches it only when the stored presentation
     * mode does not start with FLAT.
     */
    Preference.OnPreferenceClickListener agendaDays = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference onScreenPreference) {
            Intent intent = new Intent(context, SettingsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.setData(Uri.withAppendedPath(
                    Uri.parse("calendar://widget/id/"), String.valueOf(appWidgetId)));
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, AgendaDaySettingsFragment.class.getName());
            intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
            startActivity(intent);

            return false;
        }
    };
    /**
     * Opens EventProgressSettingsFragment from the "progress_screen" entry.
     */
    Preference.OnPreferenceClickListener progressBarSection = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference onScreenPreference) {
            Intent intent = new Intent(context, SettingsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.setData(Uri.withAppendedPath(
                    Uri.parse("calendar://widget/id/"), String.valueOf(appWidgetId)));
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, EventProgressSettingsFragment.class.getName());
            intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
            startActivity(intent);

            return false;
        }
    };
    /**
     * Opens EventFilterFragment from the "event_filter" entry.
     */
    Preference.OnPreferenceClickListener eventFilterSection = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference onScreenPreference) {
            Intent intent = new Intent(context, SettingsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.setData(Uri.withAppendedPath(
                    Uri.parse("calendar://widget/id/"), String.valueOf(appWidgetId)));
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, EventFilterFragment.class.getName());
            intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
            startActivity(intent);

            return false;
        }
    };
    /**
     * Opens TimelineSettingsFragment from the "timeline_screen" entry.
     */
    Preference.OnPreferenceClickListener timelineSection = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference onScreenPreference) {
            Intent intent = new Intent(context, SettingsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.setData(Uri.withAppendedPath(
                    Uri.parse("calendar://widget/id/"), String.valueOf(appWidgetId)));
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, TimelineSettingsFragment.class.getName());
            intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
            startActivity(intent);

            return false;
        }
    };
    /**
     * Opens HeaderSettingsFragment from the "header_screen" entry.
     */
    Preference.OnPreferenceClickListener headerSection = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference onScreenPreference) {
            Intent intent = new Intent(context, SettingsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.setData(Uri.withAppendedPath(
                    Uri.parse("calendar://widget/id/"), String.valueOf(appWidgetId)));
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, HeaderSettingsFragment.class.getName());
            intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
            startActivity(intent);

            return false;
        }
    };

    /**
     * Opens EventPositionFragment from the "event_position_screen" entry.
     */
    Preference.OnPreferenceClickListener eventPositionSection = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference onScreenPreference) {
            Intent intent = new Intent(context, SettingsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.setData(Uri.withAppendedPath(
                    Uri.parse("calendar://widget/id/"), String.valueOf(appWidgetId)));
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, EventPositionFragment.class.getName());
            intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
            startActivity(intent);

            return false;
        }
    };

    /**
     * The duration list is only editable while completed events are shown. Passing true enables it
     * and false greys it out. If the key is absent from the inflated XML, nothing happens.
     */
    private void setupDependentSetting(boolean isThisSettingEnabled){
        Preference preferenceToDisable = findPreference("show_completed_event_duration");
        if(preferenceToDisable != null) preferenceToDisable.setEnabled(isThisSettingEnabled);
    }

    /**
     * The flag is inverted: when soon-upcoming time counts are hidden (true), the today time count
     * option is disabled, and when it is false the option is enabled again.
     */
    private void updateDependentPreference(boolean disableTimeCount) {
        Preference showTimeCountForTodayPreference = findPreference("show_timecount_for_today");
        if (showTimeCountForTodayPreference != null) {
            showTimeCountForTodayPreference.setEnabled(!disableTimeCount);
        }
    }

    @Override
    public void initSettings() {
        // Inflation must come first, because the next two calls look preferences up by key and get
        // null for anything not yet inflated.
        addPreferencesFromResource(R.xml.advanced_settings);
        disableUnavailableFeaturesOfNotificationWidget();
        loadSettings();
    }

    /**
     * Every value is stored as a string and parsed here. Boolean.valueOf yields false for anything
     * except "true" in any letter case, while Integer.valueOf and Long.valueOf throw
     * NumberFormatException on a stored value that is not a number.
     */
    @Override
    public void loadSettings() {
        //General/other
        settingsHelper.seekbar("background_border_radius", Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.BackgroundBorderRadius, String.valueOf(Constants.BACKGROUND_DEFAULT_RADIUS))));
        // No default is passed here, so whatever loadSetting returns goes through Boolean.valueOf,
        // and only a string equal to "true" ticks the box.
        settingsHelper.checkbox("round_corners", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.RoundCorners)));
        settingsHelper.checkbox("disable_scrolling", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.DisableScrolling, "false")));

        // Kept in a local so that one read drives both the checkbox and the enabled state of the
        // dependent duration list.
        boolean showCompletedEvents = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowCompletedEvents, "false"));
        settingsHelper.checkbox("show_completed_event", showCompletedEvents);
        settingsHelper.list("show_completed_event_duration", SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowCompletedEventsDuration, "0"));
        // Runs after the list is filled, so the list holds its stored value even while it is
        // disabled.
        setupDependentSetting(showCompletedEvents);

        settingsHelper.checkbox("show_declined_event", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowDeclinedEvents, "true")));
        settingsHelper.checkbox("show_attendee_status", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowAttendeeStatus, "false")));

        // These four values are read before any checkbox is set. Two of them are also passed to
        // the listener afterwards so it can adjust the preferences that depend on the all-day
        // options.
        boolean showAllDay = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowAllDayEvents, "true"));
        boolean repeatingCheckbox = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.RepeatingEventsShowOnlyNextOccurrence, "false"));
        boolean duplicateDetection = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.DetectDuplicateEvents, "false"));
        boolean noAfter10am = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowAllDayEventsNotAfter, "false"));
        settingsHelper.checkbox("repeating_events_show_only_next_occurrence", repeatingCheckbox);
        settingsHelper.checkbox("detect_duplicate_events", duplicateDetection);
        settingsHelper.checkbox("show_all_day_event", showAllDay);
        settingsHelper.checkbox("show_all_day_event_not_after", noAfter10am);
        // Receives the same two flags that were just written into the checkboxes, so the dependent
        // state matches what is shown.
        getListener().setupShowAllDayDependentSettings(showAllDay,noAfter10am);

        settingsHelper.checkbox("show_event_location", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowEventLocation, "true")));
        setupSingleLineOnly("show_event_location");
        setupSingleLineOnly("hide_all_day_text");

        settingsHelper.checkbox("single_line_mode_show_end_date", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.SingleLineModeShowEndDate, String.valueOf(Constants.SINGLE_LINE_MODE_SHOW_END_TIME))));
        settingsHelper.checkbox("allow_multiline_title", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AllowMultilineTitle, "false")));
        settingsHelper.checkbox("allow_multiline_details", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AllowMultilineDetails, "false")));
        // The default is TimeUnit.HOURS.toMillis(10), which is 36,000,000 milliseconds. It is
        // stored as the string "36000000" and parsed back with Long.valueOf.
        settingsHelper.timePicker("show_all_day_event_not_after_time_in_millis", Long.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowAllDayEventsNotAfterTimeInMillis, String.valueOf(TimeUnit.HOURS.toMillis(10)))));

        // The dark mode option is offered only on API level 29 (Android 10) and above. On older
        // versions it is removed from the "advanced_settings" category rather than just disabled,
        // so it does not appear at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The default is true only for the widget-as-notification id. For that id the default
            // string is "true", and for any other widget it is "false".
            Boolean defaultAdaptToDarkMode = appWidgetId == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION ;
            settingsHelper.checkbox("adapt_to_dark_mode", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AdaptToDarkMode, defaultAdaptToDarkMode.toString())));
        } else {
            Preference adaptToDarkMode = findPreference("adapt_to_dark_mode");
            if (adaptToDarkMode != null) {
                // Both lookups are null-checked, so a layout without the option or without the
                // category is left unchanged.
                PreferenceCategory advanced = (PreferenceCategory) findPreference("advanced_settings");
                if (advanced != null) advanced.removePreference(adaptToDarkMode);
            }
        }

        // Boolean.FALSE.toString() is "false", the same default the literal strings above use.
        settingsHelper.checkbox("hide_no_events_hint", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.HideNoEventsHint, Boolean.FALSE.toString())));
        settingsHelper.checkbox("hide_multi_day_event_count", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.HideMultiDayEventCounter, Boolean.FALSE.toString())));
        settingsHelper.checkbox("split_multi_day_events", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.SplitMultiDayEvents, Boolean.FALSE.toString())));
        // Colors are stored as signed decimal strings. Color.BLACK is 0xFF000000, so the default
        // string is "-16777216", and Integer.valueOf parses it back to the same ARGB int.
        settingsHelper.colorPicker("separator_color", Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayoutSettings.SeparatorColor, String.valueOf(Color.BLACK))));
        settingsHelper.colorPicker("widget_border_color", Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.WidgetBorderColor, String.valueOf(Constants.DEFAULT_WIDGET_BORDER_COLOR))));

        settingsHelper.checkbox("hide_remaining_time", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.HideRemainingTimeCountOnCurrentEvents, "false")));
        boolean disableTimeCount = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.HideTimeCountForSoonHappeningEvents, "false"));
        settingsHelper.checkbox("hide_soon_upcoming_event_timecount", disableTimeCount);
        // Sets the enabled state of "show_timecount_for_today" from the hide flag before that
        // checkbox is filled with its own stored value.
        updateDependentPreference(disableTimeCount);
        settingsHelper.checkbox("show_timecount_for_today", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowTimecountForToday, "false")));
        settingsHelper.checkbox("show_day_count", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowDayCount, "false")));
        settingsHelper.checkbox("time_show_leading_zero", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TimeShowLeadingZero, "false")));
        settingsHelper.checkbox("time_show_on_top", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TimeShowOnTop, "false")));
        setupSingleLineOnly("time_show_on_top");
        settingsHelper.checkbox("hide_all_day_text", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.HideAllDayText, "false")));


        //sub screens
        Preference badges = findPreference("badges_screen");
        // Every sub-screen entry is null-checked, so a layout that leaves one out simply gets no
        // listener for it.
        if (badges != null) {
            badges.setOnPreferenceClickListener(badgesSection);
            setupSingleLineOnly("badges_screen");
        }
        // The ShowWeeks value defaults to DAYS. Its string is compared by prefix, so any stored
        // value beginning with FLAT's name counts as flat mode.
        Preference agenda = findPreference("agenda_days_screen");
        if (agenda != null) {
            // With the default, "DAYS" does not start with "FLAT", so the listener is attached. In
            // flat mode the entry is disabled, given an explanatory summary and left without a
            // listener.
            if (SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowWeeks, CalendarSettingsGeneral.PresentationMode.DAYS.toString())
                    .startsWith(CalendarSettingsGeneral.PresentationMode.FLAT.toString())) {
                agenda.setEnabled(false);
                agenda.setSummary(context.getString(R.string.preference_agenda_days_unavailable));
            } else {
                agenda.setOnPreferenceClickListener(agendaDays);
            }
        }
        // The remaining entries each get their matching listener from the fields above.
        Preference progress = findPreference("progress_screen");
        if (progress != null) progress.setOnPreferenceClickListener(progressBarSection);
        Preference filter = findPreference("event_filter");
        if (filter != null) filter.setOnPreferenceClickListener(eventFilterSection);
        Preference timeline = findPreference("timeline_screen");
        if (timeline != null) timeline.setOnPreferenceClickListener(timelineSection);
        Preference header = findPreference("header_screen");
        if (header != null) header.setOnPreferenceClickListener(headerSection);
        Preference eventPosition = findPreference("event_position_screen");
        if (eventPosition != null) eventPosition.setOnPreferenceClickListener(eventPositionSection);
        Preference weekInfo = findPreference("week_information_screen");
        if (weekInfo != null) weekInfo.setOnPreferenceClickListener(weekInformationSection);
        Preference notification = findPreference("notification_screen");
        if (notification != null) notification.setOnPreferenceClickListener(notificationSection);
    }

    @Override
    public void onSettingChanged(String key, Preference preference, Object newValue, boolean reload) {
        if (preference.getKey().equals("show_empty_agenda_days")) {
            // Saved with no further change; this key has no checkbox filled in loadSettings.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowAgendaDaysWithoutEvents, newValue.toString()));
        } else if (preference.getKey().equals("repeating_events_show_only_next_occurrence")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.RepeatingEventsShowOnlyNextOccurrence, newValue.toString()));
            // For these two keys the base class receives reload as false, whatever the caller
            // passed in.
            reload = false;
        } else if (preference.getKey().equals("detect_duplicate_events")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.DetectDuplicateEvents, newValue.toString()));
            reload = false;
        } else if (preference.getKey().equals("show_timecount_for_today")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowTimecountForToday, newValue.toString()));
        } else if (preference.getKey().equals("hide_soon_upcoming_event_timecount")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.HideTimeCountForSoonHappeningEvents, newValue.toString()));
            // The new value is parsed the same way as on load. For example, "true" disables the
            // today time count option right away, without reloading the screen.
            updateDependentPreference(Boolean.valueOf(newValue.toString()));
        } else if (preference.getKey().equals("adapt_to_dark_mode")) {
            // Unlike the other keys, dark mode is saved through saveAsLayoutProperty instead of
            // save.
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.AdaptToDarkMode, newValue.toString()));
        } else if (preference.getKey().equals("show_completed_event")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowCompletedEvents, newValue.toString()));
            // Enables or disables the duration list at once, matching what loadSettings does on
            // first display.
            setupDependentSetting(Boolean.valueOf(newValue.toString()));
        } else if (preference.getKey().equals("show_completed_event_duration")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowCompletedEventsDuration, newValue.toString()));
            // The cast assumes this key always belongs to a ListPreference. setValue runs before
            // getEntry, so the summary shows the label of the newly chosen value rather than the
            // previous one.
            ListPreference listPreference = (ListPreference) preference;
            listPreference.setValue(newValue.toString());
            preference.setSummary(listPreference.getEntry());
        }
        // Runs after any save above and receives the possibly overridden reload flag.
        super.onSettingChanged(key, preference, newValue, reload);
    }

    /**
     * Stores nothing in outState and does not call the superclass implementation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }
}
