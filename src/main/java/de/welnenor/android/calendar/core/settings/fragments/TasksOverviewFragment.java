/*
 * Builds a settings page that links to one screen per task provider and labels each link with
 * whether that provider is on for the current widget. initSettings inflates the XML once;
 * loadSettings wires the clicks and the summaries and runs again on every resume.
 */
package de.welnenor.android.calendar.core.settings.fragments;

import android.preference.Preference;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.settings.fragments.tasks.GoogleTasksFragment;
import de.welnenor.android.calendar.core.settings.fragments.tasks.MicrosoftTasksFragment;
import de.welnenor.android.calendar.core.settings.fragments.tasks.YCWOfflineTasksFragment;
import de.welnenor.android.calendar.core.settings.fragments.tasks.YCWTasksFragment;
import de.welnenor.android.calendar.core.utility.Constants;

/**
 * Gateway page to the settings of each task provider
 */
public class TasksOverviewFragment extends BasePreferenceFragment {

    @Override
    public void initSettings() {
        // The XML must be added before loadSettings, which looks up the preferences by key.
        addPreferencesFromResource(R.xml.tasks_overview_settings);
        loadSettings();
    }

    @Override
    public void loadSettings() {
        // click listeners
        addOpenFragmentListener("tasks_google_screen", GoogleTasksFragment.class);
        // Each key ties a preference in tasks_overview_settings to its provider's fragment class
        // and, further below, to that provider's enabled setting.
        addOpenFragmentListener("tasks_microsoft_screen", MicrosoftTasksFragment.class);
        addOpenFragmentListener("tasks_ycw_screen", YCWTasksFragment.class);
        addOpenFragmentListener("tasks_ycw_offline_screen", YCWOfflineTasksFragment.class);

        // Each provider has its own enabled setting, so the four summaries are independent of one
        // another.
        setupProviderSummary("tasks_google_screen", Settings.TasksEnabled);
        setupProviderSummary("tasks_microsoft_screen", Settings.TasksEnabledMicrosoft);
        setupProviderSummary("tasks_ycw_screen", Settings.TasksEnabledYCW);
        setupProviderSummary("tasks_ycw_offline_screen", Settings.TasksEnabledYCWOffline);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A provider may have been switched on or off on its own screen meanwhile.
        loadSettings();
    }

    /**
     * Shows whether the provider is enabled for this widget. An unset flag falls back to
     * Constants.TASKS_ENABLED.
     */
    private void setupProviderSummary(String key, Settings tasksEnabledSetting) {
        Preference preference = findPreference(key);
        // A key missing from the XML leaves nothing to label, so that row is skipped instead of
        // failing.
        if (preference == null)
            return;
        // The flag is stored as text, and Boolean.valueOf returns true only for "true" in any
        // letter case; any other stored text, such as "yes", reads as disabled.
        boolean enabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, tasksEnabledSetting, String.valueOf(Constants.TASKS_ENABLED)));
        preference.setSummary(context.getString(enabled ? R.string.general_tasks_provider_enabled : R.string.general_tasks_provider_disabled));
    }
}
