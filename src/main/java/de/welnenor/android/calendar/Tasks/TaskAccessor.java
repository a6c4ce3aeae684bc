/*
 * Entry point for task operations used by widgets and settings screens. Reads of tasks, task lists
 * and events go straight to TaskContract. Network work (creating, completing, syncing task data
 * and syncing task lists) is started as background tasks. The sync methods build an
 * AsyncTaskSyncTaskData and start it only when at least one widget has tasks enabled; otherwise
 * they report directly to the callback. Their return value tells the caller whether a sync was
 * started.
 */
package de.welnenor.android.calendar.Tasks;

import android.app.Activity;
import android.content.Context;

import de.welnenor.android.calendar.Database.TaskContract;
import de.welnenor.android.calendar.Events.TaskEvent;
import de.welnenor.android.calendar.Settings.CalendarSettings;
import de.welnenor.android.calendar.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class TaskAccessor {
    public static String LOCAL_TASK_TASK_ID_PREFIX = "local_task_";
    /**
     * Result codes, background task ids, and REQUEST_TASK_ACCESS, the request code under which the
     * consent screen's result comes back to the Activity.
     */
    public static int TASK_RESULT_OK = 1,
            TASK_RESULT_FAILED = 2,
            TASK_RESULT_NO_SYNC_NECESSARY = 0,
            TASK_RESULT_PERMISSION_NEEDED = 3,
            TASK_ID_SYNC_TASKS = 1,
            TASK_ID_SYNC_TASKLISTS = 2,
            REQUEST_TASK_ACCESS = 601;
    /**
     * Application name sent with the Google Tasks requests built by the sync tasks in this
     * package.
     */
    protected static final String APPNAME = "YourCalendarWidget";

    final Context context;

    public TaskAccessor(Context context) {
        this.context = context;
    }

    public void addTask(final String accountName, final String taskListId, final String title) {
        addTask(accountName, taskListId, null, title);
    }

    public void addTask(final String accountName, final String taskListId, final Date dueDate, final String title) {
        AsyncTaskCreateTask task = new AsyncTaskCreateTask(context, accountName, taskListId, dueDate, title);
        task.execute();
    }

    /**
     * Stores the task only through TaskContract, with no network call, and returns the id
     * TaskContract gives back.
     */
    public String addLocalTask(final String accountName, final String taskListId, final Date dueDate, final String title) {
        return TaskContract.addLocalTask(context, taskListId, dueDate, accountName, title);
    }

    public boolean syncTasksForAllWidgets(Context context) {
        return syncTasksForAllWidgets(context, null);
    }

    public boolean syncTasksForAllWidgets(Context context, AsyncTaskCallback asyncTaskCallback) {
        return syncTasksForAllWidgets(context, asyncTaskCallback, 0);
    }

    /**
     * The widget ids are read through this accessor's own context, not the context argument, which
     * is only handed to the background task. If no widget has tasks enabled, the callback receives
     * NO_SYNC_REQUIRED and false is returned. waitingMillis is the pause before the background
     * work starts.
     */
    public boolean syncTasksForAllWidgets(Context context, AsyncTaskCallback asyncTaskCallback, int waitingMillis) {
        AsyncTaskSyncTaskData taskData = new AsyncTaskSyncTaskData(context, asyncTaskCallback, Utility.getAllWidgetInstanceIds(this.context, true));
        taskData.setDelay(waitingMillis);
        if (taskData.isTaskSyncNecessary()) {
            taskData.execute();
            return true;
        }

        if (asyncTaskCallback != null) {
            asyncTaskCallback.onTaskCompleted(AsyncTaskBase.TASK_TYPE.SYNC_TASK_DATA, AsyncTaskBase.TASK_RESULT.NO_SYNC_REQUIRED);
        }
        return false;
    }

    /**
     * Syncs only the given widgets and applies no delay. When none of them has tasks enabled, the
     * callback is told OK rather than NO_SYNC_REQUIRED, so a callback such as TaskManager, which
     * refreshes on OK, refreshes in that case too.
     */
    public boolean syncTasks(Context context, AsyncTaskCallback asyncTaskCallback, int[] appWidgetIds) {
        AsyncTaskSyncTaskData taskData = new AsyncTaskSyncTaskData(context, asyncTaskCallback, appWidgetIds);
        if (taskData.isTaskSyncNecessary()) {
            taskData.execute();
            return true;
        }

        if (asyncTaskCallback != null) {
            asyncTaskCallback.onTaskCompleted(AsyncTaskBase.TASK_TYPE.SYNC_TASK_DATA, AsyncTaskBase.TASK_RESULT.OK);
        }
        return false;
    }

    /**
     * No callback is passed, so completion is not reported to anyone.
     */
    public boolean syncTasks(final Activity activity, final int[] appWidgetIds) {
        return syncTasks(activity, null, appWidgetIds);
    }

    public void completeTask(String taskId) {
        AsyncTaskCompletedTask task = new AsyncTaskCompletedTask(context, taskId);
        task.execute();
    }

    /**
     * The Activity is needed so that a missing-permission error can open the consent screen and
     * return its result to that Activity.
     */
    public void syncTaskLists(Activity activity, AsyncTaskCallback asyncTaskCallback, Set<String> accountsForPermissionRequest) {
        AsyncTaskUpdateTaskLists taskLists = new AsyncTaskUpdateTaskLists(activity, asyncTaskCallback, accountsForPermissionRequest);
        taskLists.execute();
    }

    public void deleteLocalTask(String taskId) {
        TaskContract.deleteLocalTask(context, taskId);
    }

    public String markTaskCompletedLocally(String taskId) {
        return TaskContract.markTaskCompletedLocally(context, taskId);
    }

    public Task getTaskById(Context context, String taskId) {
        return TaskContract.getTaskById(context, taskId);
    }

    public List<TaskList> getTaskLists(Context context, List<String> taskListsToReturn) {
        return TaskContract.getTaskLists(context, taskListsToReturn);
    }

    /**
     * A null or empty account set returns events of all accounts. Otherwise the events of each
     * listed account are appended in the set's iteration order.
     */
    public List<TaskEvent> getEvents(CalendarSettings settings, Set<String> tasks_accounts) {
        List<TaskEvent> res = new ArrayList<>();

        if (tasks_accounts == null || tasks_accounts.isEmpty()) {
            Collections.addAll(res, TaskContract.getAllEvents(context, settings));
        } else {
            for (String account : tasks_accounts) {
                Collections.addAll(res, TaskContract.getEvents(context, account, settings));
            }
        }
        return res;
    }
}
