/*
 * Registers and unregisters app-wide listeners for calendar and contact data changes and for
 * screen on, off and unlock broadcasts, using the shared CalendarObserver and
 * CalendarBroadcastReceiver instances. addListener first removes earlier registrations, then
 * registers only what the granted permissions allow.
 */
package de.welnenor.android.agenda.Services;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;

import de.welnenor.android.agenda.CalendarBroadcastReceiver;
import de.welnenor.android.agenda.CalendarObserver;

public class EventListenerService {
    public static void addListener(Context context){
        removeListener(context);
        // Without READ_CALENDAR neither the calendar observer nor the screen receiver is
        // registered.
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            context.getApplicationContext().getContentResolver().registerContentObserver(CalendarContract.Events.CONTENT_URI, true, CalendarObserver.getInstance(new Handler(), context));

            final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            context.getApplicationContext().getApplicationContext().registerReceiver(CalendarBroadcastReceiver.getInstance(), filter);
        }
        try { // Contact Permission gets its own try/catch to not interfere with Calendar Permission
            if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                // The same observer instance also watches contacts, so contact changes reach the
                // same handler as calendar changes.
                context.getApplicationContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, CalendarObserver.getInstance(new Handler(), context));
            }
        } catch (Exception e){}
    }

    public static void removeListener(Context context){
        try {
            // Failures are ignored. For example, unregisterReceiver throws
            // IllegalArgumentException when the receiver was never registered.
            context.getContentResolver().unregisterContentObserver(CalendarObserver.getInstance(new Handler(), context));
        } catch (Exception e){}
        try {
            context.getApplicationContext().unregisterReceiver(CalendarBroadcastReceiver.getInstance());
        } catch (Exception e){}
    }
}
