/*
 * Builds the advanced settings screen for a single widget and keeps it in step with the stored
 * settings. initSettings inflates the preference XML, trims features for the notification widget,
 * then loadSettings reads each stored string (mostly keyed by appWidgetId, the locale flag by the
 * general-settings id), parses it and hands it to settingsHelper, and attaches click listeners
 * that open sub-screens in the widget settings activity. onSettingChanged saves the edited value,
 * toggles dependent preferences and then defers to the base class. Turning on the blurred
 * background starts a file chooser whose result flows through onActivityResult into
 * readImageFromBitmap, which stores the picked image as a downscaled Base64 PNG.
 */
package de.welnenor.android.calendar.core.settings.fragments;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.util.Base64;

import de.welnenor.android.calendar.core.AppConfigurationProvider;
import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.settings.BlurredBackground;
import de.welnenor.android.calendar.core.settings.CalendarSettingsGeneral;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.settings.identifier.SimpleLayoutSettings;
import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.core.utility.Utility;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public class AdvancedSettingsFragment extends BasePreferenceFragment {

    /**
     * Request code that ties the chooser started for the blurred background to its result in
     * onActivityResult; both places must use this same value.
     */
    final int FILE_REQUEST = 10;

    /**
     * Each section listener below builds the same kind of intent and differs only in the fragment
     * class it asks the settings activity to show.
     */
    Preference.OnPreferenceClickListener weekInformationSection = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // The target activity class comes from AppConfigurationProvider, so every sub-screen
            // opens in whatever settings activity the app configuration supplies.
            Intent intent = new Intent(context, AppConfigurationProvider.get().getWidgetSettingsClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.setData(Uri.withAppendedPath(Uri.parse("calendar://widget/id/"), String.valueOf(appWidgetId)));
            // ":android:show_fragment" is the PreferenceActivity extra naming the fragment to open
            // directly; together with EXTRA_NO_HEADERS the activity shows only that fragment,
            // without its header list.
            intent.putExtra(":android:show_fragment", WeekInfoSettingsFragment.class.getName());
            intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
            startActivity(intent);
            // Returning false reports the click as not consumed, so the preference's own default
            // click handling still runs after the activity is started.
            return false;
        }
    };

    /**
     * Opens the notification sub-screen for this widget, built the same way as the week
     * information listener.
     */
    Preference.OnPreferenceClickListener notificationSection = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent(context, AppConfigurationProvider.get().getWidgetSettingsClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.setData(Uri.withAppendedPath(Uri.parse("calendar://widget/id/"), String.valueOf(appWidgetId)));
            intent.putExtra(":android:show_fragment", NotificationFragment.class.getName());
            intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
            startActivity(intent);
            return false;
        }
    };

    /**
     * Opens the badge sub-screen; loadSettings only attaches it when the "badges_screen" entry
     * exists in the inflated XML.
     */
    Preference.OnPreferenceClickListener badgesSection = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent(context, AppConfigurationProvider.get().getWidgetSettingsClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.setData(Uri.withAppendedPath(Uri.parse("calendar://widget/id/"), String.valueOf(appWidgetId)));
            intent.putExtra(":android:show_fragment", BadgeSettingsFragment.class.getName());
            intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
            startActivity(intent);
            return false;
        }
    };

    /**
     * Opens the agenda-days sub-screen; loadSettings attaches it only when the presentation mode
     * is not flat.
     */
    Preference.OnPreferenceClickListener agendaDays = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent(context, AppConfigurationProvider.get().getWidgetSettingsClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.setData(Uri.withAppendedPath(Uri.parse("calendar://widget/id/"), String.valueOf(appWidgetId)));
            intent.putExtra(":android:show_fragment", AgendaDaySettingsFragment.class.getName());
            intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
            startActivity(intent);
            return false;
        }
    };

    /**
     * Opens the event progress sub-screen for the current widget.
     */
    Preference.OnPreferenceClickListener progressBarSection = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent(context, AppConfigurationProvider.get().getWidgetSettingsClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.setData(Uri.withAppendedPath(Uri.parse("calendar://widget/id/"), String.valueOf(appWidgetId)));
            intent.putExtra(":android:show_fragment", EventProgressSettingsFragment.class.getName());
            intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
            startActivity(intent);
            return false;
        }
    };

    /**
     * Opens the event filter sub-screen for the current widget.
     */
    Preference.OnPreferenceClickListener eventFilterSection = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent(context, AppConfigurationProvider.get().getWidgetSettingsClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.setData(Uri.withAppendedPath(Uri.parse("calendar://widget/id/"), String.valueOf(appWidgetId)));
            intent.putExtra(":android:show_fragment", EventFilterFragment.class.getName());
            intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
            startActivity(intent);
            return false;
        }
    };

    /**
     * Opens the event transformer sub-screen for the current widget.
     */
    Preference.OnPreferenceClickListener eventTransformerSection = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent(context, AppConfigurationProvider.get().getWidgetSettingsClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.setData(Uri.withAppendedPath(Uri.parse("calendar://widget/id/"), String.valueOf(appWidgetId)));
            intent.putExtra(":android:show_fragment", EventTransformerFragment.class.getName());
            intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
            startActivity(intent);
            return false;
        }
    };

    /**
     * Opens the timeline sub-screen for the current widget.
     */
    Preference.OnPreferenceClickListener timelineSection = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent(context, AppConfigurationProvider.get().getWidgetSettingsClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.setData(Uri.withAppendedPath(Uri.parse("calendar://widget/id/"), String.valueOf(appWidgetId)));
            intent.putExtra(":android:show_fragment", TimelineSettingsFragment.class.getName());
            intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
            startActivity(intent);
            return false;
        }
    };

    /**
     * Opens the event position sub-screen for the current widget.
     */
    Preference.OnPreferenceClickListener eventPositionSection = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent(context, AppConfigurationProvider.get().getWidgetSettingsClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.setData(Uri.withAppendedPath(Uri.parse("calendar://widget/id/"), String.valueOf(appWidgetId)));
            intent.putExtra(":android:show_fragment", EventPositionFragment.class.getName());
            intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
            startActivity(intent);
            return false;
        }
    };


    /**
     * Overridden without calling super, so this fragment adds nothing to outState; after
     * recreation, the screen is rebuilt from the stored settings.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Intentionally left empty
    }

    /**
     * Reads every control's value from SettingsManager, falling back to the given default string,
     * and pushes it into the matching preference through settingsHelper. Integer.valueOf and
     * Long.valueOf throw on a non-numeric stored string, while Boolean.valueOf yields false for
     * anything other than "true" in any case, including null. Dependent enable states are set
     * right after their controlling value, so the screen opens consistent.
     */
    @Override
    public void loadSettings() {

        settingsHelper.seekbar("background_border_radius", Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings
                .BackgroundBorderRadius, String.valueOf(Constants.BACKGROUND_DEFAULT_RADIUS))));
        // Unlike its neighbours, this read passes no default string; Boolean.valueOf turns a null
        // result into false.
        settingsHelper.checkbox("round_corners", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context,
                appWidgetId, Settings
                        .RoundCorners)));
        settingsHelper.checkbox("disable_scrolling", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.DisableScrolling,"false")));

        // Kept in a local because it both fills the checkbox and decides whether the duration list
        // is enabled.
        Boolean completed = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowCompletedEvents, "false"));

        settingsHelper.checkbox("show_completed_event", completed);
        settingsHelper.list("show_completed_event_duration", SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowCompletedEventsDuration, "0"));
        // The duration list is usable only while completed events are shown; onSettingChanged
        // repeats this whenever the checkbox changes.
        setupDependentSetting(completed);

        settingsHelper.checkbox("show_declined_event", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context,
                appWidgetId, Settings
                        .ShowDeclinedEvents, "true")));
        settingsHelper.checkbox("show_attendee_status", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context,
                appWidgetId, Settings
                        .ShowAttendeeStatus, "false")));

        Boolean showAllDay = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context,
                appWidgetId, Settings
                        .ShowAllDayEvents, "true"));
        Boolean repeatingOnlyNext = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context,
                appWidgetId, Settings
                        .RepeatingEventsShowOnlyNextOccurrence, "false"));
        Boolean detectDuplicateEvents = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context,
                appWidgetId, Settings
                        .DetectDuplicateEvents, "false"));

        Boolean showAllDayNotAfter = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context,
                appWidgetId, Settings
                        .ShowAllDayEventsNotAfter, "false"));

        settingsHelper.checkbox("repeating_events_show_only_next_occurrence", repeatingOnlyNext);
        settingsHelper.checkbox("detect_duplicate_events", detectDuplicateEvents);
        settingsHelper.checkbox("show_all_day_event", showAllDay);
        settingsHelper.checkbox("show_all_day_event_not_after", showAllDayNotAfter);
        // Both all-day flags are passed on together so the listener can set the enabled state of
        // the preferences that depend on them.
        getListener().setupShowAllDayDependentSettings(showAllDay, showAllDayNotAfter);
        settingsHelper.checkbox("show_event_location", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context,
                appWidgetId, Settings
                        .ShowEventLocation, "true")));
        settingsHelper.checkbox("show_event_description", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context,
                appWidgetId, Settings
                        .ShowEventDescription, "false")));
        // Applied to each preference that has a single-line-only restriction; "hide_all_day_text"
        // is included here although its checkbox value is set further down.
        setupSingleLineOnly("show_event_location");
        setupSingleLineOnly("show_event_description");
        setupSingleLineOnly("hide_all_day_text");
        settingsHelper.checkbox("single_line_mode_show_end_date", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context,
                appWidgetId, Settings
                        .SingleLineModeShowEndDate, String.valueOf(Constants.SINGLE_LINE_MODE_SHOW_END_TIME))));
        // The stored multiline value is passed through Utility.convertValueOfMultilineSetting
        // before it is shown, so the list receives the converted form rather than the raw string;
        // the default is "1".
        settingsHelper.list("allow_multiline_title", Utility.convertValueOfMultilineSetting(SettingsManager.getInstance().loadSetting(context,
                appWidgetId, Settings
                        .AllowMultilineTitle, "1")));
        settingsHelper.list("allow_multiline_details", Utility.convertValueOfMultilineSetting(SettingsManager.getInstance().loadSetting(context,
                appWidgetId, Settings
                        .AllowMultilineDetails, "1")));

        // Stored as a millisecond count since midnight; the default is TimeUnit.HOURS.toMillis(10)
        // = 36,000,000, which is 10:00. String.valueOf before parsing turns a null result into
        // "null", which Long.valueOf rejects.
        settingsHelper.timePicker("show_all_day_event_not_after_time_in_millis", Long.valueOf(String.valueOf(SettingsManager.getInstance().loadSetting(context,
                appWidgetId, Settings
                        .ShowAllDayEventsNotAfterTimeInMillis, String.valueOf(TimeUnit.HOURS.toMillis(10L)))
                ))
        );

        // Dark-mode adaptation is offered only from Android 10 (API 29, Q) on; on older versions
        // the checkbox is removed from the "advanced_settings" category instead of being filled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The default is true only for the widget shown as a notification and false for every
            // home-screen widget.
            Boolean defaultAsXmlDarkMode = appWidgetId == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION;
            settingsHelper.checkbox("adapt_to_dark_mode", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AdaptToDarkMode,
                    defaultAsXmlDarkMode.toString())));
        } else {
            Preference darkModeSetting = findPreference("adapt_to_dark_mode");
            if (darkModeSetting != null) {
                // Both lookups are null-checked, so an XML without the checkbox or without the
                // category leaves the screen unchanged.
                PreferenceCategory advancedCategory = (PreferenceCategory) findPreference("advanced_settings");
                if (advancedCategory != null) {
                    advancedCategory.removePreference(darkModeSetting);
                }
            }
        }

        Boolean blurredBackground = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.BlurredBackground, Boolean.FALSE.toString()));

        // The radius is filled before the checkbox so setupRadiusPreference can then enable or
        // grey it out; the default radius is 15.
        settingsHelper.seekbar("blurred_background_radius", Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.BlurredBackgroundRadius, "15")));
        settingsHelper.checkbox("blurred_background", blurredBackground);
        setupRadiusPreference(blurredBackground);

        settingsHelper.checkbox("hide_no_events_hint", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.HideNoEventsHint, Boolean.FALSE.toString())));
        settingsHelper.checkbox("hide_multi_day_event_count", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.HideMultiDayEventCounter, Boolean.FALSE.toString())));
        settingsHelper.checkbox("split_multi_day_events", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.SplitMultiDayEvents, Boolean.FALSE.toString())));


        // Colors are stored as the decimal string of the ARGB int, e.g. Color.BLACK is 0xFF000000,
        // stored as "-16777216" and parsed back by Integer.valueOf.
        settingsHelper.colorPicker("separator_color", Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayoutSettings.SeparatorColor, String.valueOf(Color.BLACK))));

        settingsHelper.colorPicker("widget_border_color", Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.WidgetBorderColor, String.valueOf(Constants.DEFAULT_WIDGET_BORDER_COLOR))));

        settingsHelper.checkbox("hide_remaining_time", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.HideRemainingTimeCountOnCurrentEvents, "false")));
        // Kept in a local because it also controls whether the today time-count checkbox can be
        // changed.
        Boolean hideSoon = Boolean.valueOf(SettingsManager.getInstance()
                .loadSetting(
                        context,
                        appWidgetId,
                        Settings.HideTimeCountForSoonHappeningEvents,
                        "false"
                )
        );
        settingsHelper.checkbox("hide_soon_upcoming_event_timecount", hideSoon);
        // While soon-happening events hide their time count, the "show_timecount_for_today"
        // checkbox is disabled, not merely unchecked.
        updateDependentPreference(hideSoon);

        settingsHelper.checkbox("show_timecount_for_today", Boolean.valueOf(SettingsManager.getInstance()
                .loadSetting(
                        context,
                        appWidgetId,
                        Settings.ShowTimecountForToday,
                        "false"
                )
        ));
        settingsHelper.checkbox("show_day_count", Boolean.valueOf(SettingsManager.getInstance()
                .loadSetting(
                        context,
                        appWidgetId,
                        Settings.ShowDayCount,
                        "false"
                )
        ));
        settingsHelper.checkbox("time_show_leading_zero", Boolean.valueOf(SettingsManager.getInstance()
                .loadSetting(
                        context,
                        appWidgetId,
                        Settings.TimeShowLeadingZero,
                        "false"
                )
        ));
        settingsHelper.checkbox("time_show_on_top", Boolean.valueOf(SettingsManager.getInstance()
                .loadSetting(
                        context,
                        appWidgetId,
                        Settings.TimeShowOnTop,
                        "false"
                )
        ));
        setupSingleLineOnly("time_show_on_top");

        settingsHelper.checkbox("hide_all_day_text", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.HideAllDayText, "false")));

        // Read from Constants.GENERAL_SETTINGS instead of appWidgetId, so this flag is shared by
        // all widgets rather than stored per widget.
        settingsHelper.checkbox("use_english_locale", Boolean.valueOf(SettingsManager.getInstance()
                .loadSetting(
                        context,
                        Constants.GENERAL_SETTINGS,
                        Settings.UseEnglishLocale,
                        "false"
                )
        ));

        Preference badgesSectionPref = findPreference("badges_screen");
        if (badgesSectionPref != null) {
            badgesSectionPref.setOnPreferenceClickListener(badgesSection);
            setupSingleLineOnly("badges_screen");
        }

        // The agenda-days screen is offered only when the widget's presentation mode is not flat.
        Preference dayAgendaPref = findPreference("agenda_days_screen");
        if (dayAgendaPref != null) {
            // Defaults to DAYS, so a widget that never stored a mode keeps the agenda-days entry
            // clickable.
            final String setting = SettingsManager.getInstance().loadSetting(
                    context,
                    appWidgetId,
                    Settings.ShowWeeks,
                    CalendarSettingsGeneral.PresentationMode.DAYS.toString()
            );
            // A prefix test, so any stored value that starts with FLAT's name also counts as flat;
            // such a widget gets a disabled entry with an explanatory summary and no click
            // listener.
            if (setting.startsWith(CalendarSettingsGeneral.PresentationMode.FLAT.toString())) {
                dayAgendaPref.setEnabled(false);
                dayAgendaPref.setSummary(context.getString(R.string.preference_agenda_days_unavailable));
            } else {
                dayAgendaPref.setOnPreferenceClickListener(agendaDays);
            }
        }

        Preference progressPref = findPreference("progress_screen");
        if (progressPref != null) {
            progressPref.setOnPreferenceClickListener(progressBarSection);
        }

        Preference filterScreen = findPreference("event_filter");
        if (filterScreen != null) {
            filterScreen.setOnPreferenceClickListener(eventFilterSection);
        }

        Preference transformerScreen = findPreference("event_transformer");
        if (transformerScreen != null) {
            transformerScreen.setOnPreferenceClickListener(eventTransformerSection);
        }

        Preference timelineScreen = findPreference("timeline_screen");
        if (timelineScreen != null) {
            timelineScreen.setOnPreferenceClickListener(timelineSection);
        }

        Preference headerScreen = findPreference("header_screen");
        if (headerScreen != null) {
            // Unlike the other entries, the header uses a HeaderSection instance whose fragment
            // class comes from getHeaderSettingsFragment, which subclasses can override.
            headerScreen.setOnPreferenceClickListener(new HeaderSection(context, appWidgetId, getHeaderSettingsFragment()));
        }

        Preference eventPositionScreen = findPreference("event_position_screen");
        if (eventPositionScreen != null) {
            eventPositionScreen.setOnPreferenceClickListener(eventPositionSection);
        }

        Preference weekInformation = findPreference("week_information_screen");
        if (weekInformation != null) {
            weekInformation.setOnPreferenceClickListener(weekInformationSection);
        }

        Preference notification = findPreference("notification_screen");
        if (notification != null) {
            notification.setOnPreferenceClickListener(notificationSection);
        }
    }

    /**
     * Enables the blur radius slider only while the blurred background is on; a missing preference
     * is ignored.
     */
    private void setupRadiusPreference(boolean blurredBackground) {

        Preference pref = findPreference("blurred_background_radius");
        if (pref != null) {
            pref.setEnabled(blurredBackground);
        }

    }

    /**
     * Overridable so a subclass can inflate a different preference XML for the same screen logic.
     */
    protected int getSettingsXML() {
        return R.xml.advanced_settings;
    }

    /**
     * Order matters: preferences must be inflated before any findPreference call, and the
     * notification-widget trimming runs before loadSettings fills the remaining controls.
     */
    @Override
    public void initSettings() {
        addPreferencesFromResource(getSettingsXML());
        disableUnavailableFeaturesOfNotificationWidget();
        loadSettings();
    }

    /**
     * Saves the changed value under the setting that matches the preference key, adjusts dependent
     * preferences, and then always calls the base class with reseedBackground, which some branches
     * force to false. A key not listed here is passed to the base class only.
     */
    @Override
    public void onSettingChanged(String key, Preference preference, Object value, boolean reseedBackground) {
        // This local context, taken from the preference, shadows the fragment field for the saves
        // below; the locale broadcast uses the field through this.context.
        final Context context = preference.getContext();

        if (preference.getKey().equals("show_empty_agenda_days")) {
            SettingsManager.getInstance().save(context, appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowAgendaDaysWithoutEvents, value.toString()));
        } else if (preference.getKey().equals("repeating_events_show_only_next_occurrence")) {
            SettingsManager.getInstance().save(context, appWidgetId, new SettingsManager.SimpleSetting(Settings.RepeatingEventsShowOnlyNextOccurrence, value.toString()));
            // Only this and the duplicate-detection change force reseedBackground to false; every
            // other key keeps the value the caller passed.
            reseedBackground = false;
        } else if (preference.getKey().equals("detect_duplicate_events")) {
            SettingsManager.getInstance().save(context, appWidgetId, new SettingsManager.SimpleSetting(Settings.DetectDuplicateEvents, value.toString()));
            reseedBackground = false;
        } else if (preference.getKey().equals("show_timecount_for_today")) {
            SettingsManager.getInstance().save(context, appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowTimecountForToday, value.toString()));


        } else if (preference.getKey().equals("hide_soon_upcoming_event_timecount")) {
            SettingsManager.getInstance().save(context, appWidgetId, new SettingsManager.SimpleSetting(Settings.HideTimeCountForSoonHappeningEvents, value.toString()));
            updateDependentPreference(Boolean.valueOf(value.toString()));
        } else if (preference.getKey().equals("adapt_to_dark_mode")) {
            // Saved through saveAsLayoutProperty instead of the plain save that most other keys
            // use.
            SettingsManager.getInstance().saveAsLayoutProperty(context, appWidgetId, new SettingsManager.SimpleSetting(Settings.AdaptToDarkMode, value.toString()));
        } else if (preference.getKey().equals("show_completed_event")) {
            SettingsManager.getInstance().save(context, appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowCompletedEvents, value.toString()));
            setupDependentSetting(Boolean.valueOf(value.toString()));
        } else if (preference.getKey().equals("show_completed_event_duration")) {
            // After saving, the list's value is set explicitly and the summary shows the chosen
            // entry's label rather than its stored value.
            SettingsManager.getInstance().save(context, appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowCompletedEventsDuration, value.toString()));
            ListPreference listPreference = (ListPreference) preference;
            listPreference.setValue(value.toString());
            preference.setSummary(listPreference.getEntry());
        } else if (preference.getKey().equals("use_english_locale")) {
            // Saved under the general-settings id, matching how loadSettings reads it, and
            // followed by a broadcast so every widget is refreshed, not only this one.
            SettingsManager.getInstance().save(context, Constants.GENERAL_SETTINGS, new SettingsManager.SimpleSetting(Settings.UseEnglishLocale, value.toString()));
            Utility.broadcastUpdateAllWidgets(this.context, true);
        } else if (preference.getKey().equals("blurred_background")) {
            // Boolean.valueOf on the value's text gives false for anything but "true".
            boolean checked = Boolean.valueOf(value.toString());
            SettingsManager.getInstance().save(context, appWidgetId, new SettingsManager.SimpleSetting(Settings.BlurredBackground, value.toString()));
            setupRadiusPreference(checked);
            // Only turning the option on opens the chooser; turning it off only saves false and
            // disables the radius slider, leaving any stored image in place.
            if (checked) {

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_GET_CONTENT);

                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");

                startActivityForResult(Intent.createChooser(intent, "File"), FILE_REQUEST);
            }
        } else if (preference.getKey().equals("blurred_background_radius")) {
            // The BlurredBackground state is reset for id -6 and for this widget before the new
            // radius is saved.
            BlurredBackground.getInstance().reset(-6);
            BlurredBackground.getInstance().reset(appWidgetId);
            SettingsManager.getInstance().saveAsLayoutProperty(context, appWidgetId, new SettingsManager.SimpleSetting(Settings.BlurredBackgroundRadius, value.toString()));
        } else if (preference.getKey().equals("show_event_description")) {
            SettingsManager.getInstance().save(context, appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowEventDescription, value.toString()));
        }

        super.onSettingChanged(key, preference, value, reseedBackground);
    }

    /**
     * Results for FILE_REQUEST are handled here and end the method, so the base class never sees
     * them; a cancelled or failed pick stores nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILE_REQUEST) {

            if (resultCode == Activity.RESULT_OK) {
                readImageFromBitmap(data.getData());
            }

            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Turns the picked content URI into the stored blurred-background image: decode, rotate to
     * match the EXIF orientation, shrink below 200,000 pixels, encode as PNG, then as Base64, and
     * save under BlurredBackgroundBase64. Any exception before the save leaves the previous image
     * and settings unchanged.
     */
    public void readImageFromBitmap(Uri fullPhotoUri) {

        try {
            // The file is opened read-only through the content resolver, so URIs from any provider
            // the chooser returns can be read.
            ParcelFileDescriptor parcelFileDescriptor =
                    context.getContentResolver().openFileDescriptor(fullPhotoUri, "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
            try {
                // A separate stream is opened for ExifInterface because the orientation tag is
                // read independently of the decode above.
                InputStream inputStream = context.getContentResolver().openInputStream(fullPhotoUri);
                ExifInterface ei = new ExifInterface(inputStream);
                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                // Orientations other than the three plain rotations, such as mirrored ones, map to
                // 0 degrees and leave the image unrotated.
                int degrees = exifToDegrees(orientation);
                Matrix matrix = new Matrix();
                if (orientation != 0f) {
                    matrix.preRotate(degrees);
                }
                // Always creates a new bitmap through the matrix; with no rotation the matrix is
                // the identity, so only a copy results.
                image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
            } catch (IOException e) {

            }

            parcelFileDescriptor.close();

            int w = image.getWidth();
            int h = image.getHeight();

            //shrink
            final int maxPixels = 200000;

            int cur = w * h;
            while (cur > maxPixels) {

                w = (int) (w * 0.9);
                h = (int) (h * 0.9);
                cur = w * h;
            }

            image = Bitmap.createScaledBitmap(image, w, h, true);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            image.compress(Bitmap.CompressFormat.PNG, 100, stream);
            final byte[] buff = stream.toByteArray();
            // Recycling is done only after the bytes have been copied out of the stream, so the
            // encoded data stays valid.
            image.recycle();

            // Flag 0 is Base64.DEFAULT, which inserts line breaks into the encoded text.
            final String base64 = Base64.encodeToString(
                    buff, 0
            );

            SettingsManager.getInstance().save(getActivity(), appWidgetId, new SettingsManager.SimpleSetting(Settings.BlurredBackgroundBase64, base64));
            // The cached blurred image for this widget is reset so the newly saved data is used,
            // and the screen is marked as changed.
            BlurredBackground.getInstance().reset(appWidgetId);
            setSettingsChanged(true);

        } catch (Exception e) {

        }
    }

    /**
     * Enables the completed-event duration list only while completed events are shown.
     */
    private void setupDependentSetting(boolean value) {
        Preference completedDuration = findPreference("show_completed_event_duration");
        if (completedDuration != null) {
            completedDuration.setEnabled(value);
        }
    }

    /**
     * Disables the today time-count checkbox while soon-happening events hide their time count;
     * the value passed in is the hide flag, hence the negation.
     */
    private void updateDependentPreference(boolean enable) {
        Preference counter = findPreference("show_timecount_for_today");
        if (counter != null) {
            counter.setEnabled(!enable);
        }
    }

    /**
     * Overridable hook choosing which fragment the header entry opens.
     */
    protected Class getHeaderSettingsFragment() {
        return HeaderSettingsFragment.class;
    }

    /**
     * Maps the EXIF orientation tag to a clockwise angle: ROTATE_90, ROTATE_180 and ROTATE_270
     * give 90, 180 and 270, and every other value, including ORIENTATION_NORMAL, gives 0.
     */
    private static int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

    /**
     * A click listener for the header entry that captures its context, widget id and target
     * fragment at construction, so it builds the same intent as the inner listeners without
     * reading the fragment's fields.
     */
    static class HeaderSection implements Preference.OnPreferenceClickListener {

        int appWidgetId;
        Context context;
        Class fragment;

        public HeaderSection(Context context, int appWidgetId, Class fragment) {
            this.context = context;
            this.appWidgetId = appWidgetId;
            this.fragment = fragment;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent(context, AppConfigurationProvider.get().getWidgetSettingsClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.setData(Uri.withAppendedPath(Uri.parse("calendar://widget/id/"), String.valueOf(appWidgetId)));
            intent.putExtra(":android:show_fragment", fragment.getName());
            intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
            // Started through the captured context rather than the fragment, since a static class
            // has no fragment to call startActivity on.
            context.startActivity(intent);
            return false;
        }
    }
}
