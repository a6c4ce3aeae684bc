/*
 * Syncs Microsoft To Do task lists and open tasks from the Graph API into the local task database,
 * and sends task completion and new tasks back to Graph. synchronize collects the Microsoft
 * account names set on enabled widgets. For each one it gets a silent token, stores the token and
 * account name in fields, and calls fetchTasks. fetchTasks and its HTTP helpers read those fields,
 * so they depend on synchronize having set them for the current account. completeTask and
 * createTask authenticate on their own and keep the token in a local variable. Each request uses a
 * plain HttpURLConnection with 30-second connect and read timeouts.
 */
package de.welnenor.android.calendar.core.tasks.microsoft;

import android.content.Context;

import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;

import de.welnenor.android.calendar.core.WidgetInstanceSettings;
import de.welnenor.android.calendar.core.database.TaskContract;
import de.welnenor.android.calendar.core.events.TaskEvent;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.tasks.TaskSync;
import de.welnenor.android.calendar.core.tasks.TaskSyncHelper;
import de.welnenor.android.calendar.core.tasks.google.AsyncTaskBase;
import de.welnenor.android.calendar.core.tasks.google.TaskAccessor;
import de.welnenor.android.calendar.core.tasks.google.TaskList;
import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.core.utility.Utility;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONObject;

public class MicrosoftTaskSync implements TaskSync {
    /**
     * synchronize sets this field and fetchTasks reads it when writing to the database and reading
     * widget settings.
     */
    Context context;

    private ISingleAccountPublicClientApplication mSingleAccountApp;

    /**
     * Holds the bearer token for the account being synced; it is replaced for each account and
     * read by getTaskLists and loadTasks.
     */
    private String oauthToken = "";
    /**
     * Holds the username from the authentication result, not the name stored in settings; lists
     * and tasks are persisted under it.
     */
    private String accountName = "";

    private static String GRAPH_URL = "https://graph.microsoft.com/v1.0/me";
    private TaskContract.TASK_PROVIDER provider = TaskContract.TASK_PROVIDER.MICROSOFT;

