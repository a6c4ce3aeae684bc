package de.welnenor.android.calendar.core.googletasks;

import android.content.Context;

import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.TasksScopes;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;

import de.welnenor.android.calendar.core.WidgetInstanceSettings;
import de.welnenor.android.calendar.core.database.TaskContract;
import de.welnenor.android.calendar.core.events.TaskEvent;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.utility.Constants;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Pushes local changes first, then downloads the task lists and open tasks for every account
 * enabled on the given widgets.
 */
class AsyncTaskSyncTaskData extends AsyncTaskBase
{

    final int[] appWidgetIds;
    TaskAccessor taskAccessor;
    private int delay = 0;
    private boolean taskSyncNecessary;

    public AsyncTaskSyncTaskData(Context context, AsyncTaskCallback callback, int[] appWidgetIds)
    {
        super(context, callback);
        this.appWidgetIds = appWidgetIds;
        taskAccessor = new TaskAccessor(context);
        taskSyncNecessary = false;

        // True if at least one widget has tasks enabled. An empty widget array leaves it false.
        for (int appWidgetId : appWidgetIds)
            if (SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId).isTasksEnabled())
                taskSyncNecessary = true;
    }

    /**
     * Before syncing local tasks with the internet, these two tasks need to be performed:
     * 1. Create locally added tasks on the internet
     * 2. Complete locally completed tasks
     */
    private void syncLocalTasksToInternet() throws IOException
    {

        HttpTransport httpTransport = new NetHttpTransport();
        JsonFactory jsonFactory = GsonFactory.getDefaultInstance();

        String accountName = "";
        BatchRequest batch = null;
        com.google.api.services.tasks.Tasks service = null;

        TaskEvent[] events = TaskContract.getUnsyncedTasks(context);
        if (events.length == 0)
            return;

        // we are performing multiple requests at once keep in mind
        for (TaskEvent event : events)
        {
            // Each batch uses one account's credentials, so a change of account runs the previous
            // batch and starts a new one. Events ordered as accounts A, B, A give three batches.
            if (!accountName.equals(event.getAccountName()))
            {
                accountName = event.getAccountName();

                if (batch != null)
                {
                    batch.execute();
                }
                GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                        context, Collections.singleton(TasksScopes.TASKS));
                credential.setSelectedAccountName(accountName);

                service = new com.google.api.services.tasks.Tasks.Builder(
                        httpTransport, jsonFactory, credential)
                        .setApplicationName("YourCalendarWidget")
                        .build();

                batch = service.batch();
            }

            // Events with any other sync status are not sent.
            if (event.getSyncStatus() == TaskContract.SYNC_STATUS_NEW_TASK)
            {
                com.google.api.services.tasks.model.Task task = new com.google.api.services.tasks.model.Task();
                task.setTitle(event.getRawTitle());
                task.setPosition("0");

                if (event.isHasDueDate())
                    task.setDue(new DateTime(event.getBegin().getTime()));

                batch.queue(service.tasks().insert(event.getTaskListId(), task).buildHttpRequest(),
                        com.google.api.services.tasks.model.Task.class, Void.class,
                        new BatchCallbackInsertTask(context, taskAccessor, event.getTaskId()));

            } else if (event.getSyncStatus() == TaskContract.SYNC_STATUS_COMPLETED_TASK)
            {
                com.google.api.services.tasks.model.Task googleTask = new com.google.api.services.tasks.model.Task();
                googleTask.setId(event.getTaskId());
                googleTask.setStatus(Task.STATUS_COMPLETED);

                // Sent with update, unlike the patch used in AsyncTaskCompletedTask.
                batch.queue(service.tasks().update(event.getTaskListId(), googleTask.getId(), googleTask).buildHttpRequest(),
                        com.google.api.services.tasks.model.Task.class, Void.class,
                        new BatchCallbackCompleteTask(context, taskAccessor, event.getTaskId()));
            }

        }
        // Runs the batch of the last account, which the loop never executes itself.
        if (batch != null)
            batch.execute();
    }

    @Override
    protected TASK_RESULT doBackgroundTask() throws Exception
    {

        // Optional wait in milliseconds, set through setDelay. Zero means none.
        if (delay > 0)
            Thread.sleep(delay);


        // if there are multiple accounts per widget:
        // 1. Only store one of them (hence the Set)
        // 2. batch request per account
        Set<String> allTasksAccounts = new HashSet<>();

        WidgetInstanceSettings settings;

        // collect all accounts
        for (int appWidgetId : appWidgetIds)
        {
            if ((settings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId))
                    .isTasksEnabled())
                allTasksAccounts.addAll(settings.getTasksAccounts());
        }

        // Local changes are pushed only when at least one widget has tasks enabled.
        if (!allTasksAccounts.isEmpty())
        {
            // if this step fails, still try downloading data from internet
            try
            {
                syncLocalTasksToInternet();
            } catch (Exception e)
            {
            }
        }

        HttpTransport httpTransport = new NetHttpTransport();
        JsonFactory jsonFactory = GsonFactory.getDefaultInstance();

        for (String accountName : allTasksAccounts)
        {

            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2
                    (context, Collections.singleton(TasksScopes.TASKS));
            credential.setSelectedAccountName(accountName);

            com.google.api.services.tasks.Tasks service =
                    new com.google.api.services.tasks.Tasks.Builder(
                            httpTransport, jsonFactory, credential)
                            .setApplicationName("YourCalendarWidget")
                            .build();

            TaskLists taskLists = service.tasklists().list().execute();

            // A null response ends the whole sync with OK and skips any accounts not yet visited.
            if (taskLists == null) {
                return TASK_RESULT.OK;
            }

            List<TaskList> items = taskLists.getItems();

            // Persist task lists
            TaskContract.persistTaskLists(context, items, accountName);

            BatchRequest batch = service.batch();

            for (TaskList taskList : items)
            {
                // Each list asks only for uncompleted tasks, up to TASK_SYNC_MAX_AMOUNT_OF_EVENTS.
                // BatchCallbackSyncTaskData stores each response as it arrives.
                batch.queue(service.tasks().list(taskList.getId())
                                .setShowCompleted(false).setMaxResults(Constants.TASK_SYNC_MAX_AMOUNT_OF_EVENTS)
                                .buildHttpRequest(), com.google.api.services.tasks.model.Tasks.class, Void.class,
                        new BatchCallbackSyncTaskData(context, accountName, taskList.getId()));
            }

            // If one account's batch throws, the exception leaves the loop and later accounts are
            // not synced. The order comes from a HashSet and is unspecified.
            batch.execute();
        }

        return AsyncTaskBase.TASK_RESULT.OK;
    }

    public int getDelay()
    {
        return delay;
    }

    public void setDelay(int delay)
    {
        this.delay = delay;
    }

    @Override
    protected TASK_TYPE getTaskType()
    {
        return TASK_TYPE.SYNC_TASK_DATA;
    }

    /**
     * Fixed in the constructor from the widget settings at that time.
     */
    public boolean isTaskSyncNecessary()
    {
        return taskSyncNecessary;
    }
}
