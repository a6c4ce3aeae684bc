/*
 * Turns each preference change from a widget settings screen into stored settings, refreshes the
 * affected summaries, and enables or disables the preferences that depend on it. The fragment
 * calls onPreferenceChange, which first drops empty values and locked pro features, then finds the
 * branch for the preference key. That branch writes through the SettingsManager singleton: usually
 * under appWidgetId, under Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION for notification keys,
 * and under Constants.GENERAL_SETTINGS for the sync interval. Keys with no branch go to the
 * additional listeners in the order they were added, and every change that gets this far is
 * reported back through fragment.onSettingChanged. The refresh helpers read values back from
 * SettingsManager, so each one is called after the save it depends on.
 */
package de.welnenor.android.agenda.Settings.Fragments;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.widget.BaseAdapter;
import android.widget.Toast;

import de.welnenor.android.agenda.Backup.BackupManagerImpl;
import de.welnenor.android.agenda.CalendarWidgetProvider;
import de.welnenor.android.agenda.Constants;
import de.welnenor.android.agenda.Database.WidgetContract;
import de.welnenor.android.agenda.Layout.BuilderDefault;
import de.welnenor.android.agenda.Layout.LayoutSettingIdentifier;
import de.welnenor.android.agenda.Layout.SimpleLayout.SimpleLayout;
import de.welnenor.android.agenda.Layout.SimpleLayout.SimpleLayoutElements;
import de.welnenor.android.agenda.Layout.SimpleLayout.SimpleLayoutSettings;
import de.welnenor.android.agenda.R;
import de.welnenor.android.agenda.SeekBarPreference;
import de.welnenor.android.agenda.Settings.CustomMultiSelectPreference;
import de.welnenor.android.agenda.Settings.GeneralLayoutElements;
import de.welnenor.android.agenda.Settings.MonthCalendarType;
import de.welnenor.android.agenda.Settings.PreferenceShowNotificationWidget;
import de.welnenor.android.agenda.Settings.Settings;
import de.welnenor.android.agenda.Settings.SettingsHelper;
import de.welnenor.android.agenda.SettingsManager;
import de.welnenor.android.agenda.Tasks.TaskManager;
import de.welnenor.android.agenda.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * One instance serves one widget id for its whole life, fixed by the constructor. Branches for the
 * notification widget ignore that id and write under the shared notification id instead.
 */
public class MyListener implements Preference.OnPreferenceChangeListener {

    /**
     * Consulted only for keys that no branch of onPreferenceChange matches. Listeners are asked in
     * insertion order, and the first one that returns true stops the search. getAdditionalListener
     * hands out this same list, so changes made by callers affect dispatch.
     */
    private List<Preference.OnPreferenceChangeListener> additionalPreferenceChangeListener = new ArrayList<Preference.OnPreferenceChangeListener>();
    /**
     * Shared helper bound to this listener. Several branches build a fresh SettingsHelper instead,
     * some of them with a null listener.
     */
    SettingsHelper settingsHelper;
    /**
     * Target id for almost every load and save in this class, set once at construction.
     */
    int appWidgetId;
    /**
     * The application context rather than the activity, used for the loads in the refresh helpers
     * and for the notification-widget saves.
     */
    Context context;

    BasePreferenceFragment fragment;

    /**
     * Requires the fragment to be attached to an activity, because getActivity() is dereferenced
     * here. The helper receives the fragment through the parameter, so it does not depend on the
     * field assignment that follows it.
     */
    MyListener(BasePreferenceFragment fragment, int appWidget) {
        this.appWidgetId = appWidget;
        this.settingsHelper = new SettingsHelper(fragment, this);
        this.fragment = fragment;
        this.context = fragment.getActivity().getApplicationContext();
    }

    /**
     * Parses the value as an integer, so a non-numeric value throws NumberFormatException. A
     * positive count yields a formatted summary that embeds the value. Zero or less sets the
     * summary to "%s", which a ListPreference replaces with its current entry.
     */
    private void setupSummaryForNotificationLayout(Preference preference, Object value) {
        if (Integer.valueOf(String.valueOf(value)) > 0) {
            preference.setSummary(preference.getContext().getString(R.string.preference_big_notification_summary, value));
        } else {
            preference.setSummary("%s");
        }
    }

