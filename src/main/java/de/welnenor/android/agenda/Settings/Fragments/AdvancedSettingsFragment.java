/*
 * Builds the advanced settings screen for one widget. initSettings inflates the advanced
 * preference XML, disables features the notification widget lacks, and then calls loadSettings.
 * loadSettings reads each stored value for the current appWidgetId through the SettingsManager
 * singleton, parses the stored text as a boolean, integer or long with a hard-coded default, and
 * hands it to a settingsHelper control. It also enables or disables some entries according to the
 * stored presentation mode, and attaches click listeners that open sub-screens. All of these
 * listeners build the same kind of Intent to SettingsActivity and differ only in the fragment
 * class they name.
 */
package de.welnenor.android.agenda.Settings.Fragments;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;

import de.welnenor.android.agenda.Constants;
import de.welnenor.android.agenda.Layout.SimpleLayout.SimpleLayoutSettings;
import de.welnenor.android.agenda.R;
import de.welnenor.android.agenda.Settings.CalendarSettingsGeneral;
import de.welnenor.android.agenda.Settings.Settings;
import de.welnenor.android.agenda.SettingsActivity;
import de.welnenor.android.agenda.SettingsManager;

import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AdvancedSettingsFragment extends BasePreferenceFragment {
    /**
     * Each listener below opens one sub-screen for the same widget. It reads the inherited context
     * and appWidgetId when the click happens, not when the field is created. This one is attached
     * to week_information_screen in loadSettings.
     */
    Preference.OnPreferenceClickListener weekInformationSection = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(final Preference preference) {
            Intent intent5 = new Intent(context, SettingsActivity.class);
            // FLAG_ACTIVITY_NO_ANIMATION suppresses the activity transition, so the sub-screen
            // appears in place.
            intent5.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent5.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent5.setData(Uri.withAppendedPath(Uri.parse("calendar://widget/id/"), String.valueOf(appWidgetId)));
            // These two extras are the keys android.preference.PreferenceActivity reads to show
            // the named fragment directly and to hide the header list.
            intent5.putExtra(":android:show_fragment", WeekInfoSettingsFragment.class.getName());
            intent5.putExtra(":android:no_headers", true);
            startActivity(intent5);
            // Returning false reports that this listener did not consume the click.
            return false;
        }
    };
    /**
     * Same launch steps as weekInformationSection, but it targets the badge settings fragment. It
     * is attached to badges_screen.
     */
    Preference.OnPreferenceClickListener badgesSection = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(final Preference preference) {
            Intent intent4 = new Intent(context, SettingsActivity.class);
            intent4.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent4.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent4.setData(Uri.withAppendedPath(Uri.parse("calendar://widget/id/"), String.valueOf(appWidgetId)));
            intent4.putExtra(":android:show_fragment", BadgeSettingsFragment.class.getName());
            intent4.putExtra(":android:no_headers", true);
            startActivity(intent4);
            return false;
        }
    };
    /**
     * Same launch steps, targeting the agenda day fragment. It is attached to agenda_days_screen
     * only when the presentation mode does not start with FLAT.
     */
    Preference.OnPreferenceClickListener agendaDays = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(final Preference preference) {
            Intent intent3 = new Intent(context, SettingsActivity.class);
            intent3.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent3.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent3.setData(Uri.withAppendedPath(Uri.parse("calendar://widget/id/"), String.valueOf(appWidgetId)));
            intent3.putExtra(":android:show_fragment", AgendaDaySettingsFragment.class.getName());
            intent3.putExtra(":android:no_headers", true);
            startActivity(intent3);
            return false;
        }
    };
    /**
     * Same launch steps, targeting the event progress fragment. It is attached to progress_screen.
     */
    Preference.OnPreferenceClickListener progressBarSection = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(final Preference preference) {
            Intent intent2 = new Intent(context, SettingsActivity.class);
            intent2.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent2.setData(Uri.withAppendedPath(Uri.parse("calendar://widget/id/"), String.valueOf(appWidgetId)));
            intent2.putExtra(":android:show_fragment", EventProgressSettingsFragment.class.getName());
            intent2.putExtra(":android:no_headers", true);
            startActivity(intent2);
            return false;
        }
    };
    /**
     * Same launch steps, targeting the timeline fragment. It is attached to timeline_screen.
     */
    Preference.OnPreferenceClickListener timelineSection = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(final Preference preference) {
            Intent intent2 = new Intent(context, SettingsActivity.class);
            intent2.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent2.setData(Uri.withAppendedPath(Uri.parse("calendar://widget/id/"), String.valueOf(appWidgetId)));
            intent2.putExtra(":android:show_fragment", TimelineSettingsFragment.class.getName());
            intent2.putExtra(":android:no_headers", true);
            startActivity(intent2);
            return false;
        }
    };
    /**
     * Same launch steps, targeting the header fragment. It is attached to header_screen.
     */
    Preference.OnPreferenceClickListener headerSection = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(final Preference preference) {
            Intent intent2 = new Intent(context, SettingsActivity.class);
            intent2.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent2.setData(Uri.withAppendedPath(Uri.parse("calendar://widget/id/"), String.valueOf(appWidgetId)));
            intent2.putExtra(":android:show_fragment", HeaderSettingsFragment.class.getName());
            intent2.putExtra(":android:no_headers", true);
            startActivity(intent2);
            return false;
        }
    };
    /**
     * Same launch steps, targeting the event position fragment. It is attached to
     * event_position_screen.
     */
    Preference.OnPreferenceClickListener eventPositionSection = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(final Preference preference) {
            Intent intent = new Intent(context, SettingsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.setData(Uri.withAppendedPath(Uri.parse("calendar://widget/id/"), String.valueOf(appWidgetId)));
            intent.putExtra(":android:show_fragment", EventPositionFragment.class.getName());
            intent.putExtra(":android:no_headers", true);
            startActivity(intent);
            return false;
        }
    };

    /**
     * The body is empty and super is not called, so the superclass save logic does not run and
     * nothing is written to outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    /**
     * Inflation must come first. The feature-disabling step and loadSettings look up preferences
     * by key, and those preferences exist only after the XML has been added.
     */
    @Override
    public void initSettings() {
        addPreferencesFromResource(R.xml.advanced_settings);
        disableUnavailableFeaturesOfNotificationWidget();

        loadSettings();
    }

    @Override
    public void loadSettings() {
        // The default radius constant is turned into text so it matches the stored format. The
        // stored text must parse as an int, or Integer.valueOf throws.
        settingsHelper.seekbar("background_border_radius", Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.BackgroundBorderRadius, String.valueOf(Constants.BACKGROUND_DEFAULT_RADIUS))));
        // Boolean.valueOf(String) yields true only for "true" in any letter case. Any other stored
        // text, including a malformed value, shows as unchecked.
        settingsHelper.checkbox("round_corners", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.RoundCorners)));
        settingsHelper.checkbox("disable_scrolling", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.DisableScrolling, "false")));
        settingsHelper.checkbox("show_completed_event", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowCompletedEvents, "false")));
        settingsHelper.checkbox("show_declined_event", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowDeclinedEvents, "true")));
        settingsHelper.checkbox("show_attendee_status", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowAttendeeStatus, "false")));
        // Both all-day flags are read once into locals. The two checkboxes and the listener call
        // that sets up the dependent all-day settings therefore see the same values.
        Boolean showAllDayEvents = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowAllDayEvents, "true"));
        Boolean showAllDayEventsNotAfter = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowAllDayEventsNotAfter, "false"));
        settingsHelper.checkbox("show_all_day_event", showAllDayEvents);
        settingsHelper.checkbox("show_all_day_event_not_after", showAllDayEventsNotAfter);
        getListener().setupShowAllDayDependentSettings(showAllDayEvents, showAllDayEventsNotAfter);

        settingsHelper.checkbox("show_event_location", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowEventLocation, "true")));
        // location display is unavailable in single-line mode
        final Preference showEventLocation = findPreference("show_event_location");
        if (showEventLocation != null) {
            // The presentation mode is stored under ShowWeeks, and DAYS is the default. A mode
            // string containing SINGLE_LINE_SUFFIX disables the location toggle and shows the
            // explanatory summary. Otherwise the summary is cleared and the toggle is re-enabled,
            // so a reload after a mode change restores it. The checkbox value set above is kept in
            // both cases.
            String value = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowWeeks, CalendarSettingsGeneral.PresentationMode.DAYS.toString());
            if (value != null && value.contains(Constants.SINGLE_LINE_SUFFIX)) {
                showEventLocation.setSummary(context.getString(R.string.preference_show_event_location_summary));
                showEventLocation.setEnabled(false);
            } else {
                showEventLocation.setSummary(null);
                showEventLocation.setEnabled(true);
            }
        }
        // The default is the single-line end-time constant turned into text and parsed back as a
        // boolean.
        settingsHelper.checkbox("single_line_mode_show_end_date", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.SingleLineModeShowEndDate, String.valueOf(Constants.SINGLE_LINE_MODE_SHOW_END_TIME))));
        settingsHelper.checkbox("allow_multiline_title", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AllowMultilineTitle, "false")));
        settingsHelper.checkbox("allow_multiline_details", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AllowMultilineDetails, "false")));
        // The default is ten hours in milliseconds: TimeUnit.HOURS.toMillis(10) = 36,000,000. It
        // is stored as text and parsed back with Long.valueOf.
        settingsHelper.timePicker("show_all_day_event_not_after_time_in_millis", Long.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowAllDayEventsNotAfterTimeInMillis, String.valueOf(TimeUnit.HOURS.toMillis(10)))));
        String value2 = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowCalendarColor, "off");
        // maps old boolean values to the current list values
        String newType = "off";
        // For example, "true" becomes "line_round_borders" and "false" falls through to "off". A
        // current list key such as "off" passes through unchanged.
        if (value2.equals("true")) {
            newType = "line_round_borders";
        } else {
            if (!value2.equals("false")) {
                newType = value2;
            }
        }
        // The mapped value only goes to the list control here. The stored text itself is not
        // rewritten in this method.
        settingsHelper.list("show_calendar_color", newType);
        settingsHelper.checkbox("hide_no_events_hint", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.HideNoEventsHint, Boolean.FALSE.toString())));
        settingsHelper.checkbox("hide_multi_day_event_count", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.HideMultiDayEventCounter, Boolean.FALSE.toString())));
        settingsHelper.checkbox("split_multi_day_events", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.SplitMultiDayEvents, Boolean.FALSE.toString())));
        // The separator color is read with a key from SimpleLayoutSettings rather than Settings.
        // Its default is Color.BLACK as int text, so the stored value must parse as an int.
        settingsHelper.colorPicker("separator_color", Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayoutSettings.SeparatorColor, String.valueOf(Color.BLACK))));
        settingsHelper.colorPicker("widget_border_color", Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.WidgetBorderColor, String.valueOf(Constants.DEFAULT_WIDGET_BORDER_COLOR))));
        settingsHelper.checkbox("hide_remaining_time", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.HideRemainingTimeCountOnCurrentEvents, "false")));
        settingsHelper.checkbox("hide_soon_upcoming_event_timecount", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.HideTimeCountForSoonHappeningEvents, "false")));
        settingsHelper.checkbox("show_day_count", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowDayCount, "false")));
        settingsHelper.checkbox("time_show_leading_zero", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TimeShowLeadingZero, "false")));
        settingsHelper.checkbox("time_show_on_top", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TimeShowOnTop, "false")));

        // screens
        Preference badgesScreenPreference = findPreference("badges_screen");
        // findPreference returns null when a key is absent from the inflated hierarchy. Each
        // screen hook below is then skipped instead of throwing.
        if (badgesScreenPreference != null) {
            badgesScreenPreference.setOnPreferenceClickListener(badgesSection);
        }
        Preference agendaDaysPreference = findPreference("agenda_days_screen");
        if (agendaDaysPreference != null) {
            // If the mode text starts with FLAT, the agenda-days entry is disabled, shows an
            // explanation and gets no click listener. Otherwise a click opens the agenda day
            // sub-screen.
            if (SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowWeeks, CalendarSettingsGeneral.PresentationMode.DAYS.toString()).startsWith(CalendarSettingsGeneral.PresentationMode.FLAT.toString())) {
                agendaDaysPreference.setEnabled(false);
                agendaDaysPreference.setSummary(context.getString(R.string.preference_agenda_days_unavailable));
            } else {
                agendaDaysPreference.setOnPreferenceClickListener(agendaDays);
            }
        }
        Preference progressScreen = findPreference("progress_screen");
        if (progressScreen != null) {
            progressScreen.setOnPreferenceClickListener(progressBarSection);
        }
        Preference timelineScreen = findPreference("timeline_screen");
        if (timelineScreen != null) {
            timelineScreen.setOnPreferenceClickListener(timelineSection);
        }
        Preference header_screen = findPreference("header_screen");
        if (header_screen != null) {
            header_screen.setOnPreferenceClickListener(headerSection);
        }
        Preference eventPositionScreen = findPreference("event_position_screen");
        if (eventPositionScreen != null) {
            eventPositionScreen.setOnPreferenceClickListener(eventPositionSection);
        }
        Preference weekInformationScreen = findPreference("week_information_screen");
        if (weekInformationScreen != null) {
            weekInformationScreen.setOnPreferenceClickListener(weekInformationSection);
        }
    }

}
