/*
 * Stand-in for Microsoft MSAL (com.microsoft.identity.client.PublicClientApplication): a multiple-account
 * application made from the JSON configuration in a raw resource (client_id required; account_mode
 * must not be SINGLE; the authority is authorities[0].authority_url, or
 * https://login.microsoftonline.com/<authorities[0].audience.tenant_id, default "common">).
 * Interactive sign-in takes an account of this machine instead of a login page: the account named by
 * the system property "standin.msal.account" if set, else the first AccountManager account of a type
 * starting with "com.microsoft", else the first AccountManager account; with none it answers onError.
 * Signed-in accounts are kept in the app's shared preferences "msal.standin.accounts", so silent token
 * requests find them later. Access tokens are AccessTokens with the authority as issuer, the
 * account name as subject and the requested scopes; they live one hour.
 */
package com.microsoft.identity.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.microsoft.identity.client.exception.MsalException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import de.welnenor.android.calendar.stubs.auth.AccessTokens;

public class PublicClientApplication implements IMultipleAccountPublicClientApplication {

    private static final String ACCOUNT_PROPERTY = "standin.msal.account";
    private static final String ACCOUNTS_PREFERENCES = "msal.standin.accounts";
    private static final String ACCOUNTS_KEY = "accounts";
    private static final long LIFETIME_SECONDS = 3600;

    private final Context context;
    private final String authority;

    private PublicClientApplication(Context context, String authority) {
        this.context = context;
        this.authority = authority;
    }

    public static void createMultipleAccountPublicClientApplication(Context context, int configFileResourceId,
                                                                    final IMultipleAccountApplicationCreatedListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        try {
            final IMultipleAccountPublicClientApplication application = createMultipleAccountPublicClientApplication(context, configFileResourceId);
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCreated(application);
                }
            });
        } catch (final MsalException e) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(e);
                }
            });
        }
    }

    /**
     * The library also declares InterruptedException here and throws when called on the main
     * thread; this stub checks no thread.
     */
    public static IMultipleAccountPublicClientApplication createMultipleAccountPublicClientApplication(Context context, int configFileResourceId)
            throws MsalException {
        JSONObject config;
        try (InputStream in = context.getResources().openRawResource(configFileResourceId)) {
            config = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException | RuntimeException e) {
            throw new MsalException("invalid_configuration", "cannot read the configuration resource " + configFileResourceId, e);
        }
        // Only client_id is required here; the library also requires a redirect_uri.
        if (config.optString("client_id").isEmpty()) {
            throw new MsalException("invalid_configuration", "the configuration has no client_id");
        }
        if ("SINGLE".equalsIgnoreCase(config.optString("account_mode"))) {
            throw new MsalException("invalid_configuration", "the configuration is for a single-account application");
        }
        String authority = "https://login.microsoftonline.com/common";
        JSONArray authorities = config.optJSONArray("authorities");
        JSONObject first = authorities == null ? null : authorities.optJSONObject(0);
        if (first != null) {
            if (!first.optString("authority_url").isEmpty()) {
                authority = first.optString("authority_url");
            } else if (first.optJSONObject("audience") != null && !first.optJSONObject("audience").optString("tenant_id").isEmpty()) {
                authority = "https://login.microsoftonline.com/" + first.optJSONObject("audience").optString("tenant_id");
            }
        }
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return new PublicClientApplication(appContext, authority);
    }

    private SharedPreferences accounts() {
        return context.getSharedPreferences(ACCOUNTS_PREFERENCES, Context.MODE_PRIVATE);
    }

    private synchronized void remember(String username) {
        Set<String> names = new HashSet<>(accounts().getStringSet(ACCOUNTS_KEY, new HashSet<String>()));
        names.add(username);
        accounts().edit().putStringSet(ACCOUNTS_KEY, names).commit();
    }

    /** The account of this machine that the interactive sign-in takes, or null if there is none. */
    private String pickAccount() {
        String configured = System.getProperty(ACCOUNT_PROPERTY);
        if (configured != null && !configured.isEmpty()) {
            return configured;
        }
        Account[] deviceAccounts = AccountManager.get(context).getAccounts();
        for (Account account : deviceAccounts) {
            if (account.type.startsWith("com.microsoft")) {
                return account.name;
            }
        }
        return deviceAccounts.length > 0 ? deviceAccounts[0].name : null;
    }

    private static String join(String[] scopes) {
        StringBuilder joined = new StringBuilder();
        for (String scope : scopes) {
            if (joined.length() > 0) {
                joined.append(' ');
            }
            joined.append(scope);
        }
        return joined.toString();
    }

    @Override
    public void acquireToken(Activity activity, String[] scopes, final AuthenticationCallback callback) {
        // Shows no sign-in page and never calls onCancel, unlike the library, whose sign-in UI the
        // user can cancel or fail.
        Handler main = new Handler(Looper.getMainLooper());
        final String username = pickAccount();
        if (username == null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(new MsalException("no_account", "there is no account on this device to sign in with"));
                }
            });
            return;
        }
        remember(username);
        final IAuthenticationResult result = new Result(AccessTokens.issue(authority, username, join(scopes), LIFETIME_SECONDS),
                new SignedInAccount(username, authority));
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(result);
            }
        });
    }

    @Override
    public IAccount getAccount(String identifier) {
        // Has no main-thread check; the library's blocking getAccount throws when called on the
        // main thread.
        for (String username : accounts().getStringSet(ACCOUNTS_KEY, new HashSet<String>())) {
            if (username.equalsIgnoreCase(identifier)) {
                return new SignedInAccount(username, authority);
            }
        }
        return null;
    }

    @Override
    public IAuthenticationResult acquireTokenSilent(String[] scopes, IAccount account, String authority) throws MsalException {
        // Issues a fresh token for any scopes to any remembered account on any thread; the library
        // serves cached tokens, refreshes them, throws MsalUiRequiredException when the user must
        // sign in again and refuses the main thread.
        if (account == null || getAccount(account.getUsername()) == null) {
            throw new MsalException("no_account_found", "the account is not signed in to this application");
        }
        String issuer = authority != null ? authority : this.authority;
        return new Result(AccessTokens.issue(issuer, account.getUsername(), join(scopes), LIFETIME_SECONDS),
                new SignedInAccount(account.getUsername(), issuer));
    }

    private static final class SignedInAccount implements IAccount {
        private final String username;
        private final String authority;

        SignedInAccount(String username, String authority) {
            this.username = username;
            this.authority = authority;
        }

        @Override
        public String getUsername() {
            return username;
        }

        @Override
        public String getAuthority() {
            return authority;
        }
    }

    private static final class Result implements IAuthenticationResult {
        private final String accessToken;
        private final IAccount account;

        Result(String accessToken, IAccount account) {
            this.accessToken = accessToken;
            this.account = account;
        }

        @Override
        public String getAccessToken() {
            return accessToken;
        }

        @Override
        public IAccount getAccount() {
            return account;
        }
    }
}
