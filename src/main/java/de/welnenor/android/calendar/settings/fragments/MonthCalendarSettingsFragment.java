/*
 * Backs the month-calendar page of a widget's settings screen. loadSettings reads each stored
 * value for the current appWidgetId through SettingsManager and pushes it into the matching
 * preference through settingsHelper. onSettingChanged then writes each edited preference back,
 * mostly as a single-property layout-element object. Which preferences are enabled depends on the
 * stored visibility and calendar type. updateMonthCalendarSettings, monthCalendarTypeChanged and
 * setupMonthTypeSettings each apply part of that rule, and the last two re-read storage when given
 * no value. The monthCalendarVisible field carries the latest toggle from onSettingChanged to
 * onPause, which rebuilds the preview's month container.
 */
package de.welnenor.android.calendar.settings.fragments;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.WidgetInstanceSettings;
import de.welnenor.android.calendar.settings.MonthCalendarType;
import de.welnenor.android.calendar.settings.Settings;
import de.welnenor.android.calendar.settings.SettingsManager;
import de.welnenor.android.calendar.settings.identifier.GeneralLayoutElements;
import de.welnenor.android.calendar.utility.Constants;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The preview window is the one passed in by the base class. This class only changes it in onPause
 * and lets the base refresh it for the visibility key alone.
 */
public class MonthCalendarSettingsFragment extends BasePreferenceFragment {
    /**
     * Stays null until the "month_calendar_show" checkbox changes in this instance, because
     * loadSettings uses a local of the same name. While it is null, onPause leaves the preview
     * container alone.
     */
    Boolean monthCalendarVisible;

    /**
     * Turns a set of weekday keys into a comma-separated label list, ordered by numeric key, for
     * use as a preference summary. Keys and labels are parallel resource arrays, so index i of one
     * matches index i of the other. Keys not found in the key array are skipped, and an empty or
     * all-unknown set gives "".
     */
    private String weekdayKeyToStringLabels(Set<String> weekdays) {
        String[] weekdayKeyArray = getActivity().getResources().getStringArray(R.array.preference_weekday_keys);
        String[] weekdayLabelArray = getActivity().getResources().getStringArray(R.array.preference_weekday_labels);
        SortedMap<Integer, String> map = new TreeMap<Integer, String>();
        // Nested scan: each selected key is compared against every resource key, so the cost is
        // the set size times the array length. A key matching twice just overwrites the same map
        // entry.
        for (CharSequence weekday : weekdays) {
            for (int i = 0; i < weekdayKeyArray.length; i++) {
                if (weekdayKeyArray[i].equals(String.valueOf(weekday))) {
                    // Only a key already matched is parsed. A non-numeric entry in the key array
                    // would throw NumberFormatException here.
                    Integer key = Integer.valueOf(weekdayKeyArray[i]);
                    // Key 1 becomes 8 so it sorts after every other key. Example: {"1","2","7"}
                    // maps to 2, 7, 8, giving the label for key 2, then 7, then 1.
                    if (key == 1) key = 7 + key;//change sunday to bottom
                    map.put(key, weekdayLabelArray[i]);
                }
            }
        }
        String weekdayLabels = "";
        // Early exit for an empty map. The join loop below would give the same "" result.
        if (map.size() == 0)
            return "";
        // The TreeMap iterates in ascending key order. The first label starts the string and each
        // later one is appended after ", ".
        for (Map.Entry<Integer, String> entry : map.entrySet()) {
            if (weekdayLabels.isEmpty())
                weekdayLabels = entry.getValue();
            else
                weekdayLabels += ", " + entry.getValue();
        }
        return weekdayLabels;
    }

    @Override
    protected View createPreviewWindow(LayoutInflater inflater, View currentPreviewLayout) {
        // Returns the current preview unchanged, so this page adds no preview layout of its own.
        return currentPreviewLayout;
    }

    @Override
    public void initSettings() {
        // The preference XML must be inflated first: every findPreference and settingsHelper call
        // in loadSettings looks up keys defined there.
        addPreferencesFromResource(R.xml.month_calendar_settings);
        disableUnavailableFeaturesOfNotificationWidget();
        // Loading runs after the notification-widget restrictions are applied.
        loadSettings();
    }

    @Override
    public boolean isRequiresListItemsUpdates() {
        return false;
    }

