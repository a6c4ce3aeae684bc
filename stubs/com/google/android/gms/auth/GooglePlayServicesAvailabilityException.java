/*
 * Stand-in for Google Play services sign-in (com.google.android.gms.auth), as the real
 * GoogleAccountCredential of google-api-client-android uses it: Play services are missing or out of
 * date. The stand-in's services are always there, so it never throws this.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
