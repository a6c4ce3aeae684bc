/*
 * Shows one widget's week-information settings: a show-week-events checkbox that defaults to true,
 * plus the font color, bold flag and unscaled size of the WeekInformation layout element. The
 * listener is then told whether week events are shown. initSettings inflates the XML and disables
 * the features the notification widget lacks before it loads any values.
 */
package de.welnenor.android.agenda.Settings.Fragments;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import de.welnenor.android.agenda.R;
import de.welnenor.android.agenda.Settings.GeneralLayoutElements;
import de.welnenor.android.agenda.Settings.Settings;
import de.welnenor.android.agenda.SettingsManager;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class WeekInfoSettingsFragment extends BasePreferenceFragment {

    @Override
    public void initSettings() {
        addPreferencesFromResource(R.xml.week_info_settings);
        disableUnavailableFeaturesOfNotificationWidget();
        loadSettings();
    }

    @Override
    public void loadSettings() {
        Boolean showWeekEvents = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowWeeksEvents, "true"));

        settingsHelper.checkbox("show_week_events", showWeekEvents);

        // All three style values come from one layout-element settings object rather than from
        // separate keys, and the size uses its unscaled value.
        SettingsManager.LayoutElementSettings settings = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.WeekInformation);
        settingsHelper.colorPicker("week_information_color", settings.fontColor());
        settingsHelper.checkbox("week_information_bold", settings.bold());
        settingsHelper.seekbar("week_information_size", settings.fontSizeUnscaled());

        //Enable or disable listed settings
        getListener().updateWeekSettings(showWeekEvents);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

}
