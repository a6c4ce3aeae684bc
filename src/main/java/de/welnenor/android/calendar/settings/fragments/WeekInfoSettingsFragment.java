/*
 * Preference screen for week information: it adds its preferences from an XML resource, fills them
 * from the current widget's stored settings and passes the week-events flag to the listener.
 */
package de.welnenor.android.calendar.settings.fragments;

import android.os.Bundle;

import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.settings.Settings;
import de.welnenor.android.calendar.settings.SettingsManager;
import de.welnenor.android.calendar.settings.identifier.GeneralLayoutElements;

public class WeekInfoSettingsFragment extends BasePreferenceFragment {

    @Override
    public void initSettings() {
        addPreferencesFromResource(R.xml.week_info_settings);
        disableUnavailableFeaturesOfNotificationWidget();
        // Loading comes last so it works on preferences already added and after unavailable
        // features were disabled.
        loadSettings();
    }

    @Override
    public void loadSettings() {
        //load setting for showing week events
        boolean showWeekEvent = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowWeeksEvents, "true"));
        // Boolean.valueOf is true only for the text true in any case; the default argument is
        // true, but any other stored text reads as false.
        settingsHelper.checkbox("show_week_events", showWeekEvent);

        //load layout settings for week information
        SettingsManager.LayoutElementSettings layoutSettings = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.WeekInformation);
        settingsHelper.colorPicker("week_information_color", layoutSettings.fontColor());
        settingsHelper.checkbox("week_information_bold", layoutSettings.bold());
        settingsHelper.seekbar("week_information_size", layoutSettings.fontSizeUnscaled());

        //also: update listener
        getListener().updateWeekSettings(showWeekEvent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        //intentionally does not save any state
    }
}
