/*
 * Access tokens of the sign-in stand-ins (GoogleAuthUtil for the Google Tasks API, MSAL for Microsoft
 * Graph), made so that the server replacements on 127.0.0.1 can check them: not a library class.
 *
 * A token reads  st1.<claims>.<signature>  where
 *   claims    = base64url (no padding) of the UTF-8 text
 *               "iss=<issuer>&sub=<account name>&scp=<scopes, space separated>&exp=<expiry, epoch seconds>&jti=<random>"
 *               with each value URL-encoded (UTF-8);
 *   signature = base64url (no padding) of HMAC-SHA256 over "st1.<claims>" with the key SIGNING_KEY (UTF-8).
 * Issuers: ISSUER_GOOGLE for GoogleAuthUtil; the authority of the MSAL configuration (for example
 * "https://login.microsoftonline.com/common") for MSAL. A server takes the token from
 * "Authorization: Bearer <token>" and calls check(token): null means reject (401), otherwise the claims
 * name the account whose data the request may reach.
 */
package de.welnenor.android.calendar.stubs.auth;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class AccessTokens {

    /** Key of the stand-in tokens; it guards nothing outside this machine's stand-ins. */
    public static final String SIGNING_KEY = "stand-in access tokens, not for any real service";
    public static final String ISSUER_GOOGLE = "https://accounts.google.com";
    private static final String PREFIX = "st1.";
    private static final SecureRandom RANDOM = new SecureRandom();

    private AccessTokens() {
    }

    /** What a valid token says. */
    public static final class Claims {
        public final String issuer;
        public final String account;
        public final String scopes;
        public final long expiresAtSeconds;

        Claims(String issuer, String account, String scopes, long expiresAtSeconds) {
            this.issuer = issuer;
            this.account = account;
            this.scopes = scopes;
            this.expiresAtSeconds = expiresAtSeconds;
        }

        /** Whether the token was given for this scope (scopes are compared whole, case-insensitively). */
        public boolean hasScope(String scope) {
            for (String s : scopes.split(" ")) {
                if (s.equalsIgnoreCase(scope)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** A new token for the account, valid for lifetimeSeconds from now. */
    public static String issue(String issuer, String account, String scopes, long lifetimeSeconds) {
        long expiry = System.currentTimeMillis() / 1000 + lifetimeSeconds;
        byte[] nonce = new byte[9];
        RANDOM.nextBytes(nonce);
        String text = "iss=" + encode(issuer) + "&sub=" + encode(account) + "&scp=" + encode(scopes)
                + "&exp=" + expiry + "&jti=" + base64(nonce);
        String signed = PREFIX + base64(text.getBytes(StandardCharsets.UTF_8));
        return signed + "." + base64(sign(signed));
    }

    /** The claims of a token made by issue, or null when it is malformed, altered or expired. */
    public static Claims check(String token) {
        if (token == null || !token.startsWith(PREFIX)) {
            return null;
        }
        int dot = token.lastIndexOf('.');
        if (dot <= PREFIX.length()) {
            return null;
        }
        String signed = token.substring(0, dot);
        byte[] signature;
        String text;
        try {
            signature = Base64.getUrlDecoder().decode(token.substring(dot + 1));
            text = new String(Base64.getUrlDecoder().decode(signed.substring(PREFIX.length())), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (!MessageDigest.isEqual(signature, sign(signed))) {
            return null;
        }
        Map<String, String> fields = new HashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        long expiry;
        try {
            expiry = Long.parseLong(fields.get("exp"));
        } catch (NumberFormatException e) {
            return null;
        }
        if (expiry <= System.currentTimeMillis() / 1000 || fields.get("iss") == null || fields.get("sub") == null) {
            return null;
        }
        return new Claims(fields.get("iss"), fields.get("sub"), fields.containsKey("scp") ? fields.get("scp") : "", expiry);
    }

    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static byte[] sign(String signed) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SIGNING_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(signed.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
