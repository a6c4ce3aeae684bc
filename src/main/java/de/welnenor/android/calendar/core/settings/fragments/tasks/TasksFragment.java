/*
 * Builds the task settings screen of one widget: it inflates the task preferences, fills them from
 * the widget's stored settings, saves each change under its own setting and starts task syncs.
 * initSettings runs prepare before anything else, because loading, saving and enabling all read
 * the provider settings that prepare sets. The enable switch and the selected accounts decide
 * through setupDependentSettings which preferences can be used. Syncs report back through
 * onTaskCompleted, which refreshes the list choices once lists or task data have arrived.
 * Subclasses replace prepare, canEnableDependentTaskSettings and getTasksLists to serve another
 * task provider on the same screen.
 */
package de.welnenor.android.calendar.core.settings.fragments.tasks;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.widget.Toast;

import de.welnenor.android.calendar.core.AppConfigurationProvider;
import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.preferences.CustomMultiSelectPreference;
import de.welnenor.android.calendar.core.purchase.InAppProduct;
import de.welnenor.android.calendar.core.purchase.InAppPurchaseManager;
import de.welnenor.android.calendar.core.purchase.PurchaseCallback;
import de.welnenor.android.calendar.core.settings.MultiSelectAdapter;
import de.welnenor.android.calendar.core.settings.MultiSelectValue;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.settings.fragments.BasePreferenceFragment;
import de.welnenor.android.calendar.core.tasks.google.AsyncTaskBase;
import de.welnenor.android.calendar.core.tasks.google.AsyncTaskCallback;
import de.welnenor.android.calendar.core.tasks.google.PreferenceLoadAppListAsyncTask;
import de.welnenor.android.calendar.core.tasks.google.TaskAccessor;
import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TasksFragment extends BasePreferenceFragment implements AsyncTaskCallback {

    /**
     * Created together with the fragment, using whatever context holds at that moment; every list
     * lookup and sync on this screen goes through this one instance.
     */
    TaskAccessor taskAccessor = new TaskAccessor(context);

    /**
     * What one task provider reads and writes on this screen, set by prepare(). The summary of the
     * enable switch stays as the screen defines it while taskEnabledSummary is null. A provider
     * without an open-other-app choice leaves openOtherAppSetting null, and one without lists
     * leaves tasksListSetting null.
     */
    protected String taskEnabledSummary;
    protected Settings tasksEnabledSetting;
    protected Settings tasksListSetting;
    protected Settings openOtherAppSetting;
    protected Settings openOtherAppAppPackageSetting;
    protected String openOtherAppAppPackageDefaultApp;

    public TasksFragment() {
    }

    /**
     * Sets the provider settings above before the screen is built. These are the Google Tasks
     * ones; the screens of other providers set their own.
     */
    protected void prepare() {
        tasksEnabledSetting = Settings.TasksEnabled;
        tasksListSetting = Settings.TasksLists;
        openOtherAppSetting = Settings.TasksOpenOtherApp;
        openOtherAppAppPackageSetting = Settings.TasksOpenOtherAppAppPackage;
        openOtherAppAppPackageDefaultApp = "com.google.android.apps.tasks";
    }

    protected void setupDependentSettings() {
        // Reads the switch from storage rather than from the preference, so a value just saved by
        // tasksEnableChanged is what counts here.
        boolean enabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, tasksEnabledSetting, String.valueOf(Constants.TASKS_ENABLED)));
        setupDependentSettings(enabled);
    }

    protected void setupDependentSettings(boolean enabled) {

        // The loop gets the combined state, while the accounts preference below follows the switch
        // alone, so an account can be chosen while everything else is still locked.
        boolean dependentEnabled = canEnableDependentTaskSettings(enabled);

        // All of these stay disabled until canEnableDependentTaskSettings allows them, for Google
        // Tasks once tasks are enabled and at least one account is selected. Keys missing from
        // the screen are skipped.
        for (String prefKey : Arrays.asList("tasks_only_with_due_date", "tasks_source_color", "tasks_sync_interval", "tasks_lists", "sync_tasks", "add_event_action", "tasks_sync_button_show", "tasks_open_other_app", "tasks_open_other_app_package"))
        {
            Preference pref = findPreference(prefKey);
            if (pref != null)
                pref.setEnabled(dependentEnabled);
        }

        Preference pref = findPreference("tasks_accounts");
        if (pref != null)
            pref.setEnabled(enabled);

        // When disabled, the loop above has already disabled the package preference, so only the
        // enabled case needs the extra check against the open-other-app choice.
        if (enabled) {
            setupTaskAppPreference(enabled);
        }
    }

    /**
     * Google Tasks needs at least one selected account besides the enabled switch.
     */
    protected boolean canEnableDependentTaskSettings(boolean enable) {
        // An empty resolved set keeps the dependent preferences disabled even with the switch on,
        // because the result needs both conditions.
        Set<String> accounts = Utility.resolveAccountNames(context,
                Utility.stringToSet(getSelectedAccountsString(), "-1"));
        return enable && !accounts.isEmpty();
    }

    private void setupSyncSummary() {
        ListPreference refreshTasks = (ListPreference) findPreference("tasks_sync_interval");
        if (refreshTasks != null) {
            // The stored value must parse as an integer. For example "30" gives "prefix entry",
            // while "0" gives the entry alone.
            if (Integer.valueOf(refreshTasks.getValue()) > 0)
                refreshTasks.setSummary(refreshTasks.getContext().getString(R.string.preference_sync_interval_prefix) + " " + refreshTasks.getEntry());
            else
                refreshTasks.setSummary(refreshTasks.getEntry());
            // The info text is appended in parentheses on a new line in both cases, so it is built
            // on top of the summary set just above.
            refreshTasks.setSummary(refreshTasks.getSummary() + "\n(" + refreshTasks.getContext().getString(R.string.preference_sync_interval_info) + ")");
        }
    }

    /**
     * A null argument means the stored package is used, with the provider's app as default. An
     * empty name skips the lookup, and an unknown package leaves the summary empty. A provider
     * without an open-other-app choice gets neither preference on its screen.
     */
    private void setupTaskAppPreference(String packageName) {
        // Removing the preferences from their parent group, instead of disabling them, hides the
        // choice entirely on screens of providers that lack it.
        if (openOtherAppSetting == null) {
            for (String prefKey : Arrays.asList("tasks_open_other_app", "tasks_open_other_app_package")) {
                Preference pref = findPreference(prefKey);
                if (pref != null && pref.getParent() != null)
                    pref.getParent().removePreference(pref);
            }
            return;
        }
        if (packageName == null)
            packageName = SettingsManager.getInstance()
                    .loadSetting(context, appWidgetId, openOtherAppAppPackageSetting, openOtherAppAppPackageDefaultApp);

        PackageManager pm = context.getPackageManager();
        String appName = "";
        // Without a package manager, or with an empty name, appName stays "" and the summary is
        // cleared.
        if (pm != null && !"".equals(packageName)) {
            try {
                ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                appName = String.valueOf(pm.getApplicationLabel(ai));
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        Preference openOnOtherAppAppPackage = findPreference("tasks_open_other_app_package");
        if (openOnOtherAppAppPackage != null) {
            openOnOtherAppAppPackage.setSummary(appName);
        }
    }

    private void setupTaskAppPreference(boolean enabled) {
        if (enabled && openOtherAppSetting != null) {
            // The stored checkbox value decides, so the package preference can only be used while
            // opening another app is switched on.
            boolean taskOpenOnOtherApp = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, openOtherAppSetting, "false"));

            Preference openOnOtherAppAppPackage = findPreference("tasks_open_other_app_package");
            if (openOnOtherAppAppPackage != null) {
                openOnOtherAppAppPackage.setEnabled(taskOpenOnOtherApp);
            }
        }
    }


    /**
     * Does nothing for a provider without lists.
     */
    private void setupTaskLists() {
        if (tasksListSetting == null)
            return;

        // With nothing stored, the empty default reaches setupTaskLists, which then selects every
        // available list.
        String tasksLists = SettingsManager.getInstance().loadSetting(context, appWidgetId, tasksListSetting, "");

        setupTaskLists(tasksLists);
    }

    private void setupTaskLists(String tasksLists) {
        CustomMultiSelectPreference cmsp = (CustomMultiSelectPreference) findPreference("tasks_lists");
        if (cmsp == null)
            return;

        settingsHelper.preference("tasks_lists");

        Activity activity = getActivity();
        // The available lists are fetched right here on each call, from the lists of the currently
        // selected accounts.
        List<? extends MultiSelectValue> values = getTasksLists(activity);
        cmsp.setAvailableValues(values);

        Set<String> selectedValues = new HashSet<>();
        selectedValues.addAll(Utility.stringToSet(tasksLists, "-1"));
        // A stored selection wins. If it yields no keys, every available list is marked instead;
        // this only sets the preference, and nothing is saved until the user changes it.
        if (!selectedValues.isEmpty())
            cmsp.setValues(selectedValues);
        else {
            for (MultiSelectValue value : values) {
                selectedValues.add(value.getKey());
            }
            cmsp.setValues(selectedValues);
        }

        // The adapter is built after setValues so that getSelectedItems already reflects the
        // selection chosen above.
        MultiSelectAdapter adapter = new MultiSelectAdapter<MultiSelectValue>(activity, R.layout.preference_multi_select_listview_listitem, R.id.text1, values, cmsp.getSelectedItems());
        cmsp.setAdapter(adapter);

        cmsp.setSummary(cmsp.getSummary());
    }

    /**
     * The lists of the selected Google accounts.
     */
    protected List<? extends MultiSelectValue> getTasksLists(Context context) {
        List<String> tmpAccounts = new ArrayList<String>();
        // Stored account entries are resolved to names first, and only those names are used to
        // look up lists.
        tmpAccounts.addAll(Utility.resolveAccountNames(context, Utility.stringToSet(getSelectedAccountsString(), "-1")));
        return taskAccessor.getTaskLists(context, tmpAccounts);
    }


    @Override
    public void initSettings() {
        // prepare must run before the resource is inflated and loaded, since loadSettings reads
        // tasksEnabledSetting and openOtherAppSetting.
        prepare();
        addPreferencesFromResource(R.xml.tasks_settings);
        loadSettings();
    }

    @Override
    public void loadSettings() {
        String addEventActionValue = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AddEventAction, "0");
        // Kept boxed because the access check below may overwrite it with false regardless of what
        // is stored.
        Boolean tasksEnabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, tasksEnabledSetting, String.valueOf(Constants.TASKS_ENABLED)));
        // The sync interval is loaded from the general settings id rather than this widget's id,
        // unlike the other values here.
        String tasksSyncInterval = SettingsManager.getInstance().loadSetting(context, Constants.GENERAL_SETTINGS, Settings.TasksSyncInterval, String.valueOf(Constants.TASKS_SYNC_INTERVAL));
        int tasksSourceColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TasksSourceColor, String.valueOf(Constants.CONTACT_EVENTS_SOURCE_COLOR)));
        boolean tasksSyncButtonShow = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TasksSyncButtonShow, "false"));
        // The null check comes first, so a provider without an open-other-app choice never loads a
        // setting for it and the checkbox starts unticked.
        boolean taskOpenOnOtherApp = openOtherAppSetting != null && Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, openOtherAppSetting, "false"));
        boolean taskOnlyWithDueDate = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TasksOnlyWithDueDate, "false"));

        // The cast selects the String overload; null means the stored package, or the provider's
        // default app, is shown.
        setupTaskAppPreference((String) null);

        // Without task access the switch is shown off whatever is stored, and the enable
        // preference is replaced by a placeholder carrying the subscription message.
        if (!Utility.hasTaskAccess(getActivity())) {
            tasksEnabled = false;
            // The purchase offer is only attached when the widget counts as a pro version and
            // there is no pro subscription; in every other case the placeholder gets no click
            // action.
            boolean isProVersion = Utility.isProVersion(context, appWidgetId) && !Utility.hasProSubscription(context);
            if (isProVersion) {
                removePlaceholderPreferences((PreferenceGroup) findPreference("task_settings"), findPreference("tasks_enabled"), false, new Integer(R.string.general_google_tasks_subscription_required)
                        , new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                new InAppPurchaseManager().requestPurchase(getActivity(), InAppProduct.TaskIntegration, new PurchaseCallback() {
                                    @Override
                                    public void callback(int id, int itemId) {
                                        // Only an itemId of 1 clears the settings cache and
                                        // restarts the widget settings, so the new access is read
                                        // from scratch.
                                        if (itemId == 1) {
                                            SettingsManager.getInstance().clearSettingsCache();
                                            Utility.restartApp(getActivity(), AppConfigurationProvider.get().getWidgetSettingsClass(), appWidgetId);
                                        }
                                    }

                                    @Override
                                    public void callback(int id, String itemId) {

                                    }
                                });
                                return false;
                            }
                        });

                // Asks for the product price and, if one arrives, adds it to the placeholder
                // summary.
                PurchaseCallback p = new PurchaseCallback() {
                    @Override
                    public void callback(int id, int milliseconds) {

                    }

                    @Override
                    public void callback(int id, String price) {
                        if (price != null && !price.isEmpty()) {
                            final Preference pref = findPreference("tasks_enabled_noactivate");
                            if (pref != null) {
                                // The price goes behind the first line only when the summary has
                                // exactly two lines; for example "Needs subscription\nTap to buy"
                                // with price "1,99" becomes "Needs subscription (1,99)\nTap to
                                // buy".
                                final String[] summarySplit = pref.getSummary().toString().split("\n");
                                if (summarySplit.length == 2) {
                                    final String newSummary = summarySplit[0] + " (" + price + ")\n" + summarySplit[1];
                                    // Posting to the main looper makes the preference update on
                                    // the UI thread, whatever thread delivers the price.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                pref.setSummary(newSummary);
                                            } catch (Exception ei) {
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                };
                new InAppPurchaseManager().getPrice(getActivity(), InAppProduct.TaskIntegration, p);
            } else
                removePlaceholderPreferences((PreferenceGroup) findPreference("task_settings"), findPreference("tasks_enabled"), false, new Integer(R.string.general_google_tasks_subscription_required), null);
        }

        // Uses the possibly forced value, so without task access every dependent preference is
        // disabled.
        setupDependentSettings(tasksEnabled);
        // Fills the package choice list in the background; until it finishes the preference shows
        // only what it already holds.
        new PreferenceLoadAppListAsyncTask(context, (ListPreference) findPreference("tasks_open_other_app_package")).execute();

        settingsHelper.preference("tasks_open_other_app_package");
        settingsHelper.checkbox("tasks_only_with_due_date", taskOnlyWithDueDate);
        settingsHelper.checkbox("tasks_open_other_app", taskOpenOnOtherApp);
        settingsHelper.checkbox("tasks_sync_button_show", tasksSyncButtonShow);
        settingsHelper.listWithValueAsSummary("add_event_action", addEventActionValue);
        settingsHelper.colorPicker("tasks_source_color", tasksSourceColor);
        settingsHelper.listWithValueAsSummary("tasks_sync_interval", tasksSyncInterval);
        setupSyncSummary();
        settingsHelper.checkbox("tasks_enabled", tasksEnabled);
        Preference tasksEnabledPreference = findPreference("tasks_enabled");
        // A provider text replaces the summary only after the checkbox is set, so it is not
        // overwritten by that call.
        if (tasksEnabledPreference != null && taskEnabledSummary != null)
            tasksEnabledPreference.setSummary(taskEnabledSummary);
        getListener().setupContactEventsProperties(tasksEnabled);

        settingsHelper.preference("tasks_accounts");
        setAccountListPreferenceData((MultiSelectListPreference) findPreference("tasks_accounts"));

        Preference syncTasksButton = findPreference("sync_tasks");
        if (syncTasksButton != null) {
            // Refreshes the list choices, then syncs all widget instances rather than just this
            // one, and shows a start message.
            syncTasksButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    setupTaskLists();
                    taskAccessor.syncTasks(getActivity(), TasksFragment.this, Utility.getAllWidgetInstanceIds(context, true));
                    Toast.makeText(getActivity(), getActivity().getString(R.string.message_sync_task_data_started), Toast.LENGTH_LONG).show();
                    return false;
                }
            });
        }

        // Runs last, after the account preference is set up, since the lists depend on the stored
        // accounts.
        setupTaskLists();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Once access is granted, only this widget is synced and the settings are marked changed
        // so the result is applied.
        if (requestCode == TaskAccessor.REQUEST_TASK_ACCESS && resultCode == Activity.RESULT_OK) {
            taskAccessor.syncTasks(getActivity(), this, new int[]{appWidgetId});
            setSettingsChanged(true);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Intentionally does not call through to super
    }

    @Override
    public void onSettingChanged(String key, Preference preference, Object newValue, boolean saveInSettings) {
        // A new account selection recomputes what can be used, clears this widget's cached
        // settings and syncs this widget again.
        if (preference.getKey().equals("tasks_accounts")) {
            setupDependentSettings();
            SettingsManager.getInstance().clearSettings(appWidgetId);
            taskAccessor.syncTasks(getActivity(), this, new int[]{appWidgetId});
            Toast.makeText(getActivity(), getActivity().getString(R.string.message_sync_task_data_started), Toast.LENGTH_LONG).show();
        } else if (preference.getKey().equals("tasks_enabled")) {
            // The new value arrives as an Object; its text form is parsed into a Boolean before
            // saving.
            tasksEnableChanged(preference.getContext(), Boolean.valueOf(newValue.toString()));
        } else if (preference.getKey().equals("tasks_lists") && tasksListSetting != null) {
            // The selected list keys are stored as one string; a provider without lists skips this
            // branch and falls through to super only.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(tasksListSetting, Utility.setToString((Set<String>) newValue)));
        } else if (preference.getKey().equals("tasks_sync_interval")) {
            setupSyncSummary();
        } else if (preference.getKey().equals("tasks_sync_button_show")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.TasksSyncButtonShow, newValue.toString()));
        } else if (preference.getKey().equals("tasks_open_other_app")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(openOtherAppSetting, newValue.toString()));
            // The value is saved first because setupTaskAppPreference reads it back from storage
            // to enable the package preference.
            setupTaskAppPreference(true);
        } else if (preference.getKey().equals("tasks_open_other_app_package")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(openOtherAppAppPackageSetting, newValue.toString()));
            // The summary uses the newly chosen package directly instead of reloading the stored
            // one.
            setupTaskAppPreference(newValue.toString());
        } else if (preference.getKey().equals("tasks_only_with_due_date")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.TasksOnlyWithDueDate, newValue.toString()));
        }

        // Runs for every key, after the key-specific handling above.
        super.onSettingChanged(key, preference, newValue, saveInSettings);
    }

    @Override
    public void onTaskCompleted(AsyncTaskBase.TASK_TYPE type, AsyncTaskBase.TASK_RESULT result) {
        // Lists arrive before task data: once the list sync succeeds the choices are refreshed and
        // a data sync for this widget follows, without a callback to this fragment.
        if (type == AsyncTaskBase.TASK_TYPE.SYNC_TASKLISTS && result == AsyncTaskBase.TASK_RESULT.OK) {
            setupTaskLists();
            taskAccessor.syncTasks(getActivity(), new int[]{appWidgetId});
            setSettingsChanged(true);
        } else if (type == AsyncTaskBase.TASK_TYPE.SYNC_TASK_DATA && result == AsyncTaskBase.TASK_RESULT.OK) {
            setSettingsChanged(true);
            // After the screen has gone there is nothing left to show.
            Activity activity = getActivity();
            if (activity == null)
                return;
            setupTaskLists();
            Toast.makeText(activity, activity.getString(R.string.message_sync_task_data_completed), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves the enable switch under this provider's setting and updates the preferences that
     * depend on it.
     */
    protected void tasksEnableChanged(Context context, Boolean newValue) {
        // Saving must come before setupDependentSettings, which reads the switch back from
        // storage.
        SettingsManager.getInstance().save(context, appWidgetId, new SettingsManager.SimpleSetting(tasksEnabledSetting, newValue.toString()));
        setupDependentSettings();
    }

    /**
     * Unticks the enable switch without a change event, for example after a failed sign-in, and
     * disables the preferences that depend on it.
     */
    protected void disableTaskEnabledTooge() {
        settingsHelper.setChecked("tasks_enabled", false);
        setupDependentSettings(false);
    }

    /**
     * Google Tasks syncs once tasks are enabled and an account is selected.
     */
    protected boolean canSyncTasks() {
        boolean enabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, tasksEnabledSetting, String.valueOf(Constants.TASKS_ENABLED)));
        // Accounts are resolved here with "-2" as the second argument, unlike the "-1" used for
        // the dependent settings and the lists.
        return enabled && !getSelectedAccounts().isEmpty();
    }

    /**
     * Syncs all task data of this widget, every list included, when canSyncTasks allows it.
     */
    protected void syncTasks() {
        // Returns without clearing or syncing when the switch is off or no account resolves.
        if (!canSyncTasks())
            return;
        // The cached widget settings may still hold the state before the provider was enabled,
        // and the sync reads them.
        SettingsManager.getInstance().clearSettings(appWidgetId);
        // The start message only appears when the accessor reports that a sync was started.
        if (taskAccessor.syncTasks(getActivity(), this, new int[]{appWidgetId}, false, true))
            Toast.makeText(getActivity(), getActivity().getString(R.string.message_sync_task_data_started), Toast.LENGTH_LONG).show();
    }

    /**
     * The stored Google accounts, hashed as MyListener saves them.
     */
    String getSelectedAccountsString() {
        return SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TasksAccounts, "");
    }

    Set<String> getSelectedAccounts() {
        return Utility.resolveAccountNames(getActivity(), Utility.stringToSet(getSelectedAccountsString(), "-2"));
    }

    protected List<String> getAvailableAccounts(Context context) {
        // Only the names are kept; the same names serve as both the shown entries and the stored
        // values.
        Account[] accounts = Utility.getGoogleAccounts(context);

        final List<String> accountNames = new ArrayList<>();
        for (Account account : accounts)
            accountNames.add(account.name);
        return accountNames;
    }

    protected void setAccountListPreferenceData(MultiSelectListPreference listPreference) {
        final List<String> accountNames = getAvailableAccounts(getActivity());

        // The account list is read before this check, even when there is no preference to fill.
        if (listPreference == null)
            return;

        Set<String> checked = getSelectedAccounts();

        CharSequence[] entries = accountNames.toArray(new CharSequence[accountNames.size()]);
        CharSequence[] entryValues = accountNames.toArray(new CharSequence[accountNames.size()]);

        listPreference.setEntries(entries);
        listPreference.setEntryValues(entryValues);
        // Selected accounts are applied after entries and values, so each checked name can be
        // matched against the available accounts.
        listPreference.setValues(checked);

        Set<String> selected = listPreference.getValues();
        // The keys "-1" and "-2" are dropped so they never appear in the summary of selected
        // accounts.
        selected.remove("-1");
        selected.remove("-2");
        listPreference.setSummary(Utility.setToString(selected, ""));
    }

}