    /**
     * Defers the refresh of the notification widget to the main thread, 300 ms later, so it runs
     * after this change handler has returned. Each call posts its own runnable, so rapid changes
     * can trigger several refreshes.
     */
    private void showNotification() {
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                CalendarWidgetProvider.update(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION);
            }
        };
        handler.postDelayed(runnable, 300);
    }

    /**
     * Switches the three notification-layout preferences together with the notification on/off
     * choice. The two priority-dependent switches additionally need the stored priority flag to be
     * true. Example: enabled is true but the stored priority is "false", so the configure entry is
     * enabled while the transparent-icon and lockscreen-only switches stay disabled.
     */
    private void updateConfigureState(boolean enabled) {
        Preference configure = fragment.findPreference("configure");

        if (configure != null) {
            configure.setEnabled(enabled);
        }

        Preference notificationPriority = fragment.findPreference("widget_notification_priority");
        if (notificationPriority != null) {
            notificationPriority.setEnabled(enabled);
        }

        Preference lines = fragment.findPreference("notification_items_before_big_layout");
        if (lines != null) {
            lines.setEnabled(enabled);
        }

        // Read under the notification widget id, not appWidgetId, because every notification
        // setting is kept there. When nothing is stored the default "false" applies, and
        // Boolean.valueOf yields false for anything other than "true" in any letter case.
        boolean shouldEnable = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION, Settings.WidgetNotificationPriority, Boolean.FALSE.toString()));
        updatePriorityDependentSettings(enabled && shouldEnable);
    }

    /**
     * Missing preferences are skipped, so this is harmless on screens that lack these keys.
     */
    private void updatePriorityDependentSettings(boolean enabled) {
        Preference pref = fragment.findPreference("widget_notification_transparent_icon");
        if (pref != null) {
            pref.setEnabled(enabled);
        }
        pref = fragment.findPreference("widget_notification_lockscreen_only");
        if (pref != null) {
            pref.setEnabled(enabled);
        }
    }

    /**
     * Duplicates are not filtered out, so a listener added twice is consulted twice.
     */
    public void addAdditionalListener(Preference.OnPreferenceChangeListener listener) {
        additionalPreferenceChangeListener.add(listener);
    }

    void generalDetailSettingsChanged() {
        generalDetailSettingsChanged(true);
    }

    /**
     * Loads the stored base settings for appointment details first, because each variant (today,
     * now, tomorrow, completed) is merged with them before its preferences are filled. With
     * setBaseSettings false, only the variant preferences are rewritten. The font-size branch uses
     * this so that the base seekbar keeps the value just entered.
     */
    void generalDetailSettingsChanged(boolean setBaseSettings) {
        // A builder with only the property set yields the identifier of the base element, with no
        // day or state flag.
        LayoutSettingIdentifier identifier = new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).build();
        SettingsManager.LayoutElementSettings baseSettings = SettingsManager.getInstance().loadSetting(context, appWidgetId, identifier);

        if (setBaseSettings) {
            settingsHelper.seekbar("second_row_font_size", baseSettings.fontSizeUnscaled());
            settingsHelper.colorPickerValue("second_row_color", baseSettings.fontColor());
            settingsHelper.listWithValueAsSummary("second_row_font", baseSettings.typeface());
        }

        identifier = new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isToday(true).build();
        SettingsManager.LayoutElementSettings todaySettings = SettingsManager.getInstance().loadSetting(context, appWidgetId, identifier);
        // merge(baseSettings, false) combines the stored base into this variant before display, so
        // the variant preferences are filled from the merged result rather than from the raw
        // stored variant.
        todaySettings.merge(baseSettings, false);
        settingsHelper.seekbar("second_row_font_size_today", todaySettings.fontSizeUnscaled());
        settingsHelper.colorPickerValue("second_row_color_today", todaySettings.fontColor());
        settingsHelper.listWithValueAsSummary("second_row_font_today", todaySettings.typeface());

        identifier = new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isNow(true).build();
        SettingsManager.LayoutElementSettings nowSettings = SettingsManager.getInstance().loadSetting(context, appWidgetId, identifier);
        nowSettings.merge(baseSettings, false);
        settingsHelper.seekbar("second_row_font_size_now", nowSettings.fontSizeUnscaled());
        settingsHelper.colorPickerValue("second_row_color_now", nowSettings.fontColor());
        settingsHelper.listWithValueAsSummary("second_row_font_now", nowSettings.typeface());

        identifier = new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isTomorrow(true).build();
        SettingsManager.LayoutElementSettings tomorrowSettings = SettingsManager.getInstance().loadSetting(context, appWidgetId, identifier);
        tomorrowSettings.merge(baseSettings, false);
        settingsHelper.seekbar("second_row_font_size_tomorrow", tomorrowSettings.fontSizeUnscaled());
        settingsHelper.colorPickerValue("second_row_color_tomorrow", tomorrowSettings.fontColor());
        settingsHelper.listWithValueAsSummary("second_row_font_tomorrow", tomorrowSettings.typeface());

        // The completed variant is the only one here with a strikethrough switch, so it pushes one
        // more value than the other variants.
        identifier = new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isCompleted(true).build();
        SettingsManager.LayoutElementSettings completedSettings = SettingsManager.getInstance().loadSetting(context, appWidgetId, identifier);
        completedSettings.merge(baseSettings, false);
        settingsHelper.seekbar("second_row_font_size_completed", completedSettings.fontSizeUnscaled());
        settingsHelper.colorPickerValue("second_row_color_completed", completedSettings.fontColor());
        settingsHelper.setChecked("second_row_strikethrough_completed", completedSettings.strikeThrough());
        settingsHelper.listWithValueAsSummary("second_row_font_completed", completedSettings.typeface());
    }

    void generalTitleSettingsChanged() {
        generalTitleSettingsChanged(true);
    }

    /**
     * Same two-stage refresh as generalDetailSettingsChanged, for the title row. It also reads the
     * general "use calendar color" flag and passes it to each per-variant update, where a true
     * value forces that variant's calendar-color switch on.
     */
    void generalTitleSettingsChanged(boolean setBaseSettings) {
        LayoutSettingIdentifier identifier = new BuilderDefault(null).property(GeneralLayoutElements.Title).build();
        SettingsManager.LayoutElementSettings baseSettings = SettingsManager.getInstance().loadSetting(context, appWidgetId, identifier);
        // When nothing is stored, the default "false" means the title color comes from the color
        // picker.
        boolean useFontColorFromCalendar = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TitleUseCalendarColorGeneral, Boolean.FALSE.toString()));
        if (setBaseSettings) {
            settingsHelper.setChecked("first_row_bold", baseSettings.bold());
            settingsHelper.setChecked("first_row_use_calendar_color", useFontColorFromCalendar);
            settingsHelper.seekbar("first_row_font_size", baseSettings.fontSizeUnscaled());
            settingsHelper.listWithValueAsSummary("first_row_font", String.valueOf(baseSettings.typeface()));
            settingsHelper.colorPickerValue("first_row_color", baseSettings.fontColor());
            // Enables the base color picker only when the calendar color is not used, since the
            // picked color would be overridden otherwise.
            settingsHelper.updateFontColorGeneral(!useFontColorFromCalendar);
        }

        // Each call loads its own variant and merges it with the same baseSettings object loaded
        // above. The four calls are independent of each other's order.
        updateTitleForNow(baseSettings, useFontColorFromCalendar);
        updateTitleForToday(baseSettings, useFontColorFromCalendar);
        updateTitleForTomorrow(baseSettings, useFontColorFromCalendar);
        updateTitleForCompleted(baseSettings, useFontColorFromCalendar);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Preference.OnPreferenceChangeListener> getAdditionalListener() {
        return additionalPreferenceChangeListener;
    }

    public SettingsHelper getSettingsHelper() {
        return settingsHelper;
    }

    /**
     * nextInt(100) yields 0 to 99, so the comparison with <= succeeds for RATE_OF_INTERSTITIAL + 1
     * of the 100 outcomes. Example: a rate of 10 accepts 0 through 10, which is 11 percent. A
     * negative rate never succeeds, and 99 or more always does.
     */
    protected boolean hasToShowAd() {
        Random r = new Random();
        return r.nextInt(100) <= Constants.RATE_OF_INTERSTITIAL;
    }

    /**
     * Decides whether the round-shape option for the selected day can be used. A null or empty
     * type falls back to the stored month calendar type, or Modern if none is stored.
     * updateMonthCalendarSettings relies on this by passing null.
     */
    void monthCalendarTypeChanged(String monthType) {
        if (monthType == null || monthType.isEmpty()) {
            monthType = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarType, MonthCalendarType.Modern.toString());
        }

        boolean showMonthCalendar = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarShowMonthCalendar, MonthCalendarType.Modern.toString()));
        // An exact, case-sensitive comparison with the enum's string form.
        boolean isModern = monthType.equals(MonthCalendarType.Modern.toString());

        Preference pref = fragment.findPreference("month_calendar_round_shape_for_selected_day_background");

        if (pref != null) {
            // A non-modern type always disables the option. With the modern type, the option
            // follows whether the month calendar is shown.
            if (!isModern) {
                pref.setEnabled(false);
            } else {
                pref.setEnabled(showMonthCalendar);
            }
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // A null newValue throws here. An empty string is accepted without saving or notifying the
        // fragment. An empty set from a multi-select is not caught here, because its string form
        // is "[]".
        if (newValue.toString().length() == 0) {
            return true; // do nothing in case of no value
        }

        boolean fireEventForChangePreference = true;
        // A key is a pro feature when the fragment lists it in disabledFeatures. Unless the
        // feature is temporarily unlocked, the method returns true without saving, so the
        // framework still accepts the value but SettingsManager never sees it.
        boolean isProFeature = fragment.disabledFeatures.contains(preference.getKey());

        if (isProFeature) {
            boolean isTemporarilyEnabled = Utility.hasProFeatureTemporarilyEnabled(preference.getContext(), preference.getKey(), null);
            if( !isTemporarilyEnabled ) {
                return true;
            }
        }

        // Marked before dispatch, so any change that gets past the checks above counts as a
        // settings change, even for keys that no branch or listener handles.
        fragment.setSettingsChanged(true);

        if (isProFeature) {
            // Uses a separate action label for temporarily unlocked pro features, so their use can
            // be told apart in the log.
            fragment.logAction(preference.getKey(), preference.getTitle().toString(), "enabled_setting_changed");
        } else {
            fragment.logAction(preference.getKey(), preference.getTitle().toString(), "setting_changed");
        }

        // Restoring replaces the widget's whole settings. It returns early, so
        // fragment.onSettingChanged is not called for this key.
        if (preference.getKey().equals("preference_restore_key")) {
            ListPreference listPref = (ListPreference) preference;
            // Clears the list's selection before the restore, so no backup entry is shown as
            // chosen afterwards.
            listPref.setValue(null);
            BackupManagerImpl backup = new BackupManagerImpl(preference.getContext(), SettingsManager.getInstance());
            boolean success = backup.restore(appWidgetId, newValue.toString());
            if (success) {
                Toast.makeText(preference.getContext(), preference.getContext().getString(R.string.restore_success), Toast.LENGTH_LONG).show();
                // Runs only after a successful restore. The widget's settings are cleared in
                // SettingsManager before the fragment reloads, then marked changed, and the
                // preview is redrawn with an empty argument.
                SettingsManager.getInstance().clearSettings(appWidgetId);
                fragment.loadSettings();
                fragment.setSettingsChanged(true);
                fragment.updatePreview("");
            } else {
                Toast.makeText(preference.getContext(), preference.getContext().getString(R.string.restore_failed), Toast.LENGTH_LONG).show();
            }
            return true;
        }

        if (preference.getKey().equals("maximum_number_of_events")) {
            // parseInteger caps the value at Integer.MAX_VALUE. Example: "3000000000" becomes
            // "2147483647". A non-numeric entry throws NumberFormatException. From here on
            // newValue holds a String.
            newValue = parseInteger(newValue.toString());
            SettingsManager.SimpleSetting setting = SettingsManager.createEmptySettings(Settings.MaxNumberOfEvents);
            setting.setValue(newValue.toString());
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
            preference.setSummary(newValue.toString());
            // Cleared for branches that save their value in a special way. The flag is passed on
            // to fragment.onSettingChanged at the end.
            fireEventForChangePreference = false;
        } else if (preference.getKey().equals("relevant_timeframe_in_days")) {
            newValue = parseInteger(newValue.toString());
            // newValue is a String after parseInteger, so this compares text. A timeframe of "0"
            // is replaced by "1" before saving, which keeps at least one day.
            if (newValue.equals("0")) {
                preference.setDefaultValue("1");
                newValue = "1";
            }
            SettingsManager.SimpleSetting setting = SettingsManager.createEmptySettings(Settings.RelevantTimeFrameInDays);
            setting.setValue(newValue.toString());

            // Example: "1" and "2" use the dedicated 24-hour and 48-hour summary strings, while
            // "7" fills the generic template with "7".
            if (newValue.equals("1")) {
                preference.setSummary(preference.getContext().getString(R.string.preference_relevant_timeframe_in_days_summary_24));
            } else if (newValue.equals("2")) {
                preference.setSummary(preference.getContext().getString(R.string.preference_relevant_timeframe_in_days_summary_48));
            } else {
                preference.setSummary(String.format(preference.getContext().getString(R.string.preference_relevant_timeframe_in_days_summary), String.valueOf(newValue)));
            }

            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
            fireEventForChangePreference = false;
        } else if (preference.getKey().equals("tasks_accounts")) {
            // Unchecked cast: a multi-select preference delivers a Set of strings.
            Set<String> result = (Set<String>) newValue;

            // Account names are stored as their hashes, while the preference keeps and shows the
            // plain names.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.TasksAccounts, Utility.setToString(Utility.hashAccountNames(result))));
            MultiSelectListPreference listPref = (MultiSelectListPreference) preference;
            listPref.setValues(result);
            // The summary is built from the plain values the preference now holds.
            preference.setSummary(Utility.setToString(listPref.getValues(), ""));
        } else if (preference.getKey().equals("tasks_source_color")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.TasksSourceColor, newValue.toString()));
        } else if (preference.getKey().equals("tasks_lists")) {
            CustomMultiSelectPreference listPref = (CustomMultiSelectPreference) preference;
            Set<String> lists = (Set<String>) newValue;

            // Saves the selected lists joined into one string. The summary is then taken from the
            // preference itself, after its values have been replaced.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.TasksLists, Utility.setToString(lists)));
            listPref.setValues(lists);
            preference.setSummary(listPref.getSummary());
            fireEventForChangePreference = false;
        } else if (preference.getKey().equals("tasks_sync_interval")) {
            // Stored under Constants.GENERAL_SETTINGS, not the widget id, so the sync interval is
            // shared by all widgets.
            SettingsManager.getInstance().save(preference.getContext(), Constants.GENERAL_SETTINGS, new SettingsManager.SimpleSetting(Settings.TasksSyncInterval, newValue.toString()));
            ListPreference listPref = (ListPreference) preference;
            listPref.setValue(newValue.toString());
            // Called after the save, so the task manager is updated only once the new interval is
            // stored.
            TaskManager.getInstance(context).updateSyncInterval();
            fireEventForChangePreference = false;
        } else if (preference.getKey().equals("tasks_enabled")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.TasksEnabled, newValue.toString()));
        } else if (preference.getKey().equals("add_event_action")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.AddEventAction, newValue.toString()));
            ListPreference listPref = (ListPreference) preference;
            listPref.setValue(newValue.toString());
            preference.setSummary(listPref.getEntry());
        } else if (preference.getKey().equals("base_panel_background_color")) {
            // An empty settings object for the base panel gets only the background color set
            // before it is saved. The cast requires the color preference to deliver an Integer,
            // otherwise ClassCastException is thrown.
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(GeneralLayoutElements.BasePanel);
            setting.setBackgroundColor((Integer) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("second_row_color")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(GeneralLayoutElements.AppointmentDetails);
            setting.setFontColor((Integer) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
            // The base detail color also shapes the merged values of every variant, so the full
            // refresh rewrites the variant pickers as well as the base.
            generalDetailSettingsChanged();
        } else if (preference.getKey().equals("second_row_font")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(GeneralLayoutElements.AppointmentDetails);
            setting.setTypeface(String.valueOf(newValue));
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
            generalDetailSettingsChanged();
        } else if (preference.getKey().equals("second_row_font_now")) {
            // The "now" value is saved twice: once under the now identifier and once, by
            // re-pointing the same object with setIdentifier, under today-and-all-day. Every *_now
            // branch of both rows follows this pattern.
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isNow(true).build());
            setting.setTypeface((String) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
            setting.setIdentifier(new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isToday(true).isAllDay(true).build());
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
            generalDetailSettingsChanged();
        } else if (preference.getKey().equals("second_row_font_today")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isToday(true).build());
            setting.setTypeface(String.valueOf(newValue));
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
            generalDetailSettingsChanged();
        } else if (preference.getKey().equals("second_row_font_tomorrow")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isTomorrow(true).build());
            setting.setTypeface(String.valueOf(newValue));
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
            generalDetailSettingsChanged();
        } else if (preference.getKey().equals("second_row_font_completed")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isCompleted(true).build());
            setting.setTypeface(String.valueOf(newValue));
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
            generalDetailSettingsChanged();
        } else if (preference.getKey().equals("second_row_font_size")) {
            // The capped string is turned back into an int for setFontSize. Refreshing with false
            // keeps the base seekbar as the user set it and rewrites only the variants.
            newValue = parseInteger(newValue.toString());
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(GeneralLayoutElements.AppointmentDetails);
            setting.setFontSize(Integer.valueOf(newValue.toString()));
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
            generalDetailSettingsChanged(false);
        } else if (preference.getKey().equals("second_row_color_now")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isNow(true).build());
            setting.setFontColor((Integer) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
            setting.setIdentifier(new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isToday(true).isAllDay(true).build());
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("second_row_font_size_now")) {
            newValue = parseInteger(newValue.toString());
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isNow(true).build());
            // The (String) cast holds because parseInteger returned a String just above.
            setting.setFontSize(Integer.valueOf((String) newValue));
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
            setting.setIdentifier(new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isToday(true).isAllDay(true).build());
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("second_row_color_today")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isToday(true).build());
            setting.setFontColor((Integer) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("second_row_font_size_today")) {
            newValue = parseInteger(newValue.toString());
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isToday(true).build());
            setting.setFontSize(Integer.valueOf((String) newValue));
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("second_row_color_tomorrow")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isTomorrow(true).build());
            setting.setFontColor((Integer) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("second_row_font_size_tomorrow")) {
            newValue = parseInteger(newValue.toString());
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isTomorrow(true).build());
            setting.setFontSize(Integer.valueOf((String) newValue));
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("second_row_font_size_completed")) {
            newValue = parseInteger(newValue.toString());
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isCompleted(true).build());
            setting.setFontSize(Integer.valueOf((String) newValue));
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("second_row_color_completed")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isCompleted(true).build());
            setting.setFontColor((Integer) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("second_row_strikethrough_completed")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isCompleted(true).build());
            setting.setStrikeThrough((Boolean) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("first_row_font_size")) {
            // Same cap as the detail size. Passing false leaves the base title preferences
            // untouched and refreshes only the four title variants.
            newValue = parseInteger(newValue.toString());
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(GeneralLayoutElements.Title);
            setting.setFontSize(Integer.valueOf((String) newValue));
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
            generalTitleSettingsChanged(false);
        } else if (preference.getKey().equals("first_row_font")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(GeneralLayoutElements.Title);
            setting.setTypeface(String.valueOf(newValue));
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
            // A full refresh, because the base typeface feeds the merged display of every variant.
            generalTitleSettingsChanged();
        } else if (preference.getKey().equals("first_row_color")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(GeneralLayoutElements.Title);
            setting.setFontColor((Integer) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
            generalTitleSettingsChanged();
        } else if (preference.getKey().equals("first_row_bold")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(GeneralLayoutElements.Title);
            setting.setBold((Boolean) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
            generalTitleSettingsChanged();
        } else if (preference.getKey().equals("first_row_font_size_now")) {
            newValue = parseInteger(newValue.toString());
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isNow(true).build());
            setting.setFontSize(Integer.valueOf((String) newValue));
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
            setting.setIdentifier(new BuilderDefault(null).property(GeneralLayoutElements.Title).isToday(true).isAllDay(true).build());
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("first_row_font_now")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isNow(true).build());
            setting.setTypeface((String) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
            setting.setIdentifier(new BuilderDefault(null).property(GeneralLayoutElements.Title).isToday(true).isAllDay(true).build());
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
            // A fresh helper bound to this listener rewrites the list preference, so its shown
            // value matches the new typeface.
            SettingsHelper helper = new SettingsHelper(fragment, this);
            helper.list("first_row_font_now", newValue.toString());
        } else if (preference.getKey().equals("first_row_color_now")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isNow(true).build());
            setting.setFontColor((Integer) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
            setting.setIdentifier(new BuilderDefault(null).property(GeneralLayoutElements.Title).isToday(true).isAllDay(true).build());
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("first_row_bold_now")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isNow(true).build());
            setting.setBold((Boolean) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
            setting.setIdentifier(new BuilderDefault(null).property(GeneralLayoutElements.Title).isToday(true).isAllDay(true).build());
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("first_row_font_size_today")) {
            newValue = parseInteger(newValue.toString());
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isToday(true).build());
            setting.setFontSize(Integer.valueOf((String) newValue));
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("first_row_font_today")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isToday(true).build());
            setting.setTypeface((String) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
            SettingsHelper helper = new SettingsHelper(fragment, this);
            helper.list("first_row_font_today", newValue.toString());
        } else if (preference.getKey().equals("first_row_color_today")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isToday(true).build());
            setting.setFontColor((Integer) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("first_row_bold_today")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isToday(true).build());
            setting.setBold((Boolean) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("first_row_font_size_tomorrow")) {
            newValue = parseInteger(newValue.toString());
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isTomorrow(true).build());
            setting.setFontSize(Integer.valueOf((String) newValue));
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("contact_events_enabled")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ContactEventsEnabled, newValue.toString()));
            // Toggles the contact-event color and profile-picture preferences at once, using the
            // new value rather than re-reading storage.
            setupContactEventsProperties(Boolean.valueOf(newValue.toString()));
        } else if (preference.getKey().equals("contact_events_profile_picture")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ContactEventsProfilePictures, newValue.toString()));
            // The value is set on the list before reading getEntry, so the summary shows the label
            // of the new choice.
            ListPreference listPref = (ListPreference) preference;
            listPref.setValue(newValue.toString());
            preference.setSummary(listPref.getEntry());
        } else if (preference.getKey().equals("contact_events_source_color")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ContactEventsSourceColor, newValue.toString()));
        } else if (preference.getKey().equals("first_row_font_tomorrow")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isTomorrow(true).build());
            setting.setTypeface((String) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
            SettingsHelper helper = new SettingsHelper(fragment, this);
            helper.list("first_row_font_tomorrow", newValue.toString());
        } else if (preference.getKey().equals("first_row_color_tomorrow")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isTomorrow(true).build());
            setting.setFontColor((Integer) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("first_row_bold_tomorrow")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isTomorrow(true).build());
            setting.setBold((Boolean) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("first_row_font_size_completed")) {
            newValue = parseInteger(newValue.toString());
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isCompleted(true).build());
            setting.setFontSize(Integer.valueOf((String) newValue));
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("first_row_font_completed")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isCompleted(true).build());
            setting.setTypeface((String) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
            SettingsHelper helper = new SettingsHelper(fragment, this);
            helper.list("first_row_font_completed", newValue.toString());
        } else if (preference.getKey().equals("first_row_color_completed")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isCompleted(true).build());
            setting.setFontColor((Integer) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("first_row_bold_completed")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isCompleted(true).build());
            setting.setBold((Boolean) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("first_row_strikethrough_completed")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isCompleted(true).build());
            setting.setStrikeThrough((Boolean) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("round_corners")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.RoundCorners, newValue.toString()));
        } else if (preference.getKey().equals("background_border_radius")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.BackgroundBorderRadius, newValue.toString()));
        } else if (preference.getKey().equals("header_bold")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.HeaderBold, newValue.toString()));
        } else if (preference.getKey().equals("hide_preference_icon")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.HidePreferenceIcon, newValue.toString()));
        } else if (preference.getKey().equals("hide_navigation_icons")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.HideNavigationIcons, newValue.toString()));
        } else if (preference.getKey().equals("header_abbreviate_month")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.AbbreviateMonth, newValue.toString()));
        } else if (preference.getKey().equals("header_abbreviate_weekday")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.AbbreviateWeekday, newValue.toString()));
        } else if (preference.getKey().equals("hide_add_event_icon")) {
            Boolean value = Boolean.valueOf(newValue.toString());
            // Stored inverted: a checked switch is saved as "false", an unchecked one as "true".
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.HideAddEventIcon, String.valueOf(!value)));
        } else if (preference.getKey().equals("show_completed_event")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowCompletedEvents, newValue.toString()));
        } else if (preference.getKey().equals("show_declined_event")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowDeclinedEvents, newValue.toString()));
        } else if (preference.getKey().equals("show_attendee_status")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowAttendeeStatus, newValue.toString()));
        } else if (preference.getKey().equals("show_today_tomorrow_instead_of_date")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowTodayTomorrowInsteadOfDate, newValue.toString()));
        } else if (preference.getKey().equals("show_empty_agenda_days")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowAgendaDaysWithoutEvents, newValue.toString()));
        } else if (preference.getKey().equals("show_inline_agenda_days_separator")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowInlineAgendaDaysSeparator, newValue.toString()));
        } else if (preference.getKey().equals("increase_space_between_different_days")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.IncreaseSpaceBetweenDifferentAgendaDays, newValue.toString()));
        } else if (preference.getKey().equals("date_info_repeat_agenda_date")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.AgendaDayRepeatAgendaDate, newValue.toString()));
        } else if (preference.getKey().equals("date_info_show_range_of_event")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.AgendaDayShowRangeOfEvent, newValue.toString()));
        } else if (preference.getKey().equals("date_info_increase_padding")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.AgendaDayIncreasePadding, newValue.toString()));
        } else if (preference.getKey().equals("date_info_align_to_left")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.AgendaDayAlignLeft, newValue.toString()));
        } else if (preference.getKey().equals("show_all_day_event")) {
            // Only the changed flag is passed; null makes the helper read the other flag from
            // storage. The enablement is updated before the save, which is fine because the new
            // value is passed directly.
            setupShowAllDayDependentSettings(Boolean.valueOf(newValue.toString()), null);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowAllDayEvents, newValue.toString()));
        } else if (preference.getKey().equals("show_all_day_event_not_after")) {
            setupShowAllDayDependentSettings(null, Boolean.valueOf(newValue.toString()));
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowAllDayEventsNotAfter, newValue.toString()));
        } else if (preference.getKey().equals("show_all_day_event_not_after_time_in_millis")) {
            Calendar c = Calendar.getInstance();
            // The value is an epoch-millisecond timestamp from a time picker, so a non-numeric
            // value throws NumberFormatException.
            c.setTime(new Date(Long.valueOf(String.valueOf(newValue))));
            int hours = c.get(Calendar.HOUR_OF_DAY);
            int minutes = c.get(Calendar.MINUTE);
            // Keeps only the local hour and minute, as milliseconds since midnight. Example: 18:30
            // in the device time zone gives 18 × 3,600,000 + 30 × 60,000 = 66,600,000.
            long inMillis = TimeUnit.HOURS.toMillis(hours) + TimeUnit.MINUTES.toMillis(minutes);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowAllDayEventsNotAfterTimeInMillis, String.valueOf(inMillis)));
        } else if (preference.getKey().equals("show_event_location")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowEventLocation, newValue.toString()));
        } else if (preference.getKey().equals("single_line_mode_show_end_date")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.SingleLineModeShowEndDate, newValue.toString()));
        } else if (preference.getKey().equals("allow_multiline_title")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.AllowMultilineTitle, newValue.toString()));
        } else if (preference.getKey().equals("allow_multiline_details")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.AllowMultilineDetails, newValue.toString()));
        } else if (preference.getKey().equals("round_badges")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.RoundBadges, newValue.toString()));
        } else if (preference.getKey().equals("badges_border_radius")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.BadgesBorderRadius, newValue.toString()));
        } else if (preference.getKey().equals("use_badges")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.UseBadges, newValue.toString()));
        } else if (preference.getKey().equals("use_badges_soon_upcoming")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.UseBadgesForSoonUpcoming, newValue.toString()));
            // The three soon-upcoming badge preferences are usable only while this switch is on.
            Boolean value = Boolean.valueOf(newValue.toString());
            settingsHelper.setEnabled("badge_today_font_color", value);
            settingsHelper.setEnabled("badge_today_background_color", value);
            settingsHelper.setEnabled("badge_bordered_soon_upcoming", value);
        } else if (preference.getKey().equals("badge_bordered")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.BadgeBordered, newValue.toString()));
        } else if (preference.getKey().equals("badge_bordered_soon_upcoming")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.BadgeBorderedForSoonUpcoming, newValue.toString()));
        } else if (preference.getKey().equals("use_calendar_color_for_badge")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.UseBadgesColorFromCalendar, newValue.toString()));
        } else if (preference.getKey().equals("notifications")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowNotifications, newValue.toString()));
            ListPreference listPref = (ListPreference) preference;
            listPref.setValue(newValue.toString());
            Preference notificationsScreen = fragment.findPreference("notifications_screen");
            // "-1" gets the bare entry as summary, and every other choice gets the notifications
            // suffix.
            if (!newValue.toString().equals("-1")) {
                preference.setSummary(listPref.getEntry() + " " + preference.getContext().getString(R.string.preference_notifications_suffix));
            } else {
                preference.setSummary(listPref.getEntry());
            }
            if (notificationsScreen != null) {
                // Copies the summary to the parent screen entry. The root adapter is then
                // notified, because the enclosing list does not redraw a nested screen's summary
                // by itself.
                notificationsScreen.setSummary(preference.getSummary());
                ((BaseAdapter) fragment.getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
            }
        } else if (preference.getKey().equals("first_day_of_week")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.FirstDayOfWeek, newValue.toString()));
            ListPreference listPref = (ListPreference) preference;
            listPref.setValue(newValue.toString());
            preference.setSummary(listPref.getEntry());
        } else if (preference.getKey().equals("persistent_notifications")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.PersistentNotification, newValue.toString()));
        } else if (preference.getKey().equals("disable_scrolling")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.DisableScrolling, newValue.toString()));
        } else if (preference.getKey().equals("hide_no_events_hint")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.HideNoEventsHint, newValue.toString()));
        } else if (preference.getKey().equals("hide_multi_day_event_count")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.HideMultiDayEventCounter, newValue.toString()));
        } else if (preference.getKey().equals("split_multi_day_events")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.SplitMultiDayEvents, newValue.toString()));
        } else if (preference.getKey().equals("hide_remaining_time")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.HideRemainingTimeCountOnCurrentEvents, newValue.toString()));
        } else if (preference.getKey().equals("hide_soon_upcoming_event_timecount")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.HideTimeCountForSoonHappeningEvents, newValue.toString()));
        } else if (preference.getKey().equals("show_day_count")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowDayCount, newValue.toString()));
        } else if (preference.getKey().equals("time_show_leading_zero")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.TimeShowLeadingZero, newValue.toString()));
        } else if (preference.getKey().equals("time_show_on_top")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.TimeShowOnTop, newValue.toString()));
        } else if (preference.getKey().equals("header_type")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.HeaderType, newValue.toString()));
            ListPreference listPref = (ListPreference) preference;
            listPref.setValue(newValue.toString());
            preference.setSummary(listPref.getEntry());
            // Re-evaluates the header size preference for the newly chosen type.
            setupHeaderSize(newValue.toString());
        } else if (preference.getKey().equals("header_size")) {
            // The seekbar delivers a percentage, stored as a fraction. Example: 150 becomes 1.5. A
            // non-numeric value throws NumberFormatException.
            float size = Integer.valueOf(newValue.toString()) / 100.0F;
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.HeaderSize, String.valueOf(size)));
        } else if (preference.getKey().equals("timeline_scaling")) {
            float scaling = Integer.valueOf(newValue.toString()) / 100.0F;
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.TimelineScaling, String.valueOf(scaling)));
        } else if (preference.getKey().equals("show_calendar_color")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowCalendarColor, newValue.toString()));
            ListPreference listPref = (ListPreference) preference;
            listPref.setValue(newValue.toString());
            preference.setSummary(listPref.getEntry());
        } else if (preference.getKey().equals("show_weeks")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowWeeks, newValue.toString()));
            SettingsHelper helper = new SettingsHelper(fragment, this);
            // A fresh helper rewrites the list preference so its shown value matches the stored
            // one.
            helper.list("show_weeks", newValue.toString());
        } else if (preference.getKey().equals("separator_color")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(SimpleLayoutSettings.SeparatorColor, newValue.toString()));
        } else if (preference.getKey().equals("widget_border_color")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.WidgetBorderColor, newValue.toString()));
        } else if (preference.getKey().equals("color_of_icons")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ColorOfIcons, newValue.toString()));
        } else if (preference.getKey().equals("scale")) {
            // This key and "scale_seekbar" write the same Settings.Scaling entry. The list stores
            // its entry value as given, while the seekbar branch stores percent divided by 100,
            // for example 80 as 0.8.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.Scaling, newValue.toString()));
            SettingsHelper helper = new SettingsHelper(fragment, this);
            helper.list("scale", newValue.toString());
        } else if (preference.getKey().equals("scale_seekbar")) {
            float scaling = Integer.valueOf(newValue.toString()) / 100.0F;
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.Scaling, String.valueOf(scaling)));
        } else if (preference.getKey().equals("calendar_days_info_width_scaling")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.CalendarDayInformationWidthScaling, newValue.toString()));
            SettingsHelper helper = new SettingsHelper(fragment, this);
            helper.list("calendar_days_info_width_scaling", newValue.toString());
        } else if (preference.getKey().equals("badge_today_font_color")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(GeneralLayoutElements.BadgeToday);
            setting.setFontColor((Integer) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("badge_today_background_color")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(GeneralLayoutElements.BadgeToday);
            setting.setBackgroundColor((Integer) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("badge_now_font_color")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(GeneralLayoutElements.BadgeNow);
            setting.setFontColor((Integer) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("badge_now_background_color")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(GeneralLayoutElements.BadgeNow);
            setting.setBackgroundColor((Integer) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("listitem_height") || preference.getKey().equals("listitem_height_seekbar")) {
            // The plain and seekbar variants of the height preference write one shared setting.
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ListitemHeight, newValue.toString()));
        } else if (preference.getKey().equals("listitem_border_radius") || preference.getKey().equals("listitem_border_radius_seekbar")) {
            try {
                // Clamped into [LISTITEM_MIN_BORDER_RADIUS, LISTITEM_MAX_BORDER_RADIUS]. A value
                // below the minimum is stored as the minimum. A non-numeric value throws inside
                // the try and is stored unchanged, because newValue is then never replaced.
                int borderRadius = Integer.valueOf(newValue.toString());
                if (borderRadius < Constants.LISTITEM_MIN_BORDER_RADIUS) {
                    borderRadius = Constants.LISTITEM_MIN_BORDER_RADIUS;
                }
                if (borderRadius > Constants.LISTITEM_MAX_BORDER_RADIUS) {
                    borderRadius = Constants.LISTITEM_MAX_BORDER_RADIUS;
                }
                newValue = borderRadius;
            } catch (Exception e) {
            }

            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ListitemBorderRadius, newValue.toString()));
        } else if (preference.getKey().equals("listitem_background_color")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ListItemBackgroundColor, newValue.toString()));
            SeekBarPreference pref = (SeekBarPreference) fragment.findPreference("listitem_background_transparency");
            if (pref != null) {
                // Moves the transparency seekbar to the alpha of the newly chosen color, so the
                // two preferences agree.
                pref.setValue(Utility.getNormalizedAlphaFromColor(Integer.valueOf(newValue.toString())));
            }
        } else if (preference.getKey().equals("listitem_background_transparency")) {
            // Loads the stored color, or LISTITEM_BACKGROUND_COLOR if none is stored, and applies
            // the seekbar's alpha to it. Only the transparency changes; the color channels of the
            // saved color stay as they were.
            int oldColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(preference.getContext(), appWidgetId, Settings.ListItemBackgroundColor, Constants.LISTITEM_BACKGROUND_COLOR));
            int newColor = Utility.getColorWithNormalizedAlpha(oldColor, newValue.toString());
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ListItemBackgroundColor, String.valueOf(newColor)));
        } else if (preference.getKey().equals("listitem_divide_listitems")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ListItemDivide, newValue.toString()));
        } else if (preference.getKey().equals("listitem_increase_space_between_listitems")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ListItemIncreaseSpaceBetweenListitems, newValue.toString()));
        } else if (preference.getKey().equals("listitem_background_enabled")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ListItemBackgroundEnabled, newValue.toString()));
        } else if (preference.getKey().equals("listitem_hide_widget_background")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ListitemHideWidgetBackround, newValue.toString()));
        } else if (preference.getKey().equals("listitem_background_event_only")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ListItemEventOnly, newValue.toString()));
        } else if (preference.getKey().equals("listitem_background_source_calendar_color")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ListitemBackgroundUseSourceCalendarColor, newValue.toString()));
        } else if (preference.getKey().equals("listitem_current_background_use_today_settings")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ListItemBackgroundColorCurrentUseTodaySettings, newValue.toString()));
        } else if (preference.getKey().equals("listitem_agenda_day_height_seekbar")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.AgendaDayBackgroundHeight, newValue.toString()));
        } else if (preference.getKey().equals("listitem_background_color_agenda_day")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ListItemBackgroundColorAgendaDay, newValue.toString()));
            SeekBarPreference pref;

            pref = (SeekBarPreference) fragment.findPreference("listitem_background_color_agenda_day_transparency");
            if (pref != null) {
                // Same alpha sync as for the list item background, applied to the agenda-day
                // background's transparency seekbar.
                pref.setValue(Utility.getNormalizedAlphaFromColor(Integer.valueOf(newValue.toString())));
            }
        } else if (preference.getKey().equals("first_row_use_default_now")) {
            // Passing the value through Boolean.valueOf means only "true" or "false" is ever
            // stored, whatever the preference delivered.
            Boolean value = Boolean.valueOf(newValue.toString());
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(SimpleLayoutSettings.TitleUseDefaultForNow, value.toString()));
            // The stored flag is written before the helper runs, so the dependent title
            // preferences are switched from the saved state.
            updateTitleUseDefaultNow(preference.getContext(), value);
        } else if (preference.getKey().equals("first_row_use_default_today")) {
            Boolean value = Boolean.valueOf(newValue.toString());
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(SimpleLayoutSettings.TitleUseDefaultForToday, value.toString()));
            updateTitleUseDefaultToday(preference.getContext(), value);
        } else if (preference.getKey().equals("first_row_use_default_tomorrow")) {
            Boolean value = Boolean.valueOf(newValue.toString());
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(SimpleLayoutSettings.TitleUseDefaultForTomorrow, value.toString()));
            updateTitleUseDefaultTomorrow(preference.getContext(), value);
        } else if (preference.getKey().equals("first_row_use_default_completed")) {
            Boolean value = Boolean.valueOf(newValue.toString());
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(SimpleLayoutSettings.TitleUseDefaultForCompleted, value.toString()));
            updateTitleUseDefaultCompleted(preference.getContext(), value);
        } else if (preference.getKey().equals("second_row_use_default_now")) {
            Boolean value = Boolean.valueOf(newValue.toString());
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(SimpleLayoutSettings.DetailsUseDefaultForNow, value.toString()));
            updateDetailsUseDefaultNow(value);
        } else if (preference.getKey().equals("second_row_use_default_today")) {
            Boolean value = Boolean.valueOf(newValue.toString());
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(SimpleLayoutSettings.DetailsUseDefaultForToday, value.toString()));
            updateDetailsUseDefaultToday(value);
        } else if (preference.getKey().equals("second_row_use_default_tomorrow")) {
            Boolean value = Boolean.valueOf(newValue.toString());
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(SimpleLayoutSettings.DetailsUseDefaultForTomorrow, value.toString()));
            updateDetailsUseDefaultTomorrow(value);
        } else if (preference.getKey().equals("second_row_use_default_completed")) {
            Boolean value = Boolean.valueOf(newValue.toString());
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(SimpleLayoutSettings.DetailsUseDefaultForCompleted, value.toString()));
            updateDetailsUseDefaultCompleted(value);
        } else if (preference.getKey().equals("today_date_color")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(SimpleLayout.UIElements.TodayDateIcon);
            setting.setFontColor((Integer) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("date_info_date_uppercase")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.AgendaDaysUppercase, newValue.toString()));
        } else if (preference.getKey().equals("date_info_for_day_mode_bold")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(SimpleLayoutElements.DateInformationForDayMode);
            setting.setBold((Boolean) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("date_info_for_day_mode_background_enable")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.AgendaDayBackgroundEnabled, newValue.toString()));
        } else if (preference.getKey().equals("date_info_for_day_mode_color")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(SimpleLayoutElements.DateInformationForDayMode);
            setting.setFontColor((Integer) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);

            // An empty stored "today" date color means none was ever chosen. In that case the
            // today color picker is moved to the same color, so it follows the general date color
            // until set on its own.
            boolean shouldUpdateTodayColor = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AgendaDayTodayDateColor, "").isEmpty();
            if (shouldUpdateTodayColor) {
                settingsHelper.colorPicker("date_info_for_day_mode_color_today", (Integer) newValue);
            }
        } else if (preference.getKey().equals("date_info_for_day_mode_color_today")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.AgendaDayTodayDateColor, newValue.toString()));
        } else if (preference.getKey().equals("date_info_for_day_mode_size")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(SimpleLayoutElements.DateInformationForDayMode);
            // Unlike the title and detail sizes this value is not capped first, so a number beyond
            // int range throws NumberFormatException.
            setting.setFontSize(Integer.valueOf(newValue.toString()));
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("week_information_bold")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(GeneralLayoutElements.WeekInformation);
            setting.setBold((Boolean) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("week_information_color")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(GeneralLayoutElements.WeekInformation);
            setting.setFontColor((Integer) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("week_information_background_color")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.WeekInformationBackgroundColor, newValue.toString()));
        } else if (preference.getKey().equals("week_information_size")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(GeneralLayoutElements.WeekInformation);
            setting.setFontSize(Integer.valueOf(newValue.toString()));
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("progressbar_height")) {
            newValue = parseInteger(newValue.toString());
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(GeneralLayoutElements.ProgressBar);
            // The progress bar height is kept in the element's font-size field.
            setting.setFontSize(Integer.valueOf((String) newValue));
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("preference_progress_color")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(GeneralLayoutElements.ProgressBar);
            setting.setFontColor((Integer) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("preference_progress_backgroundcolor")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(GeneralLayoutElements.ProgressBar);
            setting.setBackgroundColor((Integer) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("progressbar_enable")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ProgressBarEnable, newValue.toString()));
            updateDependentProgressSettings(Boolean.valueOf(newValue.toString()));
        } else if (preference.getKey().equals("progressbar_use_calendar_color")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ProgressBarUseCalendarColor, newValue.toString()));
            // A helper with no listener is enough here, because it only toggles enablement. The
            // fixed color picker is usable only while the calendar color is not used.
            SettingsHelper helper = new SettingsHelper(fragment, null);
            helper.setEnabled("preference_progress_color", !Boolean.valueOf(newValue.toString()));
        } else if (preference.getKey().equals("timeline_enabled")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.TimelineEnabled, newValue.toString()));
            setupTimelineProperties(Boolean.valueOf(newValue.toString()));
        } else if (preference.getKey().equals("timeline_current_time_indicator_color")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.TimelineCurrentTimeIndicatorColor, newValue.toString()));
        } else if (preference.getKey().equals("event_position_enabled")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.EventPositionEnabled, newValue.toString()));
            setupEventPositionProperties(Boolean.valueOf(newValue.toString()));
        } else if (preference.getKey().equals("event_position_color")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.EventPositionColor, newValue.toString()));
        } else if (preference.getKey().equals("month_calendar_current_week_background_color")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarCurrentWeekColor, newValue.toString()));
        } else if (preference.getKey().equals("month_calendar_classic_event_indicator_color")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarClassicEventIndicatorColor, newValue.toString()));
        } else if (preference.getKey().equals("month_calendar_day_today_size")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_TODAY);
            // Seekbar-style preferences deliver an Integer, so it is cast directly. The weekend
            // and other-month size branches below expect a String instead. A mismatch between the
            // preference type and the cast throws ClassCastException.
            setting.setFontSize((Integer) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("month_calendar_days_of_weekend")) {
            String result = "";
            // Joins the selected days with commas. Example: the set {"1","7"} gives "1,7" or
            // "7,1", because HashSet order is unspecified. The cast requires the preference to
            // deliver a HashSet.
            for (String res : ((HashSet<String>) newValue)) {
                if (result.length() > 0) {
                    result += "," + res;
                } else {
                    result = res;
                }
            }

            // An empty selection is stored as the marker "no_days_selected" rather than as an
            // empty string.
            if (result != null && result.isEmpty()) {
                result = "no_days_selected";
            }

            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarDaysOfWeekend, result));
            ((MultiSelectListPreference) preference).setValues((HashSet<String>) newValue);
        } else if (preference.getKey().equals("month_calendar_day_today_color")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_TODAY);
            setting.setFontColor((Integer) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("month_calendar_day_today_background_color")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_TODAY);
            setting.setBackgroundColor((Integer) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("month_calendar_day_weekend_size")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAYS_OF_WEEKEND);
            setting.setFontSize(Integer.valueOf((String) newValue));
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
            // The size is shown as the summary because the value itself is the displayed text.
            preference.setSummary(String.valueOf(newValue));
        } else if (preference.getKey().equals("month_calendar_day_weekend_color")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAYS_OF_WEEKEND);
            setting.setFontColor((Integer) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("month_calendar_day_weekend_background_color")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAYS_OF_WEEKEND);
            setting.setBackgroundColor((Integer) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("month_calendar_round_borders")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarGridRoundBorders, newValue.toString()));
        } else if (preference.getKey().equals("month_calendar_show_grid")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarShowGrid, newValue.toString()));
        } else if (preference.getKey().equals("month_calendar_round_shape_for_selected_day_background")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarRoundShapeForSelectedDayBackground, newValue.toString()));
        } else if (preference.getKey().equals("month_calendar_type")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarType, newValue.toString()));
            ListPreference listPref = (ListPreference) preference;
            listPref.setValue(newValue.toString());
            preference.setSummary(listPref.getEntry());

            // The classic-indicator color is updated first, then the round-shape option. Both use
            // the new type string directly instead of re-reading storage.
            setupMonthTypeSettings(newValue.toString());
            monthCalendarTypeChanged(newValue.toString());
        } else if (preference.getKey().equals("month_calendar_grid_color")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarGridColor, newValue.toString()));
        } else if (preference.getKey().equals("month_calendar_day_today_bold")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_TODAY);
            setting.setBold((Boolean) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("month_calendar_day_today_underline")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_TODAY);
            setting.setUnderlined((Boolean) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("month_calendar_day_show_week_numbers")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarShowWeekNumbers, newValue.toString()));
        } else if (preference.getKey().equals("month_calendar_day_size")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY);
            setting.setFontSize((Integer) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("month_calendar_day_font")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY);
            setting.setTypeface(String.valueOf(newValue));
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
            // The saved typeface is also shown as the list summary.
            settingsHelper.listWithValueAsSummary("month_calendar_day_font", setting.typeface());
        } else if (preference.getKey().equals("month_calendar_row_height")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarRowHeight, newValue.toString()));
        } else if (preference.getKey().equals("month_calendar_day_color")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY);
            setting.setFontColor((Integer) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("month_calendar_day_background_color")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY);
            setting.setBackgroundColor((Integer) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("month_calendar_day_other_size")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_OF_OTHER_MONTH);
            setting.setFontSize(Integer.valueOf((String) newValue));
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
            preference.setSummary(String.valueOf(newValue));
        } else if (preference.getKey().equals("month_calendar_day_other_color")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_OF_OTHER_MONTH);
            setting.setFontColor((Integer) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("month_calendar_day_other_background_color")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_OF_OTHER_MONTH);
            setting.setBackgroundColor((Integer) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("month_calendar_week_numbers_size")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEK_NUMBERS);
            setting.setFontSize((Integer) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("month_calendar_week_numbers_color")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEK_NUMBERS);
            setting.setFontColor((Integer) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("month_calendar_weekdays_caption_size")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEKDAYS_CAPTION);
            setting.setFontSize((Integer) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("month_calendar_weekdays_caption_font")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEKDAYS_CAPTION);
            setting.setTypeface(String.valueOf(newValue));
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
            settingsHelper.listWithValueAsSummary("month_calendar_weekdays_caption_font", setting.typeface());
        } else if (preference.getKey().equals("month_calendar_weekdays_caption_color")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEKDAYS_CAPTION);
            setting.setFontColor((Integer) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("month_calendar_weekdays_caption_uppercase")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarCaptionsUppercase, newValue.toString()));
        } else if (preference.getKey().equals("month_calendar_weekdays_caption_background_color")) {
            SettingsManager.LayoutElementSettings setting = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEKDAYS_CAPTION);
            setting.setBackgroundColor((Integer) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, setting);
        } else if (preference.getKey().equals("first_row_use_calendar_color")) {
            Boolean value = Boolean.valueOf(newValue.toString());
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.TitleUseCalendarColorGeneral, value.toString()));
            // Toggles the base color picker right away, then rewrites all title preferences.
            // Through generalTitleSettingsChanged, the general flag forces each variant's
            // calendar-color switch on while it is true.
            new SettingsHelper(fragment, null).updateFontColorGeneral(!value);
            generalTitleSettingsChanged();
        } else if (preference.getKey().equals("first_row_use_calendar_color_now")) {
            Boolean value = Boolean.valueOf(newValue.toString());
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.TitleUseCalendarColorNow, value.toString()));
            // Only the "now" color picker is toggled. Neither the base nor the other variants are
            // touched.
            new SettingsHelper(fragment, null).updateFontColorNow(!value);
        } else if (preference.getKey().equals("first_row_use_calendar_color_today")) {
            Boolean value = Boolean.valueOf(newValue.toString());
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.TitleUseCalendarColorToday, value.toString()));
            new SettingsHelper(fragment, null).updateFontColorToday(!value);
        } else if (preference.getKey().equals("first_row_use_calendar_color_tomorrow")) {
            Boolean value = Boolean.valueOf(newValue.toString());
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.TitleUseCalendarColorTomorrow, value.toString()));
            new SettingsHelper(fragment, null).updateFontColorTomorrow(!value);
        } else if (preference.getKey().equals("first_row_use_calendar_color_completed")) {
            Boolean value = Boolean.valueOf(newValue.toString());
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.TitleUseCalendarColorCompleted, value.toString()));
            new SettingsHelper(fragment, null).updateFontColorCompleted(!value);
        } else if (preference.getKey().equals("month_calendar_show")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarShowMonthCalendar, newValue.toString()));
            // Null is passed for the acknowledgeProMode argument.
            updateMonthCalendarSettings(Boolean.valueOf(newValue.toString()), null);
        } else if (preference.getKey().equals("month_calendar_keep_indicators_of_completed_events")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarKeepIndicatorsOfCompletedEvents, newValue.toString()));
        } else if (preference.getKey().equals("month_calendar_show_indicators_of_neighbor_month")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarShowIndicatorsOfNeighborMonth, newValue.toString()));
        } else if (preference.getKey().equals("show_week_events")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowWeeksEvents, newValue.toString()));
            updateWeekSettings(Boolean.valueOf(newValue.toString()));
        } else if (preference.getKey().equals("widget_as_notification")) {
            // Any choice other than Off switches the notification widget on.
            boolean activate = !newValue.toString().equals(PreferenceShowNotificationWidget.Off.toString());

            SettingsHelper helper = new SettingsHelper(fragment, this);
            helper.list("widget_as_notification", newValue.toString());

            // Enables or disables the notification sub-settings before any persistence happens.
            updateConfigureState(activate);

            boolean showInDrawer = false;
            if (activate) {
                try {
                    // Creates the widget's stored row when needed. The returned flag decides below
                    // whether services and a refresh are started here. A failure is swallowed and
                    // leaves showInDrawer false, so the service path still runs.
                    showInDrawer = WidgetContract.Widget.persistWidgetIfNecessary(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION);
                } catch (Exception ex) {
                }
            }

            // Saved under the notification widget id and reloaded immediately, so the reload and
            // the later refresh use the new mode.
            SettingsManager.getInstance().save(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION, new SettingsManager.SimpleSetting(Settings.UseWidgetAsNotification, newValue.toString()));
            SettingsManager.getInstance().reloadWidgetSettings(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION);

            // Services are started or stopped, and a refresh posted, only when showInDrawer is
            // false.
            if (!showInDrawer) {
                if (activate) {
                    // Starting services is requested for each activation that reaches this point,
                    // without a check for services already running.
                    Utility.startServices(context);
                } else {
                    // stop services if this widget was the last widget
                    if( Utility.getAllWidgetInstanceIds(context).length == 0 ) {
                        Utility.stopServices(context);
                    }
                }

                // Posted after the save and reload, so the delayed update sees the new mode.
                showNotification();
            }
            fireEventForChangePreference = false;
        } else if (preference.getKey().equals("widget_notification_priority")) {
            SettingsManager.getInstance().save(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION, new SettingsManager.SimpleSetting(Settings.WidgetNotificationPriority, newValue.toString()));

            // set update flag to trigger update explicitly
            SettingsManager.getInstance().save(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION, new SettingsManager.SimpleSetting(Settings.TimeForNextUpdate, String.valueOf(0)));
            // The reload picks up both writes above: the new priority and the zeroed update time.
            SettingsManager.getInstance().reloadWidgetSettings(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION);

            Preference pref = fragment.findPreference("widget_notification_lockscreen_only");
            if (pref != null) {
                // The lockscreen-only switch follows the priority value here, and again in
                // updatePriorityDependentSettings below, which also covers the transparent icon.
                pref.setEnabled(Boolean.valueOf(String.valueOf(newValue)));
            }

            showNotification();
            updatePriorityDependentSettings(Boolean.valueOf(newValue.toString()));
            fireEventForChangePreference = false;
        } else if (preference.getKey().equals("widget_notification_use_left_right_padding")) {
            // Unboxing cast, so the preference must deliver a Boolean. The flag is stored
            // inverted: a checked switch saves "false".
            boolean value = !((boolean) newValue);

            SettingsManager.getInstance().save(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION, new SettingsManager.SimpleSetting(Settings.WidgetNotificationUseLeftRightPadding, String.valueOf(value)));

            // set update flag to trigger update explicitly
            SettingsManager.getInstance().save(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION, new SettingsManager.SimpleSetting(Settings.TimeForNextUpdate, String.valueOf(0)));
            SettingsManager.getInstance().reloadWidgetSettings(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION);

            showNotification();
            // The two priority-dependent switches take their enablement from this switch's checked
            // value.
            updatePriorityDependentSettings(Boolean.valueOf(newValue.toString()));
            fireEventForChangePreference = false;
        } else if (preference.getKey().equals("widget_notification_lockscreen_only")) {
            SettingsManager.getInstance().save(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION, new SettingsManager.SimpleSetting(Settings.WidgetNotificationOnlyOnLockscreen, newValue.toString()));
            // Reloaded under the notification id so that the delayed refresh uses the new flag.
            SettingsManager.getInstance().reloadWidgetSettings(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION);

            showNotification();
            fireEventForChangePreference = false;
        } else if (preference.getKey().equals("widget_notification_transparent_icon")) {
            SettingsManager.getInstance().save(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION, new SettingsManager.SimpleSetting(Settings.WidgetNotificationTransparentIcon, newValue.toString()));
            SettingsManager.getInstance().reloadWidgetSettings(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION);

            showNotification();
            fireEventForChangePreference = false;
        } else {
            // pass the change on until one of the additional listeners handles it
            Iterator<Preference.OnPreferenceChangeListener> iter = additionalPreferenceChangeListener.iterator();
            while (iter.hasNext()) {
                Preference.OnPreferenceChangeListener listener = iter.next();
                // A listener returning false lets the next one try. If none returns true the
                // change is still reported to the fragment below, with the flag left true.
                if (listener.onPreferenceChange(preference, newValue)) {
                    break;
                }
            }
        }

        // Reached by every path except the two early returns above. It passes the possibly
        // converted newValue, for example the capped String from parseInteger, rather than the raw
        // input.
        fragment.onSettingChanged(preference.getKey(), preference, newValue, fireEventForChangePreference);

        // Returning true lets the preference keep the value the framework passed in, which may
        // differ from what was saved here.
        return true;
    }

    /**
     * Caps only the upper end. Negative numbers pass unchanged, and a value within range is
     * returned as the original text, so "007" stays "007". Long.valueOf throws
     * NumberFormatException for non-numeric input or input beyond long range.
     */
    String parseInteger(String value) {
        if (Long.valueOf(value) > Integer.MAX_VALUE) {
            value = String.valueOf(Integer.MAX_VALUE);
        }
        return value;
    }

    void setupCategory(PreferenceCategory category, boolean enabled, String exceptKey) {
        // Only direct children are visited. A nested category is itself enabled or disabled
        // through setupEnablement, but its children are not walked.
        int prefCount = category.getPreferenceCount();
        // iterate over all the child preferences
        for (int i = 0; i < prefCount; i++) {
            Preference preference = category.getPreference(i);
            setupEnablement(preference, enabled, exceptKey);
        }
    }

    void setupContactEventsProperties(Boolean enabled) {
        if (enabled == null) {
            // When no value is passed, the stored flag is used, defaulting to
            // Constants.CONTACT_EVENTS_ENABLED.
            enabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ContactEventsEnabled, String.valueOf(Constants.CONTACT_EVENTS_ENABLED)));
        }

        Preference pref = fragment.findPreference("contact_events_source_color");
        if (pref != null) {
            pref.setEnabled(enabled);
        }
        pref = fragment.findPreference("contact_events_profile_picture");
        if (pref != null) {
            pref.setEnabled(enabled);
        }
    }

    void setupEnablement(Preference preference, boolean enable, String exceptKey) {
        // Preferences without a key are never changed. A null exceptKey excludes nothing, so every
        // keyed preference is set.
        if (preference.getKey() != null && !preference.getKey().equals(exceptKey)) {
            // only change the state if the key is not exceptKey
            preference.setEnabled(enable);
        }
    }

    void setupEventPositionProperties(boolean enable) {
        Preference pos = fragment.findPreference("event_position_color");
        if (pos != null) {
            pos.setEnabled(enable);
        }
    }

    void setupHeaderSize(String headerType) {
        Preference headerSize = fragment.findPreference("header_size");

        if (headerSize == null) {
            return;
        }

        // A header type of "none" in any letter case disables the size preference, and any other
        // type enables it. A null type throws NullPointerException.
        if (headerType.toLowerCase().equals("none")) {
            headerSize.setEnabled(false);
        } else {
            headerSize.setEnabled(true);
        }
    }

    void setupMonthTypeSettings(String monthType) {
        // An empty argument means the stored type is used, with the Modern default. A null
        // argument throws NullPointerException, unlike monthCalendarTypeChanged, which accepts
        // null.
        if (monthType.isEmpty()) {
            monthType = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarType, MonthCalendarType.Modern.toString());
        }

        Preference pref = fragment.findPreference("month_calendar_classic_event_indicator_color");
        if (pref != null) {
            // Compares with the literal "modern": that type has no classic event indicators, so
            // their color is disabled.
            if (monthType.equals("modern")) {
                pref.setEnabled(false);
            } else {
                pref.setEnabled(true);
            }
        }
    }

    void setupPreferenceScreenEnablement(String prefenceScreenKey, boolean enabled, String exceptKey) {
        // The cast requires the key to name a PreferenceScreen. An absent key ends the method
        // without effect.
        PreferenceScreen screen = (PreferenceScreen) fragment.findPreference(prefenceScreenKey);
        if (screen == null) {
            return;
        }
        int prefCount = screen.getPreferenceCount();

        // iterate over all the child preferences
        for (int i = 0; i < prefCount; i++) {
            Preference preference = screen.getPreference(i);
            // Walks two levels: direct children, plus the children of categories. The except key
            // keeps the controlling switch itself usable, so it can be turned back on.
            if (preference instanceof PreferenceCategory) {
                setupCategory((PreferenceCategory) preference, enabled, exceptKey);
            } else {
                setupEnablement(preference, enabled, exceptKey);
            }
        }
    }

    void setupShowAllDayDependentSettings(Boolean showAllDay, Boolean showNotAfter) {
        if (showAllDay == null) {
            // Each flag that is not passed in is read from storage, with the defaults "true" for
            // showing all-day events and "false" for the "not after" limit.
            showAllDay = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowAllDayEvents, "true"));
        }

        if (showNotAfter == null) {
            showNotAfter = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowAllDayEventsNotAfter, "false"));
        }

        Preference notAfter = fragment.findPreference("show_all_day_event_not_after");
        if (notAfter != null) {
            notAfter.setEnabled(showAllDay);
        }

        Preference time = fragment.findPreference("show_all_day_event_not_after_time_in_millis");
        if (time != null) {
            // The time picker is usable only when both flags are true. Example: hiding all-day
            // events disables both the "not after" switch and its time, whatever the stored limit
            // flag says.
            time.setEnabled(showAllDay && showNotAfter);
        }
    }

    void setupTimelineProperties(boolean enabled) {
        // Every preference on the timeline screen follows the switch except the switch itself.
        setupPreferenceScreenEnablement("timeline_screen_id", enabled, "timeline_enabled");

        if (enabled) {
            // Runs after the blanket enable, so the helper can re-evaluate the timeline and
            // timeline-event preferences from their stored settings.
            settingsHelper.updateLayoutElementSettingsState(fragment, appWidgetId, GeneralLayoutElements.Timeline);
            settingsHelper.updateLayoutElementSettingsState(fragment, appWidgetId, GeneralLayoutElements.TimelineEvent);
        }
    }

    void updateDependentProgressSettings(boolean enable) {
        // The fixed color preference is set here and refined below. Its final state requires both
        // the progress bar to be enabled and the calendar-color switch to be off.
        settingsHelper.setEnabled("progressbar_use_calendar_color", enable);
        settingsHelper.setEnabled("preference_progress_backgroundcolor", enable);
        settingsHelper.setEnabled("preference_progress_color", enable);
        settingsHelper.setEnabled("progressbar_height", enable);

        SwitchPreference pref = (SwitchPreference) fragment.findPreference("progressbar_use_calendar_color");
        if (pref != null) {
            // Example: with the progress bar enabled and the calendar-color switch checked, the
            // fixed color stays disabled. If the switch is absent, the color keeps the plain value
            // set above.
            settingsHelper.setEnabled("preference_progress_color", enable && !pref.isChecked());
        }


        Preference screenPref = fragment.findPreference("progress_screen");
        if (screenPref != null) {
            // The parent screen's summary shows the general on/off text for the progress bar.
            screenPref.setSummary(enable ? screenPref.getContext().getString(R.string.general_on) : screenPref.getContext().getString(R.string.general_off));
        }
    }

    void updateDetailsUseDefaultCompleted(boolean value) {
        // Each call builds a helper without a listener, which is enough because it only switches
        // the state of dependent preferences.
        new SettingsHelper(fragment, null).updateStateOfDependentSettingsForDetailsCompleted(value);
    }

    void updateDetailsUseDefaultNow(boolean value) {
        new SettingsHelper(fragment, null).updateStateOfDependentSettingsForDetailsNow(value);
    }

    void updateDetailsUseDefaultToday(boolean value) {
        new SettingsHelper(fragment, null).updateStateOfDependentSettingsForDetailsToday(value);
    }

    void updateDetailsUseDefaultTomorrow(boolean value) {
        new SettingsHelper(fragment, null).updateStateOfDependentSettingsForDetailsTomorrow(value);
    }

    /**
     * Ten month-calendar preferences follow the switch directly. The round-shape option and the
     * classic indicator color are then refined from the stored calendar type, so the order of the
     * steps below matters.
     */
    void updateMonthCalendarSettings(boolean enabled, Boolean acknowledgeProMode) {
        Preference pref = fragment.findPreference("month_calendar_current_week_background_color");
        if (pref != null) {
            pref.setEnabled(enabled);
        }

        pref = fragment.findPreference("month_calendar_row_height");
        if (pref != null) {
            pref.setEnabled(enabled);
        }

        pref = fragment.findPreference("month_calendar_keep_indicators_of_completed_events");
        if (pref != null) {
            pref.setEnabled(enabled);
        }

        pref = fragment.findPreference("month_calendar_calendar_days_screen");
        if (pref != null) {
            pref.setEnabled(enabled);
        }

        pref = fragment.findPreference("month_calendar_day_weekend_screen");
        if (pref != null) {
            pref.setEnabled(enabled);
        }

        pref = fragment.findPreference("month_calendar_weekdays_caption_screen");
        if (pref != null) {
            pref.setEnabled(enabled);
        }

        pref = fragment.findPreference("month_calendar_week_numbers_screen");
        if (pref != null) {
            pref.setEnabled(enabled);
        }

        pref = fragment.findPreference("screen_month_calendar_grid");
        if (pref != null) {
            pref.setEnabled(enabled);
        }

        pref = fragment.findPreference("month_calendar_type");
        if (pref != null) {
            pref.setEnabled(enabled);
        }

        pref = fragment.findPreference("month_calendar_show_indicators_of_neighbor_month");
        if (pref != null) {
            pref.setEnabled(enabled);
        }

        // Null makes monthCalendarTypeChanged read the stored type and the stored show flag,
        // instead of using the enabled value passed to this method.
        monthCalendarTypeChanged(null);

        pref = fragment.findPreference("month_calendar_classic_event_indicator_color");
        if (pref != null) {
            // The indicator color is first set to the plain switch value. When enabled,
            // setupMonthTypeSettings("") disables it again if the stored type is modern.
            pref.setEnabled(enabled);

            if (enabled) {
                setupMonthTypeSettings("");
            }
        }
    }

    void updateTitleForCompleted(SettingsManager.LayoutElementSettings baseSettings, boolean useFontColorFromCalendar) {
        LayoutSettingIdentifier identifier = new BuilderDefault(null).property(GeneralLayoutElements.Title).isCompleted(true).build();
        SettingsManager.LayoutElementSettings titleSettings = SettingsManager.getInstance().loadSetting(context, appWidgetId, identifier);
        // The completed title variant is merged with the base title before its values fill the
        // completed preferences.
        titleSettings.merge(baseSettings, false);

        if (!useFontColorFromCalendar) {
            // A true general flag forces the variant's calendar-color switch on. Only when the
            // general flag is false does the variant's own stored flag decide.
            useFontColorFromCalendar = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TitleUseCalendarColorCompleted, Boolean.FALSE.toString()));
        }

        settingsHelper.setChecked("first_row_bold_completed", titleSettings.bold());
        settingsHelper.setChecked("first_row_use_calendar_color_completed", useFontColorFromCalendar);
        settingsHelper.setChecked("first_row_strikethrough_completed", titleSettings.strikeThrough());
        settingsHelper.seekbar("first_row_font_size_completed", titleSettings.fontSizeUnscaled());
        settingsHelper.listWithValueAsSummary("first_row_font_completed", String.valueOf(titleSettings.typeface()));
        settingsHelper.colorPickerValue("first_row_color_completed", titleSettings.fontColor());

        // The "use default for completed" flag defaults to "true" when nothing is stored.
        boolean valueOfPreference = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayoutSettings.TitleUseDefaultForCompleted, "true"));
        // The color picker is enabled only when neither the calendar color nor the default styling
        // is used. Example: general false, completed flag false, and "use default" stored as
        // "false" give an enabled picker. With nothing stored, "use default" counts as true and
        // the picker is disabled.
        settingsHelper.updateFontColorCompleted(!useFontColorFromCalendar && !valueOfPreference);
    }

    /**
     * Same steps as updateTitleForCompleted for the "now" title variant, without the strikethrough
     * switch. The general flag again overrides the stored per-variant calendar-color flag.
     */
    void updateTitleForNow(SettingsManager.LayoutElementSettings baseSettings, boolean useFontColorFromCalendar) {
        LayoutSettingIdentifier identifier = new BuilderDefault(null).property(GeneralLayoutElements.Title).isNow(true).build();
        SettingsManager.LayoutElementSettings titleSettings = SettingsManager.getInstance().loadSetting(context, appWidgetId, identifier);
        titleSettings.merge(baseSettings, false);

        if (!useFontColorFromCalendar) {
            useFontColorFromCalendar = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TitleUseCalendarColorNow, Boolean.FALSE.toString()));
        }

        settingsHelper.setChecked("first_row_bold_now", titleSettings.bold());
        settingsHelper.setChecked("first_row_use_calendar_color_now", useFontColorFromCalendar);
        settingsHelper.seekbar("first_row_font_size_now", titleSettings.fontSizeUnscaled());
        settingsHelper.listWithValueAsSummary("first_row_font_now", String.valueOf(titleSettings.typeface()));
        settingsHelper.colorPickerValue("first_row_color_now", titleSettings.fontColor());

        boolean valueOfPreference = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayoutSettings.TitleUseDefaultForNow, "true"));
        settingsHelper.updateFontColorNow(!useFontColorFromCalendar && !valueOfPreference);
    }

    /**
     * Same steps as updateTitleForCompleted for the "today" title variant. "Use default" again
     * counts as true when unset.
     */
    void updateTitleForToday(SettingsManager.LayoutElementSettings baseSettings, boolean useFontColorFromCalendar) {
        LayoutSettingIdentifier identifier = new BuilderDefault(null).property(GeneralLayoutElements.Title).isToday(true).build();
        SettingsManager.LayoutElementSettings titleSettings = SettingsManager.getInstance().loadSetting(context, appWidgetId, identifier);
        titleSettings.merge(baseSettings, false);

        if (!useFontColorFromCalendar) {
            useFontColorFromCalendar = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TitleUseCalendarColorToday, Boolean.FALSE.toString()));
        }

        settingsHelper.setChecked("first_row_bold_today", titleSettings.bold());
        settingsHelper.setChecked("first_row_use_calendar_color_today", useFontColorFromCalendar);
        settingsHelper.seekbar("first_row_font_size_today", titleSettings.fontSizeUnscaled());
        settingsHelper.listWithValueAsSummary("first_row_font_today", String.valueOf(titleSettings.typeface()));
        settingsHelper.colorPickerValue("first_row_color_today", titleSettings.fontColor());

        boolean valueOfPreference = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayoutSettings.TitleUseDefaultForToday, "true"));
        settingsHelper.updateFontColorToday(!useFontColorFromCalendar && !valueOfPreference);
    }

    /**
     * Same steps as updateTitleForCompleted for the "tomorrow" title variant.
     */
    void updateTitleForTomorrow(SettingsManager.LayoutElementSettings baseSettings, boolean useFontColorFromCalendar) {
        LayoutSettingIdentifier identifier = new BuilderDefault(null).property(GeneralLayoutElements.Title).isTomorrow(true).build();
        SettingsManager.LayoutElementSettings titleSettings = SettingsManager.getInstance().loadSetting(context, appWidgetId, identifier);
        titleSettings.merge(baseSettings, false);

        if (!useFontColorFromCalendar) {
            useFontColorFromCalendar = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TitleUseCalendarColorTomorrow, Boolean.FALSE.toString()));
        }

        settingsHelper.setChecked("first_row_bold_tomorrow", titleSettings.bold());
        settingsHelper.setChecked("first_row_use_calendar_color_tomorrow", useFontColorFromCalendar);
        settingsHelper.seekbar("first_row_font_size_tomorrow", titleSettings.fontSizeUnscaled());
        settingsHelper.listWithValueAsSummary("first_row_font_tomorrow", String.valueOf(titleSettings.typeface()));
        settingsHelper.colorPickerValue("first_row_color_tomorrow", titleSettings.fontColor());

        boolean valueOfPreference = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayoutSettings.TitleUseDefaultForTomorrow, "true"));
        settingsHelper.updateFontColorTomorrow(!useFontColorFromCalendar && !valueOfPreference);
    }

    /**
     * The context parameter hides the field of the same name, and the load below uses this
     * parameter.
     */
    void updateTitleUseDefaultCompleted(Context context, boolean newValue) {
        settingsHelper.updateStateOfDependentSettingsForTitleCompleted(newValue);

        // When the default styling is turned off, the completed color picker is enabled unless the
        // variant's own calendar-color flag is stored true. Only that per-variant flag is read
        // here, not the general one. When the default is turned on, the dependent-state helper
        // alone decides.
        if (!newValue) {
            boolean useFontColorFromCalendar = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TitleUseCalendarColorCompleted, Boolean.FALSE.toString()));
            settingsHelper.updateFontColorCompleted(!useFontColorFromCalendar);
        }
    }

    /**
     * Same steps as updateTitleUseDefaultCompleted for the "now" variant, using
     * TitleUseCalendarColorNow.
     */
    void updateTitleUseDefaultNow(Context context, boolean newValue) {
        settingsHelper.updateStateOfDependentSettingsForTitleNow(newValue);

        if (!newValue) {
            boolean useFontColorFromCalendar = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TitleUseCalendarColorNow, Boolean.FALSE.toString()));
            settingsHelper.updateFontColorNow(!useFontColorFromCalendar);
        }
    }

    /**
     * Same steps as updateTitleUseDefaultCompleted for the "today" variant.
     */
    void updateTitleUseDefaultToday(Context context, boolean newValue) {
        settingsHelper.updateStateOfDependentSettingsForTitleToday(newValue);

        if (!newValue) {
            boolean useFontColorFromCalendar = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TitleUseCalendarColorToday, Boolean.FALSE.toString()));
            settingsHelper.updateFontColorToday(!useFontColorFromCalendar);
        }
    }

    /**
     * Same steps as updateTitleUseDefaultCompleted for the "tomorrow" variant.
     */
    void updateTitleUseDefaultTomorrow(Context context, boolean newValue) {
        settingsHelper.updateStateOfDependentSettingsForTitleTomorrow(newValue);

        if (!newValue) {
            boolean useFontColorFromCalendar = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TitleUseCalendarColorTomorrow, Boolean.FALSE.toString()));
            settingsHelper.updateFontColorTomorrow(!useFontColorFromCalendar);
        }
    }

    /**
     * The size, color and bold preferences for week information are usable only while week events
     * are shown. Missing preferences are skipped.
     */
    void updateWeekSettings(boolean enabled) {
        Preference pref = fragment.findPreference("week_information_size");
        if (pref != null) {
            pref.setEnabled(enabled);
        }

        pref = fragment.findPreference("week_information_color");
        if (pref != null) {
            pref.setEnabled(enabled);
        }

        pref = fragment.findPreference("week_information_bold");
        if (pref != null) {
            pref.setEnabled(enabled);
        }
    }
}
