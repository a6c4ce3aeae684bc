/*
 * Stand-in for Microsoft MSAL (com.microsoft.identity.client): a public client application, and the
 * listener that PublicClientApplication.createMultipleAccountPublicClientApplication answers.
 */
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

public interface IPublicClientApplication {

    interface IMultipleAccountApplicationCreatedListener {

        void onCreated(IMultipleAccountPublicClientApplication application);

        void onError(MsalException exception);
    }
}
