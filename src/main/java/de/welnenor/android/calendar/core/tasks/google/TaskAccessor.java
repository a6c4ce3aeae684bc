package de.welnenor.android.calendar.core.tasks.google;

import android.app.Activity;
import android.content.Context;

import de.welnenor.android.calendar.core.database.TaskContract;
import de.welnenor.android.calendar.core.events.TaskEvent;
import de.welnenor.android.calendar.core.settings.CalendarSettings;
import de.welnenor.android.calendar.core.tasks.TaskSync;
import de.welnenor.android.calendar.core.tasks.microsoft.MicrosoftTaskSync;
import de.welnenor.android.calendar.core.tasks.ycw.YCWTaskSync;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

// centralized access to tasks and task lists
public class TaskAccessor {

    /**
     * request code to start login activities
     */
    public static int REQUEST_TASK_ACCESS = 601;

    protected static final String APPNAME = "YourCalendarWidget";

    public static String LOCAL_TASK_TASK_ID_PREFIX = "local_task_";

    public static int TASK_RESULT_NO_SYNC_NECESSARY;
    public static int TASK_RESULT_OK = 1;
    public static int TASK_RESULT_FAILED = 2;
    public static int TASK_RESULT_PERMISSION_NEEDED = 3;

    final Context context;

    public TaskAccessor(Context context) {
        this.context = context;
    }

    /**
     * @return the server sync of the provider, or null for the offline provider, which keeps its
     * tasks locally only
     */
    public static TaskSync getTaskSync(String provider) {
        if (TaskContract.TASK_PROVIDER.GOOGLE.toString().equals(provider))
            return new GoogleTaskSync();
        if (TaskContract.TASK_PROVIDER.MICROSOFT.toString().equals(provider))
            return new MicrosoftTaskSync();
        if (TaskContract.TASK_PROVIDER.YOUR_CALENDAR_WIDGET.toString().equals(provider))
            return new YCWTaskSync();
        return null;
    }

    /**
     * add a task to GTasks.
     * performed asynchronously.
     * will call task.execute();
     *
     * @param accountName account of the list
     * @param title
     * @param taskListId list-id
     */
    public void addTask(String accountName, String title, String taskListId) {
        addTask(TaskContract.TASK_PROVIDER.GOOGLE.toString(), accountName, title, null, taskListId);
    }

    /**
     * add a task to the provider's list.
     * performed asynchronously.
     * will call task.execute();
     *
     * @param provider   TaskContract.TASK_PROVIDER value
     * @param taskListId list-id
     * @param title
     */
    public void addTask(String provider, String accountName, String title, Date dueDateTime, String taskListId) {

        // prepare task, will not be started automatically!
        AsyncTaskCreateTask task = new AsyncTaskCreateTask(context, provider, accountName, title, dueDateTime, taskListId);

        // start async
        task.execute();
    }

    public String addLocalTask(String accountName, String title, Date dueDate, String taskListId) {
        return TaskContract.addLocalTask(context, title, dueDate, accountName, taskListId);
    }

    public String addLocalTask(String provider, String accountName, String title, Date dueDate, String taskListId) {
        return TaskContract.addLocalTask(context, provider, title, dueDate, accountName, taskListId);
    }

    // return a filtered list
    public List<TaskList> getTaskLists(Context context, List<String> lists) {
        return TaskContract.getTaskLists(context, lists);
    }

    public void syncTaskLists(Activity context, AsyncTaskCallback callback, Set<String> lists) {
        AsyncTaskUpdateTaskLists tmp = new AsyncTaskUpdateTaskLists(context, callback, lists);
        tmp.execute();
    }

    public static int TASK_ID_SYNC_TASKS = 1;
    public static int TASK_ID_SYNC_TASKLISTS = 2;

    /**
     * trigger a sync of the GTasks data
     *
     * @param context the calling activity
     * @param taskIds ids of the widgets whose tasks to sync
     * @return true if a sync will happen
     */
    public boolean syncTasks(Activity context, int[] taskIds) {
        return syncTasks(context, null, taskIds);
    }