    @Override
    public void loadSettings() {

        // This local shadows the field of the same name, so loading never sets the field that
        // onPause checks. A missing value defaults to false.
        boolean monthCalendarVisible = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarShowMonthCalendar, Boolean.FALSE.toString()));
        settingsHelper.checkbox("month_calendar_show", monthCalendarVisible);

        boolean keepMonthEventIndicatorsOfCompletedEvents = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarKeepIndicatorsOfCompletedEvents, Constants.MONTH_CALENDAR_KEEP_PAST_EVENT_INDICATORS));
        settingsHelper.checkbox("month_calendar_keep_indicators_of_completed_events", keepMonthEventIndicatorsOfCompletedEvents);

        boolean monthCalendarShowIndicatorOfNeighborMonth = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarShowIndicatorsOfNeighborMonth, Constants.MONTH_CALENDAR_SHOW_INDICATORS_OF_NEIGHBOR_MONTH));
        settingsHelper.checkbox("month_calendar_show_indicators_of_neighbor_month", monthCalendarShowIndicatorOfNeighborMonth);

        // Boolean.valueOf accepts "true" in any case and treats every other string, including a
        // malformed stored value, as false. Here the default is the literal "true".
        boolean monthCalendarGroupIndicatorEvents = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarGroupEventIndicators, "true"));
        settingsHelper.checkbox("month_calendar_group_event_indicators", monthCalendarGroupIndicatorEvents);

        // The stored type defaults to MonthCalendarType.Modern.toString(). The summary shows the
        // selected entry's label rather than its raw value.
        ListPreference monthTypeListPref = settingsHelper.list("month_calendar_type", SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarType, MonthCalendarType.Modern.toString()));
        if (monthTypeListPref != null) {
            monthTypeListPref.setSummary(monthTypeListPref.getEntry());
            // setupMonthTypeSettings enables the classic indicator color. monthCalendarTypeChanged
            // then enables the round-shape and grouping options, both from the value just loaded
            // into the list.
            setupMonthTypeSettings(monthTypeListPref.getValue());
            monthCalendarTypeChanged(monthTypeListPref.getValue());
        }

        // Applies the visibility-driven enabled state across the page. Its isModern argument does
        // not affect the result, because the method re-derives the type-dependent states from
        // storage.
        updateMonthCalendarSettings(monthCalendarVisible, monthTypeListPref.getValue().equals(MonthCalendarType.Modern.toString()));

        // Colors are stored as decimal integer strings. A stored value that is not an integer
        // makes Integer.valueOf throw and stops the rest of loading.
        settingsHelper.colorPicker("month_calendar_todays_date_highlight_color", Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarTodaysDateHighlightColor, String.valueOf(Constants.ACCENT_COLOR))));
        settingsHelper.colorPicker("month_calendar_current_week_background_color", Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarCurrentWeekColor, String.valueOf(0))));

        settingsHelper.checkbox("month_calendar_day_show_week_numbers", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarShowWeekNumbers, Boolean.FALSE.toString())));

        settingsHelper.checkbox("month_calendar_show_grid", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarShowGrid, Boolean.TRUE.toString())));
        settingsHelper.checkbox("month_calendar_round_shape_for_selected_day_background", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarRoundShapeForSelectedDayBackground, Boolean.FALSE.toString())));

        settingsHelper.checkbox("month_calendar_round_borders", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarGridRoundBorders, Boolean.FALSE.toString())));

        settingsHelper.colorPicker("month_calendar_grid_color", Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarGridColor, String.valueOf(Constants.DEFAULT_GRID_COLOR))));
        settingsHelper.colorPicker("month_calendar_classic_event_indicator_color", Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarClassicEventIndicatorColor, String.valueOf(Constants.DEFAULT_MONTH_EVENT_INDICATOR_COLOR))));

        // Each LayoutElementSettings bundles the font, size, colors and styles of one visual
        // element. It is read once and fanned out to several preferences.
        SettingsManager.LayoutElementSettings calendarDay = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.MONTH_CALENDAR_DAY);
        // Kept so the weekend text color can fall back to the regular day color further down.
        int calendarDayFontColor = calendarDay.fontColor();
        settingsHelper.list("month_calendar_day_font", calendarDay.typeface());
        // The stored size may be fractional. intValue truncates it, so a stored 14.7 shows as 14
        // on the seekbar.
        settingsHelper.seekbar("month_calendar_day_size", Integer.valueOf(calendarDay.fontSizeUnscaled().intValue()));
        settingsHelper.colorPicker("month_calendar_day_color", calendarDay.fontColor());
        settingsHelper.colorPicker("month_calendar_day_background_color", calendarDay.backgroundColor());
        settingsHelper.checkbox("month_calendar_day_bold", calendarDay.bold());

        int rowHeight = Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarRowHeight, Constants.MONTH_CALENDAR_ROW_HEIGHT_DEFAULT));
        settingsHelper.seekbar("month_calendar_row_height", rowHeight);

        SettingsManager.LayoutElementSettings calendarDayToday = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.MONTH_CALENDAR_DAY_TODAY);
        settingsHelper.seekbar("month_calendar_day_today_size", Integer.valueOf(calendarDayToday.fontSizeUnscaled().intValue()));
        settingsHelper.colorPicker("month_calendar_day_today_color", calendarDayToday.fontColor());
        settingsHelper.colorPicker("month_calendar_day_today_background_color", calendarDayToday.backgroundColor());

        settingsHelper.checkbox("month_calendar_day_today_bold", calendarDayToday.bold());
        settingsHelper.checkbox("month_calendar_day_today_underline", calendarDayToday.underlined());

        SettingsManager.LayoutElementSettings calendarDayWeekend = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.MONTH_CALENDAR_DAYS_OF_WEEKEND);

        // The false-argument getters give null when no value is set. Defaults are then filled in:
        // a constant background and the regular day font color. They change only this in-memory
        // object, which is not saved here, so they affect only what the two pickers show.
        if (calendarDayWeekend.backgroundColor(false) == null) {
            calendarDayWeekend.setBackgroundColor(Constants.DEFAULT_WEEKEND_BACKGROUND);
        }
        if (calendarDayWeekend.fontColor(false) == null) {
            calendarDayWeekend.setFontColor(calendarDayFontColor);
        }

        settingsHelper.colorPicker("month_calendar_day_weekend_color", calendarDayWeekend.fontColor());
        settingsHelper.colorPicker("month_calendar_day_weekend_background_color", calendarDayWeekend.backgroundColor());

        SettingsManager.LayoutElementSettings calendarDayOtherMonth = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.MONTH_CALENDAR_DAY_OF_OTHER_MONTH);
        settingsHelper.colorPicker("month_calendar_day_other_color", calendarDayOtherMonth.fontColor());
        settingsHelper.colorPicker("month_calendar_day_other_background_color", calendarDayOtherMonth.backgroundColor());

        //captions
        SettingsManager.LayoutElementSettings weekdayLabels = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.MONTH_CALENDAR_WEEKDAYS_CAPTION);
        settingsHelper.list("month_calendar_weekdays_caption_font", weekdayLabels.typeface());
        settingsHelper.seekbar("month_calendar_weekdays_caption_size", Integer.valueOf(weekdayLabels.fontSizeUnscaled().intValue()));
        settingsHelper.colorPicker("month_calendar_weekdays_caption_color", weekdayLabels.fontColor());
        settingsHelper.checkbox("month_calendar_weekdays_caption_bold", weekdayLabels.bold());


        // The uppercase flag is a plain setting, not part of the caption element, so it is read
        // and saved through Settings.MonthCalendarCaptionsUppercase.
        boolean monthCalendarCaptionsUppercase = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarCaptionsUppercase, Boolean.FALSE.toString()));
        settingsHelper.checkbox("month_calendar_weekdays_caption_uppercase", monthCalendarCaptionsUppercase);

        //week numbers
        SettingsManager.LayoutElementSettings weekNumbers = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.MONTH_CALENDAR_WEEK_NUMBERS);
        settingsHelper.seekbar("month_calendar_week_numbers_size", Integer.valueOf(weekNumbers.fontSizeUnscaled().intValue()));
        settingsHelper.colorPicker("month_calendar_week_numbers_color", weekNumbers.fontColor());
        settingsHelper.list("month_calendar_week_numbers_font", weekNumbers.typeface());
        settingsHelper.checkbox("month_calendar_week_numbers_bold", weekNumbers.bold());

        // Weekend days are stored as one comma-separated key string. For example, "1,7" becomes
        // the set {"1","7"}. An empty stored string splits to {""}, which matches no key and gives
        // an empty summary.
        MultiSelectListPreference daysOfWeekendPref = (MultiSelectListPreference) findPreference("month_calendar_days_of_weekend");
        if (daysOfWeekendPref != null) {
            String daysweekendKeySetting = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarDaysOfWeekend, Constants.DEFAULT_WEEKEND_DAYS_KEYS);
            HashSet<String> set = new HashSet<String>(Arrays.asList(daysweekendKeySetting.split(",")));
            daysOfWeekendPref.setValues(set);

            // The values are set both before and after this helper call. The summary below is
            // therefore built from the stored set.
            settingsHelper.preference("month_calendar_days_of_weekend");

            daysOfWeekendPref.setValues(set);
            daysOfWeekendPref.setSummary(weekdayKeyToStringLabels(daysOfWeekendPref.getValues()));
        }
    }

    /**
     * Enables the round-shape and event-grouping options only when the type is Modern and the
     * month calendar is stored as visible. Any other type disables both.
     */
    void monthCalendarTypeChanged(String value) {
        // A null or empty value falls back to the stored type. This is how
        // updateMonthCalendarSettings triggers a re-check without knowing the type.
        if (value == null || value.isEmpty()) {
            value = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarType, MonthCalendarType.Modern.toString());
        }
        // Visibility is read from storage, not passed in. Boolean.valueOf yields true only for the
        // string "true", ignoring case, so any other stored or default text counts as hidden.
        String visibleLoaded = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarShowMonthCalendar, MonthCalendarType.Modern.toString());
        boolean visible = Boolean.valueOf(visibleLoaded);
        boolean isModern = value.equals(MonthCalendarType.Modern.toString());
        Preference shape = findPreference("month_calendar_round_shape_for_selected_day_background");
        if (shape != null) {
            if (!isModern) {
                shape.setEnabled(false);
            } else
                shape.setEnabled(visible);
        }

        // Same rule as for the round shape, applied to the grouping checkbox through the reused
        // variable.
        shape = findPreference("month_calendar_group_event_indicators");
        if (shape != null) {
            if (!isModern) {
                shape.setEnabled(false);
            } else
                shape.setEnabled(visible);
        }
    }

    @Override
    public void onPause() {
        // Runs only after the visibility checkbox changed in this fragment. The preview's month
        // container is reset to the chosen visibility and emptied, then refilled with the
        // placeholder layout and its padding cleared, all before the base class pauses.
        if (monthCalendarVisible != null) {
            LinearLayout monthContainer = (LinearLayout) currentPreviewLayout.findViewById(R.id.month_container);
            monthContainer.setVisibility(monthCalendarVisible ? View.VISIBLE : View.GONE);//ENSURE CORRECT VISIBILITY
            monthContainer.removeAllViews();
            View.inflate(context, R.layout.placeholder_no_monthcalendar, monthContainer);
            monthContainer.setPadding(0, 0, 0, 0);
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {

    }

    @Override
    public void onSettingChanged(String settingKey, Preference pref, Object newValue, boolean isDefaultValue) {
        // The base handler runs first for every key. The checks below each return after handling
        // one key, so at most one branch runs per change.
        super.onSettingChanged(settingKey, pref, newValue, isDefaultValue);

        // Matched through settingKey and guarded against a null pref. Only the summary is
        // refreshed here, from the preference's current value set.
        if (settingKey.equals("month_calendar_days_of_weekend")) {
            if (pref != null) {
                Set<String> set = ((MultiSelectListPreference) pref).getValues();
                String labels = weekdayKeyToStringLabels(set);
                pref.setSummary(labels);
            }
            return;
        }

        if (settingKey.equals("month_calendar_show")) {
            // The field is set so onPause can rebuild the preview. The enabled states are
            // recomputed with a null isModern, and updateMonthCalendarSettings re-reads the type
            // itself.
            monthCalendarVisible = Boolean.valueOf(newValue.toString());
            updateMonthCalendarSettings(Boolean.valueOf(newValue.toString()), null);
            return;
        }

        // From here on, dispatch uses pref.getKey(), so pref must not be null. The type change
        // reapplies the same two enable rules as loadSettings, using the new value directly.
        // Because that value is non-empty, neither method falls back to storage for it.
        if (pref.getKey().equals("month_calendar_type")) {
            setupMonthTypeSettings(newValue.toString());
            monthCalendarTypeChanged(newValue.toString());
            return;
        }

        if (pref.getKey().equals("month_calendar_todays_date_highlight_color")) {
            // Plain values are wrapped in SimpleSetting. The highlight color, row height and
            // caption uppercase go through saveAsLayoutProperty, while the week-number flag
            // further down uses save.
            SettingsManager.getInstance().saveAsLayoutProperty(pref.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarTodaysDateHighlightColor, newValue.toString()));
            return;
        }

        if (pref.getKey().equals("month_calendar_day_today_bold")) {
            // Pattern for element properties: createEmptySettings gives an object for one element
            // with only the changed property set, and that object is saved. The cast expects a
            // Boolean from the checkbox, and any other type throws ClassCastException.
            SettingsManager.LayoutElementSettings settings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_TODAY);
            settings.setBold((Boolean) newValue);
            SettingsManager.getInstance().save(pref.getContext(), appWidgetId, settings);
            return;
        }

        if (pref.getKey().equals("month_calendar_day_bold")) {
            SettingsManager.LayoutElementSettings settings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY);
            settings.setBold((Boolean) newValue);
            SettingsManager.getInstance().save(pref.getContext(), appWidgetId, settings);
            return;
        }


        if (pref.getKey().equals("month_calendar_day_today_underline")) {
            SettingsManager.LayoutElementSettings settings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_TODAY);
            settings.setUnderlined((Boolean) newValue);
            SettingsManager.getInstance().save(pref.getContext(), appWidgetId, settings);
            return;
        }

        //WEEKNUMBER
        if (pref.getKey().equals("month_calendar_day_show_week_numbers")) {
            SettingsManager.getInstance().save(pref.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarShowWeekNumbers, newValue.toString()));
            return;
        }

        if (pref.getKey().equals("month_calendar_day_size")) {
            SettingsManager.LayoutElementSettings settings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY);
            // Seekbar values arrive as Integer here. The other-month size branch below instead
            // expects a String and parses it.
            settings.setFontSize((Integer) newValue);
            SettingsManager.getInstance().save(pref.getContext(), appWidgetId, settings);
            return;
        }

        if (pref.getKey().equals("month_calendar_day_font")) {
            SettingsManager.LayoutElementSettings settings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY);
            // After saving, the list summary is refreshed to show the typeface value itself
            // through listWithValueAsSummary.
            settings.setTypeface(String.valueOf(newValue));
            SettingsManager.getInstance().save(pref.getContext(), appWidgetId, settings);
            settingsHelper.listWithValueAsSummary("month_calendar_day_font", settings.typeface());
            return;
        }

        if (pref.getKey().equals("month_calendar_row_height")) {
            SettingsManager.getInstance().saveAsLayoutProperty(pref.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarRowHeight, newValue.toString()));
            return;
        }

        if (pref.getKey().equals("month_calendar_day_color")) {
            SettingsManager.LayoutElementSettings settings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY);
            settings.setFontColor((Integer) newValue);
            SettingsManager.getInstance().save(pref.getContext(), appWidgetId, settings);
            return;
        }

        if (pref.getKey().equals("month_calendar_day_background_color")) {
            SettingsManager.LayoutElementSettings settings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY);
            settings.setBackgroundColor((Integer) newValue);
            SettingsManager.getInstance().save(pref.getContext(), appWidgetId, settings);
            return;
        }

        //other month
        if (pref.getKey().equals("month_calendar_day_other_size")) {
            SettingsManager.LayoutElementSettings settings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_OF_OTHER_MONTH);
            // Cast to String and parsed. A non-numeric string throws NumberFormatException, and an
            // Integer value throws ClassCastException. The summary then shows the raw new value.
            settings.setFontSize(Integer.valueOf((String) newValue));
            SettingsManager.getInstance().save(pref.getContext(), appWidgetId, settings);
            pref.setSummary(String.valueOf(newValue));
            return;
        }

        if (pref.getKey().equals("month_calendar_day_other_color")) {
            SettingsManager.LayoutElementSettings settings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_OF_OTHER_MONTH);
            settings.setFontColor((Integer) newValue);
            SettingsManager.getInstance().save(pref.getContext(), appWidgetId, settings);
            return;
        }

        if (pref.getKey().equals("month_calendar_day_other_background_color")) {
            SettingsManager.LayoutElementSettings settings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_OF_OTHER_MONTH);
            settings.setBackgroundColor((Integer) newValue);
            SettingsManager.getInstance().save(pref.getContext(), appWidgetId, settings);
            return;
        }


        //captions
        if (pref.getKey().equals("month_calendar_weekdays_caption_size")) {
            SettingsManager.LayoutElementSettings settings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEKDAYS_CAPTION);
            // Same single-property save pattern, here for the weekday caption element: size, font,
            // color, bold and background each create a fresh empty caption object.
            settings.setFontSize((Integer) newValue);
            SettingsManager.getInstance().save(pref.getContext(), appWidgetId, settings);
            return;
        }

        if (pref.getKey().equals("month_calendar_weekdays_caption_font")) {
            SettingsManager.LayoutElementSettings settings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEKDAYS_CAPTION);
            settings.setTypeface(String.valueOf(newValue));
            SettingsManager.getInstance().save(pref.getContext(), appWidgetId, settings);
            settingsHelper.listWithValueAsSummary("month_calendar_weekdays_caption_font", settings.typeface());
            return;
        }

        if (pref.getKey().equals("month_calendar_weekdays_caption_color")) {
            SettingsManager.LayoutElementSettings settings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEKDAYS_CAPTION);
            settings.setFontColor((Integer) newValue);
            SettingsManager.getInstance().save(pref.getContext(), appWidgetId, settings);
            return;
        }

        if (pref.getKey().equals("month_calendar_weekdays_caption_bold")) {
            SettingsManager.LayoutElementSettings settings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEKDAYS_CAPTION);
            settings.setBold((Boolean) newValue);
            SettingsManager.getInstance().save(pref.getContext(), appWidgetId, settings);
            return;
        }

        // Stored as a plain setting, matching how loadSettings reads it, rather than inside the
        // caption element.
        if (pref.getKey().equals("month_calendar_weekdays_caption_uppercase")) {
            SettingsManager.getInstance().saveAsLayoutProperty(pref.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarCaptionsUppercase, newValue.toString()));
            return;
        }

        if (pref.getKey().equals("month_calendar_weekdays_caption_background_color")) {
            SettingsManager.LayoutElementSettings settings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEKDAYS_CAPTION);
            settings.setBackgroundColor((Integer) newValue);
            SettingsManager.getInstance().save(pref.getContext(), appWidgetId, settings);
            return;
        }

        //week numbers
        if (pref.getKey().equals("month_calendar_week_numbers_size")) {
            // Week-number size, color, font and bold each save through a fresh
            // MONTH_CALENDAR_WEEK_NUMBERS object.
            SettingsManager.LayoutElementSettings settings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEK_NUMBERS);
            settings.setFontSize((Integer) newValue);
            SettingsManager.getInstance().save(pref.getContext(), appWidgetId, settings);
            return;
        }

        if (pref.getKey().equals("month_calendar_week_numbers_color")) {
            SettingsManager.LayoutElementSettings settings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEK_NUMBERS);
            settings.setFontColor((Integer) newValue);
            SettingsManager.getInstance().save(pref.getContext(), appWidgetId, settings);
            return;
        }

        if (pref.getKey().equals("month_calendar_week_numbers_font")) {
            SettingsManager.LayoutElementSettings settings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEK_NUMBERS);
            // Unlike the other font branches this uses toString(), so a null newValue would throw
            // here, where String.valueOf would give "null".
            settings.setTypeface(newValue.toString());
            SettingsManager.getInstance().save(pref.getContext(), appWidgetId, settings);
            settingsHelper.listWithValueAsSummary("month_calendar_week_numbers_font", settings.typeface());
            return;
        }

        if (pref.getKey().equals("month_calendar_week_numbers_bold")) {
            SettingsManager.LayoutElementSettings settings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEK_NUMBERS);
            settings.setBold((Boolean) newValue);
            SettingsManager.getInstance().save(pref.getContext(), appWidgetId, settings);
            return;
        }

    }

    /**
     * Enables the classic event-indicator color unless the type string equals "modern". An empty
     * value is first replaced by the stored type, defaulting to
     * MonthCalendarType.Modern.toString().
     */
    void setupMonthTypeSettings(String value) {
        if (value.isEmpty())
            value = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarType, MonthCalendarType.Modern.toString());

        Preference monthTypePref = findPreference("month_calendar_classic_event_indicator_color");
        if (monthTypePref != null) {
            if (value.equals("modern")) {
                monthTypePref.setEnabled(false);
            } else {
                monthTypePref.setEnabled(true);
            }
        }
    }

    @Override
    public void setupWidgetSettings() {
        // Settings for this appWidgetId are cleared before a settings object is fetched or created
        // for it.
        SettingsManager.getInstance().clearSettings(appWidgetId);

        // The object is then given id -6, limited to 5 events, and registered under -6 in
        // SettingsManager. updateEvents(true) is called only after that registration.
        WidgetInstanceSettings settings = SettingsManager.getInstance().getOrCreateWidgetSettings(getActivity(), appWidgetId);
        settings.setAppWidgetId(-6);
        settings.setAppWidgetId(-6);
        settings.setMaxNumberOfEvents(5);
        SettingsManager.getInstance().putSettings(-6, settings);
        settings.updateEvents(true);
    }

    /**
     * Sets each dependent preference's enabled state to value, skipping keys absent from the
     * inflated XML. The isModern parameter is not read in this body.
     */
    void updateMonthCalendarSettings(boolean value, Boolean isModern) {
        // This enable is only provisional: monthCalendarTypeChanged(null) below overwrites it from
        // the stored type and stored visibility.
        Preference monthPref = findPreference("month_calendar_group_event_indicators");
        if (monthPref != null)
            monthPref.setEnabled(value);

        //monthCurrentWeekPref
        monthPref = findPreference("month_calendar_current_week_background_color");
        if (monthPref != null)
            monthPref.setEnabled(value);

        //todayPref
        monthPref = findPreference("month_calendar_todays_date_highlight_color");
        if (monthPref != null)
            monthPref.setEnabled(value);

        monthPref = findPreference("month_calendar_row_height");
        if (monthPref != null)
            monthPref.setEnabled(value);

        monthPref = findPreference("month_calendar_keep_indicators_of_completed_events");
        if (monthPref != null)
            monthPref.setEnabled(value);

        monthPref = findPreference("month_calendar_calendar_days_screen");
        if (monthPref != null)
            monthPref.setEnabled(value);

        monthPref = findPreference("month_calendar_day_weekend_screen");
        if (monthPref != null)
            monthPref.setEnabled(value);

        monthPref = findPreference("month_calendar_weekdays_caption_screen");
        if (monthPref != null)
            monthPref.setEnabled(value);

        monthPref = findPreference("month_calendar_week_numbers_screen");
        if (monthPref != null)
            monthPref.setEnabled(value);

        monthPref = findPreference("screen_month_calendar_grid");
        if (monthPref != null)
            monthPref.setEnabled(value);

        monthPref = findPreference("month_calendar_type");
        if (monthPref != null)
            monthPref.setEnabled(value);

        monthPref = findPreference("month_calendar_show_indicators_of_neighbor_month");
        if (monthPref != null)
            monthPref.setEnabled(value);

        // Re-evaluates the round-shape and grouping options from storage, not from value. If value
        // is true but the stored type is classic, both end up disabled.
        monthCalendarTypeChanged(null);

        // The classic indicator color is first enabled with value. When value is true, the type
        // rule is then reapplied from the stored type. Example: value true and stored type
        // "modern" leave it disabled, while value false leaves it disabled without consulting the
        // type.
        monthPref = findPreference("month_calendar_classic_event_indicator_color");
        if (monthPref != null) {
            monthPref.setEnabled(value);
            if (value)
                setupMonthTypeSettings("");
        }
    }

    @Override
    public void updatePreview(String preferenceKey) {
        // Only the visibility key is forwarded to the base preview update, so other changes on
        // this page do not refresh the preview from here.
        if (preferenceKey.equals("month_calendar_show")) {
            super.updatePreview(preferenceKey);
        }
    }
}