    @Override
    public boolean isSyncRequired(Context _context, int[] instanceIds) {
        // Returns true at the first widget that has Microsoft tasks enabled, and false for an
        // empty array. The stored string is parsed with Boolean.valueOf, so any value other than
        // "true" (in any case) counts as disabled.
        for (int appWidgetId : instanceIds) {
            boolean enabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(_context, appWidgetId, Settings.TasksEnabledMicrosoft, String.valueOf(Constants.TASKS_ENABLED)));
            if (enabled) {
                return true;
            }
        }
        return false;
    }

    @Override
    public AsyncTaskBase.TASK_RESULT synchronize(Context context, TaskAccessor taskAccessor, int[] appWidgetIds, boolean isRefresh) throws Exception {

        this.context = context;

        // A set removes duplicates, so an account configured on several widgets is fetched only
        // once. A widget whose account set is null adds nothing.
        Set<String> usernames = new HashSet<>();
        for (int appWidgetId : appWidgetIds) {
            WidgetInstanceSettings settings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId);
            boolean enabled = settings.isTasksEnabled();
            if (enabled) {
                Set<String> importedUserNames = settings.getTasksAccounts(TaskContract.TASK_PROVIDER.MICROSOFT.toString());
                if (importedUserNames != null) {
                    usernames.addAll(importedUserNames);
                }
            }
        }

        // If any account has no cached login, authenticate returns null and the exception thrown
        // here ends the whole sync, so later accounts are not fetched.
        for (String username : usernames) {
            IAuthenticationResult authenticationResult = MicrosoftHelper.authenticate(context, username);
            if (authenticationResult == null) {
                throw new IllegalArgumentException("No auth result");
            }

            // The token and username go into fields because fetchTasks and the request helpers
            // take no parameters for them.
            this.oauthToken = authenticationResult.getAccessToken();
            if (authenticationResult == null) {
                throw new IllegalArgumentException("No token for " + username);
            }

            this.accountName = authenticationResult.getAccount().getUsername();
            if (authenticationResult == null) {
                throw new IllegalArgumentException("No username for " + username);
            }

            // An empty token stops the sync before any request is sent without credentials.
            if (oauthToken.isEmpty()) {
                throw new IllegalStateException("Could not retrieve access token");
            }
            fetchTasks(isRefresh);
        }
        // OK is returned only after every account has been fetched. With no configured accounts it
        // is returned without any network access.
        return AsyncTaskBase.TASK_RESULT.OK;
    }

    @Override
    public AsyncTaskBase.TASK_RESULT completeTask(Context context, String taskId, String taskListId) throws Exception {

        // The stored task supplies the account that owns it, so the matching token can be fetched.
        TaskEvent taskEvent = TaskContract.getTaskById(context, provider.toString(), taskId);
        String completeUri = "/todo/lists/listId/tasks/taskId";
        completeUri = completeUri.replace("taskId", taskId).replace("listId", taskListId);

        IAuthenticationResult authenticationResult = MicrosoftHelper.authenticate(context, taskEvent.getAccountName());
        if (authenticationResult == null)
            return AsyncTaskBase.TASK_RESULT.REQUEST_FAILED;

        String oauth_token = authenticationResult.getAccessToken();

        URL url = new URL(GRAPH_URL + completeUri);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + oauth_token);
        connection.setRequestMethod("PATCH");
        connection.setRequestProperty("Content-Type", "application/json; utf-8");
        connection.setDoOutput(true);
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);

        // The PATCH body sets only status, so Graph leaves the task's other fields unchanged.
        String params ="{\"status\":\"completed\"}";


        byte[] postData = params.getBytes("UTF-8");

        // Writing the body opens the connection, so the later connect() call has no further
        // effect.
        try (DataOutputStream wr = new DataOutputStream(connection.getOutputStream());) {
            wr.write(postData);
        }


        connection.connect();
        // Only 200 counts as success; any other code throws with that code, and the local task row
        // is not touched in this method.
        if (connection.getResponseCode() == 200) {
        } else {
            throw new Exception("Response code was " + connection.getResponseCode());
        }
        connection.disconnect();

        return AsyncTaskBase.TASK_RESULT.OK;
    }

    @Override
    public AsyncTaskBase.TASK_RESULT createTask(Context context, String accountName, String title, Date dueDate, String taskListId) throws Exception {
        // The task is POSTed to the given list. The created task is then saved locally with the id
        // Graph returns, so it appears before the next sync.
        String createUri = "/todo/lists/listId/tasks";
        createUri = createUri.replace("listId", taskListId);

        IAuthenticationResult authenticationResult = MicrosoftHelper.authenticate(context, accountName);
        if (authenticationResult == null) {
            throw new IllegalArgumentException("Authentication failed");
        }

        String oauth_token = authenticationResult.getAccessToken();

        URL url = new URL(GRAPH_URL + createUri);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + oauth_token);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);

        JSONObject jsonTask = new JSONObject();
        jsonTask.put("title", title);

        if (dueDate != null) {
            // The seven literal zeros give Graph's fractional-second form; a due time of 14:30
            // becomes "...T14:30:00.0000000".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.0000000");
            JSONObject dueDateObject = new JSONObject();
            dueDateObject.put("dateTime", sdf.format(dueDate));
            dueDateObject.put("timeZone", "UTC");//the formatted time is local, but sent labelled as UTC
            jsonTask.put("dueDateTime", dueDateObject);
        }

        byte[] postData = jsonTask.toString().getBytes("UTF-8");

        try (DataOutputStream wr = new DataOutputStream(connection.getOutputStream());) {
            wr.write(postData);
        }


        connection.connect();
        String responseString = "";
        // 200 and 201 both count as success. The body is read line by line and joined with
        // newlines, which the JSON parser accepts.
        if (connection.getResponseCode() == 200 || connection.getResponseCode() == 201) {
            InputStream response = connection.getInputStream();
            BufferedReader responseReader = new BufferedReader(new InputStreamReader(response));
            String line = "";
            while ((line = responseReader.readLine()) != null) {
                responseString += line + "\n";
            }
        } else {
            throw new Exception("Response code was " + connection.getResponseCode());
        }
        connection.disconnect();

        //Store the new task in the local db right away
        JSONObject taskJson = new JSONObject(responseString);
        // Only the id is taken from the response; the local row uses the title and due date passed
        // in by the caller.
        TaskContract.addTask(context, provider.toString(), accountName, taskListId, taskJson.getString("id"), title, dueDate);


        return AsyncTaskBase.TASK_RESULT.OK;
    }

    /**
     * Stores all lists of the current account, picks which list ids to sync, then for each picked
     * list replaces the stored tasks with the open tasks from Graph.
     */
    private void fetchTasks(boolean isRefresh) throws Exception {
        String taskListsString = getTaskLists();
        JSONObject allTaskListsJson = new JSONObject(taskListsString);
        JSONArray allTaskLists = allTaskListsJson.getJSONArray("value");

        // Each Graph list object is stored under its "id" and "displayName" fields.
        TaskSyncHelper.persistTaskLists(context, provider, accountName, "id", "displayName", allTaskLists);

        //check if the user is interested in imported TaskLists
        //no taskLists? use all

        //for a widget refresh, fetch all
        int[] appWidgetIds = Utility.getAllWidgetInstanceIds(context);
        Set<String> importedTaskListIds = new HashSet<>();
        // On a refresh this loop is skipped, so the set stays empty and the fallback below picks
        // every stored list.
        if (!isRefresh)
            for (int appWidgetId : appWidgetIds) {
                String json = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TasksListsMicrosoft, "-1");
                Set<String> taskListIds = Utility.stringToSet(json, "-1");
                importedTaskListIds.addAll(taskListIds);
            }

        //TaskLsits empty? use all stored in database
        if (importedTaskListIds.isEmpty()) {
            // As a fallback, the code uses every list stored for this account, including the lists
            // persisted above.
            List<String> accountName_ = new ArrayList<>();
            accountName_.add(accountName);
            List<TaskList> taskListssInDB = TaskContract.getTaskLists(context, accountName_);
            for (TaskList t : taskListssInDB) {
                importedTaskListIds.add(t.getTaskListId());
            }
        }

        // The loop follows the server's list order. Selected ids that Graph no longer returns are
        // skipped without error.
        for (int i = 0; i < allTaskLists.length(); i++) {
            JSONObject taskListJson = allTaskLists.getJSONObject(i);
            if (!importedTaskListIds.contains(taskListJson.getString("id")))
                continue;
            String taskListId = (taskListJson.getString("id"));
            JSONArray tasks = getTasks(taskListId);
            // Tasks are deleted only after the download succeeds, so if getTasks throws, the
            // previously stored tasks for this list remain.
            TaskContract.deleteTasks(context, accountName, taskListId);
            String errordetails = "";
            // The zeros are literal text in this pattern, so a dateTime with any other fraction
            // fails to parse and only that task goes to errordetails.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.0000000");
            for (int j = 0; j < tasks.length(); j++) {
                // Each task is parsed inside its own try, so one bad task is recorded and the rest
                // of the list is still stored.
                try {
                    JSONObject taskObject = tasks.getJSONObject(j);
                    String title = taskObject.getString("title").trim();

                    String taskId = taskObject.getString("id");
                    Date due = null;
                    if (taskObject.has("dueDateTime")) {
                        String dateTimeString = taskObject.getJSONObject("dueDateTime").getString("dateTime");
                        // Graph can send the text "null" instead of a date; that value, like an
                        // empty one, leaves the task with no due date.
                        if (dateTimeString != null && !dateTimeString.isEmpty() && !dateTimeString.equals("null")) {
                            due = sdf.parse(dateTimeString);
                            due = Utility.addTimezoneHours(due);
                        }
                    }
                    TaskContract.addTask(context, provider.toString(), accountName, taskListId, taskId, title, due);
                } catch (Exception e) {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    pw.flush();
                    errordetails += "\n\n\n\n" + e.getMessage() + "\n\n" + sw.toString();
                }
            }
            // At most one error report is sent per list, carrying the messages and stack traces of
            // all its failed tasks as custom data.
            if (errordetails.length() > 0) {
                ACRA.getErrorReporter().putCustomData("Errordetails", errordetails);
                ACRA.getErrorReporter().handleException(null);
            }
        }
    }

    /**
     * Returns the raw JSON body of the user's lists. A response code above 400 reads the error
     * stream instead, and that body becomes the exception message.
     */
    private String getTaskLists() throws Exception {
        URL url = new URL(GRAPH_URL + "/todo/lists");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + oauthToken);
        connection.setRequestMethod("GET");
        connection.setDoOutput(false);
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        connection.connect();

        InputStream response;

        boolean isErrorResponse = false;
        if (connection.getResponseCode() > 400) {
            isErrorResponse = true;
            response = connection.getErrorStream();
        } else {
            response = connection.getInputStream();
        }
        BufferedReader responseReader = new BufferedReader(new InputStreamReader(response));
        String line = "";
        String responseString = "";
        while ((line = responseReader.readLine()) != null) {
            responseString += line + "\n";
        }
        connection.disconnect();
        if (isErrorResponse)
            throw new Exception(responseString);
        return responseString;
    }

    /**
     * Works the same way as getTaskLists but takes a full URL, so it can follow absolute paging
     * links, and it asks for JSON.
     */
    private String loadTasks(String stringUrl) throws Exception {
        URL url = new URL(stringUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + oauthToken);
        connection.setRequestProperty("Accept", "application/JSON");
        connection.setRequestMethod("GET");
        connection.setDoOutput(false);
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        connection.connect();

        InputStream response;

        boolean isErrorResponse = false;
        if (connection.getResponseCode() > 400) {
            isErrorResponse = true;
            response = connection.getErrorStream();
        } else {
            response = connection.getInputStream();
        }
        BufferedReader responseReader = new BufferedReader(new InputStreamReader(response));
        String line = "";
        String responseString = "";
        while ((line = responseReader.readLine()) != null) {
            responseString += line + "\n";
        }
        connection.disconnect();
        if (isErrorResponse)
            throw new Exception(responseString);
        return responseString;
    }

    private JSONArray getTasks(String taskListId) throws Exception {
        // The filter removes completed tasks on the server, so only open tasks are stored; "id" is
        // replaced with the list id below.
        String url = GRAPH_URL + "/todo/lists/id/tasks?$filter=status ne 'completed'";

        url = url.replace("id", taskListId);
        String allItemsResponse = loadTasks(url);

        JSONObject json = new JSONObject(allItemsResponse);
        JSONArray allItemsValue = json.getJSONArray("value");

        //while a response carries an '@odata.nextLink', fetch that page too and extend the task array
        if (json.has("@odata.nextLink")) {
            // A nextLink is a full URL and is passed to loadTasks unchanged. The loop ends at the
            // first page without one, so three pages cost two extra requests.
            String nextLink = json.getString("@odata.nextLink");
            while (nextLink != null && !nextLink.isEmpty()) {
                String nextItemsResponse = loadTasks(nextLink);
                JSONArray nextItemsValue = new JSONObject(nextItemsResponse).getJSONArray("value");
                //append to the tasks collected so far
                for (int i = 0; i < nextItemsValue.length(); i++) {
                    // Items are appended in page order, so the combined array keeps the server's
                    // order.
                    allItemsValue.put(nextItemsValue.get(i));
                }
                if (new JSONObject(nextItemsResponse).has("@odata.nextLink"))
                    nextLink = new JSONObject(nextItemsResponse).getString("@odata.nextLink");
                else
                    nextLink = null;
            }
        }

        // For a list with no open tasks the result is an empty array, and fetchTasks then only
        // clears that list.
        return allItemsValue;
    }
}
