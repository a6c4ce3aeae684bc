/*
 * Signs users in to Microsoft and gets access tokens for the To Do task scopes, with both paths
 * built from one multiple-account MSAL configuration resource. login creates the client
 * application asynchronously and, once it exists, starts an interactive token request that reports
 * to the caller's callback. authenticate builds the application synchronously and returns a token
 * for an account that is already cached, without any user interaction.
 */
package de.welnenor.android.calendar.core.tasks.microsoft;

import android.app.Activity;
import android.content.Context;

import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;

import de.welnenor.android.calendar.core.R;

public class MicrosoftHelper {
    /**
     * Interactive login and silent refresh request the same scopes, so the consent given at login
     * covers the later silent calls.
     */
    static String[] scopes = new String[]{"Tasks.ReadWrite","Tasks.ReadWrite.Shared"};

    public static void login(final Activity activity, final AuthenticationCallback callback) {
        // The created application is used only inside the listener, because it does not exist
        // until creation finishes.
        PublicClientApplication.createMultipleAccountPublicClientApplication(activity, getConfig(), new IPublicClientApplication.IMultipleAccountApplicationCreatedListener() {
            @Override
            public void onCreated(IMultipleAccountPublicClientApplication application) {
                try {
                    application.acquireToken(activity,scopes, callback);
                } catch (Exception e) {
                    System.out.println(e);
                }
            }

            @Override
            public void onError(MsalException e) {
                System.out.println(e);
                // If the client application cannot be created, the error goes to the same callback
                // the caller gave for the token result.
                callback.onError(e);
            }
        });
    }

    /**
     * Has three outcomes: a result, null when no cached account has this name, or an
     * IllegalStateException that wraps any failure from creation or the silent request.
     */
    public static IAuthenticationResult authenticate(Context context, String accountName) {
        try {
            IMultipleAccountPublicClientApplication application = PublicClientApplication.createMultipleAccountPublicClientApplication(context, getConfig());
            IAccount account = application.getAccount(accountName);
            if (account == null)
                return null;
            // The account's own authority is passed so that the token comes from the authority the
            // account signed in with.
            return application.acquireTokenSilent(scopes, account, account.getAuthority());
        } catch (Exception e){
            throw new IllegalStateException(e);
        }

    }

    /**
     * Gives the raw resource id of the MSAL configuration that both login paths load.
     */
    public static int getConfig(){
        return R.raw.auth_config_microsoft_multi;
    }
}
