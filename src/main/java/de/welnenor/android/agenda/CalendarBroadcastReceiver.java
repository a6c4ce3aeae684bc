/*
 * Turns system and app broadcasts into widget refreshes. A single shared instance exists so
 * CalendarObserver can call onReceive directly. A calendar-data change reloads contact events
 * first and then takes the default branch. Screen-off stops both heartbeat services, screen-on
 * restarts services and refreshes all widgets, user-present refreshes the notification widget, and
 * any other action refreshes all widgets.
 */
package de.welnenor.android.agenda;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import de.welnenor.android.agenda.Services.HeartbeatService;
import de.welnenor.android.agenda.WidgetSettings.LayoutProperties.Contacts.ContactEventsAccessor;

import java.util.Date;

public class CalendarBroadcastReceiver extends BroadcastReceiver {
    private static CalendarBroadcastReceiver instance;
    public static String ACTION_CALENDAR_DATA_CHANGED = "calendar_data_changed";

    private CalendarBroadcastReceiver() {
    }

    public static CalendarBroadcastReceiver getInstance() {
        if (instance == null)
            instance = new CalendarBroadcastReceiver();
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action is treated as empty, which matches no branch below and so refreshes all
        // widgets.
        String action = (intent.getAction() != null ? intent.getAction() : "");
        boolean calendarDataChanged = action.equals(ACTION_CALENDAR_DATA_CHANGED);

        if (calendarDataChanged) {
            ContactEventsAccessor.getInstance(context).loadContactEvents();
        }

        if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            Intent serviceIntent = new Intent(context, HeartbeatService.class);
            context.stopService(serviceIntent);
            de.welnenor.android.agenda.Services.API26.HeartbeatService.getInstance(context).stop();

            WidgetInstanceSettings settings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION);
            // When the notification widget is limited to the lock screen, its next update is set
            // to now and it is refreshed as the screen goes off.
            if (settings.widgetNotificationOnlyOnLockscreen) {
                settings.setNextUpdateTimestampInMillis(new Date().getTime());
                CalendarWidgetProvider.update(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION);
            }
        } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
            Utility.startServices(context);

            Utility.invalidateCacheForHuawei();
            // calendarDataChanged is false inside this branch, so updating is delayed only on
            // Huawei devices.
            boolean delayUpdating = Utility.isHuawei() || calendarDataChanged;

            CalendarWidgetProvider.updateAll(context, delayUpdating);
        } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
            WidgetInstanceSettings settings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION);
            if (settings.widgetNotificationOnlyOnLockscreen) {
                // After unlock, the lock-screen-only notification widget is refreshed 100 ms later
                // on the main thread.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CalendarWidgetProvider.update(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION);
                    }
                }, 100);
            }
        } else {
            // Delayed updating is requested only for the calendar-data-changed action.
            CalendarWidgetProvider.updateAll(context, calendarDataChanged);
        }
    }
}
