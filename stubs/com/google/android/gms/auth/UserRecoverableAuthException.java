/*
 * Stand-in for Google Play services sign-in (com.google.android.gms.auth), as the real
 * GoogleAccountCredential of google-api-client-android uses it: a token needs the user's action,
 * started with the intent. The stand-in's GoogleAuthUtil never asks for one (access is granted).
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
