/*
 * Creates one task in the background, then refreshes every widget before the base class shows its
 * toast. It passes no callback, so the toast is the only report of the outcome.
 */
package de.welnenor.android.calendar.core.tasks.google;

import android.content.Context;

import de.welnenor.android.calendar.core.tasks.TaskSync;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.Date;

/**
 * Creates a task on the provider's server through its TaskSync, which also stores it locally. A
 * provider without a server (the offline tasks) keeps the task as a local task.
 */
public class AsyncTaskCreateTask extends AsyncTaskBase
{

    final String provider;
    final String title;
    final String accountName;
    final String tasklistId;
    Date dueDate;
    TaskAccessor taskAccessor;

    public AsyncTaskCreateTask(Context context,
                               String provider,
                               String accountName,
                               String title,
                               Date dueDate,
                               String tasklistId)
    {
        super(context, null);
        this.provider = provider;
        this.title = title;
        this.tasklistId = tasklistId;
        this.accountName = accountName;
        this.dueDate = dueDate;
        // Used only when the provider has no TaskSync and the task is added locally.
        taskAccessor = new TaskAccessor(this.context);
    }


    @Override
    protected TASK_RESULT doBackgroundTask() throws Exception
    {
        TaskSync taskSync = TaskAccessor.getTaskSync(provider);
        // No request is sent on this path, so the result is always OK unless adding the local task
        // throws.
        if (taskSync == null)
        {
            taskAccessor.addLocalTask(provider, accountName, title, this.dueDate, tasklistId);
            return TASK_RESULT.OK;
        }
        // Any exception thrown here goes to the base class, which maps it to a TASK_RESULT.
        return taskSync.createTask(context, accountName, title, this.dueDate, tasklistId);
    }

    @Override
    protected TASK_TYPE getTaskType()
    {
        return TASK_TYPE.CREATE_TASK;
    }

    @Override
    protected void onPostExecute(TASK_RESULT taskRes)
    {
        // Runs on every outcome, failures included, so widgets redraw even when nothing was
        // created.
        Utility.broadcastUpdateAllWidgets(context, true);
        super.onPostExecute(taskRes);
    }
}
