/*
 * Singleton that keeps one exact alarm set for the start of the next wall-clock minute; when it
 * fires, it sends the HEARTBEAT action to the app's widget provider class. start cancels the
 * current alarm before setting a new one, so repeated calls never stack alarms. The alarm fires
 * once, so start must be called again to keep the cycle going.
 */
package de.welnenor.android.calendar.core.services.api26;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import de.welnenor.android.calendar.core.AppConfigurationProvider;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class HeartbeatService {


    public static final String ACTION_HEARTBEAT = "de.welnenor.android.calendar.action.HEARTBEAT_WIDGET_SERVICE";
    PendingIntent alarmIntent = null;
    AlarmManager alarmMgr;
    private Context context;
    /**
     * Holds the Context from the first getInstance call; later calls get this same instance
     * whatever context they pass.
     */
    private static HeartbeatService instance;

    private HeartbeatService(Context context) {
        this.context = context;



        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public static HeartbeatService getInstance(Context context) {
        if (instance == null)
            instance = new HeartbeatService(context);

        return instance;
    }

    public void start() {
        stop();

        // reschedule for next minute
        Intent intent = new Intent(context, AppConfigurationProvider.get().getWidgetProviderClass());
        intent.setAction(ACTION_HEARTBEAT);

        alarmIntent = PendingIntent.getBroadcast(context, 1,
                intent, Utility.enhanceFlag(0));

        // request periodic updates service in the beginning of the next minute
        long elapsedRealtime = SystemClock.elapsedRealtime();
        long current = new Date().getTime();
        // Example: at 12:00:45.300 the remainder is 45300 ms, giving 60000 - 45300 + 10 = 14710
        // ms, just past 12:01.
        long remainingTillInBeginningOfNextMinute = TimeUnit.MINUTES.toMillis(1) - (current % TimeUnit.MINUTES.toMillis(1)) + 10;

        // The offset comes from wall time, but the alarm is placed on the elapsed-realtime clock,
        // which ELAPSED_REALTIME does not wake the device for.
        long setTo = elapsedRealtime + remainingTillInBeginningOfNextMinute;

        alarmMgr.setExact(
                AlarmManager.ELAPSED_REALTIME,
                setTo,
                alarmIntent);
    }

    public void stop()
    {
        if(alarmMgr == null || alarmIntent == null)
            return;

        alarmMgr.cancel(alarmIntent);
    }
}
