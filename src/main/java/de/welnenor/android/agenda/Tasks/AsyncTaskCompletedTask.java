/*
 * Completes one task. Ids carrying the local-task prefix are just deleted from the local store.
 * Other tasks are marked completed locally, loaded, and sent to the Tasks service as an update
 * that carries only the id and the completed status. Afterwards a successful server update removes
 * the task from the local database, and every widget is refreshed whatever the result. No callback
 * is passed to the base class, so only its toasts report failures.
 */
package de.welnenor.android.agenda.Tasks;

import android.content.Context;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.TasksScopes;

import de.welnenor.android.agenda.CalendarWidgetProvider;
import de.welnenor.android.agenda.Database.TaskContract;

import java.util.Collections;

class AsyncTaskCompletedTask extends AsyncTaskBase {

    final String taskId; //Task that has been completed.
    TaskAccessor taskAccessor;
    String accountName;
    Task task;

    public AsyncTaskCompletedTask(Context context, String taskId) {
        super(context, null);
        this.context = context;
        this.taskId = taskId;
        taskAccessor = new TaskAccessor(context);
    }

    @Override
    protected TASK_RESULT doBackgroundTask() throws Exception {
        // A local-only task has nothing to update on the server, and task stays null, which keeps
        // onPostExecute from calling deleteTask for it.
        if (this.taskId.contains(TaskAccessor.LOCAL_TASK_TASK_ID_PREFIX)) {
            TaskContract.deleteLocalTask(context, taskId);
            return TASK_RESULT.OK;
        }
        //mark task as locally completed
        taskAccessor.markTaskCompletedLocally(taskId);

        //Load task object
        task = TaskContract.getTaskById(context, taskId);

        //Try to update on server
        NetHttpTransport transport = new NetHttpTransport();
        GsonFactory jsonFactory = GsonFactory.getDefaultInstance();
        accountName = task.getAccount();
        GoogleAccountCredential credential = GoogleAccountCredential
                .usingOAuth2(context, Collections.singleton(TasksScopes.TASKS))
                .setSelectedAccountName(accountName);
        Tasks service = new com.google.api.services.tasks.Tasks.Builder(
                transport, jsonFactory, credential)
                .setApplicationName("YourCalendarWidget")
                .build();
        com.google.api.services.tasks.model.Task completedTask = new com.google.api.services.tasks.model.Task();
        completedTask.setId(taskId);
        completedTask.setStatus(Task.STATUS_COMPLETED);
        service.tasks().update(task.getTaskListId(), completedTask.getId(), completedTask).execute();
        return TASK_RESULT.OK;
    }

    @Override
    protected TASK_TYPE getTaskType() {
        return TASK_TYPE.COMPLETE_TASK;
    }


    protected void onPostExecute(TASK_RESULT result) {
        // If the server call threw, the local completed mark set earlier stays in place and the
        // task row is not deleted.
        if(result == TASK_RESULT.OK && task != null){
            TaskContract.deleteTask(context,task);
        }
        CalendarWidgetProvider.updateAll(context, true);
        super.onPostExecute(result);
    }
}
