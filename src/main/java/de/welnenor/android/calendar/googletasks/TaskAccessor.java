/*
 * Single entry point for task operations. Reads and local edits go straight to TaskContract, while
 * creating, completing and syncing tasks start separate async task objects and return at once. The
 * sync methods first ask AsyncTaskSyncTaskData whether a sync is needed and execute it only then;
 * otherwise they report completion to the callback immediately. getEvents merges events either
 * from every task list or from the chosen ones.
 */
package de.welnenor.android.calendar.googletasks;

import android.app.Activity;
import android.content.Context;

import de.welnenor.android.calendar.database.TaskContract;
import de.welnenor.android.calendar.events.TaskEvent;
import de.welnenor.android.calendar.settings.CalendarSettings;
import de.welnenor.android.calendar.utility.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class TaskAccessor {

    /** Application name. */
    protected static final String APPNAME = "YourCalendarWidget";
    public static String LOCAL_TASK_TASK_ID_PREFIX = "local_task_";

    public static int TASK_RESULT_NO_SYNC_NECESSARY = 0;
    public static int TASK_RESULT_OK = 1;
    public static int TASK_RESULT_FAILED = 2;
    public static int TASK_RESULT_PERMISSION_NEEDED = 3;

    public static int REQUEST_TASK_ACCESS = 601;

    public static int TASK_ID_SYNC_TASKS = 1;
    public static int TASK_ID_SYNC_TASKLISTS = 2;

    final Context context;

    public TaskAccessor(final Context context) {
        this.context = context;
    }

    /**
     * Stores the task only in the local database and returns the string that TaskContract
     * produces, with no remote call. Note the argument order changes on the way: title moves after
     * date.
     */
    public String addLocalTask(final String title, final String accountName, final Date date, final String notes) {
        return TaskContract.addLocalTask(context, accountName, date, title, notes);
    }

    /**
     * Add a task to a tasklist
     */
    public void addTask(final String title, final String tasklistId, final String notes) {
        // Delegates with a null date, so the task is created without a date.
        addTask(title, tasklistId, null, notes);
    }

    /**
     * Add a task to a tasklist
     */
    public void addTask(final String title, final String tasklistId, final Date date, final String notes) {
        // Runs asynchronously: the method returns before the task exists and passes no result or
        // error back to the caller.
        new AsyncTaskCreateTask(context, title, tasklistId, date, notes).execute();
    }

    public void completeTask(final String taskId) {
        new AsyncTaskCompletedTask(context, taskId).execute();
    }

    public void deleteLocalTask(final String taskId) {
        TaskContract.deleteLocalTask(context, taskId);
    }

    /**
     * A null or empty selection means all task lists. Otherwise events from each selected list id
     * are appended in the set's iteration order, and nothing is deduplicated across lists.
     */
    public List<TaskEvent> getEvents(final CalendarSettings s, final Set<String> selectedTasks) {
        List<TaskEvent> events = new ArrayList<>();

        if (selectedTasks == null || selectedTasks.isEmpty()) {
            Collections.addAll(events, TaskContract.getAllEvents(context, s));
        } else {
            for (String t : selectedTasks) {
                Collections.addAll(events, TaskContract.getEvents(context, t, s));
            }
        }

        return events;
    }

    public Task getTaskById(final Context context, final String taskId) {
        return TaskContract.getTaskById(context, taskId);
    }

    public List<TaskList> getTaskLists(final Context context, final List<String> accountNames) {
        return TaskContract.getTaskLists(context, accountNames);
    }

    public String markTaskCompletedLocally(final String taskId) {
        return TaskContract.markTaskCompletedLocally(context, taskId);
    }

    public void syncTaskLists(final Activity activity, final AsyncTaskCallback listener,
            final Set<String> selectedAccounts) {
        new AsyncTaskUpdateTaskLists(activity, listener, selectedAccounts).execute();
    }

    public boolean syncTasks(final Activity activity, final int widgetInstanceIds[]) {
        return syncTasks(activity, null, widgetInstanceIds);
    }

    /**
     * Returns true when a sync was started and false when the check found none needed. In the
     * false case the listener still receives OK, so a waiting caller can go on; the all-widgets
     * variant reports NO_SYNC_REQUIRED instead.
     */
    public boolean syncTasks(final Context activity, final AsyncTaskCallback listener,
            final int widgetInstanceIds[]) {
        final AsyncTaskSyncTaskData task = new AsyncTaskSyncTaskData(activity, listener, widgetInstanceIds);
        if (task.isTaskSyncNecessary()) {
            task.execute();
            return true;
        } else {
            if (listener != null) {
                listener.onTaskCompleted(AsyncTaskBase.TASK_TYPE.SYNC_TASK_DATA, AsyncTaskBase.TASK_RESULT.OK);
            }
            return false;
        }
    }

    /**
     * check all appwidget instances for task usage and sync
     */
    public boolean syncTasksForAllWidgets(final Context activity) {
        return syncTasksForAllWidgets(activity, null);
    }

    /**
     * check all appwidget instances for task usage and sync
     */
    public boolean syncTasksForAllWidgets(final Context activity, final AsyncTaskCallback resultHandler) {
        return syncTasksForAllWidgets(activity, resultHandler, 0);
    }

    /**
     * check all appwidget instances for task usage and sync
     */
    public boolean syncTasksForAllWidgets(final Context activity, final AsyncTaskCallback resultHandler,
            final int delay) {
        // Widget ids are looked up with the stored context field, not the passed one. The delay is
        // set before execute so that it applies to this run.
        final AsyncTaskSyncTaskData task = new AsyncTaskSyncTaskData(activity, resultHandler,
                Utility.getAllWidgetInstanceIds(context, true));
        task.setDelay(delay);

        if (task.isTaskSyncNecessary()) {
            task.execute();
            return true;
        } else {
            // NO_SYNC_REQUIRED is not OK, so TaskManager's callback does not trigger a widget
            // refresh for a skipped sync.
            if (resultHandler != null) {
                resultHandler.onTaskCompleted(AsyncTaskBase.TASK_TYPE.SYNC_TASK_DATA,
                        AsyncTaskBase.TASK_RESULT.NO_SYNC_REQUIRED);
            }
            return false;
        }
    }
}
