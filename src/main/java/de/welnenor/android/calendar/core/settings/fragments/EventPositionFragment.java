/*
 * Edits the event position marker of a widget: an on/off flag, a color and whether to hide the
 * marker while events are running. loadSettings reads the three values, fills the preferences and
 * enables the color and hide options only when the marker is on. onSettingChanged stores each edit
 * as a layout property and re-applies that enabling when the flag changes. initSettings must
 * inflate the XML before loadSettings, which looks the preferences up by key.
 */
package de.welnenor.android.calendar.core.settings.fragments;

import android.content.Context;
import android.preference.Preference;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.settings.LayoutDefaultValues;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.settings.identifier.GeneralLayoutElements;
import de.welnenor.android.calendar.core.utility.Constants;

public class EventPositionFragment extends BasePreferenceFragment {

    @Override
    public void setupDefaults(SettingsManager.LayoutElementSettings defaultLayoutSettings) {
        super.setupDefaults(defaultLayoutSettings);

        if (defaultLayoutSettings.getIdentifier() == GeneralLayoutElements.Timeline) {
            LayoutDefaultValues.timeline(defaultLayoutSettings);
        } else if (defaultLayoutSettings.getIdentifier() == GeneralLayoutElements.TimelineEvent) {
            LayoutDefaultValues.timelineEvent(defaultLayoutSettings);
        }
    }

    /**
     * Toggles the two options that only matter while the marker is enabled; preferences absent
     * from the screen are skipped.
     */
    private void setupEventPositionProperties(boolean enabled) {
        String[] positionPrefs = {"event_position_color", "event_position_hide_on_running_events"};
        for (String key : positionPrefs) {
            Preference p = findPreference(key);
            if (p != null)
                p.setEnabled(enabled);
        }
    }

    @Override
    public void loadSettings() {
		setAlwaysRecreatePreview(false);
                Boolean eventPositionEnabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.EventPositionEnabled, Constants.EVENT_POSITION_ENABLED));
                // The color is stored as a decimal string, so the default constant is turned into
                // a string and the loaded text is parsed back with Integer.valueOf; text that is
                // not an integer throws NumberFormatException.
                Integer eventPositionColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.EventPositionColor, "" + Constants.EVENT_POSITION_COLOR));
                Boolean eventPositionHideOnRunningEvents = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.EventPositionHideOnRunningEvents, "false"));

                settingsHelper.checkbox("event_position_enabled", eventPositionEnabled);
                settingsHelper.colorPicker("event_position_color", eventPositionColor);
                settingsHelper.checkbox("event_position_hide_on_running_events", eventPositionHideOnRunningEvents);

                setupEventPositionProperties(eventPositionEnabled);
    }

    @Override
    public void initSettings() {
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.event_position_settings);

        loadSettings();
    }

    @Override
    public void onSettingChanged(String string, Preference preference, Object o, boolean previewsEnabledForCalendar) {
        String key = preference.getKey();
        Context context = preference.getContext();
        if (key.equals("event_position_enabled")) {
            // Values are written with saveAsLayoutProperty, and the caller's
            // previewsEnabledForCalendar flag is passed on unchanged to the base handler below.
            SettingsManager.getInstance().saveAsLayoutProperty(context, appWidgetId, new SettingsManager.SimpleSetting(Settings.EventPositionEnabled, o.toString()));
            setupEventPositionProperties(Boolean.valueOf(o.toString()));
        } else if (key.equals("event_position_color")) {
            SettingsManager.getInstance().saveAsLayoutProperty(context, appWidgetId, new SettingsManager.SimpleSetting(Settings.EventPositionColor, o.toString()));
        } else if (key.equals("event_position_hide_on_running_events")) {
            SettingsManager.getInstance().saveAsLayoutProperty(context, appWidgetId, new SettingsManager.SimpleSetting(Settings.EventPositionHideOnRunningEvents, o.toString()));
        }
        super.onSettingChanged(string, preference, o, previewsEnabledForCalendar);
    }
}
