/*
 * Replacement of Microsoft Graph To Do (host graph.microsoft.com), in memory, as MicrosoftTaskSync calls it:
 *   GET   /v1.0/me                                      the signed-in user (from the token's account)
 *   GET   /v1.0/me/todo/lists                           {"value": [{"id", "displayName", ...}]}
 *   GET   /v1.0/me/todo/lists/{list}/tasks[?$filter=status eq|ne '<status>'&$top=&$skip=]
 *                                                       one page in "value", "@odata.nextLink" while more follow
 *   POST  /v1.0/me/todo/lists/{list}/tasks              {"title", "dueDateTime": {"dateTime", "timeZone"}} -> 201 task
 *   GET / PATCH /v1.0/me/todo/lists/{list}/tasks/{task} PATCH {"status": "completed"} completes it -> 200 task
 * A request needs "Authorization: Bearer <token>" with a AccessTokens token as the MSAL stand-in
 * (stubs/com/microsoft/identity/client) hands out, with scope Tasks.ReadWrite (Tasks.Read is enough for
 * GET; /v1.0/me takes any valid token); the token's account is the user whose lists are reached.
 * Date-times are answered in UTC as "yyyy-MM-dd'T'HH:mm:ss.0000000". Users start with no lists: a test or
 * the start adds them (addList, addTask). Pages hold 10 tasks unless $top says less.
 */
package de.welnenor.android.calendar.stubs.servers;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.welnenor.android.calendar.stubs.auth.AccessTokens;

public class GraphTodoServer extends LocalServer {

    private static final Pattern LISTS = Pattern.compile("/v1\\.0/me/todo/lists");
    private static final Pattern TASKS = Pattern.compile("/v1\\.0/me/todo/lists/([^/]+)/tasks");
    private static final Pattern TASK = Pattern.compile("/v1\\.0/me/todo/lists/([^/]+)/tasks/([^/]+)");
    private static final Pattern FILTER = Pattern.compile("\\s*status\\s+(eq|ne)\\s+'([^']*)'\\s*", Pattern.CASE_INSENSITIVE);
    private static final DateTimeFormatter GRAPH_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'.0000000'");
    private static final List<String> STATUSES = List.of("notStarted", "inProgress", "completed", "waitingOnOthers", "deferred");

    private static final class TodoTask {
        final String id = randomId();
        final long created = System.currentTimeMillis();
        long modified = created;
        String title, status = "notStarted", importance = "normal";
        LocalDateTime due, completed;
    }

    private static final class TodoList {
        final String id = randomId();
        String displayName;
        final List<TodoTask> tasks = new ArrayList<>();
    }

    private final Map<String, Map<String, TodoList>> users = new HashMap<>();
    private static final int PAGE_SIZE = 10;

    public GraphTodoServer() {
        super("graph.microsoft.com");
    }

    // ---- for tests and the start

    /** Adds a To Do list for the user (the account name the MSAL stand-in signs in); returns its id. */
    public synchronized String addList(String user, String displayName) {
        TodoList list = new TodoList();
        list.displayName = displayName;
        lists(user).put(list.id, list);
        return list.id;
    }

    /** Adds a task; due is a UTC date-time or null. Returns its id. */
    public synchronized String addTask(String user, String listId, String title, LocalDateTime due, boolean completed) {
        TodoTask task = new TodoTask();
        task.title = title;
        task.due = due;
        if (completed) {
            task.status = "completed";
            task.completed = now();
        }
        lists(user).get(listId).tasks.add(task);
        return task.id;
    }

    /** All tasks of a list (completed ones too) as the API gives them. */
    public synchronized JSONArray getTasks(String user, String listId) throws JSONException {
        JSONArray result = new JSONArray();
        for (TodoTask task : lists(user).get(listId).tasks) {
            result.put(toJson(task));
        }
        return result;
    }

    // ---- HTTP

