/*
 * Creates a new task by first storing a local placeholder through TaskAccessor and then inserting
 * the task into the given task list on the Tasks service. When the insert succeeds, onPostExecute
 * swaps the placeholder for the task the server returned; on any failure the placeholder stays.
 * All widgets are refreshed afterwards in either case, and the base class toasts report failures.
 */
package de.welnenor.android.agenda.Tasks;

import android.content.Context;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.TasksScopes;

import de.welnenor.android.agenda.CalendarWidgetProvider;
import de.welnenor.android.agenda.Database.TaskContract;

import java.util.Collections;
import java.util.Date;

public class AsyncTaskCreateTask extends AsyncTaskBase {
    final String title; //Title of new task
    final String tasklistId; //Id of tasklist, where to add task to
    final String accountName; //Account, to which the task belongs
    Date dueDate; //Optional due date
    TaskAccessor taskAccessor;
    /**
     * Set in doBackgroundTask on the worker thread and read in onPostExecute; AsyncTask makes
     * these writes visible to the main thread.
     */
    String localTaskId; //ID of task created locally.
    com.google.api.services.tasks.model.Task createdTask; // the task returned by google services.

    public AsyncTaskCreateTask(Context context, String accountName, String title, Date dueDate, String tasklistId) {
        super(context, null);
        this.context = context;
        this.title = title;
        this.tasklistId = tasklistId;
        this.accountName = accountName;
        this.dueDate = dueDate;
        taskAccessor = new TaskAccessor(context);
    }

    @Override
    protected TASK_RESULT doBackgroundTask() throws Exception {
        //First add task locally
        localTaskId = taskAccessor.addLocalTask(this.accountName,this.title,this.dueDate,this.tasklistId);

        //Try to create on server
        NetHttpTransport transport = new NetHttpTransport();
        GsonFactory jsonFactory = GsonFactory.getDefaultInstance();
        GoogleAccountCredential credential = GoogleAccountCredential
                .usingOAuth2(context, Collections.singleton(TasksScopes.TASKS))
                .setSelectedAccountName(accountName);
        Tasks service = new com.google.api.services.tasks.Tasks.Builder(
                transport, jsonFactory, credential)
                .setApplicationName("YourCalendarWidget")
                .build();
        com.google.api.services.tasks.model.Task task = new com.google.api.services.tasks.model.Task();
        task.setTitle(this.title);
        // The due date is optional, e.g. a null dueDate sends only the title and position "0".
        if(dueDate != null){
            task.setDue(new DateTime(dueDate.getTime()));
        }
        task.setPosition("0");

        createdTask = service.tasks().insert(this.tasklistId,task).execute();

        return TASK_RESULT.OK;
    }

    @Override
    protected TASK_TYPE getTaskType() {
        return TASK_TYPE.CREATE_TASK;
    }


    protected void onPostExecute(TASK_RESULT result) {
        // localTaskId and createdTask are both set only on the path that returns OK, so they are
        // read only then.
        if (result == TASK_RESULT.OK) {
            taskAccessor.deleteLocalTask(localTaskId);
            TaskContract.addTask(context,createdTask, accountName, tasklistId);
        }
        CalendarWidgetProvider.updateAll(context, true);
        super.onPostExecute(result);
    }
}
