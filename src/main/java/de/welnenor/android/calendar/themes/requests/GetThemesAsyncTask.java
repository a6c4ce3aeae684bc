/*
 * Fetches one page of community themes from the theme server and turns them into previews.
 * doInBackground sends a GET for the requested order, page and page size and returns the body
 * text. On a non-200 status or an I/O error it returns null and records the reason in response.
 * onPostExecute runs on the UI thread: on failure it shows a toast and passes null to the
 * callback. Otherwise it parses the body as a JSON array, builds one CommunityThemePreview per
 * theme whose content XML loads, and passes the list to the callback.
 */
package de.welnenor.android.calendar.themes.requests;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.themes.preview.CommunityThemePreview;
import de.welnenor.android.calendar.themes.preview.WidgetPreview;
import de.welnenor.android.calendar.utility.Constants;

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
    int pagesize;
    String order;
    int page;
    /**
     * Holds the last failure text, which is a status code with its message, an exception message
     * or a JSON error message; it starts empty.
     */
    String response = "";

    public abstract static class Callback {
        public abstract void callback(List<WidgetPreview> themePreviews);
    }

    public GetThemesAsyncTask(Context context, String order, int page, int pagesize, Callback callback) {
        this.context = context;
        this.callback = callback;
        this.page = page;
        this.pagesize = pagesize;
        this.order = order;
    }

    /**
     * Buffers the whole stream and decodes it as UTF-8 only at the end, so a multibyte character
     * split across two 1024-byte reads still decodes correctly.
     */
    private String readStream(InputStream is) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        while ((length = is.read(buffer)) != -1) {
            bo.write(buffer, 0, length);
        }
        return bo.toString("UTF-8");
    }

    @Override
    protected Object doInBackground(Object[] params) {
        HttpURLConnection urlConnection = null;
        String themeContent = null;
        try {
            // order is inserted as it stands, while page and pagesize fill the %s slots; for order
            // "new", page 2 and pagesize 20 the path is
            // /api/v1/theme?order=new&page=2&pagesize=20.
            URL url = new URL(Constants.THEME_URL + String.format("/api/v1/theme?order=" + order + "&page=%s&pagesize=%s", page, pagesize));
            urlConnection = (HttpURLConnection) url.openConnection();
            // Only status 200 reads the body; any other status, even another 2xx code, is treated
            // as a failure.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                themeContent = readStream(new BufferedInputStream(urlConnection.getInputStream()));
            } else {
                response = urlConnection.getResponseCode() + ": " + urlConnection.getResponseMessage();
                return null;
            }
        } catch (IOException e) {
            // themeContent is still null here, so an I/O failure also returns null.
            response = e.getMessage();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return themeContent;
    }

    protected Context getContext() {
        return context;
    }

    protected void onPostExecute(Object result) {
        // A null result covers both a bad status and an I/O error from doInBackground.
        if (result == null) {
            Toast.makeText(context, getContext().getString(R.string.action_load_themes_failed), Toast.LENGTH_LONG).show();
            if (callback != null) {
                callback.callback(null);
            }
            return;
        }
        try {
            // The body must be a JSON array; wrapping it under "data" lets JSONObject parse it,
            // and any other top-level shape makes getJSONArray throw JSONException.
            String json = "{\"data\":" + result + "}";
            JSONObject jsonObj = new JSONObject(json);

            JSONArray themes = jsonObj.getJSONArray("data");

            List<WidgetPreview> themePreviews = new ArrayList<>();

            for (int i = 0; i < themes.length(); i++) {
                JSONObject theme = themes.getJSONObject(i);
                try {
                    Properties properties = new Properties();
                    // A theme whose XML fails to load is skipped, so the list can be shorter than
                    // the page; a missing "content" or "id" key instead throws JSONException and
                    // fails the whole page.
                    properties.loadFromXML(new ByteArrayInputStream(theme.getString("content").getBytes("UTF-8")));
                    // The one-argument constructor gives each preview a random widget id between
                    // -10010 and -10, and setId then makes the server's id its string id.
                    CommunityThemePreview preview = new CommunityThemePreview(properties);
                    preview.setId(String.valueOf(theme.getInt("id")));
                    themePreviews.add(preview);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Only reached if all parsing succeeded. On JSONException the callback receives
            // null.
            if (callback != null) {
                callback.callback(themePreviews);
            }
        } catch (JSONException e1) {
            response = e1.getMessage();
            Toast.makeText(context, getContext().getString(R.string.action_load_themes_failed), Toast.LENGTH_LONG).show();
            if (callback != null) {
                callback.callback(null);
            }
        }
    }

    @Override
    protected void onPreExecute() {
    }
}
