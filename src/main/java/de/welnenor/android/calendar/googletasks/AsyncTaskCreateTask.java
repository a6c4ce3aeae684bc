/*
 * Creates a task. A local task is stored first through TaskAccessor, then the task is inserted
 * through the Google Tasks API into the given list of the given account. When the insert succeeds,
 * onPostExecute deletes the local task and stores the server's returned task in its place. On any
 * other result the local task stays. Widgets are refreshed in every case.
 */
package de.welnenor.android.calendar.googletasks;

import android.content.Context;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.TasksScopes;

import de.welnenor.android.calendar.CalendarWidgetProvider;
import de.welnenor.android.calendar.database.TaskContract;
import de.welnenor.android.calendar.utility.Utility;

import java.util.Collections;
import java.util.Date;

public class AsyncTaskCreateTask extends AsyncTaskBase {
    final String title;
    final String tasklistId;
    final String accountName;
    Date dueDate;
    com.google.api.services.tasks.model.Task createdTask;
    TaskAccessor taskAccessor;
    String localTaskId;

    public AsyncTaskCreateTask(Context context, String accountName, String title, Date dueDate, String tasklistId) {
        // Passing a null callback means AsyncTaskBase only shows its failure toast.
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
        // Runs before the network request, so the local task exists even if the insert throws. Its
        // id is kept so onPostExecute can delete it.
        localTaskId = taskAccessor.addLocalTask(accountName, title, dueDate, tasklistId);

        HttpTransport transport = new NetHttpTransport();
        JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                context, Collections.singleton(TasksScopes.TASKS));
        credential.setSelectedAccountName(accountName);
        Tasks taskService = new Tasks.Builder(transport, jsonFactory, credential).setApplicationName("YourCalendarWidget").build();
        com.google.api.services.tasks.model.Task newTask = new com.google.api.services.tasks.model.Task();
        newTask.setTitle(title);
        // A null dueDate sends no due field. Otherwise the date is adjusted by
        // Utility.addTimezoneHours before it becomes an API DateTime.
        if (dueDate != null) {
            newTask.setDue(new DateTime(Utility.addTimezoneHours(dueDate).getTime()));
        }
        newTask.setPosition("0");
        // The server's copy, including the id it assigned, is kept for onPostExecute.
        createdTask = taskService.tasks().insert(tasklistId, newTask).execute();
        return TASK_RESULT.OK;
    }

    @Override
    protected AsyncTaskBase.TASK_TYPE getTaskType() {
        return AsyncTaskBase.TASK_TYPE.CREATE_TASK;
    }

    @Override
    protected void onPostExecute(TASK_RESULT taskResult) {
        // createdTask and localTaskId are only known to be set when the result is OK.
        if (taskResult == TASK_RESULT.OK) {
            taskAccessor.deleteLocalTask(localTaskId);
            TaskContract.addTask(context, createdTask, accountName, tasklistId);
        }
        CalendarWidgetProvider.updateAll(context, true);
        super.onPostExecute(taskResult);
    }
}
