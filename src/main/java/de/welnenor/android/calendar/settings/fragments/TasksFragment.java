/*
 * Builds the per-widget task settings screen. loadSettings copies stored values into the
 * preferences, and the same enable rules are re-run whenever the enabled flag or accounts change.
 * onSettingChanged writes some values back directly, and an account change clears the widget's
 * settings and starts a sync. Sync results arrive through onTaskCompleted, which rebuilds the task
 * list picker and marks the settings as changed. Without task access, loadSettings treats tasks as
 * off and replaces the section with a placeholder, which in the pro version without a subscription
 * starts a purchase when clicked.
 */
package de.welnenor.android.calendar.settings.fragments;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.widget.Toast;

import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.activities.SettingsActivity;
import de.welnenor.android.calendar.googletasks.AsyncTaskBase;
import de.welnenor.android.calendar.googletasks.AsyncTaskCallback;
import de.welnenor.android.calendar.googletasks.PreferenceLoadAppListAsyncTask;
import de.welnenor.android.calendar.googletasks.TaskAccessor;
import de.welnenor.android.calendar.preferences.CustomMultiSelectPreference;
import de.welnenor.android.calendar.purchase.InAppProduct;
import de.welnenor.android.calendar.purchase.InAppPurchaseManager;
import de.welnenor.android.calendar.purchase.PurchaseCallback;
import de.welnenor.android.calendar.settings.MultiSelectAdapter;
import de.welnenor.android.calendar.settings.MultiSelectValue;
import de.welnenor.android.calendar.settings.Settings;
import de.welnenor.android.calendar.settings.SettingsManager;
import de.welnenor.android.calendar.utility.Constants;
import de.welnenor.android.calendar.utility.Utility;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TasksFragment extends BasePreferenceFragment implements AsyncTaskCallback {

    /**
     * Shared by the task list lookup and every sync this fragment starts, whether from a click, an
     * account change, an access grant or a completed task list sync.
     */
    TaskAccessor taskAccessor = new TaskAccessor(context);

    private void setupDependentSettings() {
        // Reads the stored flag rather than the preference value, with Constants.TASKS_ENABLED as
        // the default when nothing is stored.
        Boolean tasksEnabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TasksEnabled, String.valueOf(Constants.TASKS_ENABLED)));
        setupDependentSettings(tasksEnabled);
    }

    /**
     * Every listed key is enabled only when tasks are enabled and at least one account name
     * resolves, while the account picker follows the enabled flag alone so an account can be
     * chosen first. For example, with tasks enabled and an empty stored account string, all nine
     * keys are disabled but "tasks_accounts" stays enabled.
     */
    private void setupDependentSettings(boolean tasksEnabled) {
        Set<String> accoutNames = Utility.resolveAccountNames(context, Utility.stringToSet(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TasksAccounts, ""), "-1"));
        String[] preferenceKeys = new String[]{"tasks_only_with_due_date", "tasks_source_color", "tasks_sync_interval", "tasks_lists", "sync_tasks", "add_event_action", "tasks_sync_button_show",
                "tasks_open_other_app", "tasks_open_other_app_package"};
        for (String key : preferenceKeys) {
            Preference item = findPreference(key);
            if (item != null) {
                item.setEnabled(tasksEnabled && !accoutNames.isEmpty());
            }
        }
        Preference account = findPreference("tasks_accounts");
        if (account != null) {
            account.setEnabled(tasksEnabled);
        }
        // Runs after the loop, so while tasks are enabled the package preference follows the
        // open-other-app flag and overrides the account-based result set just above.
        if(tasksEnabled)
            setupTaskAppPreference(tasksEnabled);
    }

    /**
     * A positive interval gets the prefix before its entry text, and zero or a negative value
     * shows the entry alone; the info line is appended in both cases. For example, a value of "30"
     * yields "<prefix> <entry>\n(<info>)". Integer.valueOf throws if the preference value is not
     * an integer string.
     */
    private void setupSyncSummary() {
        ListPreference syncInterval = (ListPreference) findPreference("tasks_sync_interval");
        if (syncInterval == null) return;
        if (Integer.valueOf(syncInterval.getValue()) > 0) {
            syncInterval.setSummary(syncInterval.getContext().getString(R.string.preference_sync_interval_prefix) + " " + syncInterval.getEntry());
        } else {
            syncInterval.setSummary(syncInterval.getEntry());
        }
        syncInterval.setSummary(syncInterval.getSummary() + "\n(" + syncInterval.getContext().getString(R.string.preference_sync_interval_info) + ")");
    }

    /**
     * A null argument means the stored package is used, falling back to the Google Tasks package.
     * The summary is left empty when the package is empty, the package manager is missing, or the
     * package isn't installed, because NameNotFoundException is caught and ignored.
     */
    private void setupTaskAppPreference(String appPackage) {
        if (appPackage == null) {
            appPackage = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TasksOpenOtherAppAppPackage, "com.google.android.apps.tasks");
        }

        PackageManager packageManager = context.getPackageManager();
        String label = "";
        if (packageManager != null && !"".equals(appPackage)) {

            try {
                ApplicationInfo ai = packageManager.getApplicationInfo(appPackage, PackageManager.GET_META_DATA);
                label = (String) packageManager.getApplicationLabel(ai);
            } catch (final PackageManager.NameNotFoundException e) {
            }

        }
        Preference apps = findPreference("tasks_open_other_app_package");
        if (apps != null) {
            apps.setSummary(label);
        }
    }

    /**
     * Does nothing when tasks are disabled, so the package preference keeps whatever state
     * setupDependentSettings gave it.
     */
    private void setupTaskAppPreference(boolean tasksEnabled) {
        if (tasksEnabled) {
            Boolean openOtherApp = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TasksOpenOtherApp, "false"));
            Preference appPreference = findPreference("tasks_open_other_app_package");
            if (appPreference != null) {
                appPreference.setEnabled(openOtherApp);
            }
        }
    }

    /**
     * Rebuilds the picker from stored values, which lets the sync callbacks refresh it without
     * passing anything in.
     */
    private void setupTaskLists() {
        String accountNames = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TasksAccounts, "");
        String taskLists = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TasksLists, "");
        setupTaskLists(accountNames, taskLists);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void setupTaskLists(String accountNames, String taskLists) {
        CustomMultiSelectPreference taskListsPreference = (CustomMultiSelectPreference) findPreference("tasks_lists");
        if (taskListsPreference == null) {
            return;
        }
        settingsHelper.preference("tasks_lists");

        Activity activity = getActivity();

        List<String> accounts = new ArrayList<String>();
        accounts.addAll(Utility.resolveAccountNames(activity, Utility.stringToSet(accountNames, "-1")));
        List<MultiSelectValue> taskListsAvailable = taskAccessor.getTaskLists(activity, accounts);
        taskListsPreference.setAvailableValues(taskListsAvailable);
        Set<String> values = new HashSet<String>();
        values.addAll(Utility.stringToSet(taskLists, "-1"));
        if (!values.isEmpty()) {
            taskListsPreference.setValues(values);
        } else {
            for (MultiSelectValue taskListItem : taskListsAvailable) {
                values.add(taskListItem.getKey());
            }
            taskListsPreference.setValues(values);
        }
        MultiSelectAdapter adapter = new MultiSelectAdapter<MultiSelectValue>(activity, R.layout.preference_multi_select_listview_listitem, R.id.text1, taskListsAvailable, taskListsPreference.getSelectedItems());
        taskListsPreference.setAdapter(adapter);
        taskListsPreference.setSummary(taskListsPreference.getSummary());
    }

    @Override
    public void initSettings() {
        // The XML has to be inflated before loadSettings, because every findPreference call there
        // depends on it.
        addPreferencesFromResource(R.xml.tasks_settings);
        loadSettings();
    }

    @Override
    public void loadSettings() {
        final String actionOneClicks = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AddEventAction, "0");
        Boolean tasksEnabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TasksEnabled, String.valueOf(Constants.TASKS_ENABLED)));
        String accounts = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TasksAccounts, "");
        String taskLists = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TasksLists, "");
        // The sync interval is read from Constants.GENERAL_SETTINGS, not from appWidgetId, so it
        // is one value shared by all widgets.
        String tasksyncInterval = SettingsManager.getInstance().loadSetting(context, Constants.GENERAL_SETTINGS, Settings.TasksSyncInterval, String.valueOf(Constants.TASKS_SYNC_INTERVAL));
        int sourceColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TasksSourceColor, String.valueOf(Constants.CONTACT_EVENTS_SOURCE_COLOR)));
        Boolean tasksSyncButtonShow = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TasksSyncButtonShow, "false"));
        Boolean isOpenInTaskApp = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TasksOpenOtherApp, "false"));
        Boolean tasksWithDueDatesOnly = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TasksOnlyWithDueDate, "false"));

        // Sets the package summary from the stored package before the rest of the screen is set
        // up.
        setupTaskAppPreference(null);

        if (!Utility.hasTaskAccess(getActivity())) {
            // Forces tasks off for the rest of this method only. Both the checkbox and the
            // dependent preferences then show as off, but nothing is saved here.
            tasksEnabled = false;

            boolean proVersion = Utility.isProVersion(context, appWidgetId);
            // The purchase path is used only in the pro version without a subscription. Otherwise
            // the placeholder is shown with no click handler.
            boolean activationRequired = proVersion && !Utility.hasProSubscription(context);

            if (activationRequired) {
                new InAppPurchaseManager().getPrice(getActivity(), InAppProduct.TaskIntegration, new PurchaseCallback() {
                    @Override
                    public void callback(int identifier, int state) {
                    }

                    @Override
                    public void callback(int identifier, String price) {
                        // Inserts the price only when the summary has exactly two lines. For
                        // example, "A\nB" with price P becomes "A (P)\nB", and any other shape is
                        // left unchanged.
                        if (price != null && !price.isEmpty()) {
                            Preference pref = findPreference("tasks_enabled_noactivate");
                            if (pref != null) {
                                String summary = pref.getSummary().toString();
                                String[] summaryItems = summary.split("\n");
                                if (summaryItems.length == 2) {
                                    summary = summaryItems[0] + " (" + price + ")\n" + summaryItems[1];
                                    pref.setSummary(summary);
                                }
                            }
                        }
                    }
                });
                Preference.OnPreferenceClickListener onClick = new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        new InAppPurchaseManager().requestPurchase(getActivity(), InAppProduct.TaskIntegration, new PurchaseCallback() {
                            @Override
                            public void callback(int identifier, int state) {
                                // A state of 1 is handled as success. The settings cache is
                                // cleared and the settings activity restarts for this widget, so
                                // the next load sees the new access state.
                                if (state == 1) {
                                    SettingsManager.getInstance().clearSettingsCache();
                                    Utility.restartApp(getActivity(), SettingsActivity.class, appWidgetId);
                                }
                            }

                            @Override
                            public void callback(int identifier, String price) {

                            }
                        });
                        return false;
                    }
                };
                // Both branches swap the "task_settings" group for a placeholder with the same
                // text. Only this one passes a click listener.
                removePlaceholderPreferences((PreferenceGroup) findPreference("task_settings"), findPreference("tasks_enabled"), false, new Integer(R.string.general_google_tasks_subscription_required), onClick);
            } else {
                removePlaceholderPreferences((PreferenceGroup) findPreference("task_settings"), findPreference("tasks_enabled"), false, R.string.general_google_tasks_subscription_required, null);
            }
        }

        // Uses the possibly forced-off flag, so without access all dependent preferences and the
        // account picker are disabled.
        setupDependentSettings(tasksEnabled);


        // The app list loads in the background, so the package preference's entries can appear
        // after the rest of the screen has been set up.
        PreferenceLoadAppListAsyncTask loadApps = new PreferenceLoadAppListAsyncTask(context, (ListPreference) findPreference("tasks_open_other_app_package"));
        loadApps.execute();
        settingsHelper.preference("tasks_open_other_app_package");
        settingsHelper.checkbox("tasks_only_with_due_date", tasksWithDueDatesOnly);
        settingsHelper.checkbox("tasks_open_other_app", isOpenInTaskApp);
        settingsHelper.checkbox("tasks_sync_button_show", tasksSyncButtonShow);
        settingsHelper.listWithValueAsSummary("add_event_action", actionOneClicks);
        settingsHelper.colorPicker("tasks_source_color", sourceColor);
        settingsHelper.listWithValueAsSummary("tasks_sync_interval", tasksyncInterval);
        // Must come after listWithValueAsSummary, because it replaces the summary that call sets.
        setupSyncSummary();
        settingsHelper.checkbox("tasks_enabled", tasksEnabled);
        // Passes on the effective flag, including the forced-off case, not the stored one.
        getListener().setupContactEventsProperties(tasksEnabled);


        settingsHelper.preference("tasks_accounts");
        MultiSelectListPreference accountPreference = (MultiSelectListPreference) findPreference("tasks_accounts");
        if (accountPreference != null) {
            setAccountListPreferenceData(accountPreference, accounts);

            Set<String> currentEntries = accountPreference.getValues();
            // The "-1" and "-2" values, which stringToSet uses as its defaults elsewhere in this
            // class, are dropped so that only account names are joined into the summary.
            currentEntries.remove("-1");
            currentEntries.remove("-2");
            accountPreference.setSummary(Utility.setToString(currentEntries, ""));
        }

        Preference syncTasks = findPreference("sync_tasks");
        if (syncTasks != null) {
            syncTasks.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    // A manual sync rebuilds the picker from stored values first. It then syncs
                    // every widget instance returned by getAllWidgetInstanceIds, not just this
                    // one.
                    setupTaskLists();
                    taskAccessor.syncTasks(getActivity(), TasksFragment.this, Utility.getAllWidgetInstanceIds(context, true));
                    Toast.makeText(getActivity(), getActivity().getString(R.string.message_sync_task_data_started), Toast.LENGTH_LONG).show();
                    return false;
                }
            });
        }
        // Uses the account and list strings read at the start of this method.
        setupTaskLists(accounts, taskLists);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity activity = getActivity();
        // Only REQUEST_TASK_ACCESS is handled, and only RESULT_OK triggers a sync of this widget.
        // Other results and request codes do nothing beyond super.
        switch (requestCode) {
            case TaskAccessor.REQUEST_TASK_ACCESS:
                if (resultCode == Activity.RESULT_OK) {
                    taskAccessor.syncTasks(activity, this, new int[]{appWidgetId});
                    setSettingsChanged(true);
                }
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onSettingChanged(String key, Preference preference, Object newValue, boolean success) {
        // Each branch runs before super.onSettingChanged. An account change re-evaluates
        // enablement, clears this widget's settings and starts a sync with this fragment as the
        // callback, which later leads to onTaskCompleted.
        if (preference.getKey().equals("tasks_accounts")) {
            setupDependentSettings();
            SettingsManager.getInstance().clearSettings(appWidgetId);
            taskAccessor.syncTasks(getActivity(), this, new int[]{appWidgetId});
            Toast.makeText(getActivity(), getActivity().getString(R.string.message_sync_task_data_started), Toast.LENGTH_LONG).show();
        } else if (preference.getKey().equals("tasks_enabled")) {
            setupDependentSettings();
        } else if (preference.getKey().equals("tasks_sync_interval")) {
            setupSyncSummary();
        } else if (preference.getKey().equals("tasks_sync_button_show")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.TasksSyncButtonShow, newValue.toString()));
        } else if (preference.getKey().equals("tasks_open_other_app")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.TasksOpenOtherApp, newValue.toString()));
            // Passing true makes the package preference follow the stored flag written just above.
            setupTaskAppPreference(true);
        } else if (preference.getKey().equals("tasks_open_other_app_package")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.TasksOpenOtherAppAppPackage, newValue.toString()));
            // Passes the new package directly, so the label is resolved without reading storage
            // again.
            setupTaskAppPreference(newValue.toString());
        } else if (preference.getKey().equals("tasks_only_with_due_date")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.TasksOnlyWithDueDate, newValue.toString()));
        }
        super.onSettingChanged(key, preference, newValue, success);
    }

    @Override
    public void onTaskCompleted(AsyncTaskBase.TASK_TYPE task, AsyncTaskBase.TASK_RESULT res) {
        // Both branches need an OK result. A task list sync rebuilds the picker, then starts a
        // task data sync for this widget through the overload without this fragment as callback. A
        // task data sync marks the settings as changed, and it rebuilds the picker and shows a
        // toast only while the fragment is still attached to an activity.
        if (task == AsyncTaskBase.TASK_TYPE.SYNC_TASKLISTS && res == AsyncTaskBase.TASK_RESULT.OK) {
            setupTaskLists();
            taskAccessor.syncTasks(getActivity(), new int[]{appWidgetId});
            setSettingsChanged(true);
        } else if (task == AsyncTaskBase.TASK_TYPE.SYNC_TASK_DATA && res == AsyncTaskBase.TASK_RESULT.OK) {
            setSettingsChanged(true);
            Activity activity = getActivity();
            if (activity != null) {
                setupTaskLists();
                Toast.makeText(activity, activity.getString(R.string.message_sync_task_data_completed), Toast.LENGTH_LONG).show();
            }
        }
    }

    @SuppressWarnings("unchecked")
    protected void setAccountListPreferenceData(MultiSelectListPreference accountPreference, String accountNames) {
        Activity activity = getActivity();
        Account[] accounts = Utility.getGoogleAccounts(activity);
        List<String> accountsNameList = new ArrayList<String>();
        for (Account account : accounts) {
            accountsNameList.add(account.name);
        }

        if (accountPreference == null) {
            return;
        }
        Set<String> currentEntries = Utility.resolveAccountNames(activity, Utility.stringToSet(accountNames, "-2"));

        CharSequence[] entries = accountsNameList.toArray(new CharSequence[accountsNameList.size()]);
        CharSequence[] entryValues = accountsNameList.toArray(new CharSequence[accountsNameList.size()]);
        accountPreference.setEntries(entries);
        accountPreference.setEntryValues(entryValues);
        accountPreference.setValues(currentEntries);
    }
}
