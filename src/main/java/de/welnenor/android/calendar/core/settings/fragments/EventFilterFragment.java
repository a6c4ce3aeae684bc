/*
 * Shows and stores one widget's event filter settings: two multiline lists of filter words
 * (contains and exact match), an enable switch and two option checkboxes. loadSettings reads each
 * value through SettingsManager and puts it into the inflated preferences, so initSettings must
 * inflate the XML before calling it. Edits arrive in onSettingChanged, which saves the new value,
 * rebuilds the list's summary with getFilterSummary and, for the enable switch, turns the
 * dependent preferences on or off through enableSettings.
 */
package de.welnenor.android.calendar.core.settings.fragments;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.utility.EventFilter;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.Set;

public class EventFilterFragment extends BasePreferenceFragment {

	@Override
	public void loadSettings() {
        String filterContains = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.EventFilterContains, "").trim();
		String summaryContains = getFilterSummary(filterContains, EventFilter.FilterType.Contains);
		// The summary is built from the trimmed value before this substitution, so an empty filter
		// still shows the no-value summary while the multiline field receives four newlines and a
		// space instead of an empty string.
		if (filterContains == null || filterContains.isEmpty()) filterContains = "\n\n\n\n ";
		settingsHelper.textMultiline("event_filter_contains", filterContains, summaryContains);

