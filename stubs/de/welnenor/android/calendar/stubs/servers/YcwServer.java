/*
 * Replacement of the YCW account server (auth.tasks.example) and task API (tasks.example), in memory, as
 * YCWTasksFragment, TokenFetcherAWS and YCWTaskSync call them:
 *   GET  /login?response_type=code&client_id=&redirect_uri=[&state=][&user=]
 *          with a known user: 302 to redirect_uri?code=<code>[&state=]; without one: a sign-in form (user field)
 *   POST /oauth2/token (form)  grant_type=authorization_code&client_id&code&redirect_uri
 *                              | grant_type=refresh_token&client_id&refresh_token
 *          -> 200 {"access_token", "token_type": "Bearer", "expires_in", "refresh_token"}; 400/401 {"error": ...}
 *   GET   /api/v1/tasklist/summary                   [{"id", "name", "isDivider", "taskCount"}]
 *   GET   /api/v1/tasklist/{id}/tasks                [{"id", "title", "dueDate", "completionDate", "position", "tasklist": {"id"}}]
 *   POST  /api/v1/tasklist/{id}/task                 {"title", "dueDate", "position", "tasklist": {"id"}} -> 201 task
 *   PATCH /api/v1/tasklist/{list}/task/{task}        sets the fields given (e.g. {"completionDate": "..."}) -> 200 task
 * The task calls need "Authorization: Bearer <access_token>" of a token issued here (401 otherwise) and
 * reach that user's lists only (404 for others). Clients (client_id + redirect URI) and users are
 * registered by a test or the start (registerClient, addUser). Codes live 10 minutes and work once;
 * access tokens live ACCESS_TOKEN_SECONDS. Dates are kept as the client sends them ("null" or empty = none).
 */
