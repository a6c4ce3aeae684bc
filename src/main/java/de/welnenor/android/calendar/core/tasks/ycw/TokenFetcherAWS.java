/*
 * Posts a form-encoded body, passed as the task's first argument, to a fixed OAuth2 token endpoint
 * on a background thread and reads the whole response as text. The text then goes to
 * Utility.storeAccessToken on the UI thread, together with the client id and the endpoint URL. Any
 * exception instead shows its message in a long Toast. Both paths cast the context to Activity to
 * reach the UI thread, so the task must be built with an Activity.
 */
package de.welnenor.android.calendar.core.tasks.ycw;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import de.welnenor.android.calendar.core.utility.Utility;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;

public class TokenFetcherAWS extends AsyncTask<String, Integer, String> {
    /**
     * Must be an Activity at run time, because both the success and the failure path cast it to
     * Activity.
     */
    Context context;
    final String clientId;

    public TokenFetcherAWS(Context context, String clientId) {
        this.context = context;
        this.clientId = clientId;
    }

    @Override
    protected String doInBackground(String... params) {
        String accessTokenString = "";
        try {

            // Only the first argument is used, and it is sent as the request body exactly as
            // given, so the caller must already have form-encoded it.
            String payload = params[0];
            byte[] postData = payload.getBytes(StandardCharsets.UTF_8);

            URL url = new URL("https://auth.tasks.example/oauth2/token");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            // The length counts UTF-8 bytes, not characters, so a body with one "ä" among 9 ASCII
            // characters reports 11.
            conn.setRequestProperty("Content-Length", Integer.toString(postData.length));

            try (DataOutputStream os = new DataOutputStream(conn.getOutputStream())) {
                os.write(postData);
            }

            conn.connect();

            int responseCode = conn.getResponseCode();

            // Statuses above 300 read the error stream, because getInputStream throws for error
            // statuses. Status 300 itself still reads the normal stream, and in both cases the
            // text read is stored below.
            boolean isError = responseCode > 300;
            InputStream inputStream;
            if (isError) {
                inputStream = conn.getErrorStream();
            } else {
                inputStream = conn.getInputStream();
            }

            BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            while ((line = r.readLine()) != null) {
                // Every line gets a trailing newline, so a non-empty body always ends with "\n".
                accessTokenString += line + "\n";
            }

            // The anonymous Runnable can only capture an effectively final variable, hence this
            // copy of the accumulated text.
            final String accessTokenFinal = accessTokenString;
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Utility.storeAccessToken(context, accessTokenFinal, clientId, "https://auth.tasks.example/oauth2/token");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            });
        } catch (Exception e) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                }

            });
        }
        // Returns the body read, or an empty string when an exception was thrown before any line
        // was appended.
        return accessTokenString;
    }
}
