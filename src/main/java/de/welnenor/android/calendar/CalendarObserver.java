/*
 * Listens for content changes and, for each change, calls the calendar broadcast receiver's
 * onReceive directly with a data-changed intent instead of sending a system broadcast, then
 * records the time. A single instance is shared across the process.
 */
package de.welnenor.android.calendar;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import java.util.Date;

public class CalendarObserver extends ContentObserver {
    private static CalendarObserver instance;

    private CalendarObserver(Handler handler, Context context) {
        super(handler);
        this.context = context;
    }

    /**
     * The first caller's handler and context are kept; arguments of later calls are ignored.
     */
    public static CalendarObserver getInstance(Handler handler, Context context) {
        if (instance == null)
            instance = new CalendarObserver(handler, context);
        return instance;
    }

    private Context context;

    /**
     * Set at creation and refreshed after each forwarded change.
     */
    Date lastSync = new Date();

    @Override
    public void onChange(boolean selfChange) {
        // The one-argument variant funnels into the Uri variant with a null Uri, so both paths
        // behave the same.
        onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        Intent intent = new Intent();
        intent.setAction(CalendarBroadcastReceiver.ACTION_CALENDAR_DATA_CHANGED);
        CalendarBroadcastReceiver.getInstance().onReceive(context, intent);
        lastSync = new Date();
    }
}
