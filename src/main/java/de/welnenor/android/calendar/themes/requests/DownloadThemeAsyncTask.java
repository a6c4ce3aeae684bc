/*
 * Requests one theme by numeric id from the theme server and parses theme data into community
 * previews. doInBackground POSTs a JSON body holding the id and logs the status code, then returns
 * an empty string instead of the response body. onPostExecute treats its argument as a JSON array
 * of theme objects and builds a preview from each one. Parsing errors are caught: a bad XML
 * payload skips that theme, and a JSON error ends parsing without output.
 */
package de.welnenor.android.calendar.themes.requests;

import android.content.Context;
import android.os.AsyncTask;

import de.welnenor.android.calendar.themes.preview.CommunityThemePreview;
import de.welnenor.android.calendar.themes.preview.WidgetPreview;
import de.welnenor.android.calendar.utility.Constants;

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

    /**
     * Reads until read returns -1 and decodes the collected bytes as UTF-8 in one step, so a
     * multibyte character split across two 1024-byte chunks is still rebuilt intact.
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
        try {
            URL url = new URL(Constants.THEME_URL + "/api/v1/download");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json; utf-8");
            urlConnection.setDoOutput(true);

            // themeId is an int, so plain concatenation gives valid JSON; for example, id 7 yields
            // {"id": 7}.
            String jsonInputString = "{\"id\": " + themeId + "}";

            OutputStream os = urlConnection.getOutputStream();
            byte[] input = jsonInputString.getBytes("UTF-8");
            os.write(input, 0, input.length);

            os.flush();
            os.close();
            // getResponseCode sends the request and waits for the status; the response body is not
            // read.
            System.out.println("Response was: " + urlConnection.getResponseCode());

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // Returned on every path, including after an IOException.
        return "";
    }

    protected Context getContext() {
        return context;
    }

    protected void onPostExecute(Object result) {
        try {
            // Wrapping the result as the value of "data" lets a top-level JSON array be read
            // through JSONObject.getJSONArray.
            String json = "{\"data\":" + result + "}";
            JSONObject jsonObj = new JSONObject(json);

            JSONArray themes = jsonObj.getJSONArray("data");

            List<WidgetPreview> themePreviews = new ArrayList<>();

            for (int i = 0; i < themes.length(); i++) {
                JSONObject theme = themes.getJSONObject(i);
                try {
                    Properties properties = new Properties();
                    // loadFromXML failures are IOExceptions caught for each theme separately, but
                    // a missing "content" or "id" key throws JSONException and ends the whole
                    // loop.
                    properties.loadFromXML(new ByteArrayInputStream(theme.getString("content").getBytes("UTF-8")));
                    CommunityThemePreview preview = new CommunityThemePreview(properties);
                    preview.setId(String.valueOf(theme.getInt("id")));
                    themePreviews.add(preview);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e1) {
        }
    }

    @Override
    protected void onPreExecute() {
    }
}
