/*
 * Replacement of the Google Tasks REST API (host of Tasks.DEFAULT_ROOT_URL, tasks.googleapis.com), in
 * memory, as the real google-api-services-tasks client calls it for GoogleTaskSync / AsyncTaskUpdateTaskLists:
 *   GET  /tasks/v1/users/@me/lists[?maxResults&pageToken]              task lists of the account
 *   GET  /tasks/v1/lists/{list}/tasks[?showCompleted&showHidden&showDeleted&maxResults&pageToken
 *                                      &dueMin&dueMax&completedMin&completedMax&updatedMin]
 *   POST /tasks/v1/lists/{list}/tasks[?parent&previous]                insert (first among its siblings unless previous)
 *   GET  /tasks/v1/lists/{list}/tasks/{task}
 *   PATCH (also POST with X-HTTP-Method-Override: PATCH) / PUT  /tasks/v1/lists/{list}/tasks/{task}
 *                                      patch merges the given fields; update (PUT) replaces all writable ones
 *   POST /batch (or /batch/tasks/v1)   multipart/mixed of application/http parts, answered part by part in order
 * A request needs "Authorization: Bearer <token>" with a AccessTokens token of issuer
 * ISSUER_GOOGLE and the tasks scope (the read-only scope is enough for GET); the token's account is the
 * user whose lists are reached (401 / 403 otherwise). Due dates keep only the date (UTC midnight), as the
 * real API does; status "completed" sets the completion time. Request bodies may be gzip-encoded.
 * Accounts start with no lists: a test or the start adds them (addTaskList, addTask).
 */
package de.welnenor.android.calendar.stubs.servers;

import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.TasksScopes;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.welnenor.android.calendar.stubs.auth.AccessTokens;

public class GoogleTasksServer extends LocalServer {

    private static final Pattern LISTS = Pattern.compile("/tasks/v1/users/@me/lists");
    private static final Pattern TASKS = Pattern.compile("/tasks/v1/lists/([^/]+)/tasks");
    private static final Pattern TASK = Pattern.compile("/tasks/v1/lists/([^/]+)/tasks/([^/]+)");

    private static final class GTask {
        final String id = randomId(16);
        String parent, title, notes, status = "needsAction", due, completed;
        boolean deleted, hidden;
        long updated = System.currentTimeMillis();
        int version = 1;
    }

    private static final class GList {
        final String id = randomId(16);
        String title;
        long updated = System.currentTimeMillis();
        final List<GTask> tasks = new ArrayList<>();
    }

    /** Status and JSON body of one answer. */
    private static final class Reply {
        final int status;
        final JSONObject json;

        Reply(int status, JSONObject json) {
            this.status = status;
            this.json = json;
        }
    }

    private final Map<String, Map<String, GList>> accounts = new HashMap<>();

    public GoogleTasksServer() {
        super(URI.create(Tasks.DEFAULT_ROOT_URL).getHost());
    }

    // ---- for tests and the start

    /** Adds a task list to the account; returns its id. */
    public synchronized String addTaskList(String account, String title) {
        GList list = new GList();
        list.title = title;
        lists(account).put(list.id, list);
        return list.id;
    }

    /** Adds a task at the end of the list; due is a date (yyyy-MM-dd) or null. Returns its id. */
    public synchronized String addTask(String account, String listId, String title, String due, boolean completed) {
        GTask task = new GTask();
        task.title = title;
        task.due = due == null ? null : due + "T00:00:00.000Z";
        if (completed) {
            task.status = "completed";
            task.completed = rfc3339(System.currentTimeMillis());
        }
        lists(account).get(listId).tasks.add(task);
        return task.id;
    }

    /** All tasks of a list (completed, hidden and deleted ones too) as the API gives them, in list order. */
    public synchronized JSONArray getTasks(String account, String listId) throws JSONException {
        JSONArray result = new JSONArray();
        GList list = lists(account).get(listId);
        for (GTask task : ordered(list)) {
            result.put(toJson(list, task, getLocalUrl()));
        }
        return result;
    }

    // ---- HTTP

