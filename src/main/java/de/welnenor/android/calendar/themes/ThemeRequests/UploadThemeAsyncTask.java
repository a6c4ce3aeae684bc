/*
 * Uploads one theme, held as Properties, to the community server and reports the outcome through a
 * Callback. The constructor runs Utility.cleanCommunityThemeSettings on the properties.
 * doInBackground turns them into an XML string with getPropertyAsString, posts {"content": <xml>}
 * to THEME_URL plus /api/v1/theme, and maps the status code to a Boolean. onPostExecute hands that
 * Boolean to the callback on the UI thread.
 */
package de.welnenor.android.calendar.Themes.ThemeRequests;

import android.content.Context;
import android.os.AsyncTask;

import de.welnenor.android.calendar.Constants;
import de.welnenor.android.calendar.Utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadThemeAsyncTask extends AsyncTask<Object, Void, Boolean> {

    public static abstract class Callback{
        public abstract void callback(boolean success);
    }

    Context context;
    Properties properties;
    Callback callback;

    public UploadThemeAsyncTask(Context context, Properties theme, Callback callback) {
        super();
        this.context = context;
        this.properties = theme ;
        this.callback = callback;
        // This runs at construction on the calling thread, before doInBackground serializes the
        // properties.
        Utility.cleanCommunityThemeSettings(properties);
    }

    /**
     * storeToXML writes the properties as an XML document in UTF-8 and, with null passed, without
     * a comment; the bytes are decoded back to a String so they fit in a JSON field.
     */
    public static String getPropertyAsString(Properties prop) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        prop.storeToXML(output, null);
        String str = new String(output.toByteArray(), "UTF-8");
        return str;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        HttpURLConnection urlConnection = null;
        String jsonInputString;
        try {
            URL url = new URL(Constants.THEME_URL+"/api/v1/theme");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json; utf-8");
            urlConnection.setDoOutput(true);
            JSONObject json = new JSONObject("{}");
            // JSONObject escapes the XML's quotes and newlines, so the whole document is sent as
            // one JSON string value.
            json.put("content", getPropertyAsString(properties));
            jsonInputString = json.toString();

            OutputStream os = urlConnection.getOutputStream();
            byte[] input = jsonInputString.getBytes("UTF-8");
            os.write(input, 0, input.length);
            os.flush();
            os.close();

            System.out.println("Response was: " + urlConnection.getResponseCode() );
            // Codes from 200 to 250 inclusive count as success: 201 gives true, while 302 or 404
            // give false.
            if (urlConnection.getResponseCode() >= 200 && urlConnection.getResponseCode() <= 250){
                return true;
            } else {
                return false;
            }
        } catch (IOException | JSONException e) {
        } finally {
            if (urlConnection != null){
                urlConnection.disconnect();
            }
        }

        // Reached only after an IOException or JSONException was caught, so any failure before a
        // status code is read reports false.
        return false;
    }

    protected Context getContext(){
        return this.context;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // result is never null here because every path of doInBackground returns true or false, so
        // unboxing it for callback(boolean) cannot throw.
        if (callback != null)
            callback.callback(result);
        super.onPostExecute(result);
    }


}
