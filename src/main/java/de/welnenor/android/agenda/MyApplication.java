/*
 * Application class that starts crash reporting and the shared managers when the process starts.
 * It redraws month-calendar widgets when the device configuration changes, such as on rotation.
 */
package de.welnenor.android.agenda;

import android.appwidget.AppWidgetManager;
import android.content.res.Configuration;
import android.support.multidex.MultiDexApplication;

import de.welnenor.android.agenda.Tasks.TaskManager;
import de.welnenor.android.agenda.WidgetSettings.LayoutProperties.Contacts.ContactEventsAccessor;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Crash reports are announced through a notification whose texts come from string resources.
 */
@ReportsCrashes(mailTo="crash-reports@agenda.example",
        mode = ReportingInteractionMode.NOTIFICATION,
        resDialogText = R.string.crash_description,
        resDialogTitle = R.string.app_name,
        resNotifText = R.string.crash_description,
        resNotifTickerText = R.string.app_name,
        resNotifTitle = R.string.app_name)
public class MyApplication extends MultiDexApplication {

	/**
	 * Held so these singletons are created once at application start.
	 */
	CalendarBroadcastReceiver calendarBroadcastReceiver;
	SettingsManager settingsManager;
	ContactEventsAccessor contactEventAccessor;
	TaskManager taskManager;

	public MyApplication() {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int[] ids = SettingsManager.getInstance().getWidgetIdsWithMonthCalendarEnabled();
		// Only widgets with the month calendar enabled are redrawn, through a full-screen
		// provider. With none, nothing runs.
		if (ids.length > 0) {
			boolean isFullScreen = true;

			CalendarWidgetProvider cw = new CalendarWidgetProvider(isFullScreen);
			cw.onUpdate(this
					, AppWidgetManager.getInstance(this)
					, ids
			);
		}

	}

	@Override
	public void onCreate() {
		// The following line triggers the initialization of ACRA
		ACRA.init(this);

		// Crash reporting is set up before these singletons are built, so a failure while creating
		// them can be reported.
		calendarBroadcastReceiver = CalendarBroadcastReceiver.getInstance();
		settingsManager = SettingsManager.getInstance();
		contactEventAccessor = ContactEventsAccessor.getInstance(this);
		taskManager = TaskManager.getInstance(this);
		super.onCreate();
	}
}
