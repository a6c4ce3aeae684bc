/*
 * Uploads one community theme to the theme server in the background. The constructor runs
 * Utility.cleanCommunityThemeSettings on the caller's Properties object itself, not on a copy.
 * doInBackground serialises the properties to XML, wraps the XML in a JSON body under "content"
 * and POSTs it. onPostExecute then forwards the boolean outcome to the optional callback on the UI
 * thread. The task does not read its execute parameters.
 */
package de.welnenor.android.calendar.core.themes.requests;

import android.content.Context;
import android.os.AsyncTask;

import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.core.utility.Utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadThemeAsyncTask extends AsyncTask<Object, Void, Boolean> {
    Context context;
    Callback callback;
    Properties properties;

    /**
     * storeToXML writes UTF-8 by default and the bytes are decoded as UTF-8, so the string holds
     * the same XML text; a null comment leaves out the comment entry.
     */
    public static String getPropertyAsString(Properties prop) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        prop.storeToXML(out, null);
        return new String(out.toByteArray(), "UTF-8");
    }

    public abstract static class Callback {
        public abstract void callback(boolean success);
    }

    public UploadThemeAsyncTask(Context context, Properties properties, Callback callback) {
        this.context = context;
        this.properties = properties;
        this.callback = callback;

        Utility.cleanCommunityThemeSettings(properties);
    }

    @Override
    protected Boolean doInBackground(Object[] params) {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(Constants.THEME_URL + "/api/v1/theme");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json; utf-8");
            urlConnection.setDoOutput(true);

            JSONObject postData = new JSONObject("{}");
            // The XML goes in as a JSON string value, so JSONObject escapes its quotes and line
            // breaks in the request body.
            postData.put("content", getPropertyAsString(properties));


            OutputStream os = urlConnection.getOutputStream();
            byte[] input = postData.toString().getBytes("UTF-8");
            os.write(input, 0, input.length);

            os.flush();
            os.close();

            // Any status from 200 to 250 inclusive counts as success; for example, 201 passes and
            // 302 fails. The first getResponseCode call sends the request and reads the status,
            // and later calls return that same status.
            boolean success = urlConnection.getResponseCode() >= 200 && urlConnection.getResponseCode() <= 250;
            System.out.println("Response was: " + urlConnection.getResponseCode());
            return success;

        } catch (IOException | JSONException e) {
            // A network or JSON failure yields false instead of throwing, so onPostExecute still
            // reports to the callback.
            return false;
        } finally {
            // Runs on success and failure alike, releasing the connection.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    protected Context getContext() {
        return context;
    }

    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.callback(result);
        }
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
    }
}
