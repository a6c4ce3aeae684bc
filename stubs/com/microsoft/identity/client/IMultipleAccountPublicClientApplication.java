/*
 * Stand-in for Microsoft MSAL (com.microsoft.identity.client): an application that keeps several
 * signed-in accounts; interactive sign-in, account lookup and silent (blocking) token requests.
 */
package com.microsoft.identity.client;

import android.app.Activity;

import com.microsoft.identity.client.exception.MsalException;

public interface IMultipleAccountPublicClientApplication extends IPublicClientApplication {

    void acquireToken(Activity activity, String[] scopes, AuthenticationCallback callback);

    IAccount getAccount(String identifier) throws InterruptedException, MsalException;

    IAuthenticationResult acquireTokenSilent(String[] scopes, IAccount account, String authority) throws InterruptedException, MsalException;
}
