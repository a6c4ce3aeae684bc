/*
 * Stand-in for Microsoft MSAL (com.microsoft.identity.client): the access token of a sign-in and the
 * account it was given for.
 */
package com.microsoft.identity.client;

public interface IAuthenticationResult {

    String getAccessToken();

    IAccount getAccount();
}
