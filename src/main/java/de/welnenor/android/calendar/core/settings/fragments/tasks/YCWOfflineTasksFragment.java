/*
 * Configures the shared tasks screen for a provider that lives only on the device. prepare points
 * the base class at this provider's enabled setting, and loadSettings removes the account, list
 * and sync rows. The account methods all report the provider name, so the base class reads the
 * single local list stored under that name. Enabling stores the flag and creates that list before
 * the dependent settings are switched on.
 */
package de.welnenor.android.calendar.core.settings.fragments.tasks;

import android.content.Context;
import android.preference.Preference;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.database.TaskContract;
import de.welnenor.android.calendar.core.settings.MultiSelectValue;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.settings.SettingsManager.SimpleSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Tasks kept on this device only, in one list named after the app. Nothing is synced.
 */
public class YCWOfflineTasksFragment extends TasksFragment {

    /**
     * Its string form serves as the account name throughout this class and is passed to
     * persistTaskList.
     */
    private static final TaskContract.TASK_PROVIDER provider = TaskContract.TASK_PROVIDER.YOUR_CALENDAR_WIDGET_OFFLINE;

    @Override
    protected void prepare() {
        taskEnabledSummary = getString(R.string.general_ycw_offline_tasks_enable_summary);
        // Unlike the Google screen, super.prepare is not called; the summary and these settings
        // are all this screen sets.
        tasksEnabledSetting = Settings.TasksEnabledYCWOffline;
        // The one list is always shown, so there is no list choice to store.
        tasksListSetting = null;
    }

    @Override
    public void loadSettings() {
        // The base class adds the rows first; the removals must come after, or there would be
        // nothing to remove.
        super.loadSettings();
        // Without a server there is no account, list choice or sync.
        for (String key : Arrays.asList("tasks_accounts", "tasks_lists", "sync_tasks", "tasks_sync_interval", "tasks_sync_button_show")) {
            Preference preference = findPreference(key);
            // The null checks skip keys that are absent, so running loadSettings again on the same
            // screen does no harm.
            if (preference != null && preference.getParent() != null)
                preference.getParent().removePreference(preference);
        }
    }

    @Override
    protected void tasksEnableChanged(Context context, Boolean newValue) {
        // The flag is stored at once in both directions, since there is no sign-in here that could
        // fail.
        SettingsManager.getInstance().save(context, appWidgetId, new SimpleSetting(tasksEnabledSetting, newValue.toString()));
        if (newValue) {
            // The widget reads the list named after the app (WidgetInstanceSettings), and new
            // tasks are added to it, so it has to be stored before the first task.
            String listName = context.getString(R.string.app_name);
            TaskContract.persistTaskList(context, provider.toString(), provider.toString(), listName, listName);
        }
        // Passes the requested state straight through, which matches
        // canEnableDependentTaskSettings returning its argument.
        setupDependentSettings(newValue);
    }

    @Override
    protected boolean canSyncTasks() {
        // Local tasks have no server to sync with.
        return false;
    }

    @Override
    protected List<? extends MultiSelectValue> getTasksLists(Context context) {
        // The list is stored under the provider name as its account.
        return taskAccessor.getTaskLists(context, new ArrayList<>(Arrays.asList(provider.toString())));
    }

    @Override
    String getSelectedAccountsString() {
        // Agrees with getSelectedAccounts and getAvailableAccounts: each yields only the provider
        // name.
        return provider.toString();
    }

    @Override
    Set<String> getSelectedAccounts() {
        // A new set on every call, so a caller may change it without affecting this fragment.
        Set<String> selectedAccounts = new HashSet<>();
        selectedAccounts.add(getSelectedAccountsString());
        return selectedAccounts;
    }

    @Override
    protected List<String> getAvailableAccounts(Context context) {
        List<String> accountnames = new ArrayList<>();
        accountnames.add(provider.toString());
        return accountnames;
    }

    @Override
    protected boolean canEnableDependentTaskSettings(boolean enable) {
        // Dependent task settings simply follow the requested state.
        return enable;
    }

}
