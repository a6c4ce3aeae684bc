/*
 * Builds the month-calendar settings screen for one widget and keeps its preview in step with it.
 * initSettings inflates the preference XML, disables features the notification widget lacks, then
 * calls loadSettings. loadSettings reads each stored string for appWidgetId through
 * SettingsManager, using a default when none is stored, and pushes it into the matching preference
 * through settingsHelper. Changes come back through onSettingChanged, which refreshes the weekend
 * summary and records the visibility toggle in monthCalendarVisible. onPause then uses that field
 * to reset the preview's month container.
 */
package de.welnenor.android.agenda.Settings.Fragments;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import de.welnenor.android.agenda.Constants;
import de.welnenor.android.agenda.R;
import de.welnenor.android.agenda.Settings.GeneralLayoutElements;
import de.welnenor.android.agenda.Settings.MonthCalendarType;
import de.welnenor.android.agenda.Settings.Settings;
import de.welnenor.android.agenda.SettingsManager;
import de.welnenor.android.agenda.WidgetInstanceSettings;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MonthCalendarSettingsFragment extends BasePreferenceFragment {

    /**
     * Stays null until the "month_calendar_show" preference changes during this fragment's life;
     * onPause only touches the preview when it is non-null.
     */
    Boolean monthCalendarVisible;

    @Override
    public boolean isRequiresListItemsUpdates() {
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // state is intentionally not saved
    }

    @Override
    protected View createPreviewWindow(LayoutInflater inflater, View v) {
        // the given view is used as preview unchanged
        return v;
    }

    @Override
    public void setupWidgetSettings() {
        // Reset the existing settings of this widget and set up the preview instance
        SettingsManager.getInstance().clearSettings(appWidgetId);

        // The object fetched for appWidgetId is re-keyed to id -6 and stored under that id, after
        // the real widget's settings were cleared.
        WidgetInstanceSettings settings = SettingsManager.getInstance().getOrCreateWidgetSettings(getActivity(), appWidgetId);
        settings.setAppWidgetId(-6);
        settings.setAppWidgetId(-6);
        // Caps the preview at 5 events.
        settings.setMaxNumberOfEvents(5);
        SettingsManager.getInstance().putSettings(-6, settings);

        settings.updateEvents(true);
    }

    @Override
    public void loadSettings() {
        // Settings are stored as strings; Boolean.valueOf yields true only for "true" in any case,
        // so a null or garbled value reads as false.
        boolean showMonthCalendar = Boolean.valueOf(SettingsManager.getInstance()
                .loadSetting(context, appWidgetId, Settings.MonthCalendarShowMonthCalendar, Boolean.FALSE.toString()));
        settingsHelper.checkbox("month_calendar_show", showMonthCalendar);
        boolean keepCompleted = Boolean.valueOf(SettingsManager.getInstance()
                .loadSetting(context, appWidgetId, Settings.MonthCalendarKeepIndicatorsOfCompletedEvents, Constants.MONTH_CALENDAR_KEEP_PAST_EVENT_INDICATORS));
        settingsHelper.checkbox("month_calendar_keep_indicators_of_completed_events", keepCompleted);
        boolean neighbor = Boolean.valueOf(SettingsManager.getInstance()
                .loadSetting(context, appWidgetId, Settings.MonthCalendarShowIndicatorsOfNeighborMonth, Constants.MONTH_CALENDAR_SHOW_INDICATORS_OF_NEIGHBOR_MONTH));
        settingsHelper.checkbox("month_calendar_show_indicators_of_neighbor_month", neighbor);
        // The list helper may return null, so every use of the returned preference below is
        // guarded.
        ListPreference monthCalendarType = settingsHelper.list("month_calendar_type", SettingsManager.getInstance()
                .loadSetting(context, appWidgetId, Settings.MonthCalendarType, MonthCalendarType.Modern.toString()));
        if (monthCalendarType != null) {
            monthCalendarType.setSummary(monthCalendarType.getEntry());
            // Both listener calls receive the stored type value, first to set up type-specific
            // settings and then to report the current type.
            getListener().setupMonthTypeSettings(monthCalendarType.getValue());
            getListener().monthCalendarTypeChanged(monthCalendarType.getValue());
        }
        // The second flag is true only when the list exists and its value equals the Modern
        // constant; a missing list counts as not modern.
        getListener().updateMonthCalendarSettings(showMonthCalendar, monthCalendarType != null && monthCalendarType.getValue().equals(MonthCalendarType.Modern.toString()));

        // Colours are stored as decimal strings of an int; the default Color.TRANSPARENT is 0, and
        // a non-numeric stored value would throw NumberFormatException here.
        settingsHelper.colorPicker("month_calendar_current_week_background_color", Integer.valueOf(SettingsManager.getInstance()
                .loadSetting(context, appWidgetId, Settings.MonthCalendarCurrentWeekColor, String.valueOf(Color.TRANSPARENT))));

        settingsHelper.checkbox("month_calendar_day_show_week_numbers", Boolean.valueOf(SettingsManager.getInstance()
                .loadSetting(context, appWidgetId, Settings.MonthCalendarShowWeekNumbers, Boolean.FALSE.toString())));
        settingsHelper.checkbox("month_calendar_show_grid", Boolean.valueOf(SettingsManager.getInstance()
                .loadSetting(context, appWidgetId, Settings.MonthCalendarShowGrid, Boolean.TRUE.toString())));

        settingsHelper.checkbox("month_calendar_round_shape_for_selected_day_background", Boolean.valueOf(SettingsManager.getInstance()
                .loadSetting(context, appWidgetId, Settings.MonthCalendarRoundShapeForSelectedDayBackground, Boolean.FALSE.toString())));
        settingsHelper.checkbox("month_calendar_round_borders", Boolean.valueOf(SettingsManager.getInstance()
                .loadSetting(context, appWidgetId, Settings.MonthCalendarGridRoundBorders, Boolean.FALSE.toString())));
        settingsHelper.colorPicker("month_calendar_grid_color", Integer.valueOf(SettingsManager.getInstance()
                .loadSetting(context, appWidgetId, Settings.MonthCalendarGridColor, String.valueOf(Constants.DEFAULT_GRID_COLOR))));
        settingsHelper.colorPicker("month_calendar_classic_event_indicator_color", Integer.valueOf(SettingsManager.getInstance()
                .loadSetting(context, appWidgetId, Settings.MonthCalendarClassicEventIndicatorColor, String.valueOf(Constants.DEFAULT_MONTH_EVENT_INDICATOR_COLOR))));

        SettingsManager.LayoutElementSettings monthDay = SettingsManager.getInstance()
                .loadSetting(context, appWidgetId, GeneralLayoutElements.MONTH_CALENDAR_DAY);
        // Kept so the weekend element can fall back to the normal day font colour further down.
        int defaultFontColor  = monthDay.fontColor();
        settingsHelper.list("month_calendar_day_font", monthDay.typeface());
        // The unscaled font size is cut to an int for the seekbar, so any fractional part is
        // dropped.
        settingsHelper.seekbar("month_calendar_day_size", Integer.valueOf(monthDay.fontSizeUnscaled().intValue()));
        settingsHelper.colorPicker("month_calendar_day_color", monthDay.fontColor());
        settingsHelper.colorPicker("month_calendar_day_background_color", monthDay.backgroundColor());

        int rowHeight = Integer.valueOf(SettingsManager.getInstance()
                .loadSetting(context, appWidgetId, Settings.MonthCalendarRowHeight, Constants.MONTH_CALENDAR_ROW_HEIGHT_DEFAULT));
        settingsHelper.seekbar("month_calendar_row_height", rowHeight);

        SettingsManager.LayoutElementSettings monthDayToday = SettingsManager.getInstance()
                .loadSetting(context, appWidgetId, GeneralLayoutElements.MONTH_CALENDAR_DAY_TODAY);
        settingsHelper.seekbar("month_calendar_day_today_size", Integer.valueOf(monthDayToday.fontSizeUnscaled().intValue()));
        settingsHelper.colorPicker("month_calendar_day_today_color", monthDayToday.fontColor());
        settingsHelper.colorPicker("month_calendar_day_today_background_color", monthDayToday.backgroundColor());
        settingsHelper.checkbox("month_calendar_day_today_bold", monthDayToday.bold());
        settingsHelper.checkbox("month_calendar_day_today_underline", monthDayToday.underlined());

        SettingsManager.LayoutElementSettings weekend = SettingsManager.getInstance()
                .loadSetting(context, appWidgetId, GeneralLayoutElements.MONTH_CALENDAR_DAYS_OF_WEEKEND);
        // When the false-argument lookups give null, the weekend element takes the constant
        // background and the ordinary day font colour, so its pickers show those values.
        if (weekend.backgroundColor(false) == null) {
            weekend.setBackgroundColor(Constants.DEFAULT_WEEKEND_BACKGROUND);
        }
        if (weekend.fontColor(false) == null) {
            weekend.setFontColor(defaultFontColor);
        }
        settingsHelper.colorPicker("month_calendar_day_weekend_color", weekend.fontColor());
        settingsHelper.colorPicker("month_calendar_day_weekend_background_color", weekend.backgroundColor());
        // Days outside the shown month get their own font and background colour pickers, with no
        // fallback applied.
        SettingsManager.LayoutElementSettings other = SettingsManager.getInstance()
                .loadSetting(context, appWidgetId, GeneralLayoutElements.MONTH_CALENDAR_DAY_OF_OTHER_MONTH);
        settingsHelper.colorPicker("month_calendar_day_other_color", other.fontColor());
        settingsHelper.colorPicker("month_calendar_day_other_background_color", other.backgroundColor());

        SettingsManager.LayoutElementSettings daysOfWeek = SettingsManager.getInstance()
                .loadSetting(context, appWidgetId, GeneralLayoutElements.MONTH_CALENDAR_WEEKDAYS_CAPTION);
        settingsHelper.list("month_calendar_weekdays_caption_font", daysOfWeek.typeface());
        settingsHelper.seekbar("month_calendar_weekdays_caption_size", Integer.valueOf(daysOfWeek.fontSizeUnscaled().intValue()));
        settingsHelper.colorPicker("month_calendar_weekdays_caption_color", daysOfWeek.fontColor());
        // The uppercase flag is a plain setting, stored apart from the caption's layout element.
        boolean captionUppercase = Boolean.valueOf(SettingsManager.getInstance()
                .loadSetting(context, appWidgetId, Settings.MonthCalendarCaptionsUppercase, Boolean.FALSE.toString()));
        settingsHelper.checkbox("month_calendar_weekdays_caption_uppercase", captionUppercase);

        SettingsManager.LayoutElementSettings weekNumbers = SettingsManager.getInstance()
                .loadSetting(context, appWidgetId, GeneralLayoutElements.MONTH_CALENDAR_WEEK_NUMBERS);
        settingsHelper.seekbar("month_calendar_week_numbers_size", Integer.valueOf(weekNumbers.fontSizeUnscaled().intValue()));
        settingsHelper.colorPicker("month_calendar_week_numbers_color", weekNumbers.fontColor());

        // Load days of weekend settings
        MultiSelectListPreference daysOfWeekend = (MultiSelectListPreference) findPreference("month_calendar_days_of_weekend");
        // findPreference returns null if the XML lacks this key, in which case the weekend block
        // is skipped.
        if (daysOfWeekend != null) {
            String keys = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarDaysOfWeekend, Constants.DEFAULT_WEEKEND_DAYS_KEYS);
            // The keys are stored comma-separated; splitting "1,7" gives the set {"1","7"}, and
            // repeated keys collapse. An empty stored string yields {""}, which matches no key and
            // gives an empty summary.
            Set<String> defaultDaysOfWeekend = new HashSet<String>(Arrays.asList(keys.split(",")));
            daysOfWeekend.setValues(defaultDaysOfWeekend);

            settingsHelper.preference("month_calendar_days_of_weekend");
            // The loaded set is applied again after the helper call, so the preference ends up
            // holding the stored values whatever the helper did.
            daysOfWeekend.setValues(defaultDaysOfWeekend);
            daysOfWeekend.setSummary(weekdayKeyToStringLabels(daysOfWeekend.getValues()));
        }
    }

    @Override
    public void onSettingChanged(String key, Preference preference, Object newValue, boolean isBoolean) {
        // The base handling runs first; the cases below only add summary and visibility
        // bookkeeping.
        super.onSettingChanged(key, preference, newValue, isBoolean);

        // Change summary text of days of weekend item
        if (key.equals("month_calendar_days_of_weekend")) {
            if (preference != null) {
                MultiSelectListPreference p = (MultiSelectListPreference) preference;
                // The summary is rebuilt from the preference's own current values, not from
                // newValue.
                preference.setSummary(weekdayKeyToStringLabels(p.getValues()));
            }
        } else if (key.equals("month_calendar_show")) {
            // newValue is parsed through its string form, so any value other than "true" means
            // hidden.
            monthCalendarVisible = Boolean.valueOf(newValue.toString());
        }

    }

    @Override
    public void onPause() {
        if (monthCalendarVisible != null) {
            // The preview's month container is emptied and refilled with the placeholder layout,
            // shown or hidden per the recorded toggle, with padding zeroed.
            LinearLayout wrapper = (LinearLayout) currentPreviewLayout.findViewById(R.id.month_container);
            wrapper.setVisibility(monthCalendarVisible ? View.VISIBLE : View.GONE);
            wrapper.removeAllViews();
            View.inflate(context, R.layout.placeholder_no_monthcalendar, wrapper);
            wrapper.setPadding(0, 0, 0, 0);
        }
        // The container is reset before the base class pauses.
        super.onPause();
    }

    @Override
    public void updatePreview(String key) {
        // Only the visibility toggle refreshes the preview from this screen; every other key is
        // ignored.
        if (key.equals("month_calendar_show")) {
            super.updatePreview(key);
        }
    }

    @Override
    public void initSettings() {
        // The XML must be inflated first, because disabling features and loading values both look
        // up preferences that come from it.
        addPreferencesFromResource(R.xml.month_calendar_settings);

        disableUnavailableFeaturesOfNotificationWidget();

        loadSettings();
    }

    /**
     * Turns selected weekday keys into a comma-separated label string. The keys and labels arrays
     * are parallel, matched by index. Each match is parsed to an int and stored in a TreeMap, so
     * labels come out in ascending key order, with key 1 moved to 8. Example: selecting {"1","7"}
     * gives the map {7: label of 7, 8: label of 1} and the result "label of 7, label of 1".
     */
    private String weekdayKeyToStringLabels(Set<String> keysOfSelectedDaysOfWeekend) {
        String[] values = getActivity().getResources().getStringArray(R.array.preference_weekday_keys);
        String[] labels = getActivity().getResources().getStringArray(R.array.preference_weekday_labels);
        SortedMap<Integer, String> indexedRecommendedIntents = new TreeMap<Integer, String>();
        for (String keyOfSelectedDayOfWeekend : keysOfSelectedDaysOfWeekend) {
            for (int i = 0; i < values.length; i++) {
                // String.valueOf on a String returns the same text, so this is a plain equality
                // test against the key.
                if (values[i].equals(String.valueOf(keyOfSelectedDayOfWeekend))) {
                    // Assumes each entry of the keys array is an integer string; otherwise
                    // Integer.valueOf throws.
                    Integer key = Integer.valueOf(values[i]);
                    // key 1 is sorted after the other days
                    if (key == 1) {
                        // Moving 1 to 8 sorts it after every other key while still fitting the
                        // TreeMap ordering.
                        key += 7;
                    }
                    indexedRecommendedIntents.put(key, labels[i]);
                }
            }
        }
        int numItems = indexedRecommendedIntents.size();
        // Nothing selected, or no selected key found in the array, gives an empty summary.
        if (numItems == 0) {
            return "";
        }
        String str = "";
        // Entries arrive in ascending key order; the first label starts the string and each later
        // one is appended after ", ".
        for (Map.Entry<Integer, String> item : indexedRecommendedIntents.entrySet()) {
            if (str.isEmpty()) {
                str = item.getValue();
            } else {
                str += ", " + item.getValue();
            }
        }
        return str;
    }

}
