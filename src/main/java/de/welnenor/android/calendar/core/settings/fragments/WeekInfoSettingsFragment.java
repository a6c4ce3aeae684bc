/*
 * Shows and stores the week-information options of one widget: whether week events are shown, and
 * the color, bold flag, size and typeface of the week label. initSettings inflates the XML,
 * disables what the notification widget can't offer, then calls loadSettings, which fills the
 * controls from stored values and passes the show flag on to the listener.
 */
package de.welnenor.android.calendar.core.settings.fragments;

import android.os.Bundle;
import android.preference.Preference;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.settings.SettingsManager.LayoutElementSettings;
import de.welnenor.android.calendar.core.settings.identifier.GeneralLayoutElements;

public class WeekInfoSettingsFragment extends BasePreferenceFragment {

	@Override
	public void onSettingChanged(String key, Preference preference, Object newValue, boolean initialization) {
		// Only the font list is handled here: an empty WeekInformation settings object with just
		// the typeface set is saved and the list summary is updated. Every change, including this
		// one, then goes on to the base class.
		if (preference.getKey().equals("week_info_font")) {
			LayoutElementSettings settings = SettingsManager.createEmptySettings(GeneralLayoutElements.WeekInformation);
			settings.setTypeface(newValue.toString());
			SettingsManager.getInstance().save(preference.getContext(), appWidgetId, settings);
			settingsHelper.listWithValueAsSummary(key, newValue.toString());
		}
		super.onSettingChanged(key, preference, newValue, initialization);
	}


	@Override
	public void loadSettings() {
		// A missing stored value defaults to "true", so week events are shown until the user turns
		// them off.
		Boolean showWeekEvents = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowWeeksEvents, "true"));
		settingsHelper.checkbox("show_week_events", showWeekEvents);

		LayoutElementSettings setting = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.WeekInformation);
		settingsHelper.colorPicker("week_information_color", setting.fontColor());
		settingsHelper.checkbox("week_information_bold", setting.bold());
		settingsHelper.seekbar("week_information_size", setting.fontSizeUnscaled());
		settingsHelper.listWithValueAsSummary("week_info_font", setting.typeface());

		// Called after all controls are filled, with the same flag shown in the checkbox.
		getListener().updateWeekSettings(showWeekEvents);
	}

	@Override
	public void initSettings() {
		addPreferencesFromResource(R.xml.week_info_settings);

		// Runs before loadSettings, on the freshly inflated preferences.
		disableUnavailableFeaturesOfNotificationWidget();

		loadSettings();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

}
