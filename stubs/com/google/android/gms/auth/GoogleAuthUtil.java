/*
 * Stand-in for Google Play services sign-in (com.google.android.gms.auth.GoogleAuthUtil), the two calls
 * that the real GoogleAccountCredential of google-api-client-android makes: getToken gives an access
 * token for a Google account of this device (AccountManager, type "com.google"), clearToken drops a
 * token from the cache so the next getToken makes a new one. Tokens are AccessTokens with
 * issuer AccessTokens.ISSUER_GOOGLE, the account name as subject and the requested scopes (without the
 * "oauth2:" prefix); they live one hour. Access to the account is taken as granted.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import de.welnenor.android.calendar.stubs.auth.AccessTokens;

public final class GoogleAuthUtil {

    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    private static final long LIFETIME_SECONDS = 3600;
    /** A cached token is given out again while it has more than this left. */
    private static final long MIN_REMAINING_SECONDS = 300;

    /** Tokens given out, by account name and scope. */
    private static final Map<String, String> CACHE = new HashMap<>();

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        // The library refuses calls from the main thread; this stub accepts any thread.
        if (accountName == null || !isDeviceAccount(context, accountName)) {
            throw new GoogleAuthException("No Google account " + accountName + " on this device");
        }
        String scopes = scope == null ? "" : scope.startsWith("oauth2:") ? scope.substring("oauth2:".length()) : scope;
        String key = accountName + "\n" + scopes;
        synchronized (CACHE) {
            String token = CACHE.get(key);
            AccessTokens.Claims claims = AccessTokens.check(token);
            // A cached token with 240 seconds left (under 300) is replaced by a new one-hour
            // token; with 400 left it is given out again.
            if (claims == null || claims.expiresAtSeconds - System.currentTimeMillis() / 1000 < MIN_REMAINING_SECONDS) {
                token = AccessTokens.issue(AccessTokens.ISSUER_GOOGLE, accountName, scopes, LIFETIME_SECONDS);
                CACHE.put(key, token);
            }
            return token;
        }
    }

    public static void clearToken(Context context, String token) throws IOException, GoogleAuthException {
        synchronized (CACHE) {
            for (Iterator<String> it = CACHE.values().iterator(); it.hasNext(); ) {
                if (it.next().equals(token)) {
                    it.remove();
                }
            }
        }
    }

    private static boolean isDeviceAccount(Context context, String accountName) {
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                return true;
            }
        }
        return false;
    }
}
