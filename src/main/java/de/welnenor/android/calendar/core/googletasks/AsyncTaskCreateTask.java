package de.welnenor.android.calendar.core.googletasks;

import android.content.Context;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.TasksScopes;

import de.welnenor.android.calendar.core.database.TaskContract;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.Collections;
import java.util.Date;

/**
 * Creates a task. A local copy is stored first, then the task is inserted on the server. On
 * success the local copy is replaced by the server's task.
 */
public class AsyncTaskCreateTask extends AsyncTaskBase
{

    final String title;
    final String accountName;
    final String tasklistId;
    Date dueDate;
    TaskAccessor taskAccessor;
    String localTaskId;
    com.google.api.services.tasks.model.Task createdTask;

    public AsyncTaskCreateTask(Context context,
                               String accountName,
                               String title,
                               Date dueDate,
                               String tasklistId)
    {
        super(context, null);
        this.context = context;
        this.title = title;
        this.tasklistId = tasklistId;
        this.accountName = accountName;
        this.dueDate = dueDate;
        taskAccessor = new TaskAccessor(this.context);
    }


    @Override
    protected TASK_RESULT doBackgroundTask() throws Exception
    {
        // Added before any network call, so the local task remains if the insert below fails.
        localTaskId = taskAccessor.addLocalTask(accountName,
                title, this.dueDate, tasklistId);

        HttpTransport httpTransport = new NetHttpTransport();
        JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                context, Collections.singleton(TasksScopes.TASKS));
        credential.setSelectedAccountName(accountName);

        com.google.api.services.tasks.Tasks service =
                new com.google.api.services.tasks.Tasks.Builder(
                        httpTransport, jsonFactory, credential)
                        .setApplicationName("YourCalendarWidget")
                        .build();

        com.google.api.services.tasks.model.Task task = new com.google.api.services.tasks.model.Task();
        task.setTitle(title);

        if (dueDate != null) {
            // Only the server request gets the shifted date. The local copy above was given the
            // unshifted value.
            Date dueDateMidnight = Utility.addTimezoneHours(dueDate);
            task.setDue(new DateTime(dueDateMidnight.getTime()));
        }
        // Same position value the offline sync sends for new tasks.
        task.setPosition("0");

        createdTask = service.tasks().insert(tasklistId, task).execute();
        return TASK_RESULT.OK;
    }

    @Override
    protected TASK_TYPE getTaskType()
    {
        return TASK_TYPE.CREATE_TASK;
    }

    @Override
    protected void onPostExecute(TASK_RESULT taskRes)
    {
        // createdTask is set only when the insert returned, which is also the only way to get OK.
        // On failure the local task stays.
        if (taskRes == TASK_RESULT.OK)
        {
            taskAccessor.deleteLocalTask(localTaskId);
            TaskContract.addTask(context, createdTask, accountName, tasklistId);
        }
        Utility.broadcastUpdateAllWidgets(context, true);
        super.onPostExecute(taskRes);
    }
}
