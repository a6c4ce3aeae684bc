/*
 * Configures the task-list integration with a Microsoft account for one widget by filling in the
 * Microsoft-specific settings keys and account handling that TasksFragment works with. Turning
 * tasks on starts an interactive login; only a successful login with an account stores the enabled
 * flag and the user name, then refreshes the account list, dependent settings and task sync. A
 * failed or cancelled login stores false and switches the toggle back off. The account is a single
 * stored user name, so the account and list queries each see one account.
 */
package de.welnenor.android.calendar.core.settings.fragments.tasks;

import android.app.Activity;
import android.content.Context;
import android.preference.MultiSelectListPreference;
import android.widget.Toast;

import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.exception.MsalException;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.settings.MultiSelectValue;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.settings.SettingsManager.SimpleSetting;
import de.welnenor.android.calendar.core.tasks.microsoft.MicrosoftHelper;
import de.welnenor.android.calendar.core.utility.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MicrosoftTasksFragment extends TasksFragment {

    @Override
    protected void prepare() {
        taskEnabledSummary = getString(R.string.general_microsoft_tasks_enable_summary);
        tasksEnabledSetting = Settings.TasksEnabledMicrosoft;
        tasksListSetting = Settings.TasksListsMicrosoft;

        openOtherAppSetting = Settings.TasksOpenOtherAppMicrosoft;
        openOtherAppAppPackageSetting = Settings.TasksOpenOtherAppAppPackageMicrosoft;
        openOtherAppAppPackageDefaultApp = "com.microsoft.todos";
    }

    @Override
    protected void tasksEnableChanged(Context context, Boolean newValue) {
        // Enabling does not store true directly; the flag is written only from onSuccess once the
        // login yields an account.
        if (newValue) {
            Activity activity = getActivity();
            // Falls back to the fragment's context cast to Activity; if both are null the method
            // returns without saving anything or showing a message.
            if (activity == null) {
                activity = (Activity) getContext();
                if (activity == null) return;
            }
            try {
                // activity may be reassigned above, so this copy is what the anonymous callback
                // can capture.
                Activity finalActivity = activity;
                MicrosoftHelper.login(activity, new AuthenticationCallback() {
                    @Override
                    public void onSuccess(IAuthenticationResult authenticationResult) {
                        // A result without an account saves nothing and leaves the toggle as it
                        // is.
                        if (authenticationResult.getAccount() != null) {
                            String userName = authenticationResult.getAccount().getUsername();
                            SettingsManager.getInstance().save(context, appWidgetId, new SimpleSetting(tasksEnabledSetting, "true"));
                            SettingsManager.getInstance().save(context, appWidgetId, new SimpleSetting(Settings.TasksAccountsMicrosoft, userName));
                            // update summary of preference account selection now
                            setAccountListPreferenceData((MultiSelectListPreference) findPreference("tasks_accounts"));

                            setupDependentSettings();

                            syncTasks();
                        }
                    }

                    @Override
                    public void onError(MsalException e) {
                        // Error and cancel both store false and switch the toggle back, so the
                        // stored flag matches the toggle after a failed login.
                        Toast.makeText(finalActivity, e.getMessage(), Toast.LENGTH_LONG).show();
                        SettingsManager.getInstance().save(context, appWidgetId, new SimpleSetting(tasksEnabledSetting, "false"));
                        disableTaskEnabledTooge();
                    }

                    @Override
                    public void onCancel() {
                        SettingsManager.getInstance().save(context, appWidgetId, new SimpleSetting(tasksEnabledSetting, "false"));
                        disableTaskEnabledTooge();
                    }
                });
            } catch (Exception e) {
                // An exception thrown while starting the login only shows its message; the enabled
                // setting is not changed here.
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else {
            // Disabling keeps the stored account name; only the enabled flag is set to false
            // before the account list and dependent settings are refreshed.
            SettingsManager.getInstance().save(context, appWidgetId, new SimpleSetting(tasksEnabledSetting, "false"));

            setAccountListPreferenceData((MultiSelectListPreference) findPreference("tasks_accounts"));

            setupDependentSettings(false);
        }
    }

    @Override
    protected boolean canSyncTasks() {
        // Default comes from Constants.TASKS_ENABLED when nothing is stored; sync also needs a
        // non-empty account name, so enabled without a login returns false.
        boolean enabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, tasksEnabledSetting, String.valueOf(Constants.TASKS_ENABLED)));
        String accountName = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TasksAccountsMicrosoft, "");

        return enabled && !accountName.isEmpty();
    }

    @Override
    protected List<? extends MultiSelectValue> getTasksLists(Context context) {
        String accountName = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TasksAccountsMicrosoft, "");
        // The one stored account is wrapped in a list; with no login this passes a single empty
        // name.
        return taskAccessor.getTaskLists(context, new ArrayList<>(Arrays.asList(accountName)));
    }

    @Override
    String getSelectedAccountsString() {
        return SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TasksAccountsMicrosoft, "");
    }

    @Override
    Set<String> getSelectedAccounts() {
        // The set always holds exactly one entry, which is the empty string when no account is
        // stored.
        String account = getSelectedAccountsString();
        Set<String> selectedAccounts = new HashSet<>();
        selectedAccounts.add(account);
        return selectedAccounts;
    }

    @Override
    protected List<String> getAvailableAccounts(Context context) {
        String accountName = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TasksAccountsMicrosoft, "");
        List<String> accountnames = new ArrayList<>();
        accountnames.add(accountName);
        return accountnames;
    }

    @Override
    protected boolean canEnableDependentTaskSettings(boolean enable) {
        return enable;
    }

}
