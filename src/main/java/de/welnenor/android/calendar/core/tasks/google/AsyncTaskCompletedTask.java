package de.welnenor.android.calendar.core.tasks.google;

import android.content.Context;

import de.welnenor.android.calendar.core.database.TaskContract;
import de.welnenor.android.calendar.core.events.TaskEvent;
import de.welnenor.android.calendar.core.tasks.TaskSync;
import de.welnenor.android.calendar.core.utility.Utility;

/**
 * Completes one task, first locally and then on the provider's server through its TaskSync. It
 * passes no callback, so only the toast reports the outcome.
 */
class AsyncTaskCompletedTask extends AsyncTaskBase
{

    final String provider;
    final String taskId;
    final String taskListId;
    TaskAccessor taskAccessor;
    TaskEvent task;

    public AsyncTaskCompletedTask(Context context, String provider, String taskId, String taskListId)
    {
        super(context, null);
        this.provider = provider;
        this.taskId = taskId;
        this.taskListId = taskListId;
        taskAccessor = new TaskAccessor(this.context);
    }


    @Override
    protected TASK_RESULT doBackgroundTask() throws Exception
    {
        // Tasks with the local ID prefix were never uploaded (the offline tasks never are), so
        // they are deleted and no request is sent.
        if (taskId.contains(TaskAccessor.LOCAL_TASK_TASK_ID_PREFIX))
        {
            TaskContract.deleteLocalTask(context, taskId);
            return TASK_RESULT.OK;
        }

        // Runs before any network call, so it takes effect even when the request below throws.
        taskAccessor.markTaskCompletedLocally(provider, taskId);

        task = TaskContract.getTaskById(context, provider, taskId);

        TaskSync taskSync = TaskAccessor.getTaskSync(provider);
        return taskSync.completeTask(context, taskId, taskListId);
    }


    @Override
    protected TASK_TYPE getTaskType()
    {
        return AsyncTaskBase.TASK_TYPE.COMPLETE_TASK;
    }

    @Override
    protected void onPostExecute(TASK_RESULT taskRes)
    {

        // task stays null when the local-ID branch returned early or a step before the lookup
        // threw. Only a task that was completed on the server is removed here.
        if (taskRes == TASK_RESULT.OK && task != null)
        {
            TaskContract.deleteTask(context, task);
        }
        // Widgets are refreshed on every outcome, before the base class shows its toast.
        Utility.broadcastUpdateAllWidgets(context, true);
        super.onPostExecute(taskRes);
    }
}
