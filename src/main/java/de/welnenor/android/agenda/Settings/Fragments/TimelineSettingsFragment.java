/*
 * Fills one widget's timeline settings screen: the scaling slider, the enable checkbox, the color
 * of the current-time indicator and layout editors for the timeline and its events. It asks for
 * the preview to be recreated on every load and returns updateTimeline from isUpdateTimeline.
 * setupDefaults adds element-specific defaults on top of the base ones. onCreate drops the stored
 * preview layout, and onPause clears the timeline root id in the current preview.
 */
package de.welnenor.android.agenda.Settings.Fragments;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;

import de.welnenor.android.agenda.Constants;
import de.welnenor.android.agenda.R;
import de.welnenor.android.agenda.Settings.GeneralLayoutElements;
import de.welnenor.android.agenda.Settings.LayoutDefaultValues;
import de.welnenor.android.agenda.Settings.LayoutElementSettingsListener;
import de.welnenor.android.agenda.Settings.Settings;
import de.welnenor.android.agenda.SettingsManager;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TimelineSettingsFragment extends BasePreferenceFragment {

    /**
     * Returned by isUpdateTimeline; this class only sets it at declaration.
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

        // The stored value is a scale factor; multiplying by 100 and rounding gives the slider
        // percentage, so 1.25 becomes 125.
        Float prefTimelineScaling = Float.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TimelineScaling, String.valueOf(Constants.TIMELINE_SCALING))) * 100;
        settingsHelper.seekbar("timeline_scaling", Integer.valueOf(String.valueOf(Math.round(prefTimelineScaling))));

        Boolean prefTimelineEnabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TimelineEnabled, Constants.TIMELINE_ENABLED));
        Integer prefTimelineCurrentTimeIndicatorColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TimelineCurrentTimeIndicatorColor, String.valueOf(Constants.TIMELINE_CURRENT_TIME_INDICATOR_COLOR)));

        settingsHelper.checkbox("timeline_enabled", prefTimelineEnabled);
        settingsHelper.colorPicker("timeline_current_time_indicator_color", prefTimelineCurrentTimeIndicatorColor);


        // The timeline screen's enablement follows the timeline_enabled checkbox.
        getListener().setupPreferenceScreenEnablement("timeline_screen_id", prefTimelineEnabled, "timeline_enabled");

        settingsHelper.layoutElement(new LayoutElementSettingsListener(context, this, appWidgetId, GeneralLayoutElements.Timeline));
        settingsHelper.layoutElement(new LayoutElementSettingsListener(context, this, appWidgetId, GeneralLayoutElements.TimelineEvent));

        getListener().setupTimelineProperties(prefTimelineEnabled);
    }

    // Drop the previous preview layout before the fragment is created.
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        currentPreviewLayout = null;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause(){
        super.onPause();
        // Resetting the id to 0 means later lookups of R.id.timeline_root on this layout no longer
        // find this view.
        if (currentPreviewLayout != null && currentPreviewLayout.findViewById(R.id.timeline_root)!=null){
            currentPreviewLayout.findViewById(R.id.timeline_root).setId(0);
        }
    }

    @Override
    public void setupDefaults(SettingsManager.LayoutElementSettings settings) {
        // Base defaults are applied first and then overridden for the two timeline elements; any
        // other identifier gets only the base defaults.
        super.setupDefaults(settings);
        if (settings.getIdentifier() == GeneralLayoutElements.Timeline) {
            LayoutDefaultValues.timeline(settings);
        } else if (settings.getIdentifier() == GeneralLayoutElements.TimelineEvent) {
            LayoutDefaultValues.timelineEvent(settings);
        }

    }
}
