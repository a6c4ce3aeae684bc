/*
 * Sends a download request for one community theme on a background thread. The constructor keeps
 * the context and the numeric theme id. doInBackground posts a JSON body holding that id to
 * THEME_URL plus /api/v1/download, prints the response code, disconnects and returns an empty
 * string. onPostExecute then gets that result on the UI thread, wraps it as the value of a "data"
 * key and, when it parses as an array, turns each entry's XML "content" into a
 * CommunityThemePreview with its numeric id.
 */
package de.welnenor.android.calendar.Themes.ThemeRequests;

import android.content.Context;
import android.os.AsyncTask;

import de.welnenor.android.calendar.Constants;
import de.welnenor.android.calendar.Themes.widget.configurations.CommunityThemePreview;
import de.welnenor.android.calendar.Themes.widget.configurations.WidgetPreview;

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

    public DownloadThemeAsyncTask(Context context, int theme) {
        super();
        this.context = context;
        this.themeId = theme;
    }

    /**
     * Copies the whole stream into memory in 1024-byte chunks until read returns -1, then decodes
     * the collected bytes as UTF-8.
     */
    private String readStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        int i;
        byte[] buffer = new byte[1024];
        while((i = inputStream.read(buffer))!= -1)
        {
            bo.write(buffer,0,i);
        }


        return bo.toString("UTF-8");
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Object doInBackground(Object... params) {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(Constants.THEME_URL+"/api/v1/download");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json; utf-8");
            urlConnection.setDoOutput(true);
            // The id goes in unquoted as a JSON number, so themeId 42 gives the body {"id": 42}.
            String jsonInputString = "{\"id\": "+themeId+"}";

            // The body has to be written and closed before getResponseCode(), which completes the
            // request; asking HttpURLConnection for the output stream after the response has been
            // read throws.
            OutputStream os = urlConnection.getOutputStream();
            byte[] input = jsonInputString.getBytes("UTF-8");
            os.write(input, 0, input.length);
            os.flush();
            os.close();

            System.out.println("Response was: " + urlConnection.getResponseCode() );
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null){
                urlConnection.disconnect();
            }
        }

        return "";
    }

    protected Context getContext(){
        return this.context;
    }

    @Override
    protected void onPostExecute(Object result) {
        try {
            // Wrapping turns a bare JSON array [..] into {"data":[..]}, so it can be read with
            // JSONObject.getJSONArray("data").
            result = "{\"data\":"+result+"}";
            JSONObject root = new JSONObject((String)result);
            JSONArray array = root.getJSONArray("data");
            List<WidgetPreview> themes = new ArrayList<>();
            for (int i = 0; i<array.length(); i++){
                JSONObject obj = array.getJSONObject(i);
                try {
                    Properties props = new Properties();
                    // Each entry's "content" is an XML properties document; an IOException from
                    // loadFromXML, which includes malformed XML, skips only that entry.
                    props.loadFromXML(new ByteArrayInputStream(obj.getString("content").getBytes("UTF-8")));
                    CommunityThemePreview preview = new CommunityThemePreview(props);
                    preview.setId(String.valueOf(obj.getInt("id")));
                    themes.add(preview);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
        }
    }
}
