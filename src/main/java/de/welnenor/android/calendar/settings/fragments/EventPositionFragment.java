/*
 * Edits the event position marker of one widget: an enable checkbox, a color and a
 * hide-on-running-events option. loadSettings reads the three values from SettingsManager, using
 * defaults from Constants or false. It fills the preferences and greys out the color and hide
 * options when the marker is off. onSettingChanged writes each change as a layout property and
 * re-applies that enabled state. setupDefaults adds the timeline defaults on top of the base
 * defaults.
 */
package de.welnenor.android.calendar.settings.fragments;

import android.preference.Preference;

import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.settings.LayoutDefaultValues;
import de.welnenor.android.calendar.settings.Settings;
import de.welnenor.android.calendar.settings.SettingsManager;
import de.welnenor.android.calendar.settings.identifier.GeneralLayoutElements;
import de.welnenor.android.calendar.utility.Constants;

public class EventPositionFragment extends BasePreferenceFragment {

    @Override
    public void initSettings() {
        addPreferencesFromResource(R.xml.event_position_settings);
        loadSettings();
    }

    @Override
    public void loadSettings() {

        setAlwaysRecreatePreview(false);

        Boolean eventPositionEnabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.EventPositionEnabled, Constants.EVENT_POSITION_ENABLED));
        // Integer.valueOf throws NumberFormatException if the stored color text is not a decimal
        // integer.
        int eventPositionColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.EventPositionColor, String.valueOf(Constants.EVENT_POSITION_COLOR)));
        Boolean eventPositionHideOnRunningEvents = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.EventPositionHideOnRunningEvents, Boolean.FALSE.toString()));

        settingsHelper.checkbox("event_position_enabled", eventPositionEnabled);
        settingsHelper.colorPicker("event_position_color", eventPositionColor);
        settingsHelper.checkbox("event_position_hide_on_running_events", eventPositionHideOnRunningEvents);

        // Runs after the values are set, so the dependent preferences start in the state that
        // matches the stored enable flag.
        setupEventPositionProperties(eventPositionEnabled);
    }

    @Override
    public void onSettingChanged(String key, Preference p, Object newValue, boolean showToast) {

        if (p.getKey().equals("event_position_enabled")) {
            SettingsManager.getInstance().saveAsLayoutProperty(p.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.EventPositionEnabled, newValue.toString()));
            setupEventPositionProperties(Boolean.valueOf(newValue.toString()));
        } else if (p.getKey().equals("event_position_color")) {
            SettingsManager.getInstance().saveAsLayoutProperty(p.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.EventPositionColor, newValue.toString()));
        } else if (p.getKey().equals("event_position_hide_on_running_events")) {
            SettingsManager.getInstance().saveAsLayoutProperty(p.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.EventPositionHideOnRunningEvents, newValue.toString()));
        }
        // showToast is passed through unchanged, unlike in the filter fragment.
        super.onSettingChanged(key, p, newValue, showToast);
    }

    /**
     * Only the two dependent preferences are toggled; the enable checkbox stays usable. Keys not
     * present are skipped.
     */
    private void setupEventPositionProperties(boolean show) {

        String key[] = {
                "event_position_color",
                "event_position_hide_on_running_events"
        };

        for (String k : key) {
            Preference p = findPreference(k);
            if (p != null) {
                p.setEnabled(show);
            }
        }
    }

    @Override
    public void setupDefaults(SettingsManager.LayoutElementSettings les) {
        // Base defaults are applied first. Timeline and TimelineEvent then receive their specific
        // defaults, and any other identifier keeps only the base ones.
        super.setupDefaults(les);
        if (les.getIdentifier() == GeneralLayoutElements.Timeline) {
            LayoutDefaultValues.timeline(les);
        } else if (les.getIdentifier() == GeneralLayoutElements.TimelineEvent) {
            LayoutDefaultValues.timelineEvent(les);
        }
    }

}
