/*
 * Fetches one page of community themes from the theme server and delivers them to a Callback on
 * the main thread. doInBackground issues a GET with the order, page and pagesize given to the
 * constructor and returns the body only for status 200. Any other status or an IOException yields
 * null and leaves a description in response. onPostExecute then either shows a failure toast and
 * passes null to the callback, or parses the body as a JSON array and passes on the resulting list
 * of CommunityThemePreview objects.
 */
package de.welnenor.android.calendar.core.themes.requests;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.themes.preview.CommunityThemePreview;
import de.welnenor.android.calendar.core.themes.preview.WidgetPreview;
import de.welnenor.android.calendar.core.utility.Constants;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetThemesAsyncTask extends AsyncTask<Object, Void, Object> {
    Context context;
    Callback callback;
    int page;
    int pagesize;
    /**
     * Holds the failure detail: "code: message" for a non-200 status, or the exception message; it
     * stays empty after a success.
     */
    String response = "";
    String order;

    /**
     * Receives the parsed previews, or null after any failure; it is called from onPostExecute.
     */
    public static abstract class Callback {
        public abstract void callback(List<WidgetPreview> previews);
    }

    public GetThemesAsyncTask(Context context, String order, int page, int pagesize, Callback callback) {
        this.context = context;
        this.callback = callback;
        this.page = page;
        this.pagesize = pagesize;
        this.order = order;
    }

    protected Context getContext() {
        return this.context;
    }

    private String readStream(InputStream is) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        int i = is.read();
        while(i != -1) {
            bo.write(i);
            i = is.read();
        }
        return bo.toString("UTF-8");
    }

    protected Object doInBackground(Object... objArr) {
        // order goes unencoded into the format pattern itself, so it must hold no % or &; for
        // example, order "new", page 2 and pagesize 20 give
        // /api/v1/theme?order=new&page=2&pagesize=20.
        String url = Constants.THEME_URL + String.format("/api/v1/theme?order=" + this.order + "&page=%s&pagesize=%s", this.page, this.pagesize);

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Only exactly 200 counts as success; any other code, such as 204, takes the failure
            // path.
            if (connection.getResponseCode() == 200) {
                InputStream responseStream = new BufferedInputStream(connection.getInputStream());
                return readStream(responseStream);
            } else {
                this.response = connection.getResponseCode() + ": " + connection.getResponseMessage();
                return null;
            }
        } catch (IOException e) {
            // Falls through to the null return below, which onPostExecute treats like a bad
            // status.
            this.response = e.getMessage();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    protected void onPostExecute(Object obj) {
        JSONArray data = null;
        if (obj == null) {
            Toast.makeText(this.context, this.context.getString(R.string.action_load_themes_failed), Toast.LENGTH_LONG).show();
            if (callback != null) {
                callback.callback(null);
            }
            return;
        }
        // If the body is not a JSON array, or an item lacks "content" or "id", the JSONException
        // ends parsing, with the same toast and null callback as a null result.
        try {
            obj = "{\"data\":" + obj + "}";
            data = new JSONObject((String)obj).getJSONArray("data");
            List<WidgetPreview> communityThemePreviews = new ArrayList<>();
            for (int i = 0; i < data.length(); i++) {
                JSONObject currentItem = data.getJSONObject(i);
                try {
                    Properties properties = new Properties();
                    // An IOException, such as content that is not Properties XML, drops only that
                    // item; the rest are still delivered.
                    properties.loadFromXML(new ByteArrayInputStream(currentItem.getString("content").getBytes("UTF-8")));

                    CommunityThemePreview communityThemePreview = new CommunityThemePreview(properties);
                    communityThemePreview.setId(String.valueOf(currentItem.getInt("id")));
                    communityThemePreviews.add(communityThemePreview);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // A null callback is allowed; the parsed list is then discarded.
            if (callback != null) {
                callback.callback(communityThemePreviews);
            }
        } catch (JSONException e) {
            Toast.makeText(this.context, this.context.getString(R.string.action_load_themes_failed), Toast.LENGTH_LONG).show();
            if (callback != null) {
                callback.callback(null);
            }
        }
    }

    protected void onPreExecute() {
    }
}
