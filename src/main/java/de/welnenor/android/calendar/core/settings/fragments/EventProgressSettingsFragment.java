/*
 * Loads a widget's progress bar settings into its preferences. The enable flag and the
 * calendar-color option come from simple settings. The bar height and its two colors come from the
 * ProgressBar layout element: the height is stored in its unscaled font size, the colors in its
 * font and background colors. After filling them, loadSettings passes the enable flag to the
 * listener's updateDependentProgressSettings. initSettings inflates the XML first, because
 * loadSettings looks preferences up by key.
 */
package de.welnenor.android.calendar.core.settings.fragments;

import android.os.Bundle;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.settings.identifier.GeneralLayoutElements;

public class EventProgressSettingsFragment extends BasePreferenceFragment {

	@Override
	public void loadSettings() {
		Boolean enabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ProgressBarEnable, "false"));
		SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.ProgressBar);            
	    settingsHelper.seekbar("progressbar_height", layoutElementSettings.fontSizeUnscaled());
        settingsHelper.colorPicker("preference_progress_color", layoutElementSettings.fontColor());
        settingsHelper.colorPicker("preference_progress_backgroundcolor", layoutElementSettings.backgroundColor());
		
	    settingsHelper.checkbox("progressbar_enable", enabled);            
	    settingsHelper.checkbox("progressbar_use_calendar_color", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ProgressBarUseCalendarColor, "false")));
	    getListener().updateDependentProgressSettings(enabled);
	}

	@Override
	public void initSettings() {
		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.event_progress_settings);		
		disableUnavailableFeaturesOfNotificationWidget();
		loadSettings();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Intentionally left empty
	}
}
