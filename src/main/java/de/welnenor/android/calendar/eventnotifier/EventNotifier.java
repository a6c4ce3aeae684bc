/*
 * Posts Android notifications for a widget's current and upcoming timed calendar events and
 * cancels any that should no longer show. notify reads the widget's settings and cancels
 * everything when notifications are off, the event array is empty, or an unforced update is not
 * needed. Otherwise it filters the events into a list and hands each entry to show. Each
 * notification that show posts gets the next numeric tag starting at "0", and the tags above the
 * last one used, up to 10, are then cancelled. show builds the tap and dismiss intents and formats
 * the text differently for events in progress and upcoming ones.
 */
package de.welnenor.android.calendar.eventnotifier;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;

import de.welnenor.android.calendar.CalendarWidgetProvider;
import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.WidgetInstanceSettings;
import de.welnenor.android.calendar.events.CalendarEvent;
import de.welnenor.android.calendar.events.Event;
import de.welnenor.android.calendar.events.EventHappen;
import de.welnenor.android.calendar.events.NoEventsPlaceholderEvent;
import de.welnenor.android.calendar.settings.SettingsManager;
import de.welnenor.android.calendar.settings.identifier.KeyDecorator;
import de.welnenor.android.calendar.utility.Constants;
import de.welnenor.android.calendar.utility.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class EventNotifier {

	/**
	 * Cancels tags startIndex through 10 inclusive, so 0 clears all eleven.
	 */
	private static void cancelNotifications(Context mContext, int appWidgetId, int startIndex) {
		for (int i = startIndex; i <= 10; i++) {
			Utility.cancelNotification(mContext, appWidgetId, String.valueOf(i));
		}
	}

	public static void notify(Context mContext, boolean force, Event[] eventArray, int appWidgetId) {
		final WidgetInstanceSettings settings = SettingsManager.getInstance().getOrCreateWidgetSettings(mContext, appWidgetId);
		final int showNotificationsInMinutes = settings.showNotificationsInMinutes;
		
		// Returns without cancelling anything, so notifications already posted stay as they are.
		if (!settings.isMonthCalendarInTodaysMonth()) {
			return;
		}
		
		if (showNotificationsInMinutes == -1) {
			// never show notifications, so cancel them if they are drawn
			cancelNotifications(mContext, appWidgetId, 0);
			return;
		}

		if (eventArray == null || eventArray.length == 0) {
			cancelNotifications(mContext, appWidgetId, 0);
			return;
		}

		// Unless forced, check whether the notifications need an update
		if (!force){
			if (!Utility.isUpdatedNeededForNotification(SettingsManager.getInstance().getOrCreateWidgetSettings(mContext, appWidgetId))){
				cancelNotifications(mContext, appWidgetId, 0);
				return;
			}
		}
		
		String dismissedEventIds = SettingsManager
				.getInstance().loadSetting(mContext, appWidgetId, new KeyDecorator(Constants.DISMISSED_EVENT_IDS));
		boolean isPersistentNotification = settings.persistentNotification;
		// Filter which events should be shown, e.g. check if the event type is a CalendarEvent and check if the event was already dismissed
		final List<CalendarEvent> eventsToShowNotificationFor = new ArrayList<CalendarEvent>();
		final Set<Long> processedEvents = new HashSet<Long>();
		
		// Entries that are not CalendarEvents, completed events and all-day events are skipped
		// without ending the loop. The break below ends it at the first timed event outside the
		// window, which assumes later entries do not begin earlier.
		for(Event e : eventArray){
			if (e instanceof CalendarEvent){
				CalendarEvent event = (CalendarEvent) e;
				if(event.isCompleted()){
					continue;
				}
				String notificationEventId = Utility.getNotificationEventId(event);
				if(!event.isAllDay()){
					if(event.when() == EventHappen.Now){
						// A current event is kept in persistent mode even if it was dismissed; an
						// upcoming event that was dismissed is always dropped.
						if (isPersistentNotification || ! dismissedEventIds.contains(notificationEventId)) {
							// Current events are shown in persistent mode or when not dismissed
						}else{
							continue;
						}
					}else{
						if(dismissedEventIds.contains(notificationEventId)){
							// Do not add event that user dismissed before
							continue;
						}
					}
					// A repeated event id is skipped, so each id is shown at most once.
					if(processedEvents.contains(event.getEventId())){
						continue;
					}
					if(!event.isCompleted() && Utility.isEventHappeningWithinTheNextMinutes(event.getBegin(), showNotificationsInMinutes)){
						processedEvents.add(event.getEventId());
						eventsToShowNotificationFor.add(event);
					}else{
						// Stop at the first event outside the notification time window
						break;
					}
				}
			}
		}


		int notificationIndex = 0;
		if (eventsToShowNotificationFor.size() > 0) {
			// Limit the number of notifications shown
			int eventListIndex = eventsToShowNotificationFor.size();
			// Walks the list from its last entry to its first, so the last filtered event gets tag
			// "0". show returns false for a placeholder event, which then uses no tag.
			while (eventListIndex > 0) {
				eventListIndex--;
				// The persistent flag is true only for an event happening now in persistent mode;
				// every other event gets a dismiss intent.
				final boolean show = show(mContext, appWidgetId, eventsToShowNotificationFor.get(eventListIndex), String.valueOf(notificationIndex), eventsToShowNotificationFor.get(eventListIndex).when() == EventHappen.Now && isPersistentNotification);
				if(show){
					notificationIndex++;
				}
				
				// Stops after tag 10 is used, so at most eleven notifications are posted.
				if (notificationIndex > 10) {
					break;
				}
			}
		}
		// Example: with three posted, notificationIndex is 3 and tags 3 to 10 left by an earlier,
		// longer run are cancelled.
		cancelNotifications(mContext, appWidgetId, notificationIndex);
	}

	/**
	 * Returns true when a notification was posted, which tells notify to move to the next tag.
	 */
	private static boolean show(Context mContext, int appWidgetId, Event event, String notificationIndex,
			boolean isPersistentNotification) {
		if(event instanceof NoEventsPlaceholderEvent){
			// You cannot open this one
			return false;
		}
		Calendar c = Calendar.getInstance();
		
		Intent viewIntent = new Intent(Intent.ACTION_VIEW);
		viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, event.getEventId());
		viewIntent.setData(uri);
		PendingIntent pi = PendingIntent.getActivity(mContext, (int) (System.currentTimeMillis() / 1000), viewIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		PendingIntent pendingEvent = null;
		if (!isPersistentNotification) {

			Intent intent = new Intent(mContext, CalendarWidgetProvider.class);
			intent.setAction("de.welnenor.android.calendar.CalendarWidgetProvider.NOTIFICATION_DISMISSED");
			intent.putExtra("eventId", Utility.getNotificationEventId(event));
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

			// A random request code from 0 to 49999 keeps the dismiss PendingIntents of different
			// events apart, since their extras alone do not distinguish them.
			int eventHashCode = (int) (Math.random() * 50000);
			pendingEvent = PendingIntent.getBroadcast(mContext, eventHashCode, intent,
					PendingIntent.FLAG_ONE_SHOT);
		}
		c.setTime(event.getBegin());
		c.add(Calendar.MILLISECOND, 1);
		Date nowTimestamp = new Date();

		final long dateDiff = Utility.getDateDiff(nowTimestamp, c.getTime(), TimeUnit.MILLISECONDS);
		// Begin plus 1 ms is compared with now, and a negative difference takes the in-progress
		// branch.
		if (dateDiff < 0) {
			// The event already is in progress
			c.setTime(Utility.clearSeconds(event.getEnd()));
			c.add(Calendar.MILLISECOND, 1);
			
			long remainingTime = Utility.getDateDiff(nowTimestamp, c.getTime(), TimeUnit.MILLISECONDS);

			String eventRemaining = mContext.getString(R.string.remaining_time, Utility.millisToNextEvent(mContext, remainingTime, true, true));
			String eventLocation = event.getLocation(); 
			if(eventLocation != null && !eventLocation.isEmpty()){
				// The location, when present, follows the remaining time after a bullet separator.
				eventRemaining += "   \u2022   " + eventLocation;
			}
			final long timeDiff = Utility.getDateDiff(Utility.clearSeconds(event.getBegin()), nowTimestamp, TimeUnit.MILLISECONDS);
			String eventBegin =  Utility.millisToNextEvent(mContext, timeDiff, false);
			Utility.showNotification(mContext, mContext.getString(R.string.general_since) + " " + eventBegin + ": " + event.getTitle(), eventRemaining, pi, pendingEvent, appWidgetId, notificationIndex);
		} else {
			// The event is upcoming

			long millisLeft = Utility.getDateDiff(nowTimestamp, Utility.clearSeconds(event.getBegin()), TimeUnit.MILLISECONDS);
			// The duration runs from the begin with its seconds cleared to the unmodified end.
			long durationInMillis = Utility.getDateDiff(Utility.clearSeconds(event.getBegin()), event.getEnd(), TimeUnit.MILLISECONDS);
			String eventDuration = Utility.millisToNextEvent(mContext, durationInMillis, false, true);
			String eventLocation = event.getLocation(); 
			if(eventLocation != null && !eventLocation.isEmpty()){
				eventLocation = "   \u2022   " + eventLocation;
			} else {
				eventLocation = "";
			}
			
			Utility.showNotification(mContext, mContext.getString(R.string.general_in) + " " + Utility.millisToNextEvent(mContext, millisLeft) + ": " + event.getTitle(), mContext.getString(R.string.duration) + ": " + eventDuration + eventLocation, pi,
					pendingEvent, appWidgetId, notificationIndex);
		}
		return true;
	}
}
