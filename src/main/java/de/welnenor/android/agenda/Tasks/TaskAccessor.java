/*
 * Front end for task operations. Reads (task lists, single tasks, calendar events built from
 * tasks) and local add, delete and complete calls go straight to TaskContract on the calling
 * thread. Remote work, which covers syncing task lists or task data and completing or creating a
 * task, is started as an async task. The sync methods first ask AsyncTaskSyncTaskData whether a
 * sync is needed and only then execute it; otherwise they answer the callback at once. Most calls
 * use the context stored at construction, but some take their own context argument.
 */
package de.welnenor.android.agenda.Tasks;

import android.app.Activity;
import android.content.Context;

import de.welnenor.android.agenda.Database.TaskContract;
import de.welnenor.android.agenda.Events.TaskEvent;
import de.welnenor.android.agenda.Settings.CalendarSettings;
import de.welnenor.android.agenda.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class TaskAccessor {
    final Context context;
    /**
     * Plain mutable ints for result codes and task ids; the sync methods below report through the
     * AsyncTaskBase enums instead.
     */
    public static int TASK_RESULT_FAILED = 2;
    public static int TASK_RESULT_OK = 1;
    public static int TASK_RESULT_NO_SYNC_NECESSARY = 0;
    public static int TASK_RESULT_PERMISSION_NEEDED = 3;
    public static int TASK_ID_SYNC_TASKS = 1;
    public static int TASK_ID_SYNC_TASKLISTS = 2;
    public static String LOCAL_TASK_TASK_ID_PREFIX = "local_task_";

    public TaskAccessor(Context context) {
        this.context = context;
    }

    /**
     * Uses the context argument, not the stored field, as does getTaskById.
     */
    public List<TaskList> getTaskLists(Context context, List<String> accountNames) {
        return TaskContract.getTaskLists(context, accountNames);
    }

    public Task getTaskById(Context context, String taskId) {
        return TaskContract.getTaskById(context, taskId);
    }

    public List<TaskEvent> getEvents(CalendarSettings settings, Set<String> accountNames) {
        List<TaskEvent> result = new ArrayList<TaskEvent>();

        // A non-empty set queries each account in turn, so {a, b} yields a's events followed by
        // b's. A null or empty set falls back to the events of every account.
        if(null != accountNames && !accountNames.isEmpty()) {
            for(String accountName : accountNames) {
                // TaskContract returns arrays here, which addAll appends in order.
                Collections.addAll(result, TaskContract.getEvents(context, accountName, settings));
            }
        }
        else
        {
            Collections.addAll(result, TaskContract.getAllEvents(context, settings));
        }

        return result;
    }

    public void syncTaskLists(Activity activity, AsyncTaskCallback callback, Set<String> accountNames) {
        new AsyncTaskUpdateTaskLists(activity, callback, accountNames).execute();
    }

    public boolean syncTasksForAllWidgets(Context context) {
        // Null callback, so nobody is told when the sync ends or is skipped.
        return syncTasksForAllWidgets(context, null);
    }

    public String addLocalTask(String accountName, String tasklistId, Date date, String title) {
        return TaskContract.addLocalTask(context, tasklistId, date, accountName, title);
    }

    public void deleteLocalTask(String taskId) {
        TaskContract.deleteLocalTask(context, taskId);
    }

    public boolean syncTasksForAllWidgets(Context context, AsyncTaskCallback callback) {
        // Widget ids are gathered with the stored context, while the async task gets the context
        // argument.
        AsyncTaskSyncTaskData update = new AsyncTaskSyncTaskData(context, callback, Utility
                .getAllWidgetInstanceIds(this.context, true));
        if (update.isTaskSyncNecessary()) {
            update.execute();
            return true;
        } else if (null != callback) {
            // Reports NO_SYNC_REQUIRED. TaskManager only refreshes on OK, so a skipped sync
            // started from there causes no refresh.
            callback.onTaskCompleted(AsyncTaskBase.TASK_TYPE.SYNC_TASK_DATA, AsyncTaskBase.TASK_RESULT.NO_SYNC_REQUIRED);
        }
        return false;
    }

    public boolean syncTasks(Activity activity, int[] widgetInstanceIds) {
        return syncTasks(activity, null, widgetInstanceIds);
    }

    public boolean syncTasks(Activity activity, AsyncTaskCallback callback, int[] widgetInstanceIds) {
        AsyncTaskSyncTaskData update = new AsyncTaskSyncTaskData(activity, callback, widgetInstanceIds);
        if (update.isTaskSyncNecessary()) {
            update.execute();
            return true;
        } else if (null != callback) {
            // Unlike syncTasksForAllWidgets, a skipped sync is reported as OK, so a listener that
            // refreshes on OK still refreshes without new data.
            callback.onTaskCompleted(AsyncTaskBase.TASK_TYPE.SYNC_TASK_DATA, AsyncTaskBase.TASK_RESULT.OK);
        }
        return false;
    }

    protected static final String APPNAME = "YourCalendarWidget";
    public static int REQUEST_TASK_ACCESS = 601;


    public String markTaskCompletedLocally(String taskId) {
        return TaskContract.markTaskCompletedLocally(context, taskId);
    }

    public void completeTask(String taskId) {
        // Runs the remote completion in the background. Marking the task done locally is the
        // separate markTaskCompletedLocally call.
        AsyncTaskCompletedTask task = new AsyncTaskCompletedTask(context, taskId);
        task.execute();
    }

    public void addTask(String tasklistId, String accountName, String title) {
        // Delegates with a null date.
        addTask(tasklistId, accountName, null, title);
    }

    public void addTask(String tasklistId, String accountName, Date date, String title) {
        AsyncTaskCreateTask task = new AsyncTaskCreateTask(context, tasklistId, accountName, date, title);
        task.execute();
    }



}
