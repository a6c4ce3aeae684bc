/*
 * Fills the month-calendar weekday caption preferences of one widget: font, size, colour and bold
 * from the caption's LayoutElementSettings, plus the uppercase flag as a separate setting.
 */
package de.welnenor.android.calendar.core.settings.fragments;

import android.os.Bundle;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.settings.identifier.GeneralLayoutElements;

public class MonthCalendarWeekdayCaptionFragment extends MonthCalendarSettingsFragment {
    @Override
    public void initSettings() {
        addPreferencesFromResource(R.xml.month_calendar_weekday_caption_settings);
        loadSettings();
    }

    @Override
    public void loadSettings() {
        // One load supplies the four font values below, and the seekbar is given the unscaled font
        // size.
        SettingsManager.LayoutElementSettings weekdayCaptionSettings = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.MONTH_CALENDAR_WEEKDAYS_CAPTION);

        settingsHelper.list("month_calendar_weekdays_caption_font", weekdayCaptionSettings.typeface());
        settingsHelper.seekbar("month_calendar_weekdays_caption_size", weekdayCaptionSettings.fontSizeUnscaled());
        settingsHelper.colorPicker("month_calendar_weekdays_caption_color", weekdayCaptionSettings.fontColor());
        settingsHelper.checkbox("month_calendar_weekdays_caption_bold", weekdayCaptionSettings.bold());

        // Uppercase is a plain stored setting defaulting to "false", not part of the layout
        // element.
        boolean uppercase = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarCaptionsUppercase, false + ""));
        settingsHelper.checkbox("month_calendar_weekdays_caption_uppercase", uppercase);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

    }
}
