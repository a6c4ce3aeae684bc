package de.welnenor.android.calendar.core.googletasks;

import android.content.Context;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.tasks.TasksScopes;

import de.welnenor.android.calendar.core.database.TaskContract;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.Collections;

/**
 * Completes one task, first locally and then with a status patch on the server. It passes no
 * callback, so only the toast reports the outcome.
 */
class AsyncTaskCompletedTask extends AsyncTaskBase
{

    final String taskId;
    TaskAccessor taskAccessor;
    Task task;
    String accountName;

    public AsyncTaskCompletedTask(Context context, String taskId)
    {
        super(context, null);
        this.context = context;
        this.taskId = taskId;
        taskAccessor = new TaskAccessor(this.context);
    }


    @Override
    protected TASK_RESULT doBackgroundTask() throws Exception
    {
        // Tasks with the local ID prefix were never uploaded, so they are deleted and no request
        // is sent.
        if (taskId.contains(TaskAccessor.LOCAL_TASK_TASK_ID_PREFIX))
        {
            TaskContract.deleteLocalTask(context, taskId);
            return TASK_RESULT.OK;
        }

        // Runs before any network call, so it takes effect even when the patch below throws.
        taskAccessor.markTaskCompletedLocally(taskId);

        task = TaskContract.getTaskById(context, taskId);
        HttpTransport httpTransport = new NetHttpTransport();
        JsonFactory jsonFactory = GsonFactory.getDefaultInstance();

        accountName = task.getAccount();
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                context, Collections.singleton(TasksScopes.TASKS));
        credential.setSelectedAccountName(accountName);

        com.google.api.services.tasks.Tasks service =
                new com.google.api.services.tasks.Tasks.Builder(
                        httpTransport, jsonFactory, credential)
                        .setApplicationName("YourCalendarWidget")
                        .build();

        com.google.api.services.tasks.model.Task taskTask = new com.google.api.services.tasks.model.Task();
        taskTask.setId(taskId);
        // A patch sends only id and status, so the other fields on the server keep their values.
        taskTask.setStatus(Task.STATUS_COMPLETED);

        service.tasks().patch(task.getTaskListId(), taskTask.getId(), taskTask).execute();

        return TASK_RESULT.OK;
    }


    @Override
    protected TASK_TYPE getTaskType()
    {
        return AsyncTaskBase.TASK_TYPE.COMPLETE_TASK;
    }

    @Override
    protected void onPostExecute(TASK_RESULT taskRes)
    {

        // task stays null when the local-ID branch returned early or a step before the lookup
        // threw. Only a task that was patched on the server is removed here.
        if (taskRes == TASK_RESULT.OK && task != null)
        {
            TaskContract.deleteTask(context, task);
        }
        // Widgets are refreshed on every outcome, before the base class shows its toast.
        Utility.broadcastUpdateAllWidgets(context, true);
        super.onPostExecute(taskRes);
    }
}
