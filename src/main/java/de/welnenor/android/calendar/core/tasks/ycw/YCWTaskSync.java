/*
 * Syncs tasks with a REST task service, using the stored token JSON and its "access_token" field
 * as a Bearer token on every request. synchronize pulls the list summary, replaces this provider's
 * local task lists, and then, for each selected list, replaces its local tasks with the
 * uncompleted ones from the server. completeTask sends a PATCH with a completion date, and
 * createTask POSTs a new task and then stores it locally under the id the server returned. The GET
 * calls share executeRequest, which turns a status above 400 into an exception carrying the
 * server's body.
 */
package de.welnenor.android.calendar.core.tasks.ycw;

import android.content.Context;

import de.welnenor.android.calendar.core.database.TaskContract;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.tasks.TaskSync;
import de.welnenor.android.calendar.core.tasks.google.AsyncTaskBase;
import de.welnenor.android.calendar.core.tasks.google.TaskAccessor;
import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.core.utility.Utility;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class YCWTaskSync implements TaskSync {

	/**
	 * Serves both as the provider key and, through toString, as the account name of the stored
	 * lists and tasks.
	 */
	private static final TaskContract.TASK_PROVIDER provider = TaskContract.TASK_PROVIDER.YOUR_CALENDAR_WIDGET;

	@Override
	public boolean isSyncRequired(Context context, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			// Boolean.valueOf yields true only for "true" in any case, and the constant is the
			// default when the widget has no setting. One enabled widget is enough to require a
			// sync.
			Boolean tasksEnabledYCW = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TasksEnabledYCW, String.valueOf(Constants.TASKS_ENABLED)));
			if (tasksEnabledYCW) return true;
		}

		return false;
	}

	@Override
	public AsyncTaskBase.TASK_RESULT synchronize(Context context, final TaskAccessor taskAccessor, int[] appWidgetIds, boolean fullSync) throws Exception {
		String accessToken = Utility.getCurrentAccessToken(context);
		// An empty token skips the fetch, yet OK is still returned; fetchYCWTasks catches its own
		// errors, so failures there also end in OK.
		if (!accessToken.isEmpty()) fetchYCWTasks(context, accessToken, fullSync);

		return AsyncTaskBase.TASK_RESULT.OK;
	}

	@Override
	public AsyncTaskBase.TASK_RESULT completeTask(Context context, String taskId, String taskList) throws Exception {

		int code;

		String accessToken = Utility.getCurrentAccessToken(context);
		// The stored token is a JSON object, and getString throws JSONException if it has no
		// "access_token" field.
		JSONObject jsonObject = new JSONObject(accessToken);

		URL url = new URL("https://tasks.example/api/v1/tasklist/" + taskList + "/task/" + taskId);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestProperty("Authorization", "Bearer " + jsonObject.getString("access_token"));
		conn.setRequestMethod("PATCH");

		conn.setRequestProperty("Content-Type", "application/json; utf-8");
		conn.setDoOutput(true);

		// The body holds only completionDate, set to the current time as formatted by
		// Utility.taskDateToString.
		String jsonInputString = "{\"completionDate\":\"" + Utility.taskDateToString(new Date()) + "\"}";

// Send the request
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);

		byte[] postData = jsonInputString.getBytes(StandardCharsets.UTF_8);

		try (DataOutputStream os = new DataOutputStream(conn.getOutputStream())) {
			os.write(postData);
		}

		conn.connect();

		code = conn.getResponseCode();

		// Only 200 counts as success; every other status, including other 2xx codes, throws with
		// the code in its message.
		if (code != 200) {
			throw new Exception("Response code was " + code);
		}
		conn.disconnect();

		return AsyncTaskBase.TASK_RESULT.OK;
	}

	@Override
	public AsyncTaskBase.TASK_RESULT createTask(Context context, String accountName, String title, Date due, String taskListId) throws Exception {

		int code;

		String accessToken = Utility.getCurrentAccessToken(context);
		JSONObject jsonObject = new JSONObject(accessToken);

		URL url = new URL("https://tasks.example/api/v1/tasklist/" + taskListId + "/task");
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestProperty("Authorization", "Bearer " + jsonObject.getString("access_token"));
		conn.setRequestMethod("POST");

		conn.setRequestProperty("Content-Type", "application/json; utf-8");
		conn.setDoOutput(true);

		String jsonInputString = "{\n" +
				"    \"dueDate\": " + (due != null ? "\"" + Utility.taskDateToString(due) + "\"" : "null") + ",\n" +
				"    \"position\": 0,\n" +
				"    \"tasklist\": {\n" +
				"        \"id\": \"" + taskListId + "\"\n" +
				"    },\n" +
				"    \"title\": " + JSONObject.quote(title) + "\n" +
				"}";

// Send the request
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);

		byte[] postData = jsonInputString.getBytes(StandardCharsets.UTF_8);

		try (DataOutputStream os = new DataOutputStream(conn.getOutputStream())) {
			os.write(postData);
		}

		conn.connect();

		code = conn.getResponseCode();

		// Both 200 and 201 are accepted here, unlike completeTask, which accepts only 200.
		if (code != 200 && code != 201) {
			throw new Exception("Response code was " + code);
		}

		InputStream is = conn.getInputStream();
		BufferedReader r = new BufferedReader(new InputStreamReader(is));

		String result = "";
		String line;
		while ((line = r.readLine()) != null) {
			result += line + "\n";
		}

		JSONObject createResult = new JSONObject(result);
		// The server's id becomes the local task id, so a later completeTask call can address the
		// same task.
		String createdId = createResult.getString("id");
		conn.disconnect();

		// The task is stored locally only after the server has confirmed it and returned its id.
		TaskContract.addTask(context, provider.toString(), accountName, taskListId, createdId, title, due);

		return AsyncTaskBase.TASK_RESULT.OK;
	}

	/**
	 * Fetches the list summary and each selected list's tasks, and rewrites the local tables from
	 * them. Any exception is only printed, which stops the remaining lists while leaving those
	 * already rewritten.
	 */
	private void fetchYCWTasks(Context context, String accessToken, boolean fullSync) {
		try {

			JSONObject jsonObject = new JSONObject(accessToken);

			String result = executeRequest(jsonObject, "https://tasks.example/api/v1/tasklist/summary");
			JSONArray tasklists = new JSONArray(result);

			String accountName = provider.toString();
			// Local lists are deleted only after the summary has been fetched and parsed, so a
			// failed summary request keeps the old lists.
			TaskContract.deleteTaskListsForAccount(context, provider.toString(), TaskContract.TASK_PROVIDER.YOUR_CALENDAR_WIDGET);

			for (int i = 0; i < tasklists.length(); i++) {
				JSONObject tl = tasklists.getJSONObject(i);
				// Ids that read "null" or are negative numbers, such as "-1", are not persisted as
				// lists.
				if (isNegativeNumericOrNull(tl.getString("id"))) continue;

				TaskContract.persistTaskList(context, accountName, provider.toString(), tl.getString("id"), tl.getString("name"));
			}

			int[] allAppwidgetIds = Utility.getAllWidgetInstanceIds(context);
			Set<String> taskListIds = new HashSet<>();

			if (!fullSync) {
				for (int appWidgetId : allAppwidgetIds) {
					// Collects the union of the lists chosen across all widgets, with "-1" as the
					// default when a widget has no setting.
					taskListIds.addAll(Utility.stringToSet(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TasksListsYCW, "-1"), "-1"));
				}
			}

			for (int i = 0; i < tasklists.length(); i++) {
				JSONObject tl = tasklists.getJSONObject(i);
				// A full sync visits every list, while an incremental one skips any list that no
				// widget has selected.
				if (!taskListIds.contains(tl.getString("id")) && !fullSync) {
					continue;
				}

				String tlId = tl.getString("id");
				// getBoolean throws if "isDivider" is missing, and that aborts the whole fetch
				// through the outer catch.
				boolean isDivider = tl.getBoolean("isDivider");

				// exclude special lists
				if (isNegativeNumericOrNull(tlId) || isDivider) {
					continue;
				}

				String tasksJSON = executeRequest(jsonObject, "https://tasks.example/api/v1/tasklist/" + tlId + "/tasks");

				// A list's old tasks are deleted only after its request has succeeded, so a failed
				// request leaves that list's stored tasks in place.
				TaskContract.deleteTasks(context, accountName, tlId);

				JSONArray tasks = new JSONArray(tasksJSON);

				for (int j = 0; j < tasks.length(); j++) {
					JSONObject t = tasks.getJSONObject(j);

					String title = t.getString("title");
					String id = t.getString("id");
					String completed = t.getString("completionDate");
					// Android's org.json returns a JSON null as the text "null", which is why the
					// checks below compare against it.
					String due = t.getString("dueDate");

					Date dueDate = null;
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

					if (due != null && !due.isEmpty() && !due.equals("null")) {
						// parse reads only the leading "yyyy-MM-dd" part in the default time zone,
						// so a value such as "2020-01-05T10:00" still yields midnight of that day.
						dueDate = format.parse(due);
					}

					// Completed tasks are not stored, so after the deletion above they no longer
					// exist locally.
					if (completed == null || completed.isEmpty() || completed.equals("null")) {
						TaskContract.addTask(context, accountName, accountName, tlId, id, title, dueDate);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns true for null, for "null" in any case, or for text that parses as a negative number:
	 * "-1" gives true, while "0" and "abc" give false.
	 */
	public boolean isNegativeNumericOrNull(String str) {
		if (str == null || str.toLowerCase().equals("null")) {
			return true;
		}

		try {
			double val = Double.parseDouble(str);
			return val < 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Sends an authorized GET and returns the whole body with a newline after each line. For a
	 * status above 400 it reads the error body instead and throws it as the exception message.
	 */
	private String executeRequest(JSONObject jsonObject, String targetUrl) throws Exception {

		boolean err = false;

		URL url = new URL(targetUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestProperty("Authorization", "Bearer " + jsonObject.getString("access_token"));
		conn.setRequestMethod("GET");
		conn.setDoOutput(false);
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);

		conn.connect();

		InputStream is;
		if (conn.getResponseCode() > 400) {
			is = conn.getErrorStream();
			// The flag defers the throw until the body has been read and the connection closed.
			err = true;
		} else is = conn.getInputStream();

		BufferedReader r = new BufferedReader(new InputStreamReader(is));

		String result = "";
		String line;
		while ((line = r.readLine()) != null) {
			result += line + "\n";
		}

		conn.disconnect();

		if (err) {
			throw new Exception(result);
		}

		return result;
	}

}
