/*
 * Fills the month-calendar week-number preferences of one widget from stored settings after
 * initSettings has inflated the XML.
 */
package de.welnenor.android.calendar.core.settings.fragments;

import android.os.Bundle;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.settings.identifier.GeneralLayoutElements;

public class MonthCalendarWeekNumbersFragment extends MonthCalendarSettingsFragment {
    @Override
    public void initSettings() {
        addPreferencesFromResource(R.xml.month_calendar_week_numbers_settings);
        loadSettings();
    }

    @Override
    public void loadSettings() {
        // The false + "" default keeps week numbers hidden until a value is stored.
        boolean showWeekNumbers = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarShowWeekNumbers, false + ""));
        settingsHelper.checkbox("month_calendar_day_show_week_numbers", showWeekNumbers);

        // Size, colour, typeface and bold come from one LayoutElementSettings object for the
        // week-number element instead of separate keys. The seekbar gets the unscaled font size.
        SettingsManager.LayoutElementSettings weekNumberSettings = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.MONTH_CALENDAR_WEEK_NUMBERS);
        settingsHelper.seekbar("month_calendar_week_numbers_size", weekNumberSettings.fontSizeUnscaled());
        settingsHelper.colorPicker("month_calendar_week_numbers_color", weekNumberSettings.fontColor());
        settingsHelper.list("month_calendar_week_numbers_font", weekNumberSettings.typeface());
        settingsHelper.checkbox("month_calendar_week_numbers_bold", weekNumberSettings.bold());
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

    }
}
