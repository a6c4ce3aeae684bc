/*
 * Throttles task syncing with one shared instance that remembers when tasks were last synced, a
 * time also persisted in the general settings. It starts a sync for all widgets only when the
 * configured interval has passed or the calendar day has changed. The instance is its own
 * completion callback, and on an OK result it feeds a calendar-data-changed intent straight into
 * the broadcast receiver so the widgets redraw. updateSyncInterval reloads the interval and clears
 * the remembered sync time.
 */
package de.welnenor.android.calendar.googletasks;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import de.welnenor.android.calendar.CalendarBroadcastReceiver;
import de.welnenor.android.calendar.settings.Settings;
import de.welnenor.android.calendar.settings.SettingsManager;
import de.welnenor.android.calendar.utility.Constants;
import de.welnenor.android.calendar.utility.Utility;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TaskManager implements AsyncTaskCallback {

	private static TaskManager instance;

	private long syncInterval;

	private Context context;

	private Date lastSync;

	private TaskManager(Context context) {
		this.context = context;
		updateSyncInterval();
	}

	/**
	 * Each call replaces the stored context, so later callbacks and settings access use the most
	 * recent one.
	 */
	public static TaskManager getInstance(Context context) {
		if (instance == null) {
			instance = new TaskManager(context);
		}

		instance.context = context;

		return instance;
	}

	/**
	 * async task callback
	 */
	@Override
	public void onTaskCompleted(AsyncTaskBase.TASK_TYPE task, AsyncTaskBase.TASK_RESULT result) {
		if (AsyncTaskBase.TASK_RESULT.OK.equals(result)) {
			// refresh widgets

			Intent intent = new Intent();
			intent.setAction(CalendarBroadcastReceiver.ACTION_CALENDAR_DATA_CHANGED);

			CalendarBroadcastReceiver.getInstance().onReceive(context, intent);
		}
	}

	/**
	 * sync task data if the sync interval has passed. will sync at day change
	 * regardless of syncInterval
	 */
	public void syncTaskData(Context context) {
		this.context = context;

		// A negative interval disables syncing entirely.
		if (syncInterval < 0) {
			return;
		}

		// restore the last sync time from the settings if not loaded yet
		if (lastSync == null) {
			// The stored value -1 means no sync has been recorded, which leaves lastSync null and
			// lets the sync run.
			Long lastSyncMillis = Long.valueOf(SettingsManager.getInstance().loadSetting(context, Constants.GENERAL_SETTINGS, Settings.TasksLastSyncDate, "-1"));

			if (lastSyncMillis != -1) {
				lastSync = new Date(lastSyncMillis);
			}
		}

		boolean isNewDay = (lastSync != null && !(Utility.datesAreOnSameDay(lastSync, new Date())));

		Date now = new Date();

		PendingIntent.getActivity(context, (int) (System.currentTimeMillis() / 1000), new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);

		// A sync is skipped only on the same day while lastSync plus the interval, minus 5000 ms
		// of slack, is still ahead of now. Example: a 15-minute interval, last sync at 10:00:00
		// and now 10:14:56 give a limit of 10:14:55, which is already past, so the sync runs.
		if (!isNewDay && lastSync != null && (lastSync.getTime() - 5000 + syncInterval) > now.getTime()) {
			return;
		}

		// The time is stored before the sync starts, so a failed sync still counts toward the
		// interval.
		lastSync = now;

		SettingsManager.getInstance().save(context, Constants.GENERAL_SETTINGS, new SettingsManager.SimpleSetting(Settings.TasksLastSyncDate, String.valueOf(now.getTime())));
		// After a day change, a delay of 5000 is passed to the sync task.
		new TaskAccessor(context).syncTasksForAllWidgets(context, this, isNewDay ? 5000 : 0);
	}

	public void updateSyncInterval() {
		syncInterval = Integer.valueOf(SettingsManager.getInstance().loadSetting(context, Constants.GENERAL_SETTINGS, Settings.TasksSyncInterval, String.valueOf(Constants.TASKS_SYNC_INTERVAL)));
		lastSync = null;

		SettingsManager.getInstance().save(context, Constants.GENERAL_SETTINGS, new SettingsManager.SimpleSetting(Settings.TasksLastSyncDate, "-1"));

		// The setting is in minutes and is converted to milliseconds only when positive. With 0,
		// every call syncs, because lastSync minus 5000 ms is always before now.
		if (syncInterval > 0) {
			syncInterval = TimeUnit.MINUTES.toMillis(syncInterval);
		}

	}

}
