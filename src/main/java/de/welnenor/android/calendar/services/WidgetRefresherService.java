package de.welnenor.android.calendar.Services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import de.welnenor.android.calendar.core.CalendarBroadcastReceiver;
import de.welnenor.android.calendar.core.utility.Utility;

public class WidgetRefresherService extends Service {
    Handler handler = new Handler(Looper.getMainLooper());

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Clearing the handler ends the self-requeuing chain; otherwise it would keep running on the
     * main looper after the service is gone.
     */
    @Override
    public void onDestroy() {
        //Remove all queued runnables
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //Start Runner on next full minute
        handler.removeCallbacksAndMessages(null);
        startRunner(Utility.millisUntilNextMinute() + 100);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Queues an update runnable that runs after the given delay and re-queues itself one minute later
     * @param intervallMilliseconds delay in milliseconds until the runnable gets executed
     */
    protected final void startRunner(final long intervallMilliseconds){
        handler.postAtTime(new Runnable(){
            // Each run is queued 60 s after the previous one starts, measured in uptime, which
            // pauses in deep sleep.
            public void run(){
                //Set new runnable one minute ahead
                startRunner(60000L);
                //Call update
                CalendarBroadcastReceiver.getInstance().onReceive(WidgetRefresherService.this, new Intent());
            }
        }, SystemClock.uptimeMillis() + intervallMilliseconds);
    }
}