    @Override
    protected synchronized void handle(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = decodePath(exchange.getRequestURI().getRawPath());
        AccessTokens.Claims claims = AccessTokens.check(bearer(exchange.getRequestHeaders().getFirst("Authorization")));
        if (claims == null) {
            error(exchange, 401, "InvalidAuthenticationToken", "Access token is empty, malformed or expired.");
            return;
        }
        if ("/v1.0/me".equals(path) && "GET".equals(method)) {
            // The id is a hex hash of the lower-cased account name, whereas Microsoft Graph gives
            // each user a GUID as id.
            sendJson(exchange, 200, new JSONObject().put("@odata.context", publicBase(exchange) + "/v1.0/$metadata#users/$entity")
                    .put("id", Integer.toHexString(claims.account.toLowerCase(Locale.ROOT).hashCode()))
                    .put("displayName", claims.account).put("userPrincipalName", claims.account).put("mail", claims.account));
            return;
        }
        if (!claims.hasScope("Tasks.ReadWrite") && !("GET".equals(method) && claims.hasScope("Tasks.Read"))) {
            error(exchange, 403, "Forbidden", "The token has no To Do scope.");
            return;
        }
        Map<String, TodoList> lists = lists(claims.account);
        Matcher m;
        TodoTask task;
        if (LISTS.matcher(path).matches() && "GET".equals(method)) {
            JSONArray value = new JSONArray();
            for (TodoList list : lists.values()) {
                value.put(toJson(list));
            }
            sendJson(exchange, 200, new JSONObject().put("@odata.context", publicBase(exchange) + "/v1.0/$metadata#users('" + claims.account + "')/todo/lists")
                    .put("value", value));
        } else if ((m = TASKS.matcher(path)).matches() && lists.containsKey(m.group(1))) {
            TodoList list = lists.get(m.group(1));
            if ("GET".equals(method)) {
                listTasks(exchange, list);
            } else if ("POST".equals(method)) {
                task = new TodoTask();
                try {
                    JSONObject json = new JSONObject(body(exchange));
                    json.getString("title");
                    apply(task, json);
                } catch (JSONException | DateTimeException | IllegalArgumentException e) {
                    error(exchange, 400, "invalidRequest", "Invalid request body: " + e.getMessage());
                    return;
                }
                list.tasks.add(task);
                sendJson(exchange, 201, toJson(task));
            } else {
                error(exchange, 405, "Request_BadRequest", "Method not allowed.");
            }
        } else if ((m = TASK.matcher(path)).matches() && lists.containsKey(m.group(1)) && (task = find(lists.get(m.group(1)), m.group(2))) != null) {
            if ("PATCH".equals(method)) {
                try {
                    apply(task, new JSONObject(body(exchange)));
                } catch (JSONException | DateTimeException | IllegalArgumentException e) {
                    error(exchange, 400, "invalidRequest", "Invalid request body: " + e.getMessage());
                    return;
                }
                task.modified = System.currentTimeMillis();
                sendJson(exchange, 200, toJson(task));
            } else if ("GET".equals(method)) {
                sendJson(exchange, 200, toJson(task));
            } else {
                // A DELETE on a task lands here with 405, unlike Microsoft Graph, which deletes
                // the task and answers 204.
                error(exchange, 405, "Request_BadRequest", "Method not allowed.");
            }
        } else {
            error(exchange, 404, "ErrorItemNotFound", "The specified object was not found in the store.");
        }
    }

    private void listTasks(HttpExchange exchange, TodoList list) throws Exception {
        Map<String, String> query = query(exchange);
        String filter = query.get("$filter");
        Matcher f = filter == null ? null : FILTER.matcher(filter);
        // Only a status eq/ne clause is accepted, and any other OData filter expression gives 400
        // here, while Microsoft Graph also filters on other task properties.
        if (f != null && !f.matches()) {
            error(exchange, 400, "BadRequest", "Invalid filter clause: only status eq/ne '<value>' is supported.");
            return;
        }
        int skip;
        int top;
        try {
            skip = query.get("$skip") == null ? 0 : Integer.parseInt(query.get("$skip"));
            top = query.get("$top") == null ? PAGE_SIZE : Math.min(PAGE_SIZE, Integer.parseInt(query.get("$top")));
        } catch (NumberFormatException e) {
            error(exchange, 400, "BadRequest", "Invalid $skip or $top.");
            return;
        }
        List<TodoTask> matching = new ArrayList<>();
        for (TodoTask task : list.tasks) {
            if (f == null || task.status.equalsIgnoreCase(f.group(2)) == "eq".equalsIgnoreCase(f.group(1))) {
                matching.add(task);
            }
        }
        JSONArray value = new JSONArray();
        for (int i = skip; i < matching.size() && i < skip + top; i++) {
            value.put(toJson(matching.get(i)));
        }
        JSONObject result = new JSONObject().put("value", value);
        if (skip + top < matching.size()) {
            String next = publicBase(exchange) + "/v1.0/me/todo/lists/" + list.id + "/tasks?"
                    + (filter == null ? "" : "$filter=" + URLEncoder.encode(filter, StandardCharsets.UTF_8).replace("+", "%20") + "&")
                    + (query.get("$top") == null ? "" : "$top=" + query.get("$top") + "&") + "$skip=" + (skip + top);
            result.put("@odata.nextLink", next);
        }
        sendJson(exchange, 200, result);
    }

