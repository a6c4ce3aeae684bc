/*
 * Sends ACTION_REANIMATE to CalendarWidgetProvider on a repeating alarm, through one shared
 * instance that holds the alarm manager and pending intent; stop cancels only what start set up.
 */
package de.welnenor.android.calendar.Services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import de.welnenor.android.calendar.CalendarWidgetProvider;

import java.util.concurrent.TimeUnit;

public class ServiceReanimator {
    public static final String ACTION_REANIMATE = "de.welnenor.android.calendar.action.REANIMATE_WIDGET_SERVICE";
    private static ServiceReanimator instance;

    private Context context;
    private static int REANIMATE_INTERVALL_IN_MINUTES = 10;
    AlarmManager alarmMgr;
    PendingIntent alarmIntent = null;

    /**
     * Only the first caller's context is kept; later calls ignore their argument.
     */
    public static ServiceReanimator getInstance(Context context){
        if(instance == null) instance = new ServiceReanimator(context);
        return instance;
    }

    private ServiceReanimator(Context context){
        this.context = context;
        alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    }

    public void start(){
        Intent intent = new Intent(context, CalendarWidgetProvider.class);
        intent.setAction(ACTION_REANIMATE);
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        // The first broadcast comes 10 minutes after start, then about every 10 minutes;
        // ELAPSED_REALTIME does not wake a sleeping device.
        alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + TimeUnit.MINUTES.toMillis(REANIMATE_INTERVALL_IN_MINUTES),
                TimeUnit.MINUTES.toMillis(REANIMATE_INTERVALL_IN_MINUTES),
                alarmIntent);
    }

    public void stop(){
        // Before any start, alarmIntent is null, so nothing is cancelled.
        if(alarmMgr != null && alarmIntent != null){
            alarmMgr.cancel(alarmIntent);
        }
    }
}
