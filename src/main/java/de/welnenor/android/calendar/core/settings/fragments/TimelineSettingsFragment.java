/*
 * Manages the timeline settings of one widget and its preview. loadSettings reads scaling,
 * enablement, indicator colour, visibility flags and navigation start time. It registers layout
 * element listeners for Timeline and TimelineEvent and enables or disables the timeline
 * preferences to match the stored enabled flag. onSettingChanged saves each known key, converting
 * the picked start time to milliseconds after midnight, and re-applies enablement when the enabled
 * switch changes before deferring to the base handler. The preview layout is cleared on creation,
 * and its timeline root id is reset on pause so the timeline is built again.
 */
package de.welnenor.android.calendar.core.settings.fragments;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.preferences.TimePreference;
import de.welnenor.android.calendar.core.settings.LayoutDefaultValues;
import de.welnenor.android.calendar.core.settings.LayoutElementSettingsListener;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.settings.identifier.GeneralLayoutElements;
import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TimelineSettingsFragment extends BasePreferenceFragment {

    /**
     * Never changed in this class; it is only reported through isUpdateTimeline.
     */
    boolean updateTimeline = true;

    @Override
    public boolean isUpdateTimeline() {
        return updateTimeline;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The preview layout is cleared before the base onCreate runs, so that run sees no layout.
        currentPreviewLayout = null;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both checks are needed because the preview may not exist yet or may not contain a
        // timeline.
        if (currentPreviewLayout != null && currentPreviewLayout.findViewById(R.id.timeline_root) != null) {
            // Resetting the id lets the timeline of the preview be created anew
            currentPreviewLayout.findViewById(R.id.timeline_root).setId(0);
        }
    }

    @Override
    public void setupDefaults(SettingsManager.LayoutElementSettings elementSettings) {
        // Base defaults are applied first, then Timeline and TimelineEvent get their own defaults
        // from LayoutDefaultValues. Other identifiers keep only the base defaults.
        super.setupDefaults(elementSettings);
        if (elementSettings.getIdentifier() == GeneralLayoutElements.Timeline) {
            LayoutDefaultValues.timeline(elementSettings);
        } else if (elementSettings.getIdentifier() == GeneralLayoutElements.TimelineEvent) {
            LayoutDefaultValues.timelineEvent(elementSettings);
        }
    }

    @Override
    public void onSettingChanged(String key, Preference preference, Object value, boolean multiple) {
        // The picker reports a full timestamp in milliseconds. Only hour and minute in the default
        // time zone are kept and stored as milliseconds after midnight, so seconds are dropped.
        // For 14:30 that is 14 × 3600000 + 30 × 60000 = 52200000. A non-numeric value makes
        // Long.valueOf throw.
        if (preference.getKey().equals("timeline_navigation_start_time_in_millis")) {
            Calendar cal = Calendar.getInstance();
            Date date = new Date(Long.valueOf(String.valueOf(value)));
            cal.setTime(date);
            int h = cal.get(Calendar.HOUR_OF_DAY);
            int m = cal.get(Calendar.MINUTE);

            long millis = TimeUnit.HOURS.toMillis(h) + TimeUnit.MINUTES.toMillis(m);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.TimelineNavigationStartTime, String.valueOf(millis)));
        } else if (preference.getKey().equals("timeline_enabled")) {
            // The flag is saved first, and then the screen's preferences are enabled or disabled
            // to match it.
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.TimelineEnabled, value.toString()));
            setupTimelineProperties(Boolean.valueOf(value.toString()));
        } else if(preference.getKey().equals("timeline_current_time_indicator_color")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.TimelineCurrentTimeIndicatorColor, value.toString()));
        } else if(preference.getKey().equals("timeline_hide_if_no_events")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.TimelineHideIfNotEvents, value.toString()));
        } else if(preference.getKey().equals("timeline_only_in_navigation")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.TimelineOnlyInNavigation, value.toString()));
        }
        // The base handler runs after this class's saves for every key, including keys that none
        // of the branches above match.
        super.onSettingChanged(key, preference, value, multiple);
    }

    /**
     * Every preference under "timeline_screen_id" except the "timeline_enabled" switch follows
     * shouldEnable, so the switch stays usable to turn the timeline back on. The layout element
     * state of Timeline and TimelineEvent is refreshed only when enabling.
     */
    void setupTimelineProperties(boolean shouldEnable) {
        String identifier = "timeline_screen_id";
        String notEnableExclusively = "timeline_enabled";
        setupPreferenceScreenEnablement(identifier, shouldEnable, notEnableExclusively);
        if (shouldEnable) {
            settingsHelper.updateLayoutElementSettingsState(this, appWidgetId, GeneralLayoutElements.Timeline);
            settingsHelper.updateLayoutElementSettingsState(this, appWidgetId, GeneralLayoutElements.TimelineEvent);
        }
    }

    /**
     * Visits the screen's direct children and, for each PreferenceCategory, that category's direct
     * children. The categories themselves are not toggled, and nothing happens when the screen is
     * not found.
     */
    void setupPreferenceScreenEnablement(String preferenceScreenIdentifier, boolean shouldEnable, String notEnableExclusively) {
        PreferenceScreen prefScreen = (PreferenceScreen) findPreference(preferenceScreenIdentifier);
        if (prefScreen != null) {
            int count = prefScreen.getPreferenceCount();
            for (int pos = 0; pos < count; pos++) {
                Preference pref = prefScreen.getPreference(pos);
                if (pref instanceof PreferenceCategory) {
                    PreferenceCategory preferenceCategory = (PreferenceCategory) pref;
                    setupCategory(preferenceCategory, shouldEnable, notEnableExclusively);
                } else {
                    setupEnablement(pref, shouldEnable, notEnableExclusively);
                }
            }
        }
    }

    void setupEnablement(Preference pref, boolean shouldEnable, String notEnableExclusively) {
        // Preferences without a key are left as they are, and the excluded key is never toggled.
        if (pref.getKey() != null) {
            if (!pref.getKey().equals(notEnableExclusively)) {
                pref.setEnabled(shouldEnable);
            }
        }
    }

    void setupCategory(PreferenceCategory preferenceCategory, boolean shouldEnable, String notEnableExclusively) {
        int categoryCount = preferenceCategory.getPreferenceCount();
        for (int i = 0; i < categoryCount; i++) {
            Preference categoryPref = preferenceCategory.getPreference(i);
            setupEnablement(categoryPref, shouldEnable, notEnableExclusively);
        }
    }

    @Override
    public void loadSettings() {
        // Asks for the preview to be recreated on each load of these settings.
        setAlwaysRecreatePreview(true);

        // Scaling is stored as a fraction and shown as a percentage. A stored "0.75" becomes 75.0
        // and rounds to 75, and the String round trip leaves that int unchanged.
        float scaling = Float.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TimelineScaling, String.valueOf(Constants.TIMELINE_SCALING))) * 100;
        settingsHelper.seekbar("timeline_scaling", Integer.valueOf(String.valueOf(Math.round(scaling))));

        boolean timelineEnabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TimelineEnabled, Constants.TIMELINE_ENABLED));

        int currentTimeIndicatorColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TimelineCurrentTimeIndicatorColor, String.valueOf(Constants.TIMELINE_CURRENT_TIME_INDICATOR_COLOR)));

        boolean hideTimelineIfNoEvents = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TimelineHideIfNotEvents, "true"));
        boolean showTimelineOnlyInNavigationMode = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TimelineOnlyInNavigation, "false"));
        settingsHelper.checkbox("timeline_enabled", timelineEnabled);
        settingsHelper.checkbox("timeline_hide_if_no_events", hideTimelineIfNoEvents);
        settingsHelper.checkbox("timeline_only_in_navigation", showTimelineOnlyInNavigationMode);
        settingsHelper.colorPicker("timeline_current_time_indicator_color", currentTimeIndicatorColor);

        // Enablement is applied here from the stored flag and again by setupTimelineProperties at
        // the end, after the layout element listeners exist.
        setupPreferenceScreenEnablement("timeline_screen_id", timelineEnabled, "timeline_enabled");

        // Only a pro widget shows its stored start time. Others always show 9:00, which is 9 ×
        // 3600000 = 32400000 milliseconds, whatever is stored.
        if (Utility.isProVersion(context, appWidgetId)) {
            long defaultStartTime = TimeUnit.HOURS.toMillis(9);
            defaultStartTime = Long.valueOf(String.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TimelineNavigationStartTime, String.valueOf(defaultStartTime))));
            settingsHelper.timePicker("timeline_navigation_start_time_in_millis", defaultStartTime);
        } else {
            settingsHelper.timePicker("timeline_navigation_start_time_in_millis", TimeUnit.HOURS.toMillis(9));
        }

        // After the picker value is set, the time preference gets a fixed summary string from
        // resources, if it is present.
        TimePreference timePref = (TimePreference) findPreference("timeline_navigation_start_time_in_millis");

        if (timePref != null) {
            timePref.setStaticSummary(getString(R.string.preference_timeline_navigation_time_summary));
        }

        // Listeners for both layout elements are registered before setupTimelineProperties
        // refreshes their state.
        settingsHelper.layoutElement(new LayoutElementSettingsListener(context, this, appWidgetId, GeneralLayoutElements.Timeline));
        settingsHelper.layoutElement(new LayoutElementSettingsListener(context, this, appWidgetId, GeneralLayoutElements.TimelineEvent));

        setupTimelineProperties(timelineEnabled);
    }

    @Override
    public void initSettings() {
        addPreferencesFromResource(R.xml.timeline_settings);
        // Called after inflation and before loadSettings fills in the values.
        disableUnavailableFeaturesOfNotificationWidget();
        loadSettings();
    }
}
