/*
 * Schedules a one-shot exact alarm that broadcasts ACTION_HEARTBEAT to CalendarWidgetProvider 10
 * ms after the next wall-clock minute starts. One lazily created instance holds the context and
 * the AlarmManager. start cancels any earlier alarm before arming a new one. The alarm does not
 * repeat, so each further tick needs another call to start.
 */
package de.welnenor.android.agenda.Services.API26;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import de.welnenor.android.agenda.CalendarWidgetProvider;

import java.util.Date;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.N)
public class HeartbeatService {
    public static final String ACTION_HEARTBEAT = "de.welnenor.android.calendar.action.HEARTBEAT_WIDGET_SERVICE";

    private static int HEARTBEAT_INTERVALL_IN_MINUTES = 1;
    AlarmManager alarmMgr = null;
    PendingIntent alarmIntent = null;

    private Context context;
    private static HeartbeatService instance = null;

    private HeartbeatService(Context context) {
        this.context = context;

        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Only the context passed on the first call is kept; contexts passed on later calls are
     * ignored.
     */
    public static HeartbeatService getInstance(Context context) {
        if (instance == null) {
            instance = new HeartbeatService(context);
        }
        return instance;
    }


    public void start() {
        stop();

        Intent intent = new Intent(context, CalendarWidgetProvider.class);
        intent.setAction(ACTION_HEARTBEAT);
        alarmIntent = PendingIntent.getBroadcast(context, 1, intent, 0);

        // align the alarm to the start of the next minute
        long time = SystemClock.elapsedRealtime();
        // Milliseconds past the current wall-clock minute. At hh:mm:42.500 this is 42500, so the
        // trigger is elapsedRealtime - 42500 + 60000 + 10, which is 17510 ms from now.
        long remainingTime = (new Date().getTime() % TimeUnit.MINUTES.toMillis(1));
        alarmMgr.setExact(AlarmManager.ELAPSED_REALTIME, time - remainingTime + TimeUnit.MINUTES.toMillis(HEARTBEAT_INTERVALL_IN_MINUTES) + 10, alarmIntent);
    }

    public void stop() {
        // Before the first start, alarmIntent is still null, so there is nothing to cancel.
        if(alarmMgr != null && alarmIntent != null) {
            alarmMgr.cancel(alarmIntent);
        }
    }


}
