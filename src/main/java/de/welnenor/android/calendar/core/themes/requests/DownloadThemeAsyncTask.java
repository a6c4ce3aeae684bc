/*
 * Sends one theme id to the theme server's download endpoint as a JSON POST from a background
 * thread. doInBackground builds the body from the themeId passed to the constructor and sends it.
 * It prints any IOException and disconnects in its finally block, then hands its result to
 * onPostExecute on the main thread. onPostExecute reads that result as a JSON array of items whose
 * "content" is Properties XML and whose "id" is numeric, and builds a CommunityThemePreview for
 * each.
 */
package de.welnenor.android.calendar.core.themes.requests;

import android.content.Context;
import android.os.AsyncTask;

import de.welnenor.android.calendar.core.themes.preview.CommunityThemePreview;
import de.welnenor.android.calendar.core.themes.preview.WidgetPreview;
import de.welnenor.android.calendar.core.utility.Constants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadThemeAsyncTask extends AsyncTask<Object, Void, Object> {
    Context context;
    int themeId;

    public DownloadThemeAsyncTask(Context context, int themeId) {
        this.context = context;
        this.themeId = themeId;
    }

    protected Context getContext() {
        return this.context;
    }

    /**
     * Writes the request body and reads the response code, which sends the request; the response
     * stream is never read. The method returns an empty string whether or not the request succeeded.
     */
    protected Object doInBackground(Object... objArr) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(Constants.THEME_URL + "/api/v1/download");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; utf-8");
            connection.setDoOutput(true);

            // themeId is an int, so plain concatenation always gives valid JSON; for example, 42
            // becomes {"id": 42}.
            String body = "{\"id\": " + this.themeId + "}";
            OutputStream os = connection.getOutputStream();
            // The body is encoded as UTF-8 to match the charset named in the Content-Type header.
            byte[] input = body.getBytes("UTF-8");
            os.write(input, 0, input.length);
            os.flush();
            os.close();
            connection.getResponseCode();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return "";
    }

    /**
     * Reads one byte per call until read returns -1 and decodes the whole buffer only at the end,
     * so a multi-byte UTF-8 character is never split between reads.
     */
    private String readStream(InputStream is) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        int i = is.read();
        while(i != -1) {
            bo.write(i);
            i = is.read();
        }
        return bo.toString("UTF-8");
    }

    protected void onPostExecute(Object obj) {
        JSONArray data = null;
        try {
            // Wrapping the raw result as the value of a "data" key lets a top-level JSON array be
            // read through JSONObject.
            obj = "{\"data\":" + obj + "}";
            data = new JSONObject((String)obj).getJSONArray("data");
            List<WidgetPreview> communityThemePreviews = new ArrayList<>();
            for (int i = 0; i < data.length(); i++) {
                JSONObject currentItem = data.getJSONObject(i);
                try {
                    Properties properties = new Properties();
                    // Each item's "content" must be Properties XML; an IOException here skips only
                    // that item, while a missing "content" or "id" raises JSONException and ends
                    // the whole loop.
                    properties.loadFromXML(new ByteArrayInputStream(currentItem.getString("content").getBytes("UTF-8")));

                CommunityThemePreview communityThemePreview = new CommunityThemePreview(properties);
                communityThemePreview.setId(String.valueOf(currentItem.getInt("id")));
                communityThemePreviews.add(communityThemePreview);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            // malformed responses are ignored
        }
    }

    protected void onPreExecute() {
    }
}
