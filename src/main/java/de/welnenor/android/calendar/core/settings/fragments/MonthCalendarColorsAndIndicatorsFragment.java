/*
 * Fills the month-calendar indicator and colour preferences of one widget, identified by
 * appWidgetId, with its stored values. initSettings inflates the preference XML and then calls
 * loadSettings. loadSettings reads each value through SettingsManager as a string with a default,
 * parses it and hands it to settingsHelper under the preference key. Booleans parse with
 * Boolean.valueOf, so any stored text other than a case-insensitive "true" shows as unchecked.
 * Colours parse with Integer.valueOf, which throws NumberFormatException on non-numeric text.
 */
package de.welnenor.android.calendar.core.settings.fragments;

import android.os.Bundle;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.utility.Constants;

public class MonthCalendarColorsAndIndicatorsFragment extends MonthCalendarSettingsFragment {
    @Override
    public void initSettings() {
        // Inflation comes first because loadSettings addresses preferences by the keys declared in
        // this XML.
        addPreferencesFromResource(R.xml.month_calendar_colors_indicators_settings);
        loadSettings();
    }

    @Override
    public void loadSettings() {
        boolean showIndicators = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarShowEventIndicators, Constants.MONTH_CALENDAR_EVENT_INDICATORS));
        settingsHelper.checkbox("month_calendar_show_indicators", showIndicators);

        boolean keepIndicatorsOfCompletedEvents = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarKeepIndicatorsOfCompletedEvents, Constants.MONTH_CALENDAR_KEEP_PAST_EVENT_INDICATORS));
        settingsHelper.checkbox("month_calendar_keep_indicators_of_completed_events", keepIndicatorsOfCompletedEvents);

        // Colours are stored as decimal int strings, so the default accent colour is turned into
        // text with String.valueOf and parsed back. A stored "-65536" yields the int -65536.
        int color = Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarTodaysDateHighlightColor, String.valueOf(Constants.ACCENT_COLOR)));
        settingsHelper.colorPicker("month_calendar_todays_date_highlight_color", color);

        boolean showIndicatorsOfNeighborMonth = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarShowIndicatorsOfNeighborMonth, Constants.MONTH_CALENDAR_SHOW_INDICATORS_OF_NEIGHBOR_MONTH));
        settingsHelper.checkbox("month_calendar_show_indicators_of_neighbor_month", showIndicatorsOfNeighborMonth);

        // Grouping has a literal "true" default, so it is checked until a value is stored.
        boolean showGroupedIndicators = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarGroupEventIndicators, "true"));
        settingsHelper.checkbox("month_calendar_group_event_indicators", showGroupedIndicators);

        // The default here is the int 0 rather than a named constant, parsed back from its string
        // form like the other colours.
        int weekNumberColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarCurrentWeekColor, String.valueOf(0)));
        settingsHelper.colorPicker("month_calendar_current_week_background_color", weekNumberColor);

        int eventIndicatorColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarClassicEventIndicatorColor, String.valueOf(Constants.DEFAULT_MONTH_EVENT_INDICATOR_COLOR)));
        settingsHelper.colorPicker("month_calendar_classic_event_indicator_color", eventIndicatorColor);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

    }
}
