/*
 * Shows the per-widget timeline settings. loadSettings fills the preferences from SettingsManager,
 * and onSettingChanged saves each change back, with the enabled flag and indicator color saved as
 * layout properties. setupTimelineProperties enables or disables every preference on the timeline
 * screen to match the enabled checkbox, except that checkbox itself. When the timeline is on, it
 * also refreshes the layout element states. Timeline scaling is stored as a float and shown as a
 * percentage, and the navigation start time is stored as milliseconds since midnight.
 */
package de.welnenor.android.calendar.settings.fragments;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.preferences.TimePreference;
import de.welnenor.android.calendar.settings.LayoutDefaultValues;
import de.welnenor.android.calendar.settings.LayoutElementSettingsListener;
import de.welnenor.android.calendar.settings.Settings;
import de.welnenor.android.calendar.settings.SettingsManager;
import de.welnenor.android.calendar.settings.identifier.GeneralLayoutElements;
import de.welnenor.android.calendar.utility.Constants;
import de.welnenor.android.calendar.utility.Utility;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TimelineSettingsFragment extends BasePreferenceFragment {

    /**
     * Returned by isUpdateTimeline and not reassigned within this class.
     */
    boolean updateTimeline = true;

    @Override
    public void initSettings() {
        addPreferencesFromResource(R.xml.timeline_settings);
        disableUnavailableFeaturesOfNotificationWidget();
        loadSettings();
    }

    @Override
    public boolean isUpdateTimeline() {
        return updateTimeline;
    }

    @Override
    public void loadSettings() {
        setAlwaysRecreatePreview(true);
        String valueStr = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TimelineScaling, String.valueOf(Constants.TIMELINE_SCALING));
        // Converts the stored factor to a percentage for the seekbar, for example "0.75" becomes
        // 75 and "1.255" rounds to 126.
        int value = Math.round(Float.valueOf(valueStr) * 100);
        settingsHelper.seekbar("timeline_scaling", Integer.valueOf(String.valueOf(value)));


        boolean timelineEnabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TimelineEnabled, Constants.TIMELINE_ENABLED));

        int timelineTimeIndicatorColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TimelineCurrentTimeIndicatorColor, String.valueOf(Constants.TIMELINE_CURRENT_TIME_INDICATOR_COLOR)));
        settingsHelper.checkbox("timeline_enabled", timelineEnabled);
        settingsHelper.checkbox("timeline_hide_if_no_events", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TimelineHideIfNotEvents, "true")));
        settingsHelper.checkbox("timeline_only_in_navigation", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TimelineOnlyInNavigation, "false")));
        settingsHelper.colorPicker("timeline_current_time_indicator_color", timelineTimeIndicatorColor);
        // Also called again by setupTimelineProperties at the end of this method, where the layout
        // element states are refreshed as well.
        setupPreferenceScreenEnablement("timeline_screen_id", timelineEnabled, "timeline_enabled");
        // Outside the pro version the picker always shows 9:00 (9 h = 32,400,000 ms), regardless
        // of what is stored.
        if (Utility.isProVersion(context, appWidgetId))
            settingsHelper.timePicker("timeline_navigation_start_time_in_millis", Long.valueOf(String.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TimelineNavigationStartTime, String.valueOf(TimeUnit.HOURS.toMillis(9))))));
        else
            settingsHelper.timePicker("timeline_navigation_start_time_in_millis", TimeUnit.HOURS.toMillis(9));
        TimePreference tp = (TimePreference) findPreference("timeline_navigation_start_time_in_millis");
        if (tp != null) {
            // Gives the time picker a fixed summary text.
            tp.setStaticSummary(getString(R.string.preference_timeline_navigation_time_summary));
        }

        settingsHelper.layoutElement(new LayoutElementSettingsListener(context, this, appWidgetId, GeneralLayoutElements.Timeline));
        settingsHelper.layoutElement(new LayoutElementSettingsListener(context, this, appWidgetId, GeneralLayoutElements.TimelineEvent));

        setupTimelineProperties(timelineEnabled);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Clears the preview before the base class is created.
        currentPreviewLayout = null;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sets the id of the preview's timeline_root view to 0 when paused. A later lookup of
        // R.id.timeline_root then no longer finds this preview's view.
        if (currentPreviewLayout != null && currentPreviewLayout.findViewById(R.id.timeline_root) != null) {
            currentPreviewLayout.findViewById(R.id.timeline_root).setId(0);
        }
    }

    @Override
    public void onSettingChanged(String key, Preference preference, Object newValue, boolean success) {
        // Keeps only the time of day in the default time zone. For example, a pick at 14:30 is
        // stored as 14 × 3,600,000 + 30 × 60,000 = 52,200,000, and the date part is dropped.
        if (preference.getKey().equals("timeline_navigation_start_time_in_millis")) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(Long.valueOf(String.valueOf(newValue))));
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            long timeInMillis = TimeUnit.HOURS.toMillis(hour) + TimeUnit.MINUTES.toMillis(minute);

            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.TimelineNavigationStartTime, String.valueOf(timeInMillis)));
        } else if (preference.getKey().equals("timeline_enabled")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.TimelineEnabled, newValue.toString()));
            // Re-applies the enabled state right away, so the other preferences follow the
            // checkbox without a reload.
            setupTimelineProperties(Boolean.valueOf(newValue.toString()));
        } else if (preference.getKey().equals("timeline_current_time_indicator_color")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.TimelineCurrentTimeIndicatorColor, newValue.toString()));
        } else if (preference.getKey().equals("timeline_hide_if_no_events")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.TimelineHideIfNotEvents, newValue.toString()));
        } else if (preference.getKey().equals("timeline_only_in_navigation")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.TimelineOnlyInNavigation, newValue.toString()));
        }
        super.onSettingChanged(key, preference, newValue, success);
    }

    /**
     * Applies setupEnablement to each direct child of the category.
     */
    void setupCategory(PreferenceCategory category, boolean enabled, String exemption) {
        int count = category.getPreferenceCount();
        for (int i = 0; i < count; i++) {
            Preference item = category.getPreference(i);
            setupEnablement(item, enabled, exemption);
        }
    }

    @Override
    public void setupDefaults(SettingsManager.LayoutElementSettings identifier) {
        super.setupDefaults(identifier);
        if (identifier.getIdentifier() == GeneralLayoutElements.Timeline) {
            LayoutDefaultValues.timeline(identifier);
        } else if (identifier.getIdentifier() == GeneralLayoutElements.TimelineEvent) {
            LayoutDefaultValues.timelineEvent(identifier);
        }
    }

    /**
     * Preferences without a key are skipped, and the exempt key keeps its state. This is how the
     * enabled checkbox stays usable while everything else is off.
     */
    void setupEnablement(Preference item, boolean enabled, String exemption) {
        if (item.getKey() != null && !item.getKey().equals(exemption)) {
            item.setEnabled(enabled);
        }
    }

    /**
     * Walks the screen's direct children and one level of categories inside them, and does not
     * descend further. If the screen key is not found, nothing happens.
     */
    void setupPreferenceScreenEnablement(String preferenceKey, boolean enabled, String exemption) {
        PreferenceScreen screen = (PreferenceScreen) findPreference(preferenceKey);
        if (screen == null)
            return;
        int count = screen.getPreferenceCount();
        for (int i = 0; i < count; i++) {
            Preference item = screen.getPreference(i);
            if (item instanceof PreferenceCategory) {
                setupCategory((PreferenceCategory) item, enabled, exemption);
                continue;
            } else {
                setupEnablement(item, enabled, exemption);
            }
        }
    }

    /**
     * Enabling also refreshes the Timeline and TimelineEvent layout element states. Disabling only
     * turns the preferences off.
     */
    void setupTimelineProperties(boolean timelineEnabled) {
        setupPreferenceScreenEnablement("timeline_screen_id", timelineEnabled, "timeline_enabled");
        if (timelineEnabled) {
            settingsHelper.updateLayoutElementSettingsState(this, appWidgetId, GeneralLayoutElements.Timeline);
            settingsHelper.updateLayoutElementSettingsState(this, appWidgetId, GeneralLayoutElements.TimelineEvent);
        }
    }
}
