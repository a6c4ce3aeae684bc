/*
 * Turns the enable toggle into a Google sign-in. When accounts are already chosen, enabling stores
 * the flag, updates the dependent settings and signs in at once. Without an account it first opens
 * the system account picker, and onActivityResult finishes the same steps with the picked account,
 * or stores false and switches the toggle off if none comes back. Disabling only stores false.
 */
package de.welnenor.android.calendar.core.settings.fragments.tasks;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.MultiSelectListPreference;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.settings.SettingsManager.SimpleSetting;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.HashSet;
import java.util.Set;

/**
 * Google Tasks of the device's Google accounts. The account, list and sync handling of the base
 * class is the Google one; this screen adds the sign-in when tasks are enabled.
 */
public class GoogleTasksFragment extends TasksFragment {

    /**
     * request code of the account picker started when tasks are enabled without an account
     */
    static final int REQUEST_ACCOUNT_PICKER = 602;

    @Override
    protected void prepare() {
        // The base class's settings are the Google ones.
        super.prepare();
        taskEnabledSummary = getString(R.string.general_google_tasks_enable_summary);
    }

    @Override
    protected void tasksEnableChanged(Context context, Boolean newValue) {
        if (newValue) {
            // Comes from the base class; an empty set means no account has been chosen for this
            // widget yet.
            Set<String> accounts = getSelectedAccounts();
            if (accounts.isEmpty()) {
                // Without a chosen account the user picks one of the device's Google accounts
                // first. The enabled flag is stored once the choice comes back in
                // onActivityResult.
                Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);
                startActivityForResult(intent, REQUEST_ACCOUNT_PICKER);
                return;
            }
            // Stored before the sign-in; signInAndLoadTaskLists then clears the cached settings,
            // so the sync sees this value.
            SettingsManager.getInstance().save(context, appWidgetId, new SimpleSetting(tasksEnabledSetting, "true"));
            setupDependentSettings();
            signInAndLoadTaskLists(accounts);
        } else {
            // Disabling keeps the stored accounts; only the enabled flag changes.
            SettingsManager.getInstance().save(context, appWidgetId, new SimpleSetting(tasksEnabledSetting, "false"));

            // Refreshes the account preference from the stored accounts, which disabling leaves
            // unchanged.
            setAccountListPreferenceData((MultiSelectListPreference) findPreference("tasks_accounts"));

            // The explicit false turns the dependent task settings off together with the toggle.
            setupDependentSettings(false);
        }
    }

    /**
     * Signs in with each account and stores its task lists. A successful result reaches
     * onTaskCompleted as SYNC_TASKLISTS, which then syncs the tasks.
     */
    private void signInAndLoadTaskLists(Set<String> accounts) {
        // The cached widget settings still hold the state before the change, and the sync reads
        // them.
        SettingsManager.getInstance().clearSettings(appWidgetId);
        Activity activity = getActivity();
        // getActivity is null once the fragment is detached; in that case the sign-in is skipped,
        // but the stored flag stays true.
        if (activity != null) {
            // Passes this fragment as the callback that receives the SYNC_TASKLISTS result.
            taskAccessor.syncTaskLists(activity, this, accounts);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ACCOUNT_PICKER) {
            // A cancelled picker may return no Intent, so data is checked before the account name
            // is read.
            String accountName = data != null ? data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) : null;
            // Needs all three: RESULT_OK, a name that is not null and a name that is not empty. A
            // cancel, or an OK without a name, takes the else branch.
            if (resultCode == Activity.RESULT_OK && accountName != null && !accountName.isEmpty()) {
                Set<String> accounts = new HashSet<>();
                // The new set holds only the picked account.
                accounts.add(accountName);
                // Stored hashed, in the same form the account preference stores its choice.
                SettingsManager.getInstance().save(context, appWidgetId, new SimpleSetting(Settings.TasksAccounts, Utility.setToString(Utility.hashAccountNames(accounts))));
                // The accounts are saved before the flag, and both before the summary refresh
                // below, which reads them.
                SettingsManager.getInstance().save(context, appWidgetId, new SimpleSetting(tasksEnabledSetting, "true"));
                // update summary of preference account selection now
                setAccountListPreferenceData((MultiSelectListPreference) findPreference("tasks_accounts"));

                setupDependentSettings();

                // Signs in with the name exactly as the picker returned it, not with the hashed
                // form that was stored.
                signInAndLoadTaskLists(accounts);
            } else {
                // Without a chosen account the stored flag goes back to false and the toggle is
                // switched off to match.
                SettingsManager.getInstance().save(context, appWidgetId, new SimpleSetting(tasksEnabledSetting, "false"));
                disableTaskEnabledTooge();
            }
            return;
        }
        // Other request codes belong to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

}
