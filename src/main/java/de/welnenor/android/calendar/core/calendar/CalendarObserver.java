/*
 * A single shared content observer that turns each content change into an
 * ACTION_CALENDAR_DATA_CHANGED intent, hands it straight to the CalendarBroadcastReceiver
 * instance's onReceive, and then records the time in lastSync.
 */
package de.welnenor.android.calendar.core.calendar;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import de.welnenor.android.calendar.core.CalendarBroadcastReceiver;

import java.util.Date;

public class CalendarObserver extends ContentObserver {
    Date lastSync = new Date();
    private         Context         context;
    private         CalendarObserver(Handler handler, Context context) {
        super(handler);

        this.context = context;
    }
    private static  CalendarObserver instance;

    /**
     * Only the first call's handler and context are kept; arguments to later calls are ignored.
     */
    public static CalendarObserver getInstance(Handler handler, Context context) {
        if (instance == null)
            instance = new CalendarObserver(handler, context);

        return instance;
    }

    /**
     * Delegates with a null uri, so both callback forms take the same path.
     */
    public void onChange(boolean selfChange) {
        onChange(selfChange, null);
    };

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        Intent intent = new Intent();
        intent.setAction(CalendarBroadcastReceiver.ACTION_CALENDAR_DATA_CHANGED);
        // onReceive is called directly rather than through a broadcast, so it runs on the same
        // thread as this callback.
        CalendarBroadcastReceiver.getInstance().onReceive(context, intent);
        lastSync = new Date();
    }

}
