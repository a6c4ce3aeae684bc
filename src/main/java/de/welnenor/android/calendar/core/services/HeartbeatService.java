/*
 * Foreground service that fires the app's broadcast receiver once a minute on the main thread.
 * onStartCommand clears the handler and schedules the first run just after the next minute
 * boundary. Each run reposts itself sixty seconds later and then calls CalendarBroadcastReceiver
 * with an empty intent. On Android O and later, onCreate first moves the service to the foreground
 * with a notification on the "HeartbeatService" channel. onDestroy drops every pending run.
 */
package de.welnenor.android.calendar.core.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import de.welnenor.android.calendar.core.CalendarBroadcastReceiver;
import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.utility.Utility;

public class HeartbeatService extends Service {
    /**
     * Shared by all runs, so clearing it with a null token removes the whole chain at once.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    public HeartbeatService() {
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private void startForeground() {
        Intent notificationIntent = new Intent();
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, Utility.enhanceFlag(0));

        Notification notification = new NotificationCompat.Builder(this, "HeartbeatService")
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.foreground_service_description))
                .setContentIntent(pendingIntent)
                .build();

        startForeground(1338, notification);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground();
        }
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command replaces any pending chain, so only one per-minute loop runs.
        handler.removeCallbacksAndMessages(null);
        // The 100 ms margin puts the first run just past the minute boundary that Utility
        // computes.
        startRunner(Utility.millisUntilNextMinute() + 100);
        return super.onStartCommand(intent, flags, startId);
    }

    protected final void startRunner(long later) {
        // The delay is measured on the uptime clock, so time the device spends in deep sleep does
        // not count toward it.
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                // schedule next run
                startRunner(60000);
                // trigger the broadcast receiver
                CalendarBroadcastReceiver.getInstance().onReceive(HeartbeatService.this, new Intent());
            }
        }, SystemClock.uptimeMillis() + later);
    }
}