package de.welnenor.android.calendar.stubs.servers;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YcwServer extends LocalServer {

    public static final long ACCESS_TOKEN_SECONDS = 3600;
    private static final long CODE_MILLIS = TimeUnit.MINUTES.toMillis(10);
    private static final Pattern TASKS = Pattern.compile("/api/v1/tasklist/(-?\\d+)/tasks");
    private static final Pattern NEW_TASK = Pattern.compile("/api/v1/tasklist/(-?\\d+)/task");
    private static final Pattern TASK = Pattern.compile("/api/v1/tasklist/(-?\\d+)/task/(-?\\d+)");

    private static final class YList {
        long id;
        String name;
        boolean divider;
    }

    private static final class YTask {
        long id, listId;
        String title, dueDate, completionDate;
        int position;
    }

    /** What a code or token was given for. */
    private static final class Grant {
        final String user, clientId, redirectUri;
        final long expires;

        Grant(String user, String clientId, String redirectUri, long expires) {
            this.user = user;
            this.clientId = clientId;
            this.redirectUri = redirectUri;
            this.expires = expires;
        }
    }

    private final Map<String, String> clients = new HashMap<>();
    private final Map<String, Map<Long, YList>> users = new HashMap<>();
    private final Map<Long, YTask> tasks = new LinkedHashMap<>();
    private final Map<String, Grant> codes = new HashMap<>();
    private final Map<String, Grant> accessTokens = new HashMap<>();
    private final Map<String, Grant> refreshTokens = new HashMap<>();
    private long nextId = 1;

    public YcwServer() {
        super("auth.tasks.example", "tasks.example");
    }

    // ---- for tests and the start

    /** Registers an app (client_id, e.g. R.string.ycw_client_id) with the redirect URI it may use. */
    public synchronized void registerClient(String clientId, String redirectUri) {
        clients.put(clientId, redirectUri);
    }

    public synchronized void addUser(String user) {
        users.computeIfAbsent(user, u -> new LinkedHashMap<>());
    }

    /** Adds a task list of the user (a divider is a separator row, not a list); returns its id. */
    public synchronized long addList(String user, String name, boolean divider) {
        YList list = new YList();
        list.id = nextId++;
        list.name = name;
        list.divider = divider;
        users.get(user).put(list.id, list);
        return list.id;
    }

    /** Adds a task; dueDate and completionDate as the API keeps them (e.g. yyyy-MM-dd) or null. Returns its id. */
    public synchronized long addTask(long listId, String title, String dueDate, String completionDate) {
        YTask task = new YTask();
        task.id = nextId++;
        task.listId = listId;
        task.title = title;
        task.dueDate = dueDate;
        task.completionDate = completionDate;
        task.position = tasksOf(listId).size();
        tasks.put(task.id, task);
        return task.id;
    }

    /** A sign-in code for the user, as the sign-in page's redirect carries it. */
    public synchronized String authorize(String user, String clientId, String redirectUri) {
        if (!users.containsKey(user) || !redirectUri.equals(clients.get(clientId))) {
            throw new IllegalArgumentException("unknown user or client, or wrong redirect URI");
        }
        String code = newToken();
        codes.put(code, new Grant(user, clientId, redirectUri, System.currentTimeMillis() + CODE_MILLIS));
        return code;
    }

    /** The tasks of a list (completed ones too) as the API gives them. */
    public synchronized JSONArray getTasks(long listId) throws JSONException {
        JSONArray result = new JSONArray();
        for (YTask task : tasksOf(listId)) {
            result.put(toJson(task));
        }
        return result;
    }

    // ---- HTTP

    @Override
    protected synchronized void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if ("/login".equals(path) && "GET".equals(method)) {
            login(exchange);
            return;
        }
        if ("/oauth2/token".equals(path) && "POST".equals(method)) {
            token(exchange);
            return;
        }
        Grant grant = accessTokens.get(bearer(exchange.getRequestHeaders().getFirst("Authorization")));
        if (grant == null || grant.expires < System.currentTimeMillis()) {
            sendJson(exchange, 401, new JSONObject().put("message", "Unauthorized"));
            return;
        }
        Map<Long, YList> lists = users.get(grant.user);
        Matcher m;
        if ("/api/v1/tasklist/summary".equals(path) && "GET".equals(method)) {
            JSONArray result = new JSONArray();
            for (YList list : lists.values()) {
                result.put(new JSONObject().put("id", list.id).put("name", list.name).put("isDivider", list.divider)
                        .put("taskCount", tasksOf(list.id).size()));
            }
            sendJson(exchange, 200, result);
        } else if ((m = TASKS.matcher(path)).matches() && "GET".equals(method) && lists.containsKey(Long.parseLong(m.group(1)))) {
            sendJson(exchange, 200, getTasks(Long.parseLong(m.group(1))));
        } else if ((m = NEW_TASK.matcher(path)).matches() && "POST".equals(method) && lists.containsKey(Long.parseLong(m.group(1)))) {
            JSONObject json;
            try {
                json = new JSONObject(body(exchange));
                json.getString("title");
            } catch (JSONException e) {
                sendJson(exchange, 400, new JSONObject().put("message", "A task needs a title: " + e.getMessage()));
                return;
            }
            long id = addTask(Long.parseLong(m.group(1)), null, null, null);
            apply(tasks.get(id), json);
            sendJson(exchange, 201, toJson(tasks.get(id)));
        } else if ((m = TASK.matcher(path)).matches() && "PATCH".equals(method) && lists.containsKey(Long.parseLong(m.group(1)))
                && tasks.containsKey(Long.parseLong(m.group(2))) && tasks.get(Long.parseLong(m.group(2))).listId == Long.parseLong(m.group(1))) {
            YTask task = tasks.get(Long.parseLong(m.group(2)));
            try {
                apply(task, new JSONObject(body(exchange)));
            } catch (JSONException e) {
                sendJson(exchange, 400, new JSONObject().put("message", e.getMessage()));
                return;
            }
            sendJson(exchange, 200, toJson(task));
        } else {
            sendJson(exchange, 404, new JSONObject().put("message", "Not found"));
        }
    }

    private void login(HttpExchange exchange) throws Exception {
        Map<String, String> query = query(exchange);
        String clientId = query.get("client_id");
        String redirectUri = query.get("redirect_uri");
        if (!"code".equals(query.get("response_type")) || clientId == null || redirectUri == null || !redirectUri.equals(clients.get(clientId))) {
            send(exchange, 400, "text/plain; charset=UTF-8", "unknown client_id or redirect_uri, or response_type is not code");
            return;
        }
        String user = query.get("user");
        if (user == null || !users.containsKey(user)) {
            StringBuilder form = new StringBuilder("<html><body><form method=\"get\" action=\"/login\">");
            for (Map.Entry<String, String> param : query.entrySet()) {
                if (!"user".equals(param.getKey())) {
                    form.append("<input type=\"hidden\" name=\"").append(html(param.getKey())).append("\" value=\"").append(html(param.getValue())).append("\">");
                }
            }
            form.append(user == null ? "" : "<p>Unknown user</p>").append("<input name=\"user\"><button>Sign in</button></form></body></html>");
            send(exchange, 200, "text/html; charset=UTF-8", form.toString());
            return;
        }
        String location = redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + authorize(user, clientId, redirectUri)
                + (query.get("state") == null ? "" : "&state=" + URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8));
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }

    private void token(HttpExchange exchange) throws Exception {
        Map<String, String> form = params(body(exchange));
        String clientId = form.get("client_id");
        if (clientId == null || !clients.containsKey(clientId)) {
            sendJson(exchange, 401, new JSONObject().put("error", "invalid_client"));
            return;
        }
        Grant grant;
        if ("authorization_code".equals(form.get("grant_type"))) {
            grant = codes.remove(form.get("code"));
            if (grant == null || grant.expires < System.currentTimeMillis() || !grant.clientId.equals(clientId)
                    || !grant.redirectUri.equals(form.get("redirect_uri"))) {
                sendJson(exchange, 400, new JSONObject().put("error", "invalid_grant"));
                return;
            }
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            grant = refreshTokens.get(form.get("refresh_token"));
            if (grant == null || !grant.clientId.equals(clientId)) {
                sendJson(exchange, 400, new JSONObject().put("error", "invalid_grant"));
                return;
            }
        } else {
            sendJson(exchange, 400, new JSONObject().put("error", "unsupported_grant_type"));
            return;
        }
        String accessToken = newToken();
        accessTokens.put(accessToken, new Grant(grant.user, clientId, grant.redirectUri,
                System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(ACCESS_TOKEN_SECONDS)));
        String refreshToken = form.get("refresh_token");
        if (refreshToken == null) {
            refreshToken = newToken();
            refreshTokens.put(refreshToken, new Grant(grant.user, clientId, grant.redirectUri, Long.MAX_VALUE));
        }
        sendJson(exchange, 200, new JSONObject().put("access_token", accessToken).put("token_type", "Bearer")
                .put("expires_in", ACCESS_TOKEN_SECONDS).put("refresh_token", refreshToken));
    }

    private static void apply(YTask task, JSONObject json) throws JSONException {
        if (json.has("title")) {
            task.title = json.getString("title");
        }
        if (json.has("dueDate")) {
            task.dueDate = date(json, "dueDate");
        }
        if (json.has("completionDate")) {
            task.completionDate = date(json, "completionDate");
        }
        if (json.has("position")) {
            task.position = json.getInt("position");
        }
    }

    private static String date(JSONObject json, String name) throws JSONException {
        String value = json.isNull(name) ? null : json.getString(name);
        return value == null || value.isEmpty() || "null".equals(value) ? null : value;
    }

    private List<YTask> tasksOf(long listId) {
        List<YTask> result = new ArrayList<>();
        for (YTask task : tasks.values()) {
            if (task.listId == listId) {
                result.add(task);
            }
        }
        result.sort((a, b) -> a.position != b.position ? Integer.compare(a.position, b.position) : Long.compare(b.id, a.id));
        return result;
    }

    private static JSONObject toJson(YTask task) throws JSONException {
        return new JSONObject().put("id", task.id).put("title", task.title)
                .put("dueDate", task.dueDate == null ? JSONObject.NULL : task.dueDate)
                .put("completionDate", task.completionDate == null ? JSONObject.NULL : task.completionDate)
                .put("position", task.position).put("tasklist", new JSONObject().put("id", task.listId));
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private static String newToken() {
        return randomId(24);
    }
}
