/*
 * Shows and stores the event filter settings of one widget: two multiline term lists (one for
 * "contains" and one for exact matching), an on/off switch and two behaviour checkboxes.
 * initSettings inflates the preference XML, hides what notification widgets cannot use, then
 * loadSettings reads each value from SettingsManager for appWidgetId and passes it to
 * settingsHelper. Edits come back through onSettingChanged and onSettingCleared. These save the
 * value under the matching Settings key and rebuild the readable summary with getFilterSummary.
 * The enabled switch drives enableSettings, which greys out the dependent preferences while
 * filtering is off.
 */
package de.welnenor.android.calendar.settings.fragments;

import android.os.Bundle;
import android.preference.Preference;

import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.settings.Settings;
import de.welnenor.android.calendar.settings.SettingsManager;
import de.welnenor.android.calendar.utility.EventFilter;
import de.welnenor.android.calendar.utility.Utility;

import java.util.Set;

public class EventFilterFragment extends BasePreferenceFragment {

    @Override
    public void initSettings() {
        // Inflation has to come first, because the following calls look preferences up by key.
        addPreferencesFromResource(R.xml.event_filter_setings);

        disableUnavailableFeaturesOfNotificationWidget();

        loadSettings();
    }

    @Override
    public void loadSettings() {

        // The stored text is trimmed, so a single space saved by onSettingCleared reads back as
        // empty and produces the "no value" summary. The summary is built before the placeholder
        // below replaces an empty value, so the placeholder never shows in the summary.
        String eventFilterContains = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.EventFilterContains, "").trim();
        String filterSummary = getFilterSummary(eventFilterContains, EventFilter.FilterType.Contains);
        if (eventFilterContains == null || eventFilterContains.isEmpty()) {
            eventFilterContains = "\n\n\n\n ";// placeholder spanning five lines
        }
        settingsHelper.textMultiline("event_filter_contains", eventFilterContains, filterSummary);

