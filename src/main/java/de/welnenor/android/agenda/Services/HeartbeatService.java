/*
 * An Android service that, once started, calls CalendarBroadcastReceiver.onReceive with an empty
 * intent just after each minute boundary and then every 60 seconds on the main looper.
 * onStartCommand schedules the first run about 100 ms after the next full minute, and each run
 * schedules the next one before invoking the receiver. On Android O and later the service runs in
 * the foreground with a notification, and onDestroy removes all pending runs.
 */
package de.welnenor.android.agenda.Services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import de.welnenor.android.agenda.CalendarBroadcastReceiver;
import de.welnenor.android.agenda.R;
import de.welnenor.android.agenda.Utility;

/**
 * Service triggering the widget update receiver once every minute.
 */
public class HeartbeatService extends Service {

    Handler handler = new Handler(Looper.getMainLooper());

    public HeartbeatService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startForeground(){
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);

        Notification notification =
                new NotificationCompat.Builder(this, "HeartbeatService")
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(getString(R.string.foreground_service_description))
                        .setContentIntent(pendingIntent)
                        .build();

        startForeground(1338, notification);
    }

    @Override
    public void onCreate() {
        // From Android O on, a started background service must go to the foreground, so the
        // notification is posted here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            startForeground();
        }
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Example: if 20,000 ms remain until the next minute, the first run fires 20,100 ms from
        // now, just past the boundary.
        startRunner(Utility.millisUntilNextMinute() + 100);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A null token removes every pending runnable and message on this handler, which ends the
        // minute chain.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    protected final void startRunner(long inTime){
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                // Each run queues the next one 60 seconds after its own start, based on
                // uptimeMillis.
                startRunner(60 * 1000);
                CalendarBroadcastReceiver.getInstance().onReceive(HeartbeatService.this, new Intent());
            }
        }, SystemClock.uptimeMillis() + inTime);
    }
}
