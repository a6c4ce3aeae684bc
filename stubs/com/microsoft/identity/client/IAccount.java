/*
 * Stand-in for Microsoft MSAL (com.microsoft.identity.client): an account signed in to the application.
 */
package com.microsoft.identity.client;

public interface IAccount {

    String getUsername();

    String getAuthority();
}
