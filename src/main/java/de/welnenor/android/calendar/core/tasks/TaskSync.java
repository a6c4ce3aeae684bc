package de.welnenor.android.calendar.core.tasks;

import android.content.Context;

import de.welnenor.android.calendar.core.tasks.google.AsyncTaskBase;
import de.welnenor.android.calendar.core.tasks.google.TaskAccessor;

import java.util.Date;

/**
 * Contract of a task provider's server sync. TaskAccessor drives one implementation per provider;
 * each method runs on a background thread and may block on the network.
 */
public interface TaskSync {

    /**
     * @return true if at least one of the given widgets has this provider enabled
     */
    boolean isSyncRequired(Context context, int[] appWidgetIds);

    /**
     * Downloads the provider's task lists and open tasks into the local task tables.
     *
     * @param fullSync true to fetch the tasks of every list, false for the lists chosen in the widgets
     */
    AsyncTaskBase.TASK_RESULT synchronize(Context context, TaskAccessor taskAccessor, int[] appWidgetIds, boolean fullSync) throws Exception;

    /**
     * Marks the task as completed on the server.
     */
    AsyncTaskBase.TASK_RESULT completeTask(Context context, String taskId, String taskListId) throws Exception;

    /**
     * Creates the task on the server and stores it locally.
     *
     * @param dueDate null for a task without a due date
     */
    AsyncTaskBase.TASK_RESULT createTask(Context context, String accountName, String title, Date dueDate, String taskListId) throws Exception;
}
