/*
 * Creates a task by first storing a local placeholder, then inserting the task at the top of the
 * chosen list through the Google Tasks API for the given account. If the insert succeeds,
 * onPostExecute replaces the placeholder with a stored copy of the task the server returned, so
 * its id and fields come from the response. If it fails, the placeholder stays. Widgets are
 * refreshed in both cases before the base class shows any error toast.
 */
package de.welnenor.android.calendar.Tasks;

import android.content.Context;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.TasksScopes;

import de.welnenor.android.calendar.CalendarWidgetProvider;
import de.welnenor.android.calendar.Database.TaskContract;
import de.welnenor.android.calendar.Utility;

import java.util.Collections;
import java.util.Date;

public class AsyncTaskCreateTask extends AsyncTaskBase {

    final String accountName;
    final String title;
    final String tasklistId;
    Date dueDate;
    com.google.api.services.tasks.model.Task createdTask;
    TaskAccessor taskAccessor;
    /**
     * Id of the placeholder from addLocalTask, needed to remove it once the insert succeeds.
     */
    String localTaskId;

    public AsyncTaskCreateTask(Context context, String accountName, String title, Date dueDate, String tasklistId) {
        super(context, null);
        this.context = context;
        this.title = title;
        this.tasklistId = tasklistId;
        this.accountName = accountName;
        this.dueDate = dueDate;
        taskAccessor = new TaskAccessor(this.context);
    }

    @Override
    protected TASK_RESULT doBackgroundTask() throws Exception {
        // The placeholder is stored before any network call, so it remains stored when the request
        // below fails.
        this.localTaskId = taskAccessor.addLocalTask(this.accountName, this.title, this.dueDate, this.tasklistId);

        final HttpTransport transport = new NetHttpTransport();
        final JsonFactory factory = GsonFactory.getDefaultInstance();

        final GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context,
                Collections.singleton(TasksScopes.TASKS)).setSelectedAccountName(this.accountName);
        final com.google.api.services.tasks.Tasks tasksService = new com.google.api.services.tasks.Tasks.Builder(transport, factory, credential)
                .setApplicationName("YourCalendarWidget")
                .build();
        com.google.api.services.tasks.model.Task task = new com.google.api.services.tasks.model.Task();
        task.setTitle(this.title);
        // A null due date leaves the due field unset; otherwise the date goes through
        // Utility.addTimezoneHours before it is turned into milliseconds.
        if (this.dueDate != null) {
            task.setDue(new DateTime(Utility.addTimezoneHours(this.dueDate).getTime()));
        }
        task.setPosition("0");

        // The task the server returns, not the request object, is kept because it carries the id
        // the server assigned.
        this.createdTask = tasksService.tasks().insert(this.tasklistId, task).execute();

        return TASK_RESULT.OK;
    }

    @Override
    protected TASK_TYPE getTaskType() {
        return TASK_TYPE.CREATE_TASK;
    }

    @Override
    protected void onPostExecute(TASK_RESULT result) {
        // OK is returned only after the insert completes, so createdTask and localTaskId are both
        // set whenever this branch runs.
        if (result == TASK_RESULT.OK) {
            this.taskAccessor.deleteLocalTask(this.localTaskId);
            TaskContract.addTask(context, createdTask, this.accountName, this.tasklistId);
        }

        // Runs on failure too, so the widgets show the placeholder that was kept.
        CalendarWidgetProvider.updateAll(context, true);
        super.onPostExecute(result);
    }
}
