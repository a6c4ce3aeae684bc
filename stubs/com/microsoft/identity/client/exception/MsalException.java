/*
 * Stand-in for Microsoft MSAL (com.microsoft.identity.client.exception): a sign-in or token request
 * failed; the message says why, prefixed with an error code.
 */
package com.microsoft.identity.client.exception;

/**
 * Sign-in failure whose message begins with the error code, unlike MSAL, which keeps the code
 * apart for getErrorCode and leaves the message as given.
 */
public class MsalException extends Exception {

    public MsalException(String errorCode, String message) {
        super(errorCode + ": " + message);
    }

    public MsalException(String errorCode, String message, Throwable cause) {
        super(errorCode + ": " + message, cause);
    }
}
