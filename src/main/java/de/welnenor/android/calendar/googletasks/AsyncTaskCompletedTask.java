/*
 * Marks one task as completed. An id containing the local-task prefix is simply deleted from the
 * database. Any other task is marked completed locally, loaded, and then patched to completed
 * through the Google Tasks API under its stored account and list. On the main thread, the task is
 * removed from the database on success, and all widgets are refreshed whatever the result.
 */
package de.welnenor.android.calendar.googletasks;

import android.content.Context;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.TasksScopes;

import de.welnenor.android.calendar.CalendarWidgetProvider;
import de.welnenor.android.calendar.database.TaskContract;

import java.util.Collections;

class AsyncTaskCompletedTask extends AsyncTaskBase {
    final String taskId;
    String accountName;
    TaskAccessor taskAccessor;
    Task task;

    public AsyncTaskCompletedTask(Context context, String taskId) {
        // Passing a null callback means AsyncTaskBase only shows its failure toast.
        super(context, null);
        this.context = context;
        this.taskId = taskId;
        taskAccessor = new TaskAccessor(this.context);
    }

    @Override
    protected TASK_RESULT doBackgroundTask() throws Exception {
        if (taskId.contains(TaskAccessor.LOCAL_TASK_TASK_ID_PREFIX)) {
            TaskContract.deleteLocalTask(context, taskId);
            return TASK_RESULT.OK;
        }
        // Runs before any network call, so the local mark is already made if the patch below
        // throws.
        taskAccessor.markTaskCompletedLocally(taskId);
        task = TaskContract.getTaskById(context, taskId);

        HttpTransport transport = new NetHttpTransport();
        JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
        accountName = task.getAccount();
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                context, Collections.singleton(TasksScopes.TASKS));
        credential.setSelectedAccountName(accountName);
        Tasks taskService = new Tasks.Builder(transport, jsonFactory, credential).setApplicationName("YourCalendarWidget").build();
        // The patch body carries only the id and status, so other fields of the task on the server
        // keep their values.
        com.google.api.services.tasks.model.Task completedtask = new com.google.api.services.tasks.model.Task();
        completedtask.setId(taskId);
        completedtask.setStatus(Task.STATUS_COMPLETED);

        taskService.tasks().patch(task.getTaskListId(), completedtask.getId(), completedtask).execute();
        return TASK_RESULT.OK;
    }

    @Override
    protected AsyncTaskBase.TASK_TYPE getTaskType() {
        return AsyncTaskBase.TASK_TYPE.COMPLETE_TASK;
    }

    @Override
    protected void onPostExecute(TASK_RESULT taskResult) {
        // task is null after the local-id branch or when an exception came before it was loaded,
        // so deleteTask is skipped then.
        if (taskResult == TASK_RESULT.OK && task != null) {
            TaskContract.deleteTask(context, task);
        }
        // The refresh runs for every result, before the base class shows its toast.
        CalendarWidgetProvider.updateAll(context, true);
        super.onPostExecute(taskResult);
    }
}
