/*
 * Replacement of the community theme server (host of Constants.THEME_URL), in memory, as the app's
 * GetThemesAsyncTask, DownloadThemeAsyncTask and UploadThemeAsyncTask use it:
 *   POST /api/v1/theme     {"content": "<Properties XML>"}  -> 201 {"id": n}; 400 if content is no Properties XML
 *   GET  /api/v1/theme?order=newest|downloads|popular&page=<from 0>&pagesize=<1..100>
 *                          -> 200 [{"id", "content", "downloads", "created"}, ...] (a bare array, one page)
 *   POST /api/v1/download  {"id": n}  -> 200 [the theme, with its download count raised by one]; 404 if unknown
 * Orders: newest = latest upload first; downloads = most downloads first; popular = most downloads in the
 * last POPULAR_DAYS days first (then total downloads). Ties go to the newer theme.
 */
package de.welnenor.android.calendar.stubs.servers;

import com.sun.net.httpserver.HttpExchange;

import de.welnenor.android.calendar.core.utility.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

public class ThemeServer extends LocalServer {

    public static final int POPULAR_DAYS = 7;

    private static final class Theme {
        final int id;
        final String content;
        final long created;
        final List<Long> downloads = new ArrayList<>();

        Theme(int id, String content, long created) {
            this.id = id;
            this.content = content;
            this.created = created;
        }

        int recentDownloads(long now) {
            int count = 0;
            for (long time : downloads) {
                if (now - time <= TimeUnit.DAYS.toMillis(POPULAR_DAYS)) {
                    count++;
                }
            }
            return count;
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("id", id).put("content", content).put("downloads", downloads.size()).put("created", created);
        }
    }

    private final List<Theme> themes = new ArrayList<>();

    public ThemeServer() throws IOException {
        super(new URL(Constants.THEME_URL).getHost());
    }

    /** Stores a theme as an upload would; returns its id. */
    public synchronized int addTheme(Properties properties) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        properties.storeToXML(out, null);
        return add(out.toString("UTF-8"));
    }

    /** Number of downloads of a theme, or -1 if there is none with that id. */
    public synchronized int getDownloads(int id) {
        Theme theme = find(id);
        return theme == null ? -1 : theme.downloads.size();
    }

    /** All stored themes, newest first, as the API lists them. */
    public synchronized JSONArray getThemes() throws JSONException {
        return page("newest", 0, Integer.MAX_VALUE);
    }

    private int add(String content) {
        Theme theme = new Theme(themes.size() + 1, content, System.currentTimeMillis());
        themes.add(theme);
        return theme.id;
    }

    private Theme find(int id) {
        for (Theme theme : themes) {
            if (theme.id == id) {
                return theme;
            }
        }
        return null;
    }

    private JSONArray page(String order, int page, int pageSize) throws JSONException {
        final long now = System.currentTimeMillis();
        Comparator<Theme> newest = (a, b) -> a.created != b.created ? Long.compare(b.created, a.created) : Integer.compare(b.id, a.id);
        Comparator<Theme> comparator;
        if ("newest".equals(order)) {
            comparator = newest;
        } else if ("downloads".equals(order)) {
            comparator = Comparator.<Theme>comparingInt(t -> -t.downloads.size()).thenComparing(newest);
        } else if ("popular".equals(order)) {
            comparator = Comparator.<Theme>comparingInt(t -> -t.recentDownloads(now)).thenComparingInt(t -> -t.downloads.size()).thenComparing(newest);
        } else {
            return null;
        }
        List<Theme> sorted = new ArrayList<>(themes);
        sorted.sort(comparator);
        JSONArray result = new JSONArray();
        for (long i = (long) page * pageSize; i < sorted.size() && i < (long) (page + 1) * pageSize; i++) {
            result.put(sorted.get((int) i).toJson());
        }
        return result;
    }

    @Override
    protected synchronized void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if ("/api/v1/theme".equals(path) && "GET".equals(method)) {
            Map<String, String> query = query(exchange);
            int page;
            int pageSize;
            try {
                page = Integer.parseInt(query.get("page"));
                pageSize = Integer.parseInt(query.get("pagesize"));
            } catch (NumberFormatException e) {
                send(exchange, 400, "text/plain", "page and pagesize must be numbers");
                return;
            }
            JSONArray result = page < 0 || pageSize < 1 || pageSize > 100 ? null : page(query.get("order"), page, pageSize);
            if (result == null) {
                send(exchange, 400, "text/plain", "order must be newest, downloads or popular; page >= 0; pagesize 1..100");
                return;
            }
            sendJson(exchange, 200, result);
        } else if ("/api/v1/theme".equals(path) && "POST".equals(method)) {
            String content;
            try {
                content = new JSONObject(body(exchange)).getString("content");
                new Properties().loadFromXML(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
            } catch (JSONException | IOException e) {
                send(exchange, 400, "text/plain", "content must be a Properties XML document: " + e.getMessage());
                return;
            }
            sendJson(exchange, 201, new JSONObject().put("id", add(content)));
        } else if ("/api/v1/download".equals(path) && "POST".equals(method)) {
            Theme theme;
            try {
                theme = find(new JSONObject(body(exchange)).getInt("id"));
            } catch (JSONException e) {
                send(exchange, 400, "text/plain", "body must be {\"id\": <number>}");
                return;
            }
            if (theme == null) {
                send(exchange, 404, "text/plain", "no such theme");
                return;
            }
            theme.downloads.add(System.currentTimeMillis());
            sendJson(exchange, 200, new JSONArray().put(theme.toJson()));
        } else {
            send(exchange, path.startsWith("/api/v1/theme") || path.startsWith("/api/v1/download") ? 405 : 404, "text/plain", "not found");
        }
    }
}
