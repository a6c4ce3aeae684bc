/*
 * Decides when to start a background task sync for all widgets and, after a successful sync, tells
 * CalendarBroadcastReceiver that calendar data changed. One process-wide instance keeps the sync
 * interval in milliseconds and the time of the last sync. That time is also stored in the general
 * settings, so it survives restarts. syncTaskData can be called often: it returns quietly unless a
 * sync is due, and the instance receives its own completion through onTaskCompleted.
 */
package de.welnenor.android.calendar.core.tasks.google;

import android.content.Context;
import android.content.Intent;

import de.welnenor.android.calendar.core.CalendarBroadcastReceiver;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TaskManager implements AsyncTaskCallback {

    private static TaskManager instance = null;
    /**
     * Negative disables syncing; zero stays zero, which makes every call sync; positive values are
     * minutes converted to milliseconds.
     */
    private long syncInterval;
    private Date lastSync;
    private Context context;


    private TaskManager(Context context) {
        this.context = context;
        updateSyncInterval();
    }

    public static TaskManager getInstance(Context context) {
        if (instance == null) {
            instance = new TaskManager(context);
        }
        // The context is replaced on every call, so the instance holds the most recently passed
        // one.
        instance.context = context;
        return instance;
    }

    @Override
    public void onTaskCompleted(AsyncTaskBase.TASK_TYPE taskType, AsyncTaskBase.TASK_RESULT result) {
        // Only OK triggers the refresh; NO_SYNC_REQUIRED, OK_DISABLE_TOAST and failures do not.
        if (result == AsyncTaskBase.TASK_RESULT.OK) {
            Intent update = new Intent();
            update.setAction(CalendarBroadcastReceiver.ACTION_CALENDAR_DATA_CHANGED);
            CalendarBroadcastReceiver.getInstance().onReceive(context, update);
        }
    }

    public void syncTaskData(Context context) {
        this.context = context;
        if (syncInterval < 0) {
            return;
        }

        // The stored time is reloaded only when none is held in memory; a stored "-1" means no
        // sync yet.
        if (lastSync == null) {
            Long time = Long.valueOf(SettingsManager.getInstance().loadSetting(context, Constants.GENERAL_SETTINGS, Settings.TasksLastSyncDate, "-1"));
            if (time != -1L) {
                lastSync = new Date(time);
            }
        }

        // A last sync on an earlier calendar day counts as a fresh start, which forces a sync and
        // passes a trigger delay of 5000 instead of 0.
        boolean appStart = lastSync != null && !Utility.datesAreOnSameDay(lastSync, new Date());
        // Subtracting 5000 ms lets a sync run slightly early: with a 30-minute interval (1,800,000
        // ms) and the last sync at time 0, a call at 1,795,000 already syncs.
        Date now = new Date();
        // sync on a new day, or when the sync interval has passed since the last sync
        if (appStart || lastSync == null || (lastSync.getTime() - 5000L) + syncInterval <= now.getTime()) {
            // The time is saved before the sync starts, so a failed sync still waits a full
            // interval.
            lastSync = now;

            SettingsManager.getInstance().save(context, Constants.GENERAL_SETTINGS, new SettingsManager.SimpleSetting(Settings.TasksLastSyncDate, String.valueOf(now.getTime())));
            new TaskAccessor(context).syncTasksForAllWidgets(context, this, appStart ? 5000 : 0);
        }
    }

    public void updateSyncInterval() {
        // The setting is parsed as an int count of minutes; a non-numeric value throws
        // NumberFormatException.
        syncInterval = Integer.valueOf(SettingsManager.getInstance().loadSetting(context, Constants.GENERAL_SETTINGS, Settings.TasksSyncInterval, String.valueOf(Constants.TASKS_SYNC_INTERVAL)));
        // Clearing both the in-memory and the stored last-sync time makes the next syncTaskData
        // call sync at once; the constructor calls this, so the first call on a new instance
        // always syncs.
        lastSync = null;// reset

        SettingsManager.getInstance().save(context, Constants.GENERAL_SETTINGS, new SettingsManager.SimpleSetting(Settings.TasksLastSyncDate, "-1"));

        if (syncInterval > 0) {
            syncInterval = TimeUnit.MINUTES.toMillis(syncInterval);
        }
    }
}
