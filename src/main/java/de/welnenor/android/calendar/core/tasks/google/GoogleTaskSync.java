package de.welnenor.android.calendar.core.tasks.google;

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
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.tasks.TaskSync;
import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.core.utility.Utility;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Syncs Google Tasks through the Tasks API client. Local changes are pushed first, then the task
 * lists and open tasks of every account enabled on the given widgets are downloaded.
 */
public class GoogleTaskSync implements TaskSync
{

    private static final TaskContract.TASK_PROVIDER provider = TaskContract.TASK_PROVIDER.GOOGLE;

    @Override
    public boolean isSyncRequired(Context context, int[] appWidgetIds)
    {
        // True as soon as one widget has Google tasks enabled. Unset widgets use
        // Constants.TASKS_ENABLED as the default.
        for (int appWidgetId : appWidgetIds)
        {
            boolean enabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TasksEnabled, String.valueOf(Constants.TASKS_ENABLED)));
            if (enabled)
                return true;
        }
        return false;
    }

    /**
     * Before syncing local tasks with the internet, these two tasks need to be performed:
     * 1. Create locally added tasks on the internet
     * 2. Complete locally completed tasks
     */
    private void syncLocalTasksToInternet(Context context, TaskAccessor taskAccessor) throws IOException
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
            // Unsynced tasks of the other providers (such as the offline tasks) are not sent to
            // Google.
            if (!provider.toString().equals(event.getProvider()))
                continue;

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
                    task.setDue(new DateTime(Utility.addTimezoneHours(event.getBegin()).getTime()).toStringRfc3339());

                batch.queue(service.tasks().insert(event.getTaskListId(), task).buildHttpRequest(),
                        com.google.api.services.tasks.model.Task.class, Void.class,
                        new BatchCallbackInsertTask(context, taskAccessor, event.getTaskId()));

            } else if (event.getSyncStatus() == TaskContract.SYNC_STATUS_COMPLETED_TASK)
            {
                com.google.api.services.tasks.model.Task googleTask = new com.google.api.services.tasks.model.Task();
                googleTask.setId(event.getTaskId());
                googleTask.setStatus(Task.STATUS_COMPLETED);

                // Sent with patch, like completeTask, so the other fields on the server keep their values.
                batch.queue(service.tasks().patch(event.getTaskListId(), googleTask.getId(), googleTask).buildHttpRequest(),
                        com.google.api.services.tasks.model.Task.class, Void.class,
                        new BatchCallbackCompleteTask(context, taskAccessor, event.getTaskId()));
            }

        }
        // Runs the batch of the last account, which the loop never executes itself.
        if (batch != null)
            batch.execute();
    }

    /**
     * Google lists are always downloaded with all their open tasks, so fullSync makes no
     * difference here.
     */
    @Override
    public AsyncTaskBase.TASK_RESULT synchronize(Context context, TaskAccessor taskAccessor, int[] appWidgetIds, boolean fullSync) throws Exception
    {
        // if there are multiple accounts per widget:
        // 1. Only store one of them (hence the Set)
        // 2. batch request per account
        Set<String> allTasksAccounts = new HashSet<>();

        WidgetInstanceSettings settings;

        // collect all accounts of the widgets that have Google tasks enabled
        for (int appWidgetId : appWidgetIds)
        {
            if ((settings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId))
                    .isTasksEnabled() && isSyncRequired(context, new int[]{appWidgetId}))
                allTasksAccounts.addAll(settings.getTasksAccounts(provider.toString()));
        }

        // Local changes are pushed only when at least one widget has Google tasks enabled.
        if (!allTasksAccounts.isEmpty())
        {
            // if this step fails, still try downloading data from internet
            try
            {
                syncLocalTasksToInternet(context, taskAccessor);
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
                return AsyncTaskBase.TASK_RESULT.OK;
            }

            List<TaskList> items = taskLists.getItems();

            // Persist task lists
            TaskContract.persistTaskLists(context, provider.toString(), items, accountName);

            BatchRequest batch = service.batch();

            for (TaskList taskList : items)
            {
                // Each list asks only for uncompleted tasks, up to TASK_SYNC_MAX_AMOUNT_OF_EVENTS.
                // BatchCallbackSyncTaskData stores each response as it arrives.
                batch.queue(service.tasks().list(taskList.getId())
                                .setShowCompleted(false).setMaxResults((int) Constants.TASK_SYNC_MAX_AMOUNT_OF_EVENTS)
                                .buildHttpRequest(), com.google.api.services.tasks.model.Tasks.class, Void.class,
                        new BatchCallbackSyncTaskData(context, accountName, taskList.getId()));
            }

            // If one account's batch throws, the exception leaves the loop and later accounts are
            // not synced. The order comes from a HashSet and is unspecified.
            batch.execute();
        }

        return AsyncTaskBase.TASK_RESULT.OK;
    }

    @Override
    public AsyncTaskBase.TASK_RESULT completeTask(Context context, String taskId, String taskListId) throws Exception
    {
        // The account is taken from the locally stored task, so the credential matches the
        // account that owns the task.
        TaskEvent task = TaskContract.getTaskById(context, provider.toString(), taskId);
        HttpTransport httpTransport = new NetHttpTransport();
        JsonFactory jsonFactory = GsonFactory.getDefaultInstance();

        String accountName = task.getAccountName();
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

        service.tasks().patch(taskListId, taskTask.getId(), taskTask).execute();

        return AsyncTaskBase.TASK_RESULT.OK;
    }

    /**
     * A local copy is stored first, then the task is inserted on the server. On success the local
     * copy is replaced by the server's task; on failure it stays and the next sync uploads it.
     */
    @Override
    public AsyncTaskBase.TASK_RESULT createTask(Context context, String accountName, String title, Date dueDate, String tasklistId) throws Exception
    {
        TaskAccessor taskAccessor = new TaskAccessor(context);

        // Added before any network call, so the local task remains if the insert below fails.
        String localTaskId = taskAccessor.addLocalTask(accountName,
                title, dueDate, tasklistId);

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
            task.setDue(new DateTime(dueDateMidnight.getTime()).toStringRfc3339());
        }
        // Same position value the offline sync sends for new tasks.
        task.setPosition("0");

        com.google.api.services.tasks.model.Task createdTask = service.tasks().insert(tasklistId, task).execute();

        // Only reached when the insert returned, so the local task is replaced by the server's.
        taskAccessor.deleteLocalTask(localTaskId);
        TaskContract.addTask(context, createdTask, accountName, tasklistId);
        return AsyncTaskBase.TASK_RESULT.OK;
    }
}
