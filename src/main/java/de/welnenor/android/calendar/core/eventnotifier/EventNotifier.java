/*
 * Shows Android notifications for a widget's calendar events that are about to start or are
 * running, and removes the rest. notify takes the settings for one widget and exits early in
 * several cases. Otherwise it filters the events by type, completion, all-day flag, dismissed ids,
 * duplicates and the minutes window, then calls show for each kept event from last to first. Each
 * shown notification is tagged with a running counter starting at "0", and cancelNotifications
 * then clears every tag from that counter up to "10". show builds an intent that opens the event
 * and, unless told to hide it, a broadcast that reports a dismissal back to the widget provider.
 */
package de.welnenor.android.calendar.core.eventnotifier;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;

import de.welnenor.android.calendar.core.AppConfigurationProvider;
import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.WidgetInstanceSettings;
import de.welnenor.android.calendar.core.events.CalendarEvent;
import de.welnenor.android.calendar.core.events.Event;
import de.welnenor.android.calendar.core.events.EventHappen;
import de.welnenor.android.calendar.core.events.NoEventsPlaceholderEvent;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.settings.identifier.KeyDecorator;
import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class EventNotifier {

    /**
     * Shows a notification with the event data
     *
     * @param event    Event for which the notification should created.
     * @param hide     If true, no dismiss intent is attached to the notification.
     * @return If true - was notification shown, if falls, was not shown
     */
    private static boolean show(Context context, int widgetId, Event event, String tag, boolean hide) {
        // Returning false makes notify skip the counter for this event, so its tag is reused.
        if (event instanceof NoEventsPlaceholderEvent) {
            return false;
        }
        Calendar calendar = Calendar.getInstance();
        // STARTING OPEN INTENT
        Intent openCalendarEventIntent = new Intent(Intent.ACTION_VIEW);
        openCalendarEventIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri eventsUri = CalendarContract.Events.CONTENT_URI;
        openCalendarEventIntent.setData(ContentUris.withAppendedId(eventsUri, event.getEventId()));
        // The request code is the current time in seconds, so two open intents for the same event
        // created within the same second share one PendingIntent and the newer one replaces the
        // older.
        PendingIntent pendingOpenCalendarEventIntent = PendingIntent.getActivity(context, (int) (System.currentTimeMillis() / 1000), openCalendarEventIntent, Utility.enhanceFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        // ENDING OPEN INTENT

        //STARTING DISMISS INTENT
        PendingIntent pendingNotificationDeletedIntent = null;
        // When hide is true the delete intent stays null, so swiping the notification away reports
        // nothing back and no dismissed id is recorded.
        if (!hide) {
            Intent deleteIntent = new Intent(context, AppConfigurationProvider.get().getWidgetProviderClass());
            deleteIntent.setAction("de.welnenor.android.calendar.CalendarWidgetProvider.NOTIFICATION_DISMISSED");
            deleteIntent.putExtra("eventId", Utility.getNotificationEventId(event));
            deleteIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            // The random request code in the range 0 to 49999 keeps most dismiss intents for
            // different events apart. FLAG_ONE_SHOT lets each one fire only once.
            pendingNotificationDeletedIntent = PendingIntent.getBroadcast(context,
                    (int) (Math.random() * 50000), deleteIntent,
                    Utility.enhanceFlag(PendingIntent.FLAG_ONE_SHOT));
        }
        //ENDING DISMISS INTENT

        calendar.setTime(event.getBegin());
        // The one added millisecond puts the comparison just past the begin time. A negative
        // difference selects the branch for an event that has already begun, whose title reads
        // "since".
        calendar.add(Calendar.MILLISECOND, 1);
        Date nowDate = new Date();
        if (Utility.getDateDiff(nowDate, calendar.getTime(), TimeUnit.MILLISECONDS) < 0) {


            calendar.setTime(Utility.clearSeconds(event.getEnd()));
            calendar.add(Calendar.MILLISECOND, 1);
            long millisRemaining = Utility.getDateDiff(nowDate, calendar.getTime(), TimeUnit.MILLISECONDS);

            // Elapsed time runs from the begin time (with seconds cleared) to now, and the
            // remaining time runs to the end time plus 1 ms.
            String title = context.getString(R.string.general_since) + " " + Utility.millisToNextEvent(context, Utility.getDateDiff(Utility.clearSeconds(event.getBegin()), nowDate, TimeUnit.MILLISECONDS), false) + ": " + event.getTitle();
            String content = context.getString(R.string.remaining_time, Utility.millisToNextEvent(context, millisRemaining, true, true));

            String location = event.getLocation();
            if (location != null && !location.isEmpty()) {
                content += "   •   " + location;
            }

            Utility.showNotification(context, title, content, pendingOpenCalendarEventIntent, pendingNotificationDeletedIntent, widgetId, tag);

        } else {

            // Before the event starts, the title gives the time until it begins and the content
            // gives its duration from the begin time (with seconds cleared) to the end.
            long millisUntilBegin = Utility.getDateDiff(nowDate, Utility.clearSeconds(event.getBegin()), TimeUnit.MILLISECONDS);
            long duration = Utility.getDateDiff(Utility.clearSeconds(event.getBegin()), event.getEnd(), TimeUnit.MILLISECONDS);


            String location = event.getLocation();
            if (location != null && !location.isEmpty()) {
                location = "   •   " + location;
            } else {
                location = "";
            }


            Utility.showNotification(context, context.getString(R.string.general_in) + " " + Utility.millisToNextEvent(context, millisUntilBegin) + ": " + event.getTitle(),
                    context.getString(R.string.duration) + ": " + Utility.millisToNextEvent(context, duration, false, true) + location, pendingOpenCalendarEventIntent, pendingNotificationDeletedIntent, widgetId, tag);

        }

        // Reached on both branches, so any event that is not a placeholder counts as shown.
        return true;
    }

    /**
     * Cancels the notifications from firstNotificationId to max
     *
     * @param context
     * @param widgetId              - if the events are cleared for a specific widget
     * @param firstNotificationId   - the starting notification
     */
    private static void cancelNotifications(Context context, int widgetId, int firstNotificationId) {
        // Cancels tags firstNotificationId through 10 inclusive. Passing 0 clears all eleven,
        // while notify passes its counter so that the tags it just used survive.
        for (int i = firstNotificationId; i <= 10; i++) {
            // Try to cancel them all
            Utility.cancelNotification(context, widgetId, String.valueOf(i));
        }
    }

    /**
     * Shows notification of events, if the events are registered to be shown as notifications.
     *
     * @param events Event list
     */
    public static void notify(Context context, boolean alreadySetNotifications, Event[] events, int widgetId) {
        WidgetInstanceSettings widgetSettings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, widgetId);
        int minutes = widgetSettings.getShowNotificationsInMinutes();
        int counter = 0;

        // When the month view is not on today's month, the method returns without adding or
        // cancelling any notifications.
        boolean isCalendarMonthInFuture = !widgetSettings.isMonthCalendarInTodaysMonth();

        if (isCalendarMonthInFuture) {
            return;
        }

        // -1 means notifications are switched off
        if (minutes == -1) {
            cancelNotifications(context, widgetId, 0);
            return;
        }

        if(events == null || events.length == 0){
            cancelNotifications(context, widgetId, 0);
            return;
        }

        // don't update notifications if no update is needed
        if(!alreadySetNotifications && !Utility.isUpdatedNeededForNotification(SettingsManager.getInstance().getOrCreateWidgetSettings(context, widgetId))){
            cancelNotifications(context, widgetId, 0);
            return;
        }

        // All dismissed ids come back as one string, and each event id is tested with contains
        // against it.
        String dismissedEventIds = SettingsManager.getInstance().loadSetting(context, widgetId, new KeyDecorator(Constants.DISMISSED_EVENT_IDS));
        boolean keepNowEvents = widgetSettings.isPersistentNotification();
        List<Event> eventsToShow = new ArrayList<>();
        Set<Integer> eventIds = new HashSet<>();

        for (Event event : events
                ) {
            if (!(event instanceof CalendarEvent)) {
                continue;
            }
            CalendarEvent calEvent = (CalendarEvent) event;
            if (calEvent.isCompleted()) {
                continue;
            }
            String eventId = Utility.getNotificationEventId(calEvent);
            if (calEvent.isAllDay()) {
                continue;
            }
            // A running event with persistent notifications turned on is shown even if it was
            // dismissed. Every other event is dropped once dismissed.
            if (calEvent.when() == EventHappen.Now) {
                if (!keepNowEvents && dismissedEventIds.contains(eventId)) {
                    continue;
                }
            } else {
                if (dismissedEventIds.contains(eventId)) {
                    continue;
                }
            }

            // Deduplicates by calendar event id, so repeated entries for one event produce a
            // single notification.
            if (eventIds.contains(calEvent.getEventId())) {
                // skip an event that is already in the list; later events are still examined
                continue;
            }

            // The first event starting outside the minutes window ends the scan, and no event
            // after it in the array is considered.
            if (calEvent.isCompleted() || !Utility.isEventHappeningWithinTheNextMinutes(calEvent.getBegin(), minutes)) {
                break;
            }

            eventIds.add(calEvent.getEventId());
            eventsToShow.add(calEvent);
        }

        if (eventsToShow.size() > 0) {
            // Walks the kept events backwards, so the last one gets tag "0". For kept events [A,
            // B, C], C gets "0", B "1" and A "2", the counter ends at 3, and tags 3 to 10 are then
            // cancelled.
            for (int i = eventsToShow.size(); i > 0; i--) {
                // The persistent flag is passed as hide, so a persistent running event gets no
                // dismiss intent.
                boolean persistent = ((CalendarEvent) eventsToShow.get(i - 1)).when() == EventHappen.Now && keepNowEvents;
                boolean isAdded = show(context, widgetId, eventsToShow.get(i - 1), String.valueOf(counter), persistent);
                if (isAdded) {
                    counter++;
                    // Stops once the counter passes 10, which keeps the tags within the range 0 to
                    // 10 that cancelNotifications clears.
                    if (counter > 10) {
                        break;
                    }
                }
            }
        }
        cancelNotifications(context, widgetId, counter);
    }
}
