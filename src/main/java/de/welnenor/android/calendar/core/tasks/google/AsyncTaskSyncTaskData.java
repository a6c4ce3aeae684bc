package de.welnenor.android.calendar.core.tasks.google;

import android.content.Context;

import de.welnenor.android.calendar.core.WidgetInstanceSettings;
import de.welnenor.android.calendar.core.database.TaskContract;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.tasks.TaskSync;

/**
 * Syncs the tasks of every provider that is enabled on the given widgets, each through its
 * TaskSync.
 */
class AsyncTaskSyncTaskData extends AsyncTaskBase
{

    final int[] appWidgetIds;
    TaskAccessor taskAccessor;
    private int delay = 0;
    private boolean taskSyncNecessary;
    private final boolean disableToast;
    private final boolean fullSync;

    public AsyncTaskSyncTaskData(Context context, AsyncTaskCallback callback, int[] appWidgetIds)
    {
        this(context, callback, appWidgetIds, false, false);
    }

    /**
     * @param disableToast the callback gets OK_DISABLE_TOAST in place of OK
     * @param fullSync     passed on to each TaskSync: fetch every list, not only the chosen ones
     */
    public AsyncTaskSyncTaskData(Context context, AsyncTaskCallback callback, int[] appWidgetIds, boolean disableToast, boolean fullSync)
    {
        super(context, callback);
        this.appWidgetIds = appWidgetIds;
        this.disableToast = disableToast;
        this.fullSync = fullSync;
        taskAccessor = new TaskAccessor(context);
        taskSyncNecessary = false;

        // True if at least one widget has tasks of a provider with a server enabled. An empty
        // widget array leaves it false.
        WidgetInstanceSettings settings;
        for (int appWidgetId : appWidgetIds)
            if ((settings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId)).isTasksEnabled()
                    && settings.isTaskSyncRequired())
                taskSyncNecessary = true;
    }

    @Override
    protected TASK_RESULT doBackgroundTask() throws Exception
    {

        // Optional wait in milliseconds, set through setDelay. Zero means none.
        if (delay > 0)
            Thread.sleep(delay);

        TASK_RESULT result = TASK_RESULT.OK;
        Exception failure = null;
        for (TaskContract.TASK_PROVIDER provider : TaskContract.TASK_PROVIDER.values())
        {
            TaskSync taskSync = TaskAccessor.getTaskSync(provider.toString());
            if (taskSync == null || !taskSync.isSyncRequired(context, appWidgetIds))
                continue;

            // A failing provider does not keep the others from syncing. The first failure is
            // reported once all providers ran.
            try
            {
                TASK_RESULT providerResult = taskSync.synchronize(context, taskAccessor, appWidgetIds, fullSync);
                if (providerResult != TASK_RESULT.OK)
                    result = providerResult;
            } catch (Exception e)
            {
                if (failure == null)
                    failure = e;
            }
        }

        if (failure != null)
            throw failure;

        if (result == TASK_RESULT.OK && disableToast)
            return TASK_RESULT.OK_DISABLE_TOAST;
        return result;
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
