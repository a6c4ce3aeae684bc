/*
 * Stand-in for Microsoft MSAL (com.microsoft.identity.client): the single-account application type,
 * which the program only declares a field of.
 */
package com.microsoft.identity.client;

public interface ISingleAccountPublicClientApplication extends IPublicClientApplication {
}
