/*
 * Fills the progress bar preferences of one widget. After the XML is inflated and
 * notification-only restrictions are applied, loadSettings reads the enable and calendar-color
 * flags from Settings keys. The bar height and colors come from the ProgressBar layout element
 * settings: height from fontSizeUnscaled, fill from fontColor, background from backgroundColor.
 * Last, it tells the listener the enable state so that dependent settings follow it. Change
 * handling is left to the base class.
 */
package de.welnenor.android.calendar.settings.fragments;

import android.os.Bundle;

import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.settings.Settings;
import de.welnenor.android.calendar.settings.SettingsManager;
import de.welnenor.android.calendar.settings.identifier.GeneralLayoutElements;

public class EventProgressSettingsFragment extends BasePreferenceFragment {

    @Override
    public void initSettings() {
        addPreferencesFromResource(R.xml.event_progress_settings);

        disableUnavailableFeaturesOfNotificationWidget();

        loadSettings();
    }

    @Override
    public void loadSettings() {
        Boolean progressBarEnable = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ProgressBarEnable, Boolean.FALSE.toString()));
        SettingsManager.LayoutElementSettings les = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.ProgressBar);
        // The bar height is stored in the element's font size field; intValue drops any fractional
        // part.
        settingsHelper.seekbar("progressbar_height", Integer.valueOf(les.fontSizeUnscaled().intValue()));
        settingsHelper.colorPicker("preference_progress_color", les.fontColor());
        settingsHelper.colorPicker("preference_progress_backgroundcolor", les.backgroundColor());
        settingsHelper.checkbox("progressbar_enable", progressBarEnable);
        settingsHelper.checkbox("progressbar_use_calendar_color", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ProgressBarUseCalendarColor, Boolean.FALSE.toString())));

        // Runs after every preference is set, so the listener acts on the loaded enable state.
        getListener().updateDependentProgressSettings(progressBarEnable);
    }

    /**
     * Left empty, so nothing is put into the bundle; values are reloaded from storage.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
    }

}
