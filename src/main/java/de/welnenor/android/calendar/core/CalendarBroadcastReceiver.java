/*
 * Reacts to screen-off, screen-on and unlock broadcasts, and to the app's own data-changed action,
 * by starting or stopping heartbeat services and asking widgets to redraw. getInstance hands out a
 * single lazily created instance, and onReceive picks one branch per action. The
 * notification-widget settings decide whether screen-off and unlock also refresh the lockscreen
 * notification.
 */
package de.welnenor.android.calendar.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import de.welnenor.android.calendar.core.contacts.ContactEventsAccessor;
import de.welnenor.android.calendar.core.services.HeartbeatService;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.Date;

public class CalendarBroadcastReceiver extends BroadcastReceiver {

    public static String ACTION_CALENDAR_DATA_CHANGED = "calendar_data_changed";

    private static CalendarBroadcastReceiver instance;

    private CalendarBroadcastReceiver() {
        super();
    }

    /**
     * Creates the instance on the first call and returns the same one afterwards; the private
     * constructor makes this the only way to obtain one.
     */
    public static CalendarBroadcastReceiver getInstance() {
        if (instance == null) {
            instance = new CalendarBroadcastReceiver();
        }
        return instance;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // A null action becomes the empty string, so it matches no case and falls into the final
        // branch with sync off.
        final String action = intent.getAction() != null ? intent.getAction() : "";
        final boolean broadcastUpdateSync = action.equals(ACTION_CALENDAR_DATA_CHANGED);
        if (broadcastUpdateSync) {
            ContactEventsAccessor.getInstance(context).loadContactEvents();
        }
        // On screen off both heartbeat service variants are stopped; for a lockscreen-only
        // notification the next update timestamp is set to now before that widget is redrawn.
        if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            context.stopService(new Intent(context, HeartbeatService.class));
            de.welnenor.android.calendar.core.services.api26.HeartbeatService.getInstance(context).stop();
            final WidgetInstanceSettings settings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION);
            if (settings.isWidgetNotificationOnlyOnLockscreen()) {
                settings.setNextUpdateTimestampInMillis(new Date().getTime());
                Utility.broadcastUpdateWidget(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION);
            }
        } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
            Utility.startServices(context);
            Utility.invalidateCacheForHuawei();
            // broadcastUpdateSync is always false in this branch, because the action is screen-on,
            // so sync is true only on Huawei devices.
            final boolean sync = Utility.isHuawei() ? true : broadcastUpdateSync;
            Utility.broadcastUpdateAllWidgets(context, sync);
        } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
            final WidgetInstanceSettings settings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION);
            if (settings.isWidgetNotificationOnlyOnLockscreen()) {
                // Unlock refreshes the lockscreen-only notification widget after a 100 ms delay,
                // posted to the main thread.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Utility.broadcastUpdateWidget(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION);
                    }
                }, 100);
            }
        } else {
            Utility.broadcastUpdateAllWidgets(context, broadcastUpdateSync);
        }
    }
}
