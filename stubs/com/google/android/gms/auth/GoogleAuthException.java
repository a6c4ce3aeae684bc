/*
 * Stand-in for Google Play services sign-in (com.google.android.gms.auth), as the real
 * GoogleAccountCredential of google-api-client-android uses it: a token could not be had.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
