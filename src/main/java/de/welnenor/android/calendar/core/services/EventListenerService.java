package de.welnenor.android.calendar.core.services;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import de.welnenor.android.calendar.core.CalendarBroadcastReceiver;
import de.welnenor.android.calendar.core.calendar.CalendarObserver;

/**
 * Registers one shared CalendarObserver for calendar and contact changes and a shared
 * screen/unlock receiver.
 */
public class EventListenerService {

	/**
	 * register content observer + broadcast receiver
	 *
	 * @param context
	 */
	public static void addListener(final Context context) {
		// Unregisters first so repeated calls do not stack duplicate registrations.
		removeListener(context);
		// Without READ_CALENDAR neither the calendar observer nor the screen receiver is
		// registered.
		if (ContextCompat.checkSelfPermission(context,
				Manifest.permission.READ_CALENDAR)
				== PackageManager.PERMISSION_GRANTED) {
			context.getApplicationContext().getContentResolver().registerContentObserver(CalendarContract.Events.CONTENT_URI, true,
					CalendarObserver.getInstance(new Handler(), context));
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_USER_PRESENT);
			context.getApplicationContext().getApplicationContext().registerReceiver(CalendarBroadcastReceiver.getInstance(), filter);
		}
		try {
			// The contacts observer is optional; any failure is ignored so calendar listening
			// stays in place.
			if (ContextCompat.checkSelfPermission(context,
					Manifest.permission.READ_CONTACTS)
					== PackageManager.PERMISSION_GRANTED) {
				context.getApplicationContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true,
						CalendarObserver.getInstance(new Handler(), context));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * unregister content observer + broadcast receiver
	 *
	 * @param context
	 */
	public static void removeListener(final Context context) {
		try {
			context.getContentResolver().unregisterContentObserver(
					CalendarObserver.getInstance(
							new Handler(), context));
		} catch (java.lang.IllegalArgumentException e) {
			// we try to unregister and it does not matter if it fails (because it is not registered)
		} catch (Exception e) {
		}
		try {
			// The receiver was registered on the application context, so it is unregistered there
			// as well.
			context.getApplicationContext().unregisterReceiver(CalendarBroadcastReceiver.getInstance());
		} catch (java.lang.IllegalArgumentException e) {
			// we try to unregister and it does not matter if it fails (because it is not registered)
		} catch (Exception e) {
		}
	}
}
