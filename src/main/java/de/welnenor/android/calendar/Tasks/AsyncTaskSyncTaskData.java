/*
 * Runs a two-way sync between the local task store and the Google Tasks service for a set of
 * widgets. The constructor uses the widgets' settings to decide whether any sync is needed.
 * Callers check isTaskSyncNecessary and may set a delay before starting the task. In the
 * background it first pushes locally created and locally completed tasks in per-account batches.
 * Then, for each account enabled on any widget, it downloads the task lists and their open tasks
 * and stores them through TaskContract. The BatchCallback classes apply each batch result as its
 * response arrives.
 */
package de.welnenor.android.calendar.Tasks;

import android.content.Context;

import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskLists;

import de.welnenor.android.calendar.Constants;
import de.welnenor.android.calendar.Database.TaskContract;
import de.welnenor.android.calendar.Events.TaskEvent;
import de.welnenor.android.calendar.SettingsManager;
import de.welnenor.android.calendar.WidgetInstanceSettings;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class AsyncTaskSyncTaskData extends AsyncTaskBase {
    final int[] appWidgetIds;
    /**
     * Milliseconds to sleep at the start of the background work; 0 or less means no pause.
     */
    private int waiting = 0;

    /**
     * True when at least one of the widgets has tasks enabled; it is fixed at construction and
     * read through isTaskSyncNecessary.
     */
    private boolean taskSyncNecessary;

    TaskAccessor taskAccessor;

    public AsyncTaskSyncTaskData(Context applicationContext, AsyncTaskCallback asyncTaskCallback, int[] appWidgetIds) {
        super(applicationContext, asyncTaskCallback);
        this.appWidgetIds = appWidgetIds;
        taskAccessor = new TaskAccessor(applicationContext);
        taskSyncNecessary = false;
        // Settings are fetched with getOrCreateWidgetSettings, so a widget id without stored
        // settings gets settings created here rather than being skipped.
        for (int appWidgetId : appWidgetIds) {
            WidgetInstanceSettings settings = SettingsManager.getInstance().getOrCreateWidgetSettings(applicationContext, appWidgetId);
            if (settings.tasksEnabled) {
                this.taskSyncNecessary = true;
            }
        }
    }


    /**
     * Reads the tasks TaskContract reports as unsynced and sends them as Google Tasks requests,
     * one batch per run of consecutive tasks with the same account. A batch is executed when the
     * account changes and once more after the loop. Tasks of one account that are not adjacent
     * therefore cause a second authorization and a second batch. An IOException from a batch
     * execute leaves the method, and later batches are not sent.
     */
    private void syncLocalTasksToInternet() throws IOException {
        //sync tasks that exist locally to the internet
        HttpTransport transport = new NetHttpTransport();
        com.google.api.client.json.JsonFactory jsonFactory = GsonFactory.getDefaultInstance();

        TaskEvent[] tasksEventsToSync = TaskContract.getUnsyncedTasks(context);
        if (tasksEventsToSync.length == 0) {
            return;
        }
        // These stay null until the first task creates them; its account always differs from the
        // empty starting name.
        BatchRequest batchRequest = null;
        String previous_accountName = "";
        Tasks.Builder builder = null;
        for (TaskEvent taskEvent : tasksEventsToSync) {
            if (!previous_accountName.equals(taskEvent.getAccountName())) {
                //new account name. update credentials etc!
                previous_accountName = taskEvent.getAccountName();
                if (batchRequest != null) {
                    batchRequest.execute();
                }
                //authorize
                GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Collections.singleton("https://www.googleapis.com/auth/tasks")).setSelectedAccountName(previous_accountName);
                builder = new Tasks.Builder(transport, jsonFactory, credential).setApplicationName(TaskAccessor.APPNAME);
                batchRequest = builder.build().batch();
            }

            // Only the new and completed statuses produce a request; a task with any other status
            // is passed over without one.
            if (taskEvent.getSyncStatus() == TaskContract.SYNC_STATUS_NEW_TASK) {
                Task task = new Task();
                task.setTitle(taskEvent.getRawTitle());
                // Besides the title, only the position and, when the event has one, a due date
                // taken from its begin time are sent.
                task.setPosition("0");
                if (taskEvent.isHasDueDate()) {
                    task.setDue(new DateTime(taskEvent.getBegin().getTime()));
                }

                // On success, BatchCallbackInsertTask deletes the local row identified by the
                // local task id; on failure the row is left as it was.
                batchRequest.queue(builder.build().tasks().insert(taskEvent.getTaskListId(), task).buildHttpRequest(), Task.class, Void.class, new BatchCallbackInsertTask(context, taskAccessor, taskEvent.getTaskId()));
            } else if (taskEvent.getSyncStatus() == TaskContract.SYNC_STATUS_COMPLETED_TASK) {
                Task task = new Task();
                // The stored task id is used as the server-side id, and only the status field is
                // sent in the update.
                task.setId(taskEvent.getTaskId());
                task.setStatus(de.welnenor.android.calendar.Tasks.Task.STATUS_COMPLETED);

                // BatchCallbackCompleteTask likewise deletes the local row once the server accepts
                // the update.
                batchRequest.queue(builder.build().tasks().update(taskEvent.getTaskListId(), task.getId(), task).buildHttpRequest(), Task.class, Void.class, new BatchCallbackCompleteTask(context, taskAccessor, taskEvent.getTaskId()));
            }

        }
        if (batchRequest != null) {
            batchRequest.execute();
        }
    }

    @Override
    protected TASK_RESULT doBackgroundTask() throws Exception {

        // The delay comes from setDelay; TaskManager passes 5000 ms when a new day has started.
        if (waiting > 0)
            Thread.sleep(waiting);

        //collect all different accounts that are active
        Set<String> taskListAccounts = new HashSet<>();
        for (int appWidgetId : appWidgetIds) {
            WidgetInstanceSettings settings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId);
            if (settings.tasksEnabled) {
                taskListAccounts.addAll(settings.tasksAccounts);
            }
        }

        try {
            //first sync local tasks to internet; failures are ignored
            if (!taskListAccounts.isEmpty()) {
                syncLocalTasksToInternet();
            }
        } catch (Exception e) {
        }


        //sync internet to local
        HttpTransport transport = new NetHttpTransport();
        com.google.api.client.json.JsonFactory jsonFactory = GsonFactory.getDefaultInstance();

        // Any exception from listing task lists or executing the batch leaves the method, so
        // accounts after a failing one are not synced in this run.
        for (String accountName : taskListAccounts) {
            //authorize
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Collections.singleton("https://www.googleapis.com/auth/tasks")).setSelectedAccountName(accountName);
            Tasks.Builder builder = new Tasks.Builder(transport, jsonFactory, credential).setApplicationName(TaskAccessor.APPNAME);

            //get task lists
            final Tasks.Tasklists.List request = builder.build().tasklists().list();
            TaskLists tasklists = request.execute();
            // A null response returns OK at once, skipping the accounts not yet processed.
            if (tasklists == null)
                return TASK_RESULT.OK;
            List<com.google.api.services.tasks.model.TaskList> items = tasklists.getItems();
            TaskContract.persistTaskLists(context, items, accountName);

            //get tasks
            BatchRequest batchRequest = builder.build().batch();
            for (com.google.api.services.tasks.model.TaskList taskList : items) {
                batchRequest.queue(builder.build().tasks().list(taskList.getId())
                                .setShowCompleted(false)
                                .setMaxResults(Constants.TASK_SYNC_MAX_AMOUNT_OF_EVENTS)
                                .buildHttpRequest(),
                        com.google.api.services.tasks.model.Tasks.class,
                        Void.class,
                        new BatchCallbackSyncTaskData(context, accountName, taskList.getId()));
            }
            batchRequest.execute();
        }
        return TASK_RESULT.OK;
    }

    @Override
    protected TASK_TYPE getTaskType() {
        return TASK_TYPE.SYNC_TASK_DATA;
    }

    /**
     * Delay in milliseconds; it must be set before execute, because doBackgroundTask reads it when
     * it starts.
     */
    public void setDelay(int delay) {
        this.waiting = delay;
    }

    public boolean isTaskSyncNecessary() {
        return taskSyncNecessary;
    }

    public int getDelay() {
        return waiting;
    }
}
