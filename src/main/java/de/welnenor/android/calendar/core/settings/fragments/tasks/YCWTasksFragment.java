/*
 * Signs a widget in to the provider's own account server and enables its tasks only when a token
 * comes back. Enabling opens a WebView dialog on the sign-in page; the redirect carries an
 * authorization code, which fetchToken exchanges through TokenFetcherAWS. The result then either
 * stores true, refreshes the dependent settings and syncs, or stores false and switches the toggle
 * off. Closing the dialog without a code also stores false.
 */
package de.welnenor.android.calendar.core.settings.fragments.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.preference.Preference;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.database.TaskContract;
import de.welnenor.android.calendar.core.settings.MultiSelectValue;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.settings.SettingsManager.SimpleSetting;
import de.welnenor.android.calendar.core.tasks.ycw.TokenFetcherAWS;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tasks of the one signed-in server account, shown in lists that are chosen and stored under
 * TasksListsYCW and kept in sync.
 */
public class YCWTasksFragment extends TasksFragment {

    /**
     * Sign-in page of the account server. After the sign-in it redirects to REDIRECT_URI with the
     * authorization code, which TokenFetcherAWS exchanges for the access token.
     */
    private static final String LOGIN_URL = "https://auth.tasks.example/login";
    /**
     * Matched by prefix in shouldOverrideUrlLoading and sent as redirect_uri both in the sign-in
     * URL and in the token request; the two values must stay equal for the code exchange.
     */
    private static final String REDIRECT_URI = "https://tasks.example/app/login";

    /**
     * Its string form stands in as the account name for the base class's account and list
     * handling.
     */
    private static final TaskContract.TASK_PROVIDER provider = TaskContract.TASK_PROVIDER.YOUR_CALENDAR_WIDGET;

    @Override
    protected void prepare() {
        taskEnabledSummary = getString(R.string.general_ycw_tasks_enable_summary);
        tasksEnabledSetting = Settings.TasksEnabledYCW;
        // Unlike the offline screen, lists here are chosen and stored.
        tasksListSetting = Settings.TasksListsYCW;
    }

    @Override
    public void loadSettings() {
        // The base class adds the rows first; only the account row goes, since lists and sync
        // remain for this provider.
        super.loadSettings();
        // The tasks come from the one signed-in account, so there is no account to choose.
        Preference preference = findPreference("tasks_accounts");
        if (preference != null && preference.getParent() != null)
            preference.getParent().removePreference(preference);
    }

    @Override
    protected void tasksEnableChanged(Context context, Boolean newValue) {
        if (newValue) {
            Activity activity = getActivity();
            // Falls back to the context as the activity. If both are null, nothing is saved and
            // the sign-in is not started.
            if (activity == null) {
                activity = (Activity) getContext();
                if (activity == null) return;
            }
            // No flag is stored here; login's callbacks store it once the outcome is known.
            login(activity);
        } else {
            // Disabling keeps the stored token; only the enabled flag changes.
            SettingsManager.getInstance().save(context, appWidgetId, new SimpleSetting(tasksEnabledSetting, "false"));

            setupDependentSettings(false);
        }
    }

    /**
     * Shows the sign-in page. The enabled flag is stored only once a token was fetched for the
     * authorization code; closing the page switches the toggle off again.
     */
    private void login(final Activity activity) {
        // Read once and used both in the sign-in URL and in the token request.
        final String clientId = getString(R.string.ycw_client_id);
        // A one-element array, so the anonymous listeners below can set and read it; it tells the
        // dismiss listener whether a code arrived.
        final boolean[] codeReceived = {false};

        final WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);

