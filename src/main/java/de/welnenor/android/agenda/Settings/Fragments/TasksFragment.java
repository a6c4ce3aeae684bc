/*
 * Builds the per-widget task settings screen: it loads stored values, fills the account and
 * task-list pickers, and enables the dependent entries only when tasks are on and at least one
 * account is chosen. loadSettings does the first setup. onSettingChanged repeats parts of it when
 * the accounts, the enable switch or the sync interval change. Syncs started through taskAccessor
 * report back to onTaskCompleted, which refreshes the task lists and marks the settings as
 * changed. Without a task subscription the enable switch is forced off and the tasks_enabled entry
 * is handed to removePlaceholderPreferences; a pro version lacking its subscription also gets a
 * purchase offer there.
 */
package de.welnenor.android.agenda.Settings.Fragments;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.widget.Toast;

import de.welnenor.android.agenda.Constants;
import de.welnenor.android.agenda.Purchase.InAppProduct;
import de.welnenor.android.agenda.Purchase.InAppPurchaseManager;
import de.welnenor.android.agenda.Purchase.PurchaseCallback;
import de.welnenor.android.agenda.R;
import de.welnenor.android.agenda.Settings.CustomMultiSelectPreference;
import de.welnenor.android.agenda.Settings.MultiSelectAdapter;
import de.welnenor.android.agenda.Settings.MultiSelectValue;
import de.welnenor.android.agenda.Settings.Settings;
import de.welnenor.android.agenda.SettingsActivity;
import de.welnenor.android.agenda.SettingsManager;
import de.welnenor.android.agenda.Tasks.AsyncTaskBase;
import de.welnenor.android.agenda.Tasks.AsyncTaskCallback;
import de.welnenor.android.agenda.Tasks.TaskAccessor;
import de.welnenor.android.agenda.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TasksFragment extends BasePreferenceFragment implements AsyncTaskCallback {

    /**
     * Used by the sync button, by account changes, by access grants and by task-list completion;
     * most calls pass this fragment so their results reach onTaskCompleted.
     */
    TaskAccessor taskAccessor;

    public TasksFragment() {
        taskAccessor = new TaskAccessor(context);
    }

    /**
     * Reads the flag from storage rather than from the checkbox, defaulting to
     * Constants.TASKS_ENABLED; Boolean.valueOf gives false for any string other than "true"
     * (ignoring case).
     */
    private void setupDependentSettings() {
        Boolean taskEnabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TasksEnabled, String.valueOf(Constants.TASKS_ENABLED)));
        setupDependentSettings(taskEnabled.booleanValue());
    }

    private void setupDependentSettings(boolean isTaskEnabled) {
        String prefAccounts = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TasksAccounts, "");

        // Stored accounts are parsed and resolved to names; if this yields an empty set, the
        // dependent entries stay disabled even while tasks are on.
        Set<String> prefAccountsSet = Utility.stringToSet(prefAccounts, "-1");
        prefAccountsSet = Utility.resolveAccountNames(context, prefAccountsSet);

        // Each of these needs both the flag and a chosen account, so with tasks on and no account
        // all five are disabled while tasks_accounts below stays enabled, letting the user pick
        // one.
        for (String id : Arrays.asList("tasks_source_color", "tasks_sync_interval", "tasks_lists", "sync_tasks", "add_event_action")) {
            Preference preference = findPreference(id);
            if (null != preference ){
                preference.setEnabled(isTaskEnabled && !prefAccountsSet.isEmpty());
            }
        }
        Preference preference = findPreference("tasks_accounts");
        if (null != preference ){
            preference.setEnabled(isTaskEnabled);
        }
    }

    private void setupSyncSummary() {
        ListPreference prefSyncInterval = (ListPreference) findPreference("tasks_sync_interval");
        if (prefSyncInterval != null) {
            // Integer.valueOf throws NumberFormatException if the selected value is not numeric.
            int interval = Integer.valueOf(prefSyncInterval.getValue());

            //Update UI
            if (interval > 0) {
                prefSyncInterval.setSummary(prefSyncInterval.getContext().getString(R.string.preference_sync_interval_prefix) +
                                            " " + prefSyncInterval.getEntry());
            } else {
                prefSyncInterval.setSummary(prefSyncInterval.getEntry());
            }
            // Appends the info text in parentheses on a new line, so an entry E yields "<prefix>
            // E\n(<info>)".
            prefSyncInterval.setSummary(prefSyncInterval.getSummary() + "\n" + "(" + prefSyncInterval.getContext().getString(R.string.preference_sync_interval_info) + ")");
        }
    }

    /**
     * Re-reads both strings from storage so the picker reflects the saved state after a sync or a
     * button press.
     */
    private void setupTaskLists() {

        String prefAccounts = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TasksAccounts, "");
        String prefTasks = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TasksLists, "");

        setupTaskLists(prefAccounts, prefTasks);
    }

    private void setupTaskLists(String prefAccounts, String prefTaskLists) {
        CustomMultiSelectPreference prefListSelection = (CustomMultiSelectPreference) findPreference("tasks_lists");

        // Returns quietly when the loaded layout has no tasks_lists entry.
        if (prefListSelection == null) {
            return;
        }
        settingsHelper.preference("tasks_lists");
        Activity activity = this.getActivity();

        List<String> accountsList = new ArrayList<String>();
        Set<String> accounts = Utility.stringToSet(prefAccounts, "-1");
        Set<String> resolvedAccounts = Utility.resolveAccountNames(activity, accounts);
        accountsList.addAll(resolvedAccounts);

        // Only lists belonging to the resolved accounts are offered.
        List<MultiSelectValue> taskListsAll = taskAccessor.getTaskLists(activity, accountsList);
        prefListSelection.setAvailableValues(taskListsAll);

        Set<String> taskLists = new HashSet<String>();
        taskLists.addAll(Utility.stringToSet(prefTaskLists, "-1"));
        // If the stored selection parses to nothing, every available list is selected, so with
        // three lists available and no saved choice all three keys are checked.
        if (!taskLists.isEmpty()) {
            prefListSelection.setValues(taskLists);
        } else {
            for (MultiSelectValue ms : taskListsAll) {
                taskLists.add(ms.getKey());
            }
            prefListSelection.setValues(taskLists);
        }

        // Built after setValues, so the selected items it receives for the check states match the
        // selection set just above.
        MultiSelectAdapter<MultiSelectValue> adapter = new MultiSelectAdapter<MultiSelectValue>(activity,
                R.layout.preference_multi_select_listview_listitem, //Preference Layout
                R.id.text1, //Preference-CheckedTextView id; May be null if resource is TextView
                taskListsAll,
                prefListSelection.getSelectedItems());
        prefListSelection.setAdapter(adapter);
        prefListSelection.setSummary(prefListSelection.getSummary());
    }

    @Override
    public void initSettings() {
        // The XML must be inflated before loadSettings, which finds every preference by key.
        addPreferencesFromResource(R.xml.tasks_settings);
        loadSettings();
    }

    @Override
    public void loadSettings() {
        //Load settings values
        String prefAddAction = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AddEventAction, "0");
        Boolean taskEnabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TasksEnabled, String.valueOf(Constants.TASKS_ENABLED)));
        String prefAccounts = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TasksAccounts, "");
        String prefTasks = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TasksLists, "");
        // The sync interval is read from Constants.GENERAL_SETTINGS rather than from this widget's
        // settings, so it is shared by all widgets.
        String prefTaskSyncInterval = SettingsManager.getInstance().loadSetting(context, Constants.GENERAL_SETTINGS, Settings.TasksSyncInterval, String.valueOf(Constants.TASKS_SYNC_INTERVAL));
        Integer prefSourceColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TasksSourceColor, String.valueOf(Constants.CONTACT_EVENTS_SOURCE_COLOR)));

        // Without a task subscription taskEnabled is forced to false here, whatever is stored; the
        // stored value itself is not rewritten in this method.
        boolean hasSubscription = Utility.hasTaskSubscription(getActivity());
        if (!hasSubscription) {
            taskEnabled = false;

            // A pro version lacking its pro subscription gets a message and a click handler that
            // starts a one-year task subscription purchase; otherwise the placeholder is removed
            // with neither.
            boolean isProVersionWithInvalidSubscription = Utility.isProVersion(context, appWidgetId) && !Utility.hasProSubscription(context);
            if (isProVersionWithInvalidSubscription) {
                PreferenceGroup category = (PreferenceGroup) findPreference("task_settings");
                Preference placeholder = findPreference("tasks_enabled");

                removePlaceholderPreferences(category, placeholder, false, new Integer(R.string.general_google_tasks_subscription_required),
                        new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {

                                InAppPurchaseManager inAppPurchaseManager = new InAppPurchaseManager();
                                inAppPurchaseManager.requestPurchase(
                                        getActivity(),
                                        InAppProduct.TaskSubscriptionOneYear,
                                        new PurchaseCallback() {
                                            @Override
                                            public void callback(int requestCode, int resultCode) {
                                                // On a result code of 1 the settings cache is
                                                // cleared and the app is restarted for this widget,
                                                // so the new subscription state is read afresh; any
                                                // other code does nothing.
                                                if (resultCode == 1) {
                                                    SettingsManager.getInstance().clearSettingsCache();
                                                    Utility.restartApp(getActivity(), SettingsActivity.class, appWidgetId);
                                                }
                                            }

                                            @Override
                                            public void callback(int requestCode, String receipt) {
                                            }
                                        });
                                // Returning false leaves the click unconsumed, so the default
                                // preference handling still runs.
                                return false;
                            }
                        });


            } else {
                PreferenceGroup category = (PreferenceGroup) findPreference("task_settings");
                Preference placeholder = findPreference("tasks_enabled");
                removePlaceholderPreferences(category, placeholder, false);
            }
        }
        // Uses the possibly forced flag, so without a subscription every dependent entry is
        // disabled.
        setupDependentSettings(taskEnabled);
        settingsHelper.listWithValueAsSummary("add_event_action", prefAddAction);
        settingsHelper.colorPicker("tasks_source_color", prefSourceColor);
        settingsHelper.list("tasks_sync_interval", prefTaskSyncInterval);

        setupSyncSummary();

        //Enable or disable listed settings
        settingsHelper.checkbox("tasks_enabled", taskEnabled);
        getListener().setupContactEventsProperties(taskEnabled);

        settingsHelper.preference("tasks_accounts");
        MultiSelectListPreference prefAccountSelection = (MultiSelectListPreference) findPreference("tasks_accounts");
        if (null != prefAccountSelection) {
            // Fills the entries with the device's Google accounts and checks the stored ones.
            setAccountListPreferenceData(prefAccountSelection, prefAccounts);
            Set<String> values = prefAccountSelection.getValues();
            // The -1 and -2 entries are removed before the values are joined into the summary.
            values.remove("-1");
            values.remove("-2");
            prefAccountSelection.setSummary(Utility.setToString(values, ""));
        }

        Preference sync_tasks = findPreference("sync_tasks");
        if (sync_tasks != null) {
            sync_tasks.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Refreshes the lists from the stored values first, then syncs every widget
                    // instance; the toast appears at once while the sync runs in the background.
                    setupTaskLists();
                    taskAccessor.syncTasks(getActivity(), TasksFragment.this, Utility.getAllWidgetInstanceIds(context, true));
                    Toast.makeText(getActivity(), getActivity().getString(R.string.message_sync_task_data_started), Toast.LENGTH_LONG).show();
                    return false;
                }
            });
        }


        // Task lists are set up last, after the account picker has been filled.
        setupTaskLists(prefAccounts, prefTasks);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a granted access request (RESULT_OK) syncs this widget and marks the settings
        // changed; any other result is ignored.
        if (requestCode == TaskAccessor.REQUEST_TASK_ACCESS) {
            if (resultCode == Activity.RESULT_OK) {
                taskAccessor.syncTasks(getActivity(), this, new int[]{appWidgetId});
                setSettingsChanged(true);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onSettingChanged(String this_key, Preference prefElem, Object newVal, boolean isGeneralSetting) {
        // An account change re-evaluates the dependent entries, clears this widget's settings and
        // syncs it; the base handling runs only after each branch.
        if (prefElem.getKey().equals("tasks_accounts")) {
            setupDependentSettings();

            //Clear the widget's settings when accounts change.
            SettingsManager.getInstance().clearSettings(appWidgetId);
            taskAccessor.syncTasks(getActivity(), this, new int[]{appWidgetId});
        } else if (prefElem.getKey().equals("tasks_enabled")) {
            setupDependentSettings();
        } else if (prefElem.getKey().equals("tasks_sync_interval")) {
            setupSyncSummary();
        }
        super.onSettingChanged(this_key, prefElem, newVal, isGeneralSetting);
    }

    @Override
    public void onTaskCompleted(AsyncTaskBase.TASK_TYPE taskType, AsyncTaskBase.TASK_RESULT taskResult) {
        // Two stages: a successful task-list sync refreshes the picker and starts a data sync for
        // this widget without this fragment as callback; a successful data sync refreshes again
        // and shows a toast. Failed results are ignored.
        if (taskType == AsyncTaskBase.TASK_TYPE.SYNC_TASKLISTS && taskResult == AsyncTaskBase.TASK_RESULT.OK) {
            setupTaskLists();
            taskAccessor.syncTasks(getActivity(), new int[]{appWidgetId});
            setSettingsChanged(true);
        } else if (taskType == AsyncTaskBase.TASK_TYPE.SYNC_TASK_DATA && taskResult == AsyncTaskBase.TASK_RESULT.OK) {
            setupTaskLists();
            setSettingsChanged(true);
            Toast.makeText(getActivity(), getActivity().getString(R.string.message_sync_task_data_completed), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Entries and entry values are both the account names, so the stored selection must resolve to
     * names to match them.
     */
    protected void setAccountListPreferenceData(MultiSelectListPreference list, String prefAccounts) {
        Activity activity = this.getActivity();

        Account[] accounts = Utility.getGoogleAccounts(activity);
        List<String> accountList = new ArrayList<String>();
        for (Account a : accounts) {
            accountList.add(a.name);
        }

        // The null check comes after the accounts are fetched, so the lookup runs even when there
        // is no list to fill.
        if (null == list) return;

        // The stored string is parsed with -2 here, unlike the -1 used elsewhere, and then
        // resolved to names.
        Set<String> accountsSet = Utility.stringToSet(prefAccounts, "-2");
        Set<String> resolvedAccountsSet = Utility.resolveAccountNames(activity, accountsSet);

        CharSequence[] entries = accountList.toArray(new CharSequence[accountList.size()]);
        CharSequence[] entryValues = accountList.toArray(new CharSequence[accountList.size()]);

        list.setEntries(entries);
        list.setEntryValues(entryValues);
        list.setValues(resolvedAccountsSet);
    }

}
