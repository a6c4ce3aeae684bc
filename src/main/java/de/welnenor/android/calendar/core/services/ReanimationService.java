/*
 * Keeps one inexact repeating alarm that broadcasts ACTION_REANIMATE to the widget provider class
 * named by AppConfigurationProvider every 10 minutes. The singleton keeps the context from its
 * first call. start() replaces any earlier alarm, and stop() cancels it.
 */
package de.welnenor.android.calendar.core.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import de.welnenor.android.calendar.core.AppConfigurationProvider;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.concurrent.TimeUnit;

public class ReanimationService {

    public static final String ACTION_REANIMATE = "de.welnenor.android.calendar.action.REANIMATE_WIDGET_SERVICE";

    private static ReanimationService instance = null;
    AlarmManager alarmMgr;
    PendingIntent alarmIntent = null;
    private Context context;

    private ReanimationService(Context context) {
        this.context = context;
        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    }

    public static ReanimationService getInstance(Context context) {
        if (instance == null) {
            instance = new ReanimationService(context);
        }
        return instance;
    }

    public void start() {
        // Register only one alarm.
        stop();
        Intent intent = new Intent(context, AppConfigurationProvider.get().getWidgetProviderClass());
        intent.setAction(ACTION_REANIMATE);
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent, Utility.enhanceFlag(0));
        // ELAPSED_REALTIME does not wake a sleeping device, so a broadcast can arrive later than
        // 10 minutes; the first is due 10 minutes after start().
        int minutes = 10;
        // First run after the interval, then repeating
        alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + TimeUnit.MINUTES.toMillis(minutes),
                TimeUnit.MINUTES.toMillis(minutes), alarmIntent);
    }

    public void stop() {
        // Does nothing before start() has run on this instance, because alarmIntent is still null.
        if (alarmMgr != null && alarmIntent != null) {
            alarmMgr.cancel(alarmIntent);
        }
    }
}
