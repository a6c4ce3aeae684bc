/*
 * Process-wide scheduler that decides when task data is pulled from the server and refreshes the
 * calendar once a sync succeeds. syncTaskData checks the time since the last sync against an
 * interval read from the settings in minutes; the last sync time is kept in memory and also
 * persisted in the general settings. When a sync is due, it stamps the new sync time first and
 * starts a sync for all widgets with itself as the callback. updateSyncInterval must be called
 * again after the interval setting changes; it also clears the last sync time, so the next call
 * syncs.
 */
package de.welnenor.android.calendar.Tasks;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import de.welnenor.android.calendar.CalendarBroadcastReceiver;
import de.welnenor.android.calendar.Constants;
import de.welnenor.android.calendar.Settings.Settings;
import de.welnenor.android.calendar.SettingsManager;
import de.welnenor.android.calendar.Utility;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TaskManager implements AsyncTaskCallback {

    private static TaskManager instance;
    private Context context;

    private Date lastSync;
    private long syncInterval;

    private TaskManager(Context context) {
        this.context = context;
        updateSyncInterval();
    }

    public static TaskManager getInstance(Context context){
        if (instance == null){
            instance = new TaskManager(context);
        }
        // The context is replaced on every call, so the singleton uses the most recent caller's
        // context.
        instance.context = context;
        return instance;
    }

    public void updateSyncInterval(){
        // The setting is stored as text in minutes; a non-numeric value makes Integer.valueOf
        // throw NumberFormatException.
        this.syncInterval = Integer.valueOf(SettingsManager.getInstance().loadSetting(context, Constants.GENERAL_SETTINGS, Settings.TasksSyncInterval, String.valueOf(Constants.TASKS_SYNC_INTERVAL)));
        lastSync = null;
        SettingsManager.getInstance().save(context, Constants.GENERAL_SETTINGS, new SettingsManager.SimpleSetting(Settings.TasksLastSyncDate,  "-1"));

        // Positive values become milliseconds, for example 15 becomes 900000. A negative value
        // stays as it is and disables syncing in syncTaskData, and 0 makes a sync due on nearly
        // every call.
        if (syncInterval > 0L)
            syncInterval = TimeUnit.MINUTES.toMillis(syncInterval);
    }

    @Override
    public void onTaskCompleted(AsyncTaskBase.TASK_TYPE task_type, AsyncTaskBase.TASK_RESULT task_result) {
        // Only OK triggers the data-changed handling; NO_SYNC_REQUIRED and failures leave the
        // display as it is.
        if (task_result == AsyncTaskBase.TASK_RESULT.OK){
            Intent newIntent = new Intent();
            newIntent.setAction(CalendarBroadcastReceiver.ACTION_CALENDAR_DATA_CHANGED);
            CalendarBroadcastReceiver.getInstance().onReceive(context, newIntent);
        }
    }

    public void syncTaskData(Context context) {
        this.context = context;
        if (syncInterval < 0L)
            return;

        // After a restart or after updateSyncInterval, the time is reloaded from the settings,
        // where -1 means no sync has happened yet.
        if (lastSync == null) {
            String tdata = SettingsManager.getInstance().loadSetting(context, Constants.GENERAL_SETTINGS, Settings.TasksLastSyncDate, "-1");
            Long lastSyncMillis = Long.valueOf(tdata);
            if (lastSyncMillis != -1L)
                lastSync = new Date(lastSyncMillis);
        }

        boolean forceOnNewDay = false;
        // A sync on a new calendar day is forced regardless of the interval.
        if (lastSync != null && !Utility.datesAreOnSameDay(lastSync, new Date()))
            forceOnNewDay = true;

        Date now = new Date();
        PendingIntent pending = PendingIntent.getActivity(context, (int) (System.currentTimeMillis() / 1000),
                new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
        // Subtracting 5000 ms lets a call that is slightly early count as due: with a 900000 ms
        // interval and a last sync at t, any call from t + 895000 on starts a sync.
        if (forceOnNewDay || (lastSync == null || lastSync.getTime()-5000L + syncInterval <= now.getTime())) {
            // The time is stamped before the sync starts, so calls made while a sync runs do not
            // start another one, even if this one fails.
            lastSync = now;
            SettingsManager.getInstance().save(context, Constants.GENERAL_SETTINGS, new SettingsManager.SimpleSetting(Settings.TasksLastSyncDate,  String.valueOf(lastSync.getTime())));

            TaskAccessor taskAccessor = new TaskAccessor(context);
            // On a new day the background work waits 5000 ms before starting.
            taskAccessor.syncTasksForAllWidgets(context, this, forceOnNewDay?5000:0);
        }
    }
}
