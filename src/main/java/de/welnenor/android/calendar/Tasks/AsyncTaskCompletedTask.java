/*
 * Marks a task as completed. An id containing the local prefix only deletes the local task. Any
 * other id is first marked completed locally, then its stored account and list id are read to
 * patch it to completed status through the Google Tasks API. On the UI thread, a successful patch
 * deletes the stored task, widgets are refreshed, and the base class shows any error toast; no
 * callback is passed, so nothing else is notified.
 */
package de.welnenor.android.calendar.Tasks;

import android.content.Context;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.tasks.TasksScopes;

import de.welnenor.android.calendar.CalendarWidgetProvider;
import de.welnenor.android.calendar.Database.TaskContract;

import java.util.Collections;

class AsyncTaskCompletedTask extends AsyncTaskBase {

    final String taskId;
    String accountName;
    TaskAccessor taskAccessor;
    Task task;

    public AsyncTaskCompletedTask(Context context, String taskId) {
        super(context, null);
        this.context = context;
        this.taskId = taskId;
        taskAccessor = new TaskAccessor(this.context);
    }

    @Override
    protected TASK_RESULT doBackgroundTask() throws Exception {
        // contains matches the prefix anywhere in the id, not only at its start.
        if (taskId.contains(TaskAccessor.LOCAL_TASK_TASK_ID_PREFIX)) {
            TaskContract.deleteLocalTask(context, taskId);
            return TASK_RESULT.OK;
        } else {
            taskAccessor.markTaskCompletedLocally(taskId);
            // Reading the task after the local mark supplies the account and task list id the
            // request needs; on the local branch task stays null.
            task = TaskContract.getTaskById(context, taskId);
            final HttpTransport transport = new NetHttpTransport();
            final JsonFactory factory = GsonFactory.getDefaultInstance();

            accountName = task.getAccount();

            final GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Collections.singleton(TasksScopes.TASKS)).setSelectedAccountName(accountName);
            final com.google.api.services.tasks.Tasks tasksService = new com.google.api.services.tasks.Tasks.Builder(transport, factory, credential)
                    .setApplicationName("YourCalendarWidget")
                    .build();
            // The patch body carries only the id and status, so other fields on the server are
            // left as they are.
            com.google.api.services.tasks.model.Task edited_task = new com.google.api.services.tasks.model.Task();
            edited_task.setId(taskId);
            edited_task.setStatus(Task.STATUS_COMPLETED);

            tasksService.tasks().patch(task.getTaskListId(), edited_task.getId(), edited_task).execute();
        }
        return TASK_RESULT.OK;
    }

    @Override
    protected TASK_TYPE getTaskType() {
        return TASK_TYPE.COMPLETE_TASK;
    }

    @Override
    protected void onPostExecute(TASK_RESULT result) {
        // task is set only on the remote branch, so a local task is never deleted a second time
        // here.
        if (result == TASK_RESULT.OK && task != null)
            TaskContract.deleteTask(context, task);
        // Runs whatever the result, so a failed request still refreshes the widgets with the local
        // changes.
        CalendarWidgetProvider.updateAll(context, true);
        super.onPostExecute(result);
    }
}
