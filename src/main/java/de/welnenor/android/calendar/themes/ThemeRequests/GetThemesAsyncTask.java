/*
 * Fetches one page of community themes on a background thread and hands the parsed previews to a
 * Callback on the UI thread. doInBackground sends a GET to THEME_URL plus /api/v1/theme with
 * order, page and pagesize query parameters. It returns the body as a UTF-8 string only for status
 * 200, otherwise null with a reason left in response. onPostExecute shows a failure toast and
 * passes null to the callback when the result is null; otherwise it parses the JSON array into
 * CommunityThemePreview objects and passes that list.
 */
package de.welnenor.android.calendar.Themes.ThemeRequests;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import de.welnenor.android.calendar.Constants;
import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.Themes.widget.configurations.CommunityThemePreview;
import de.welnenor.android.calendar.Themes.widget.configurations.WidgetPreview;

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

    /**
     * Receives null after a failed request, otherwise the list of previews that parsed, which may
     * be empty.
     */
    public static abstract class Callback{
        public abstract void callback(List<WidgetPreview> parsedJson);
    }

    Context context;
    /**
     * Holds "code: message" for a non-200 status, or the exception message after an IOException;
     * it starts as an empty string.
     */
    String response = "";
    Callback callback;
    String order;
    int page,pagesize;

    public GetThemesAsyncTask(Context context, String order, int page, int pagesize, Callback callback) {
        super();
        this.context = context;
        this.callback = callback;
        this.page = page;
        this.pagesize = pagesize;
        this.order = order;
    }


    /**
     * Collects every chunk before decoding, so a multi-byte UTF-8 character split across two
     * 1024-byte reads is still decoded correctly.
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
    protected Object doInBackground(Object... params) {
        HttpURLConnection urlConnection = null;
        String jsonInputString;
        try {
            // order is inserted as given while page and pagesize fill the two %s slots: order "x",
            // page 2 and pagesize 20 give /api/v1/theme?order=x&page=2&pagesize=20.
            URL url = new URL(Constants.THEME_URL+String.format("/api/v1/theme?order="+order+"&page=%s&pagesize=%s",page,pagesize));
            urlConnection = (HttpURLConnection) url.openConnection();
            // getResponseCode() sends the default GET; only exactly 200 counts as success, so any
            // other code, including other 2xx codes, returns null.
            if (urlConnection.getResponseCode() == 200){
                jsonInputString = readStream(new BufferedInputStream(urlConnection.getInputStream()));
                return jsonInputString;
            } else {
                response = urlConnection.getResponseCode()+": "+urlConnection.getResponseMessage();
                return null;
            }
        } catch (IOException e) {
            // After an IOException, control runs the finally block and reaches the final return
            // null.
            response = e.getMessage();
        } finally {
            if (urlConnection != null){
                urlConnection.disconnect();
            }
        }

        return null;
    }

    protected Context getContext(){
        return this.context;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result == null){
            // The toast shows a fixed string resource, not the text kept in response.
            Toast.makeText(context, context.getString(R.string.action_load_themes_failed), Toast.LENGTH_LONG).show();
            if (callback != null)
                callback.callback(null);
            return;
        }
        try {
            // the server returns a bare JSON array, wrap it to parse it as an object
            result = "{\"data\":"+result+"}";
            JSONObject root = new JSONObject((String)result);
            JSONArray array = root.getJSONArray("data");
            List<WidgetPreview> themes = new ArrayList<>();
            for (int i = 0; i<array.length(); i++){
                JSONObject obj = array.getJSONObject(i);
                // An entry whose XML fails to load throws an IOException and is skipped, so the
                // list can hold fewer previews than the array has entries.
                try {
                    Properties props = new Properties();
                    props.loadFromXML(new ByteArrayInputStream(obj.getString("content").getBytes("UTF-8")));
                    CommunityThemePreview preview = new CommunityThemePreview(props);
                    // The numeric "id" is stored as its decimal string, so 7 becomes "7".
                    preview.setId(String.valueOf(obj.getInt("id")));
                    themes.add(preview);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Reached only if every entry got past its JSON lookups; a JSONException from the
            // outer parse or from a missing "content" or "id" jumps past this call, so the
            // callback is not invoked.
            if (callback != null)
                callback.callback(themes);
        } catch (JSONException e) {
        }
    }
}
