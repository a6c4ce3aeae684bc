/*
 * Syncs Google Tasks data for a set of widgets. doBackgroundTask may first sleep for delay
 * milliseconds, then collects the accounts of every widget with tasks enabled. If there are any,
 * it pushes unsynced local tasks (new or completed) to the server in per-account batches. Then,
 * for each account, it downloads and stores the task lists and batches one request per list for
 * open tasks; BatchCallbackSyncTaskData handles each response. The constructor records whether any
 * widget has tasks enabled, which callers read through isTaskSyncNecessary.
 */
package de.welnenor.android.calendar.googletasks;

import android.content.Context;

import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.TasksScopes;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;

import de.welnenor.android.calendar.WidgetInstanceSettings;
import de.welnenor.android.calendar.database.TaskContract;
import de.welnenor.android.calendar.events.TaskEvent;
import de.welnenor.android.calendar.settings.SettingsManager;
import de.welnenor.android.calendar.utility.Constants;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class AsyncTaskSyncTaskData extends AsyncTaskBase {
    /**
     * Widget ids whose settings are read both in the constructor and again in doBackgroundTask.
     */
    final int[] appWidgetIds;
    TaskAccessor taskAccessor;
    private boolean taskSyncNecessary;
    private int delay = 0;

    public AsyncTaskSyncTaskData(Context context, AsyncTaskCallback callback, int[] appWidgetIds) {
        super(context, callback);
        this.appWidgetIds = appWidgetIds;
        this.taskAccessor = new TaskAccessor(context);
        taskSyncNecessary = false;
        // Once any widget has tasks enabled the flag stays true; an empty array leaves it false.
        for (int appWidgetId : appWidgetIds) {
            WidgetInstanceSettings widgetSettings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId);
            if (widgetSettings.tasksEnabled) {
                taskSyncNecessary = true;
            }
        }
    }

    /**
     * Uploads tasks in runs of the same account: when the account name changes, the pending batch
     * is executed and a new service and batch are built. For example, accounts A, A, B, A give
     * three batches, with A's tasks split across two of them.
     */
    private void syncLocalTasksToInternet() throws IOException {
        HttpTransport transport = new NetHttpTransport();
        JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
        TaskEvent[] tasks = TaskContract.getUnsyncedTasks(context);
        if (tasks.length == 0) {
            return;
        }
        String currentAccountName = "";
        Tasks taskService = null;
        BatchRequest batch = null;
        for (TaskEvent taskEvent : tasks) {
            if (!currentAccountName.equals(taskEvent.getAccountName())) {
                currentAccountName = taskEvent.getAccountName();
                if (batch != null) {
                    batch.execute();
                }
                GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                        context, Collections.singleton(TasksScopes.TASKS));
                credential.setSelectedAccountName(currentAccountName);
                taskService = new Tasks.Builder(transport, jsonFactory, credential).setApplicationName("YourCalendarWidget").build();
                batch = taskService.batch();
            }
            // Tasks with any other sync status are skipped. The batch callbacks delete the local
            // row once the server accepts the request.
            if (taskEvent.getSyncStatus() == TaskContract.SYNC_STATUS_NEW_TASK) {
                com.google.api.services.tasks.model.Task newTask = new com.google.api.services.tasks.model.Task();
                newTask.setTitle(taskEvent.getRawTitle());
                newTask.setPosition("0");
                if (taskEvent.isHasDueDate()) {
                    newTask.setDue(new DateTime(taskEvent.getBegin().getTime()));
                }
                batch.queue(taskService.tasks().insert(taskEvent.getTaskListId(), newTask).buildHttpRequest(), com.google.api.services.tasks.model.Task.class, Void.class, new BatchCallbackInsertTask(context, taskAccessor, taskEvent.getTaskId()));
            } else if (taskEvent.getSyncStatus() == TaskContract.SYNC_STATUS_COMPLETED_TASK) {
                com.google.api.services.tasks.model.Task task = new com.google.api.services.tasks.model.Task();
                task.setId(taskEvent.getTaskId());
                task.setStatus(Task.STATUS_COMPLETED);

                batch.queue(taskService.tasks().patch(taskEvent.getTaskListId(), task.getId(), task).buildHttpRequest(), com.google.api.services.tasks.model.Task.class, Void.class, new BatchCallbackCompleteTask(context, taskAccessor, taskEvent.getTaskId()));
            }
        }
        // Sends the batch for the last account in the loop.
        if (batch != null) {
            batch.execute();
        }
    }

    @Override
    protected TASK_RESULT doBackgroundTask() throws Exception {

        // Sleeps on the background thread; the value is in milliseconds.
        if (delay > 0) {
            Thread.sleep(delay);
        }

        // The set removes duplicate accounts. For example, widgets with accounts {a, b} and {b}
        // sync a and b once each.
        Set<String> accountNames = new HashSet<>();
        for (int appWidgetId : appWidgetIds) {
            WidgetInstanceSettings widgetSettings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId);
            if (!widgetSettings.tasksEnabled) {
                continue;
            }
            accountNames.addAll(widgetSettings.tasksAccounts);

        }

        // Any exception from the upload is caught here, so the download below still runs.
        if (!accountNames.isEmpty()) {
            try {
                syncLocalTasksToInternet();
            } catch (Exception e) {
            }
        }

        HttpTransport transport = new NetHttpTransport();

        JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
        for (String accountName : accountNames) {
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                    context, Collections.singleton(TasksScopes.TASKS));
            credential.setSelectedAccountName(accountName);
            Tasks taskService = new Tasks.Builder(transport, jsonFactory, credential).setApplicationName("YourCalendarWidget").build();

            TaskLists taskLists = taskService.tasklists().list().execute();
            // A null response ends the whole task with OK and skips any remaining accounts.
            if (taskLists == null) {
                return TASK_RESULT.OK;
            }
            List<TaskList> items = taskLists.getItems();
            // Lists are stored before their tasks are requested.
            TaskContract.persistTaskLists(context, items, accountName);

            BatchRequest batch = taskService.batch();

            for (TaskList taskList : items) {

                // One request per list, for open tasks only, capped at
                // Constants.TASK_SYNC_MAX_AMOUNT_OF_EVENTS results.
                batch.queue(taskService.tasks()
                                .list(taskList.getId())
                                .setShowCompleted(false)
                                .setMaxResults(Constants.TASK_SYNC_MAX_AMOUNT_OF_EVENTS)
                                .buildHttpRequest(),
                        com.google.api.services.tasks.model.Tasks.class,
                        Void.class, new BatchCallbackSyncTaskData(context, accountName, taskList.getId()));
            }
            // The callbacks run during execute. An exception here ends the loop, and AsyncTaskBase
            // classifies it.
            batch.execute();
        }

        return TASK_RESULT.OK;
    }

    public int getDelay() {
        return delay;
    }

    /**
     * Read at the start of doBackgroundTask, so it must be set before the task is executed.
     */
    public void setDelay(int delay) {
        this.delay = delay;
    }

    @Override
    protected AsyncTaskBase.TASK_TYPE getTaskType() {
        return AsyncTaskBase.TASK_TYPE.SYNC_TASK_DATA;
    }

    public boolean isTaskSyncNecessary() {
        return taskSyncNecessary;
    }
}
