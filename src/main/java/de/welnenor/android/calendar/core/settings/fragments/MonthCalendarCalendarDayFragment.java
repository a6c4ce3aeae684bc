/*
 * Fills the month calendar's day-cell preferences from four stored element styles: regular days,
 * today, weekend days and days of other months. It also loads the set of days counted as weekend.
 * initSettings inflates the XML, then loadSettings reads each style through SettingsManager into
 * seek bars, color pickers and checkboxes. Change handling is inherited from
 * MonthCalendarSettingsFragment, as this class overrides no change method.
 */
package de.welnenor.android.calendar.core.settings.fragments;

import android.os.Bundle;
import android.preference.MultiSelectListPreference;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.settings.identifier.GeneralLayoutElements;
import de.welnenor.android.calendar.core.utility.Constants;

import java.util.Arrays;
import java.util.HashSet;

public class MonthCalendarCalendarDayFragment extends MonthCalendarSettingsFragment {

    public MonthCalendarCalendarDayFragment(){
    }

    @Override
    public void initSettings() {
        addPreferencesFromResource(R.xml.month_calendar_calendar_day_settings);
        loadSettings();
    }

    @Override
    public void loadSettings() {
        SettingsManager.LayoutElementSettings day = (SettingsManager.LayoutElementSettings)SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.MONTH_CALENDAR_DAY);
        settingsHelper.list("month_calendar_day_font", day.typeface());


        // Read before the weekend block so that an unset weekend font color can fall back to the
        // regular day color.
        final int dayFontColor = day.fontColor();

        settingsHelper.seekbar("month_calendar_day_size", day.fontSizeUnscaled());
        settingsHelper.colorPicker("month_calendar_day_color", day.fontColor());
        settingsHelper.colorPicker("month_calendar_day_background_color", day.backgroundColor());
        settingsHelper.checkbox("month_calendar_day_bold", day.bold());


        final SettingsManager.LayoutElementSettings dayToday = (SettingsManager.LayoutElementSettings)SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.MONTH_CALENDAR_DAY_TODAY);
        settingsHelper.seekbar("month_calendar_day_today_size", dayToday.fontSizeUnscaled());
        settingsHelper.colorPicker("month_calendar_day_today_color", dayToday.fontColor());
        settingsHelper.colorPicker("month_calendar_day_today_background_color", dayToday.backgroundColor());
        settingsHelper.checkbox("month_calendar_day_today_bold", dayToday.bold());
        settingsHelper.checkbox("month_calendar_day_today_underline", dayToday.underlined());


        final SettingsManager.LayoutElementSettings dayOfWeekend = (SettingsManager.LayoutElementSettings)SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.MONTH_CALENDAR_DAYS_OF_WEEKEND);
        // The null checks find weekend colors that are not set. These fall back to the default
        // weekend background and the day's font color. The fallbacks change only the displayed
        // values and are not saved.
        if (dayOfWeekend.backgroundColor(false) == null) {
            dayOfWeekend.setBackgroundColor(Constants.DEFAULT_WEEKEND_BACKGROUND);
        }
        if (dayOfWeekend.fontColor(false) == null) {
            dayOfWeekend.setFontColor(dayFontColor);
        }

        settingsHelper.colorPicker("month_calendar_day_weekend_color", dayOfWeekend.fontColor());
        settingsHelper.colorPicker("month_calendar_day_weekend_background_color", dayOfWeekend.backgroundColor());


        final SettingsManager.LayoutElementSettings dayOfOtherMonth = (SettingsManager.LayoutElementSettings)SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.MONTH_CALENDAR_DAY_OF_OTHER_MONTH);
        settingsHelper.colorPicker("month_calendar_day_other_color", dayOfOtherMonth.fontColor());
        settingsHelper.colorPicker("month_calendar_day_other_background_color", dayOfOtherMonth.backgroundColor());


        final MultiSelectListPreference weekendDays = (MultiSelectListPreference) findPreference("month_calendar_days_of_weekend");
        if (weekendDays != null) {
            String daysString = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarDaysOfWeekend, Constants.DEFAULT_WEEKEND_DAYS_KEYS);
            // Weekend days are stored as comma-separated keys, so "a,b" becomes the set {"a","b"}.
            // The default comes from a constant.
            final HashSet<String> daysOfWeekend = new HashSet<String>(Arrays.asList(daysString.split(",")));
            weekendDays.setValues(daysOfWeekend);
            settingsHelper.preference("month_calendar_days_of_weekend");
            // Setting the values again after the helper call means the summary below is built from
            // the loaded keys, whatever that call did to them.
            weekendDays.setValues(daysOfWeekend);
            // The summary shows the day labels for the selected keys rather than the raw keys.
            weekendDays.setSummary(weekdayKeyToStringLabels(weekendDays.getValues()));
        }
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {

    }
}
