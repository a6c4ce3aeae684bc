/*
 * Watches a content source and forwards a change, at most once per second, by calling the shared
 * CalendarBroadcastReceiver directly with the calendar-data-changed action. It is a singleton: the
 * handler and context of the first getInstance call are kept and later arguments are ignored.
 */
package de.welnenor.android.agenda;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class CalendarObserver extends ContentObserver {
    private static CalendarObserver instance;
    private Context context;
    Date lastSync = new Date();

    private CalendarObserver(Handler handler, Context context) {
        super(handler);
        this.context = context;
    }

    public static CalendarObserver getInstance(Handler handler, Context context) {
        if (instance == null)
            instance = new CalendarObserver(handler, context);
        return instance;
    }

    @Override
    public void onChange(boolean selfChange) {
        this.onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // lastSync starts at construction, so changes within the first second after creation, and
        // any change within 1000 ms of the last forwarded one, are dropped rather than queued.
        if (Utility.getDateDiff(lastSync, new Date(), TimeUnit.MILLISECONDS) > 1000) {
            Intent intent = new Intent();
            intent.setAction(CalendarBroadcastReceiver.ACTION_CALENDAR_DATA_CHANGED);
            CalendarBroadcastReceiver.getInstance().onReceive(context, intent);

            lastSync = new Date();
        }
    }
}