    /**
     * trigger a sync of the GTasks data
     *
     * @param context        the app's context
     * @param syncCompleteCb will be notified upon completion.
     *                       can be null if the caller is not
     *                       interested in completion callbacks
     * @param taskIds        ids of the widgets whose tasks to sync
     * @return true if a sync will happen
     */
    public boolean syncTasks(Context context, AsyncTaskCallback syncCompleteCb, int[] taskIds) {
        return syncTasks(context, syncCompleteCb, taskIds, false);
    }

    public boolean syncTasks(Context context, AsyncTaskCallback syncCompleteCb, int[] taskIds, boolean disableToast) {
        return syncTasks(context, syncCompleteCb, taskIds, disableToast, false);
    }

    /**
     * @param disableToast the callback gets OK_DISABLE_TOAST in place of OK
     * @param fullSync     fetch the tasks of every list, not only of the lists chosen in the widgets
     */
    public boolean syncTasks(Context context, AsyncTaskCallback syncCompleteCb, int[] taskIds, boolean disableToast, boolean fullSync) {
        AsyncTaskSyncTaskData tmp = new AsyncTaskSyncTaskData(context, syncCompleteCb, taskIds, disableToast, fullSync);
        if (tmp.isTaskSyncNecessary()) {
            tmp.execute();
            return true;
        } else if (syncCompleteCb != null) {
            AsyncTaskBase.TASK_RESULT result = disableToast ? AsyncTaskBase.TASK_RESULT.OK_DISABLE_TOAST : AsyncTaskBase.TASK_RESULT.OK;
            result.setContext(this.context);
            syncCompleteCb.onTaskCompleted(AsyncTaskBase.TASK_TYPE.SYNC_TASK_DATA, result);
        }
        return false;
    }

    public boolean syncTasksForAllWidgets(Context context) {
        return syncTasksForAllWidgets(context, null);
    }

    public boolean syncTasksForAllWidgets(Context context, AsyncTaskCallback syncCompleteCb) {
        return syncTasksForAllWidgets(context, syncCompleteCb, 0);
    }

    public boolean syncTasksForAllWidgets(Context context, AsyncTaskCallback syncCompleteCb, int triggerDelay) {
        AsyncTaskSyncTaskData tmp = new AsyncTaskSyncTaskData(context, syncCompleteCb, Utility.getAllWidgetInstanceIds(this.context, true));
        tmp.setDelay(triggerDelay);
        if (tmp.isTaskSyncNecessary()) {
            tmp.execute();
            return true;
        } else if (syncCompleteCb != null) {
            syncCompleteCb.onTaskCompleted(AsyncTaskBase.TASK_TYPE.SYNC_TASK_DATA, AsyncTaskBase.TASK_RESULT.NO_SYNC_REQUIRED);
        }
        return false;
    }

    public void completeTask(final String provider, final String id, final String taskListId) {
        AsyncTaskCompletedTask completedTaks = new AsyncTaskCompletedTask(context, provider, id, taskListId);
        completedTaks.execute();
    }

    public String markTaskCompletedLocally(final String provider, final String id) {
        return TaskContract.markTaskCompletedLocally(context, provider, id);
    }

    public void deleteLocalTask(final String id) {
        TaskContract.deleteLocalTask(context, id);
    }

    public List<TaskEvent> getEvents(CalendarSettings settings, Set<String> listIds) {
        List<TaskEvent> events = new ArrayList<TaskEvent>();
        if (listIds == null || listIds.isEmpty()) {
            Collections.addAll(events, TaskContract.getAllEvents(context, settings));
        } else {
            for (String listId : listIds) {
                Collections.addAll(events, TaskContract.getEvents(context, listId, settings));
            }
        }
        return events;
    }

    public TaskEvent getTaskByProviderAndId(Context context, String provider, String taskId) {
        return TaskContract.getTaskById(context, provider, taskId);


    }
}