        // The cancel button has no listener of its own; AlertDialog dismisses on it, so the
        // dismiss listener handles cancelling.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(webView)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Runs on every dismissal, including the one shouldOverrideUrlLoading triggers.
                // The flag is set before that dismiss, so a received code prevents the reset.
                if (!codeReceived[0]) {
                    SettingsManager.getInstance().save(activity, appWidgetId, new SimpleSetting(tasksEnabledSetting, "false"));
                    disableTaskEnabledTooge();
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every page except the redirect loads normally inside the WebView.
                if (!url.startsWith(REDIRECT_URI)) {
                    return false;
                }
                // A redirect without a code (sign-in refused) ends like a cancel.
                String code = Uri.parse(url).getQueryParameter("code");
                // For example, a redirect carrying code=abc sets true, while one with an empty
                // code or none at all sets false.
                codeReceived[0] = code != null && !code.isEmpty();
                dialog.dismiss();
                if (codeReceived[0]) {
                    // Runs only when a code arrived; the dialog is closed by this point.
                    fetchToken(activity, clientId, code);
                }
                // Returning true keeps the WebView from loading the redirect page itself.
                return true;
            }
        });

        // The Uri builder encodes each query value, so the client id and redirect URI are sent
        // intact.
        webView.loadUrl(Uri.parse(LOGIN_URL).buildUpon()
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("redirect_uri", REDIRECT_URI)
                .build().toString());
        dialog.show();
    }

    private void fetchToken(final Activity activity, String clientId, String code) {
        // Form-encoded body for the authorization-code exchange; Uri.encode escapes reserved
        // characters such as & or = in each value, so they cannot split the body.
        String payload = "grant_type=authorization_code"
                + "&client_id=" + Uri.encode(clientId)
                + "&code=" + Uri.encode(code)
                + "&redirect_uri=" + Uri.encode(REDIRECT_URI);

        new TokenFetcherAWS(activity, clientId) {
            @Override
            protected void onPostExecute(String accessToken) {
                // TokenFetcherAWS has stored the answer on the UI thread before this runs. Only an
                // answer that holds an access token counts as signed in; an error answer or a
                // failed request (already shown as a toast) does not.
                boolean signedIn;
                try {
                    // The answer must parse as a JSON object with an access_token key; for
                    // example, {"error":"invalid_grant"} leaves signedIn false and the toggle goes
                    // off.
                    signedIn = new JSONObject(accessToken).has("access_token");
                } catch (JSONException e) {
                    signedIn = false;
                }
                if (signedIn) {
                    // Saves with the activity as context, since this callback runs after
                    // tasksEnableChanged has returned.
                    SettingsManager.getInstance().save(activity, appWidgetId, new SimpleSetting(tasksEnabledSetting, "true"));

                    setupDependentSettings();

                    // Syncs after the dependent settings are in place.
                    syncTasks();
                } else {
                    // The dialog closed with a code, so its dismiss listener left the flag alone;
                    // this branch is what resets it after a failed exchange.
                    SettingsManager.getInstance().save(activity, appWidgetId, new SimpleSetting(tasksEnabledSetting, "false"));
                    disableTaskEnabledTooge();
                }
            }
        }.execute(payload);
    }

    @Override
    protected List<? extends MultiSelectValue> getTasksLists(Context context) {
        // The lists are stored under the provider name as their account.
        return taskAccessor.getTaskLists(context, new ArrayList<>(Arrays.asList(provider.toString())));
    }

    @Override
    String getSelectedAccountsString() {
        // The server account is stored under the provider's name rather than a device account
        // name.
        return provider.toString();
    }

    @Override
    Set<String> getSelectedAccounts() {
        // A new set on each call, holding only the provider name.
        Set<String> selectedAccounts = new HashSet<>();
        selectedAccounts.add(getSelectedAccountsString());
        return selectedAccounts;
    }

    @Override
    protected List<String> getAvailableAccounts(Context context) {
        List<String> accountnames = new ArrayList<>();
        // The provider name is the only entry offered as an account.
        accountnames.add(provider.toString());
        return accountnames;
    }

    @Override
    protected boolean canEnableDependentTaskSettings(boolean enable) {
        // Dependent task settings simply follow the requested state.
        return enable;
    }

}