    @Override
    protected void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getRawPath();
        if ("/batch".equals(path) || "/batch/tasks/v1".equals(path)) {
            batch(exchange);
            return;
        }
        Reply reply = call(method(exchange), path, exchange.getRequestURI().getRawQuery(),
                exchange.getRequestHeaders().getFirst("Authorization"), body(exchange), publicBase(exchange));
        if (reply.status == 401) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"https://accounts.google.com/\"");
        }
        sendJson(exchange, reply.status, reply.json);
    }

    private void batch(HttpExchange exchange) throws IOException, JSONException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundaryMatch = contentType == null ? null : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!"POST".equals(exchange.getRequestMethod()) || boundaryMatch == null || !boundaryMatch.find()) {
            sendJson(exchange, 400, error(400, "Batch requests are POSTed as multipart/mixed", "badRequest", "INVALID_ARGUMENT"));
            return;
        }
        String outerAuthorization = exchange.getRequestHeaders().getFirst("Authorization");
        String base = publicBase(exchange);
        // Bytes are kept one char each (ISO-8859-1) while splitting; bodies are decoded as UTF-8.
        String all = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String responseBoundary = "batch_" + randomId(16);
        StringBuilder out = new StringBuilder();
        String[] pieces = all.split(Pattern.quote("--" + boundaryMatch.group(1)));
        for (int i = 1; i < pieces.length; i++) {
            String piece = pieces[i];
            if (piece.startsWith("--")) {
                break;
            }
            int partHeadersEnd = piece.indexOf("\r\n\r\n");
            String partHeaders = piece.substring(0, Math.max(partHeadersEnd, 0));
            String inner = piece.substring(partHeadersEnd + 4);
            int headersEnd = inner.indexOf("\r\n\r\n");
            String head = headersEnd < 0 ? inner : inner.substring(0, headersEnd);
            String content = headersEnd < 0 ? "" : inner.substring(headersEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            String[] lines = head.split("\r\n");
            String[] requestLine = lines[0].trim().split(" ");
            String authorization = outerAuthorization;
            String method = requestLine[0];
            for (int l = 1; l < lines.length; l++) {
                if (lines[l].regionMatches(true, 0, "Authorization:", 0, 14)) {
                    authorization = lines[l].substring(14).trim();
                } else if (lines[l].regionMatches(true, 0, "X-HTTP-Method-Override:", 0, 23) && "POST".equals(method)) {
                    method = lines[l].substring(23).trim().toUpperCase();
                }
            }
            String target = requestLine[1];
            int schemeEnd = target.indexOf("://");
            if (schemeEnd >= 0) {
                int pathStart = target.indexOf('/', schemeEnd + 3);
                target = pathStart < 0 ? "/" : target.substring(pathStart);
            }
            int q = target.indexOf('?');
            Reply reply = call(method, q < 0 ? target : target.substring(0, q), q < 0 ? null : target.substring(q + 1),
                    authorization, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8), base);
            String contentId = null;
            for (String line : partHeaders.split("\r\n")) {
                if (line.regionMatches(true, 0, "Content-ID:", 0, 11)) {
                    contentId = line.substring(11).trim();
                }
            }
            byte[] body = reply.json.toString().getBytes(StandardCharsets.UTF_8);
            // Every part's status line says "OK" below 300 and "Error" otherwise. The real batch
            // endpoint gives the standard reason phrase instead, such as "Not Found" for 404.
            out.append("--").append(responseBoundary).append("\r\n")
                    .append("Content-Type: application/http\r\n")
                    .append(contentId == null ? "" : "Content-ID: response-" + contentId + "\r\n")
                    .append("\r\n")
                    .append("HTTP/1.1 ").append(reply.status).append(' ').append(reply.status < 300 ? "OK" : "Error").append("\r\n")
                    .append("Content-Type: application/json; charset=UTF-8\r\n")
                    .append("Content-Length: ").append(body.length).append("\r\n\r\n")
                    .append(new String(body, StandardCharsets.ISO_8859_1)).append("\r\n");
        }
        out.append("--").append(responseBoundary).append("--\r\n");
        byte[] bytes = out.toString().getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", "multipart/mixed; boundary=" + responseBoundary);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private synchronized Reply call(String method, String rawPath, String rawQuery, String authorization, String body, String base) throws JSONException {
        AccessTokens.Claims claims = AccessTokens.check(bearer(authorization));
        if (claims == null || !AccessTokens.ISSUER_GOOGLE.equals(claims.issuer)) {
            return new Reply(401, error(401, "Request had invalid authentication credentials.", "authError", "UNAUTHENTICATED"));
        }
        if (!claims.hasScope(TasksScopes.TASKS) && !("GET".equals(method) && claims.hasScope(TasksScopes.TASKS_READONLY))) {
            return new Reply(403, error(403, "Request had insufficient authentication scopes.", "insufficientPermissions", "PERMISSION_DENIED"));
        }
        Map<String, GList> lists = lists(claims.account);
        Map<String, String> query = params(rawQuery);
        String path = decodePath(rawPath);
        try {
            Matcher m;
            if (LISTS.matcher(path).matches() && "GET".equals(method)) {
                List<JSONObject> items = new ArrayList<>();
                for (GList list : lists.values()) {
                    items.add(toJson(list, base));
                }
                return new Reply(200, page("tasks#taskLists", items, query, 1000, 1000));
            }
            if ((m = TASKS.matcher(path)).matches()) {
                GList list = lists.get(m.group(1));
                if (list == null) {
                    return notFound();
                }
                if ("GET".equals(method)) {
                    return new Reply(200, page("tasks#tasks", listTasks(list, query, base), query, 20, 100));
                }
                if ("POST".equals(method)) {
                    return insert(list, query, new JSONObject(body.isEmpty() ? "{}" : body), base);
                }
            }
            if ((m = TASK.matcher(path)).matches()) {
                GList list = lists.get(m.group(1));
                GTask task = list == null ? null : find(list, m.group(2));
                if (task == null) {
                    return notFound();
                }
                if ("GET".equals(method)) {
                    return new Reply(200, toJson(list, task, base));
                }
                if ("PATCH".equals(method) || "PUT".equals(method)) {
                    JSONObject changes = new JSONObject(body.isEmpty() ? "{}" : body);
                    if ("PUT".equals(method)) {
                        for (String field : new String[]{"title", "notes", "status", "due", "completed", "deleted", "hidden"}) {
                            if (!changes.has(field)) {
                                changes.put(field, JSONObject.NULL);
                            }
                        }
                    }
                    apply(task, changes);
                    task.updated = System.currentTimeMillis();
                    task.version++;
                    list.updated = task.updated;
                    return new Reply(200, toJson(list, task, base));
                }
            }
            // The real API also offers deleting a task, the move and clear calls, and creating,
            // reading or changing a single task list. Here all of these end as this 404, as does
            // any method a matched path does not handle.
            return new Reply(404, error(404, "Not Found", "notFound", "NOT_FOUND"));
        } catch (IllegalArgumentException | JSONException e) {
            return new Reply(400, error(400, "Invalid value: " + e.getMessage(), "invalid", "INVALID_ARGUMENT"));
        }
    }

    private Reply insert(GList list, Map<String, String> query, JSONObject json, String base) throws JSONException {
        GTask parent = query.get("parent") == null ? null : find(list, query.get("parent"));
        GTask previous = query.get("previous") == null ? null : find(list, query.get("previous"));
        if ((query.get("parent") != null && parent == null) || (query.get("previous") != null
                && (previous == null || !same(previous.parent, parent == null ? null : parent.id)))) {
            return notFound();
        }
        GTask task = new GTask();
        task.parent = parent == null ? null : parent.id;
        apply(task, json);
        int index;
        if (previous != null) {
            index = list.tasks.indexOf(previous) + 1;
        } else {
            index = parent == null ? 0 : list.tasks.indexOf(parent) + 1;
            for (int i = 0; i < list.tasks.size(); i++) {
                if (same(list.tasks.get(i).parent, task.parent)) {
                    index = i;
                    break;
                }
            }
        }
        list.tasks.add(index, task);
        list.updated = task.updated;
        return new Reply(200, toJson(list, task, base));
    }

    /** Sets the writable fields present in json; a JSON null clears one. */
    private static void apply(GTask task, JSONObject json) throws JSONException {
        if (json.has("title")) {
            task.title = json.isNull("title") ? "" : json.getString("title");
        }
        if (json.has("notes")) {
            task.notes = json.isNull("notes") ? null : json.getString("notes");
        }
        if (json.has("due")) {
            task.due = json.isNull("due") ? null : dateOnly(json.getString("due"));
        }
        if (json.has("deleted")) {
            task.deleted = !json.isNull("deleted") && json.getBoolean("deleted");
        }
        if (json.has("hidden")) {
            task.hidden = !json.isNull("hidden") && json.getBoolean("hidden");
        }
        String completed = json.has("completed") && !json.isNull("completed") ? rfc3339(parse(json.getString("completed"))) : null;
        if (json.has("status")) {
            String status = json.isNull("status") ? "needsAction" : json.getString("status");
            if (!"needsAction".equals(status) && !"completed".equals(status)) {
                throw new IllegalArgumentException("status " + status);
            }
            task.status = status;
        }
        if ("completed".equals(task.status)) {
            task.completed = completed != null ? completed : task.completed != null ? task.completed : rfc3339(System.currentTimeMillis());
        } else {
            task.completed = null;
        }
    }

    private List<JSONObject> listTasks(GList list, Map<String, String> query, String base) throws JSONException {
        boolean showCompleted = !"false".equals(query.get("showCompleted"));
        boolean showHidden = "true".equals(query.get("showHidden"));
        boolean showDeleted = "true".equals(query.get("showDeleted"));
        List<JSONObject> items = new ArrayList<>();
        for (GTask task : ordered(list)) {
            if ((task.completed != null && !showCompleted) || (task.hidden && !showHidden) || (task.deleted && !showDeleted)
                    || !within(task.due, query.get("dueMin"), query.get("dueMax"))
                    || !within(task.completed, query.get("completedMin"), query.get("completedMax"))
                    || (query.get("updatedMin") != null && task.updated < parse(query.get("updatedMin")))) {
                continue;
            }
            items.add(toJson(list, task, base));
        }
        return items;
    }

    /** Tasks in display order: each task followed by its subtasks, siblings in list order. */
    private static List<GTask> ordered(GList list) {
        List<GTask> result = new ArrayList<>();
        addChildren(list, null, result);
        return result;
    }

    private static void addChildren(GList list, String parent, List<GTask> result) {
        for (GTask task : list.tasks) {
            if (same(task.parent, parent)) {
                result.add(task);
                addChildren(list, task.id, result);
            }
        }
    }

    private static boolean within(String value, String min, String max) {
        if (min == null && max == null) {
            return true;
        }
        if (value == null) {
            return false;
        }
        long time = parse(value);
        return (min == null || time >= parse(min)) && (max == null || time < parse(max));
    }

    /** One page of items; maxResults defaults to defaultSize and is capped at maxSize; the page token is an offset. */
    private static JSONObject page(String kind, List<JSONObject> items, Map<String, String> query, int defaultSize, int maxSize) throws JSONException {
        int offset = query.get("pageToken") == null ? 0 : Integer.parseInt(query.get("pageToken"));
        int size = query.get("maxResults") == null ? defaultSize : Math.max(1, Math.min(maxSize, Integer.parseInt(query.get("maxResults"))));
        JSONArray array = new JSONArray();
        for (int i = offset; i < items.size() && i < offset + size; i++) {
            array.put(items.get(i));
        }
        JSONObject result = new JSONObject().put("kind", kind).put("etag", "\"" + items.hashCode() + "\"").put("items", array);
        if (offset + size < items.size()) {
            result.put("nextPageToken", String.valueOf(offset + size));
        }
        return result;
    }

    private static JSONObject toJson(GList list, String base) throws JSONException {
        return new JSONObject().put("kind", "tasks#taskList").put("id", list.id).put("etag", "\"" + list.updated + "\"")
                .put("title", list.title).put("updated", rfc3339(list.updated))
                .put("selfLink", base + "/tasks/v1/users/@me/lists/" + list.id);
    }

    private static JSONObject toJson(GList list, GTask task, String base) throws JSONException {
        int position = 0;
        for (GTask other : list.tasks) {
            if (other == task) {
                break;
            }
            if (same(other.parent, task.parent)) {
                position++;
            }
        }
        JSONObject json = new JSONObject().put("kind", "tasks#task").put("id", task.id).put("etag", "\"" + task.version + "\"")
                .put("title", task.title == null ? "" : task.title).put("updated", rfc3339(task.updated))
                .put("selfLink", base + "/tasks/v1/lists/" + list.id + "/tasks/" + task.id)
                .put("position", String.format("%020d", position)).put("status", task.status);
        if (task.parent != null) {
            json.put("parent", task.parent);
        }
        if (task.notes != null) {
            json.put("notes", task.notes);
        }
        if (task.due != null) {
            json.put("due", task.due);
        }
        if (task.completed != null) {
            json.put("completed", task.completed);
        }
        if (task.deleted) {
            json.put("deleted", true);
        }
        if (task.hidden) {
            json.put("hidden", true);
        }
        return json;
    }

    private static JSONObject error(int code, String message, String reason, String status) {
        try {
            return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)
                    .put("errors", new JSONArray().put(new JSONObject().put("message", message).put("domain", "global").put("reason", reason)))
                    .put("status", status));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Reply notFound() {
        return new Reply(404, error(404, "Requested entity was not found.", "notFound", "NOT_FOUND"));
    }

    private Map<String, GList> lists(String account) {
        return accounts.computeIfAbsent(account, a -> new LinkedHashMap<>());
    }

    private static GTask find(GList list, String id) {
        for (GTask task : list.tasks) {
            if (task.id.equals(id)) {
                return task;
            }
        }
        return null;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** RFC 3339 time in milliseconds; a bare date counts as its UTC midnight. */
    private static long parse(String value) {
        try {
            return value.length() == 10 ? LocalDate.parse(value).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
                    : OffsetDateTime.parse(value).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException(value);
        }
    }

    private static String dateOnly(String value) {
        return Instant.ofEpochMilli(parse(value)).atOffset(ZoneOffset.UTC).toLocalDate() + "T00:00:00.000Z";
    }

    private static String rfc3339(long millis) {
        return Instant.ofEpochMilli(millis).atOffset(ZoneOffset.UTC).toLocalDateTime()
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS")) + "Z";
    }
}