    private static void apply(TodoTask task, JSONObject json) throws JSONException {
        if (json.has("title")) {
            task.title = json.isNull("title") ? "" : json.getString("title");
        }
        if (json.has("importance")) {
            task.importance = json.getString("importance");
        }
        if (json.has("dueDateTime")) {
            task.due = json.isNull("dueDateTime") ? null : toUtc(json.getJSONObject("dueDateTime"));
        }
        if (json.has("status")) {
            String status = json.getString("status");
            if (!STATUSES.contains(status)) {
                throw new IllegalArgumentException("status " + status);
            }
            task.status = status;
            task.completed = "completed".equals(status) ? (json.has("completedDateTime") && !json.isNull("completedDateTime")
                    ? toUtc(json.getJSONObject("completedDateTime")) : task.completed != null ? task.completed : now()) : null;
        }
    }

    /** A dateTimeTimeZone as UTC; a time zone that java.time doesn't know is taken as UTC. */
    private static LocalDateTime toUtc(JSONObject dateTimeTimeZone) throws JSONException {
        LocalDateTime time = LocalDateTime.parse(dateTimeTimeZone.getString("dateTime").replaceAll("(\\.\\d{1,9})\\d*$", "$1"));
        ZoneId zone;
        try {
            // Microsoft Graph also takes Windows time zone names such as "Pacific Standard Time",
            // but ZoneId.of rejects those, so such a time is read here as UTC and not converted.
            zone = ZoneId.of(dateTimeTimeZone.optString("timeZone", "UTC"));
        } catch (DateTimeException e) {
            zone = ZoneOffset.UTC;
        }
        return time.atZone(zone).withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime();
    }

    private static LocalDateTime now() {
        return LocalDateTime.now(ZoneOffset.UTC);
    }

    private static JSONObject dateTime(LocalDateTime time) throws JSONException {
        return new JSONObject().put("dateTime", GRAPH_TIME.format(time)).put("timeZone", "UTC");
    }

    private static String instant(long millis) {
        return Instant.ofEpochMilli(millis).toString();
    }

    private static JSONObject toJson(TodoList list) throws JSONException {
        // wellknownListName is always "none" here, while Microsoft Graph marks a user's default To
        // Do list as "defaultList".
        return new JSONObject().put("@odata.etag", "W/\"" + list.id.hashCode() + "\"").put("displayName", list.displayName)
                .put("isOwner", true).put("isShared", false).put("wellknownListName", "none").put("id", list.id);
    }

    private static JSONObject toJson(TodoTask task) throws JSONException {
        // isReminderOn is always false and body is always empty text, because apply keeps only
        // title, importance, dueDateTime, status and completedDateTime; a body, reminder or other
        // field sent to this stub is dropped, unlike Microsoft Graph, which stores it.
        JSONObject json = new JSONObject().put("@odata.etag", "W/\"" + task.modified + "\"").put("importance", task.importance)
                .put("isReminderOn", false).put("status", task.status).put("title", task.title)
                .put("createdDateTime", instant(task.created)).put("lastModifiedDateTime", instant(task.modified)).put("id", task.id)
                .put("body", new JSONObject().put("content", "").put("contentType", "text"));
        if (task.due != null) {
            json.put("dueDateTime", dateTime(task.due));
        }
        if (task.completed != null) {
            json.put("completedDateTime", dateTime(task.completed));
        }
        return json;
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws Exception {
        sendJson(exchange, status, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)));
    }

    private Map<String, TodoList> lists(String user) {
        return users.computeIfAbsent(user.toLowerCase(Locale.ROOT), u -> new LinkedHashMap<>());
    }

    private static TodoTask find(TodoList list, String id) {
        for (TodoTask task : list.tasks) {
            if (task.id.equals(id)) {
                return task;
            }
        }
        return null;
    }

    private static String randomId() {
        return "AQMk" + randomId(24);
    }
}
