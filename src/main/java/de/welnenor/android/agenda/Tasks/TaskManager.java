/*
 * Process-wide singleton that throttles background task syncs and turns a successful sync into a
 * calendar-data-changed refresh. syncTaskData starts a sync for all widgets only when the
 * configured interval has passed since the last start, passing itself as callback. onTaskCompleted
 * then hands an ACTION_CALENDAR_DATA_CHANGED intent straight to the broadcast receiver. The
 * interval is read from settings at construction and again on each updateSyncInterval call.
 */
package de.welnenor.android.agenda.Tasks;

import android.content.Context;
import android.content.Intent;

import de.welnenor.android.agenda.CalendarBroadcastReceiver;
import de.welnenor.android.agenda.Constants;
import de.welnenor.android.agenda.Settings.Settings;
import de.welnenor.android.agenda.SettingsManager;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TaskManager
    implements AsyncTaskCallback
{
    private Context context;
    private Date lastSync;
    private long syncInterval;
    private static TaskManager instance;
    private TaskManager(Context context)
    {
        this.context = context;
        updateSyncInterval();
    }

    public static TaskManager getInstance(Context context)
    {
        if(null == instance)
        {
            instance = new TaskManager(context);
        }

        // Each call replaces the stored context, so later syncs and refreshes use the latest
        // caller's context.
        instance.context = context;
        return instance;
    }

    /**
     * informs context that the data changed to allow refresh
     */
    @Override
    public void onTaskCompleted(AsyncTaskBase.TASK_TYPE task, AsyncTaskBase.TASK_RESULT result)
    {
        if(result == AsyncTaskBase.TASK_RESULT.OK)
        {
            Intent intent = new Intent();
            intent.setAction(CalendarBroadcastReceiver.ACTION_CALENDAR_DATA_CHANGED);
            // Calls onReceive directly on the receiver instance rather than sending a system
            // broadcast.
            CalendarBroadcastReceiver.getInstance().onReceive(context, intent);
        }

    }


    public void syncTaskData()
    {
        // An interval of -1 or below disables syncing entirely.
        if(-1 >= syncInterval)
        {
            //no sync - maybe disabled
            return;
        }

        Date now = new Date();

        // lastSync is set before the sync starts, so a failed or skipped sync still waits a full
        // interval. With 15 minutes (900000 ms) and a start at time t, the next start is allowed
        // at t + 900000.
        if(null == lastSync || lastSync.getTime() + syncInterval <= now.getTime())
        {
            lastSync = now;
            new TaskAccessor(context).syncTasksForAllWidgets(context, this);
        }
    }

    public void updateSyncInterval()
    {
        syncInterval = Integer.valueOf(SettingsManager.getInstance().loadSetting(context, Constants.GENERAL_SETTINGS, Settings.TasksSyncInterval, String
                .valueOf(Constants.TASKS_SYNC_INTERVAL)));
        // Only positive values are converted from minutes, so 30 becomes 1800000 ms. Zero stays 0
        // ms and lets every syncTaskData call start a sync. Integer.valueOf throws on a
        // non-numeric stored value.
        if(0<syncInterval)
        {
           syncInterval= TimeUnit.MINUTES.toMillis(syncInterval);
        }
    }
}
