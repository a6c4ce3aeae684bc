/*
 * Fills the month-calendar grid preferences of one widget (colour, visibility and grid type) from
 * stored settings, and on change also stores the grid type as a layout property.
 */
package de.welnenor.android.calendar.core.settings.fragments;

import android.os.Bundle;
import android.preference.Preference;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.utility.Constants;

public class MonthCalendarGridFragment extends MonthCalendarSettingsFragment {
    @Override
    public void initSettings() {
        addPreferencesFromResource(R.xml.month_calendar_grid_settings);
        loadSettings();
    }

    @Override
    public void onSettingChanged(String key, Preference preference, Object value, boolean multiple) {
        // The base handler runs first for every key. Only a grid type change is then also written
        // with saveAsLayoutProperty under Settings.MonthCalendarGridType, using the new value's
        // toString.
        super.onSettingChanged(key, preference, value, multiple);
        if(key.equals("month_calendar_grid_type")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarGridType, value.toString()));
        }
    }

    @Override
    public void loadSettings() {
        int gridColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarGridColor, String.valueOf(Constants.DEFAULT_GRID_COLOR)));
        settingsHelper.colorPicker("month_calendar_grid_color", gridColor);

        // The true + "" default yields the string "true", so the grid shows until a value is
        // stored.
        boolean showGrid = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarShowGrid, true + ""));
        settingsHelper.checkbox("month_calendar_show_grid", showGrid);

        // Without a stored type the list is set to "full".
        String gridType = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarGridType, "full");
        settingsHelper.list("month_calendar_grid_type", gridType);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

    }
}