        String filterExactMatch = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.EventFilterExactMatch, "").trim();
		String summaryExactMatch = getFilterSummary(filterExactMatch, EventFilter.FilterType.ExactMatch);
		if (filterExactMatch == null || filterExactMatch.isEmpty()) filterExactMatch = "\n\n\n\n ";
		settingsHelper.textMultiline("event_filter_exact_match", filterExactMatch, summaryExactMatch);

		Boolean eventFilterEnabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.EventFilterEnabled, "false"));
		settingsHelper.checkbox("event_filter_enabled", eventFilterEnabled);
		// Dependent preferences follow the stored enable flag from the first load, not only after
		// the switch is toggled.
		enableSettings(eventFilterEnabled);
		
		Boolean eventFilterKeepMonthCalendar = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.EventFilterKeepInMonthCalendar, "false"));
		settingsHelper.checkbox("event_filter_keep_in_monthcalendar", eventFilterKeepMonthCalendar);

		Boolean eventFilterDisableFilterWhileNavigating = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.EventFilterDisableWhileNavigating, "true"));
		settingsHelper.checkbox("event_filter_disable_while_navigating", eventFilterDisableFilterWhileNavigating);
	}

	/**
	 * Builds a filter list's summary: the no-value text when the filter is empty, otherwise a
	 * header line followed by the lowercased entries, each in quotes. Utility.stringToSet splits
	 * the entries on newlines. All but the last are joined with commas, and the last is joined
	 * with the localized or (contains) or and (exact match). Example: lines Work, Gym, Doctor as a
	 * contains filter give the header and then "work", "gym" or "doctor", in the set's iteration
	 * order.
	 */
	private String getFilterSummary(String filter, EventFilter.FilterType filterType) {
		String result = context.getString(R.string.preference_filter_summary_for_containing_filter_no_value);
		if (filterType == EventFilter.FilterType.ExactMatch)
			result = context.getString(R.string.preference_filter_summary_for_equal_no_value);
		String text = context.getString(R.string.preference_filter_summary_for_containing_filter);
		if (filterType == EventFilter.FilterType.ExactMatch)
			text = context.getString(R.string.preference_filter_summary_for_equal);
		if (result == null || filter.isEmpty())
			return result;

		String s = " " + context.getString(R.string.general_or) + " ";
		if (filterType == EventFilter.FilterType.ExactMatch)
			s = " " + context.getString(R.string.general_and) + " ";

		String textFixed = filter.toLowerCase();
		String quoted = "";
		Set<String> set = Utility.stringToSet(textFixed, "", "\n");
		if (set.size() > 0) {
			int i = 0;
			for (String t : set) {
				i++;
				// The counter i reaches set.size() only on the last entry, so with three entries
				// the second is preceded by a comma and the third by the or/and word.
				if (quoted.length() > 0) {
					quoted += (i == set.size() ? s : ", ") + "\"" + t + "\"";
				} else {
					quoted += "\"" + t + "\"";
				}
			}
			return text + "\n" + quoted;
		}
		// Reached when splitting produced no entries.
		return result;
	}

	@Override
	public void initSettings() {
		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.event_filter_setings);		
		// Runs after inflation and before loadSettings, so values are loaded only into the
		// preferences left afterwards.
		disableUnavailableFeaturesOfNotificationWidget();
		loadSettings();
	}

	/**
	 * Enables or disables both filter lists, the hint and the two option checkboxes together; the
	 * enable checkbox itself stays usable, and preferences not found are skipped.
	 */
	private void enableSettings(boolean enabled) {
		Preference p = findPreference("event_filter_contains");
		if (p != null)
			p.setEnabled(enabled);
		p = findPreference("event_filter_exact_match");
		if (p != null)
			p.setEnabled(enabled);
		p = findPreference("filter_hint");
		if (p != null)
			p.setEnabled(enabled);
		p = findPreference("event_filter_keep_in_monthcalendar");
		if (p != null)
			p.setEnabled(enabled);
		p = findPreference("event_filter_disable_while_navigating");
		if (p != null)
			p.setEnabled(enabled);
	}

    @Override
	public void onSettingChanged(String string, Preference preference, Object o, boolean previewsEnabledForCalendar) {
		String key = preference.getKey();
		Context context = preference.getContext();
		// Each known key is persisted immediately with the raw new value; filter lists also
		// refresh their summary, built from the untrimmed value.
		if (key.equals("event_filter_contains")) {
            SettingsManager.getInstance().save(context, appWidgetId, new SettingsManager.SimpleSetting(Settings.EventFilterContains, o.toString()));
			preference.setSummary(getFilterSummary(o.toString(), EventFilter.FilterType.Contains));
		} else if (key.equals("event_filter_exact_match")) {
            SettingsManager.getInstance().save(context, appWidgetId, new SettingsManager.SimpleSetting(Settings.EventFilterExactMatch, o.toString()));
			preference.setSummary(getFilterSummary(o.toString(), EventFilter.FilterType.ExactMatch));
		} else if (key.equals("event_filter_enabled")) {
            SettingsManager.getInstance().save(context, appWidgetId, new SettingsManager.SimpleSetting(Settings.EventFilterEnabled, o.toString()));
			enableSettings(Boolean.valueOf(o.toString()));
		} else if (key.equals("event_filter_keep_in_monthcalendar")) {
            SettingsManager.getInstance().save(context, appWidgetId, new SettingsManager.SimpleSetting(Settings.EventFilterKeepInMonthCalendar, o.toString()));
		} else if (key.equals("event_filter_disable_while_navigating")) {
            SettingsManager.getInstance().save(context, appWidgetId, new SettingsManager.SimpleSetting(Settings.EventFilterDisableWhileNavigating, o.toString()));
		}
		// The base handler always receives false for previewsEnabledForCalendar, whatever the
		// caller passed.
		super.onSettingChanged(string, preference, o, false);
	}

	@Override
	public boolean onSettingCleared(String string, Preference preference, Object o) {
		String key = preference.getKey();
		Context context = preference.getContext();
		if (key.equals("event_filter_contains")) {
            // A single space rather than an empty string is stored; loadSettings trims it, so the
            // next load treats the filter as empty.
            SettingsManager.getInstance().save(context, appWidgetId, new SettingsManager.SimpleSetting(Settings.EventFilterContains, " "));
			preference.setSummary(getFilterSummary("", EventFilter.FilterType.Contains));
		} else if (key.equals("event_filter_exact_match")) {
            SettingsManager.getInstance().save(context, appWidgetId, new SettingsManager.SimpleSetting(Settings.EventFilterExactMatch, " "));
			preference.setSummary(getFilterSummary("", EventFilter.FilterType.ExactMatch));
		}
		// Returns true for every key, including ones this fragment does not handle.
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Intentionally left empty
	}
}