        String eventFilterExactMatch = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.EventFilterExactMatch, "").trim();
        filterSummary = getFilterSummary(eventFilterExactMatch, EventFilter.FilterType.ExactMatch);
        if (eventFilterExactMatch == null || eventFilterExactMatch.isEmpty()) {
            eventFilterExactMatch = "\n\n\n\n ";// placeholder spanning five lines
        }
        settingsHelper.textMultiline("event_filter_exact_match", eventFilterExactMatch, filterSummary);

        // Boolean.valueOf yields true only for the text "true", ignoring case, so a missing or
        // garbled value counts as off.
        Boolean eventFilterEnabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.EventFilterEnabled, Boolean.FALSE.toString()));
        settingsHelper.checkbox("event_filter_enabled", eventFilterEnabled);
        // Applied after loading so that the dependent preferences match the stored switch state as
        // soon as the screen opens.
        enableSettings(eventFilterEnabled);

        Boolean eventFilterKeepInMonthCalendar = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.EventFilterKeepInMonthCalendar, Boolean.FALSE.toString()));
        settingsHelper.checkbox("event_filter_keep_in_monthcalendar", eventFilterKeepInMonthCalendar);

        // Unlike the other flags, this one defaults to true when nothing is stored.
        Boolean eventFilterDisableWhileNavigating = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.EventFilterDisableWhileNavigating, Boolean.TRUE.toString()));
        settingsHelper.checkbox("event_filter_disable_while_navigating", eventFilterDisableWhileNavigating);
    }

    /**
     * Left empty, so nothing is put into the bundle; loadSettings rebuilds the screen from the
     * stored settings instead.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onSettingChanged(String key, Preference p, Object newValue, boolean showToast) {

        // Keys here are the same ones loadSettings uses. The summary is built from the untrimmed
        // new text, whereas loadSettings trims the stored text before building it.
        if (p.getKey().equals("event_filter_contains")) {
            SettingsManager.getInstance().save(p.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.EventFilterContains, newValue.toString()));
            String filterSummary = getFilterSummary(newValue.toString(), EventFilter.FilterType.Contains);
            p.setSummary(filterSummary);
        } else if (p.getKey().equals("event_filter_exact_match")) {
            SettingsManager.getInstance().save(p.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.EventFilterExactMatch, newValue.toString()));
            String filterSummary = getFilterSummary(newValue.toString(), EventFilter.FilterType.ExactMatch);
            p.setSummary(filterSummary);
        } else if (p.getKey().equals("event_filter_enabled")) {
            SettingsManager.getInstance().save(p.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.EventFilterEnabled, newValue.toString()));
            // For a checkbox, newValue.toString() is "true" or "false", so the same text is both
            // saved and used to toggle the dependent preferences.
            enableSettings(Boolean.valueOf(newValue.toString()));
        } else if (p.getKey().equals("event_filter_keep_in_monthcalendar")) {
            SettingsManager.getInstance().save(p.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.EventFilterKeepInMonthCalendar, newValue.toString()));
        } else if (p.getKey().equals("event_filter_disable_while_navigating")) {
            SettingsManager.getInstance().save(p.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.EventFilterDisableWhileNavigating, newValue.toString()));
        }
        // The base handler is always called with showToast set to false, whatever the caller
        // passed.
        super.onSettingChanged(key, p, newValue, false);
    }

    @Override
    public boolean onSettingCleared(String key, Preference p, Object info) {

        if (p.getKey().equals("event_filter_contains")) {
            // A single space is stored rather than an empty string; loadSettings trims it back to
            // empty. Its summary is built from "" directly.
            SettingsManager.getInstance().save(p.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.EventFilterContains, " "));
            String filterSummary = getFilterSummary("", EventFilter.FilterType.Contains);
            p.setSummary(filterSummary);
        } else if (p.getKey().equals("event_filter_exact_match")) {
            SettingsManager.getInstance().save(p.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.EventFilterExactMatch, " "));
            String filterSummary = getFilterSummary("", EventFilter.FilterType.ExactMatch);
            p.setSummary(filterSummary);
        }
        // Always reports the clear as handled, even for keys that match neither branch.
        return true;
    }

    /**
     * Builds the summary text. Example: with Contains and the text "Work\nGym\nDoctor", the text
     * is lowercased and split on newlines into a set. The items are quoted and joined with ", ",
     * except that the last one is preceded by the general_or text, giving the format line, a
     * newline, then "work", "gym" or "doctor" in the set's iteration order. ExactMatch uses the
     * equal strings and general_and instead. With empty text, the "no value" string is returned.
     */
    private String getFilterSummary(String filter, EventFilter.FilterType type) {

        String result = context.getString(R.string.preference_filter_summary_for_containing_filter_no_value);
        if (type == EventFilter.FilterType.ExactMatch) {
            result = context.getString(R.string.preference_filter_summary_for_equal_no_value);
        }

        String itemFormat = context.getString(R.string.preference_filter_summary_for_containing_filter);
        if (type == EventFilter.FilterType.ExactMatch) {
            itemFormat = context.getString(R.string.preference_filter_summary_for_equal);
        }

        if (result != null) {
            if (!filter.isEmpty()) {
                String list = "";
                String last = " " + context.getString(R.string.general_or) + " ";
                if (type == EventFilter.FilterType.ExactMatch) {
                    last = " " + context.getString(R.string.general_and) + " ";
                }
                // Lowercasing happens before splitting, so the summary always shows the terms in
                // lower case.
                filter = filter.toLowerCase();
                Set<String> items = Utility.stringToSet(filter, "", "\n");
                // If the split yields no items, result keeps the "no value" text.
                if (items.size() > 0) {
                    int count = 0;
                    for (String i : items) {
                        count++;
                        if (list.length() > 0) {
                            String separator = ", ";
                            // The last-item separator is used only when count reaches the set
                            // size. A single item takes the else branch only and gets no separator
                            // at all.
                            if (count == items.size()) {
                                separator = last;
                            }
                            list += separator + "\"" + i + "\"";
                        } else {
                            list += "\"" + i + "\"";
                        }
                    }
                    result = itemFormat + "\n" + list;
                }
            }
        }
        return result;
    }

    /**
     * The switch preference itself is not in this list, so it stays usable while everything it
     * controls is disabled. Keys that are not present are skipped.
     */
    private void enableSettings(boolean enable) {

        Preference p = findPreference("event_filter_contains");
        if (p != null) {
            p.setEnabled(enable);
        }
        p = findPreference("event_filter_exact_match");
        if (p != null) {
            p.setEnabled(enable);
        }
        p = findPreference("filter_hint");
        if (p != null) {
            p.setEnabled(enable);
        }
        p = findPreference("event_filter_keep_in_monthcalendar");
        if (p != null) {
            p.setEnabled(enable);
        }
        p = findPreference("event_filter_disable_while_navigating");
        if (p != null) {
            p.setEnabled(enable);
        }
    }
}
