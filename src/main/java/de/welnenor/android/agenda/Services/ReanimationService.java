/*
 * Keeps one app-wide instance that schedules an inexact repeating alarm, broadcasting
 * ACTION_REANIMATE to CalendarWidgetProvider every 10 minutes of elapsed real time. start cancels
 * any earlier alarm through stop, builds the PendingIntent and schedules the first firing 10
 * minutes from now. stop cancels the stored PendingIntent.
 */
package de.welnenor.android.agenda.Services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import de.welnenor.android.agenda.CalendarWidgetProvider;

import java.util.concurrent.TimeUnit;

/**
 * Schedules a repeating alarm that sends the reanimate action to the widget provider.
 */
public class ReanimationService {
    private static ReanimationService instance;
    private Context context;
    private static int REANIMATE_INTERVALL_IN_MINUTES = 10;
    public static final String ACTION_REANIMATE = "de.welnenor.android.calendar.action.REANIMATE_WIDGET_SERVICE";
    AlarmManager alarmMgr;
    PendingIntent alarmIntent = null;

    private ReanimationService(Context context){
        this.context = context;
        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * The context from the first call is kept and later contexts are ignored.
     */
    public static ReanimationService getInstance(Context context){
        if(instance == null){
            instance = new ReanimationService(context);
        }
        return instance;
    }

    public void start(){
        stop();
        Intent intent = new Intent(context, CalendarWidgetProvider.class);
        intent.setAction(ACTION_REANIMATE);

        alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        // With ELAPSED_REALTIME the alarm does not wake the device; a firing due during sleep is
        // delivered once the device wakes. Inexact repeating lets the system shift the times.
        alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + TimeUnit.MINUTES.toMillis(REANIMATE_INTERVALL_IN_MINUTES), TimeUnit.MINUTES.toMillis(REANIMATE_INTERVALL_IN_MINUTES), alarmIntent);
    }

    public void stop(){
        // Before any start, alarmIntent is null, so stop does nothing.
        if(alarmMgr!=null && alarmIntent!=null)
            alarmMgr.cancel(alarmIntent);
    }
}
