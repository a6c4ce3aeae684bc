/*
 * Refreshes task data for the given widgets. The constructor records whether any widget has tasks
 * enabled, which callers read through isTaskSyncNecessary. doBackgroundTask gathers the task
 * accounts of those widgets and first pushes locally created or completed tasks to the Tasks
 * service. Then, for each account, it downloads the task lists, stores them, and queues one
 * batched request per list, whose callback handles the returned tasks. Results reach the
 * constructor's callback through the base class.
 */
package de.welnenor.android.agenda.Tasks;

import android.content.Context;

import com.google.api.client.googleapis.batch.BatchCallback;
import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.TasksScopes;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;

import de.welnenor.android.agenda.Constants;
import de.welnenor.android.agenda.Database.TaskContract;
import de.welnenor.android.agenda.Events.TaskEvent;
import de.welnenor.android.agenda.SettingsManager;
import de.welnenor.android.agenda.WidgetInstanceSettings;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class AsyncTaskSyncTaskData extends AsyncTaskBase {
    final int[] appWidgetIds;
    TaskAccessor taskAccessor;
    private boolean taskSyncNecessary;

    public AsyncTaskSyncTaskData(Context context, AsyncTaskCallback callback, int[] appWidgetIds) {
        super(context, callback);
        this.appWidgetIds = appWidgetIds;
        taskAccessor = new TaskAccessor(context);
        taskSyncNecessary = false;
        // One enabled widget is enough, e.g. widgets [3, 7] with tasks enabled only on 7 still set
        // the flag.
        for (int appWidgetId : appWidgetIds) {
            WidgetInstanceSettings settings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId);
            if (settings.tasksEnabled) {
                taskSyncNecessary = true;
            }
        }
    }

    private void syncLocalTasksToInternet () throws IOException {
        //Push locally created or completed tasks to the google server, batched per account.
        NetHttpTransport transport = new NetHttpTransport();
        GsonFactory jsonFactory = GsonFactory.getDefaultInstance();

        TaskEvent[] unsyncedTasks = TaskContract.getUnsyncedTasks(context);
        // With no pending local changes, no service or batch is built.
        if(unsyncedTasks.length == 0)
            return;
        String currentAccount = "";
        Tasks service = null;
        BatchRequest batch = null;
        for(final TaskEvent task:unsyncedTasks){
            // A new credential, service and batch are built whenever the account differs from the
            // previous task's, and the previous batch is executed first. Only consecutive tasks
            // share a batch, e.g. accounts A, A, B, A give three batches.
            if(!currentAccount.equals(task.getAccountName())){
                currentAccount = task.getAccountName();
                if(batch != null){
                    batch.execute();
                }
                GoogleAccountCredential credential = GoogleAccountCredential
                        .usingOAuth2(context, Collections.singleton(TasksScopes.TASKS))
                        .setSelectedAccountName(currentAccount);
                service  = new com.google.api.services.tasks.Tasks.Builder(
                        transport, jsonFactory, credential)
                        .setApplicationName("YourCalendarWidget")
                        .build();
                batch = service.batch();
            }
            // Tasks whose sync status is neither new nor completed are skipped and queue nothing.
            if (task.getSyncStatus() == TaskContract.SYNC_STATUS_NEW_TASK) {
                com.google.api.services.tasks.model.Task t = new com.google.api.services.tasks.model.Task();
                t.setTitle(task.getRawTitle());
                t.setPosition("0");
                if(task.isHasDueDate()){
                    t.setDue(new DateTime(task.getBegin().getTime()));
                }

                // On success this callback deletes the local entry for this task id.
                BatchCallback<com.google.api.services.tasks.model.Task,Void> callback = new BatchCallbackInsertTask(context,taskAccessor,task.getTaskId());

                batch.queue(service.tasks().insert(task.getTaskListId(),t).buildHttpRequest(), com.google.api.services.tasks.model.Task.class, Void.class, callback);

            } else if (task.getSyncStatus() == TaskContract.SYNC_STATUS_COMPLETED_TASK) {
                com.google.api.services.tasks.model.Task t = new com.google.api.services.tasks.model.Task();
                t.setId(task.getTaskId());
                t.setStatus(Task.STATUS_COMPLETED);
                BatchCallback<com.google.api.services.tasks.model.Task,Void> callback = new BatchCallbackCompleteTask(context, taskAccessor, task.getTaskId());
                batch.queue(service.tasks().update(task.getTaskListId(),t.getId(),t).buildHttpRequest(), com.google.api.services.tasks.model.Task.class, Void.class, callback);
            }
        }
        // The last account's batch never runs inside the loop, so it is executed here.
        if(batch != null){
            batch.execute();
        }
    }

    @Override
    protected TASK_RESULT doBackgroundTask() throws Exception {
        // A set, so an account shared by several widgets is fetched only once.
        Set<String> activeAccounts = new HashSet<String>();
        for (int appWidgetId : appWidgetIds) {
            WidgetInstanceSettings settings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId);
            if (settings.tasksEnabled) {
                activeAccounts.addAll(settings.tasksAccounts);
            }
        }
        // If currently no widgets with active tasks settings exists, do nothing.
        if (activeAccounts.isEmpty()) {
            //do nothing
        }else{
            //Push pending local changes to the google server first; failures are ignored.
            try {
                // Push failures are swallowed so the download below still runs; pending entries
                // are removed only by the batch callbacks on success.
                syncLocalTasksToInternet();
            }catch(Exception e){
                //just do nothing.
            }
        }

        NetHttpTransport transport = new NetHttpTransport();
        GsonFactory jsonFactory = GsonFactory.getDefaultInstance();
        //Getting all tasks from activated accounts.
        for (String account : activeAccounts) {
            GoogleAccountCredential credential = GoogleAccountCredential
                    .usingOAuth2(context, Collections.singleton(TasksScopes.TASKS))
                    .setSelectedAccountName(account);
            Tasks service = new com.google.api.services.tasks.Tasks.Builder(
                    transport, jsonFactory, credential)
                    .setApplicationName("YourCalendarWidget")
                    .build();

            // Exceptions here propagate to doInBackground, which maps them to a failure result.
            // HashSet order means accounts are visited in no fixed order.
            TaskLists taskLists = service.tasklists().list().execute();

            if (taskLists == null) {
                // A null response ends the whole sync with OK, so accounts not yet visited are not
                // fetched in this run.
                return TASK_RESULT.OK;
            }

            List<TaskList> listsToFetch = taskLists.getItems();
            //Write found taskLists to database
            TaskContract.persistTaskLists(context, listsToFetch, account);

            //Now, foreach taskList try to find the tasks.
            com.google.api.services.tasks.Tasks.TasksOperations.List request = null;

            BatchRequest batch = service.batch();

            for (TaskList taskList : listsToFetch) {
                BatchCallback<com.google.api.services.tasks.model.Tasks,Void> callback = new BatchCallbackSyncTaskData(context, account, taskList.getId());
                // Completed tasks are left out, and each list returns at most
                // Constants.TASK_SYNC_MAX_AMOUNT_OF_EVENTS entries per response.
                request = service.tasks().list(taskList.getId())
                        .setShowCompleted(false)
                        .setMaxResults(Constants.TASK_SYNC_MAX_AMOUNT_OF_EVENTS);
                batch.queue(request.buildHttpRequest(), com.google.api.services.tasks.model.Tasks.class, Void.class, callback);
            }
            // One HTTP batch per account carries all its list requests; each response goes to a
            // BatchCallbackSyncTaskData bound to that account and list id.
            batch.execute();
        }
        return TASK_RESULT.OK;
    }

    @Override
    protected TASK_TYPE getTaskType() {
        return TASK_TYPE.SYNC_TASK_DATA;
    }

    /**
     * Reflects the widget settings at construction time only; later setting changes are not seen.
     */
    public boolean isTaskSyncNecessary() {
        return taskSyncNecessary;
    }
}
