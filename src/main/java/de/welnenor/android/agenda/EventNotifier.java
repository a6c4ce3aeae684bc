/*
 * Posts system notifications for a widget's upcoming or running calendar events. notify filters
 * the events by completion, all-day status, dismissal and a look-ahead window from the widget
 * settings, and drops duplicate ids. It passes the survivors to show, which builds tap and dismiss
 * intents and a title and text for either an upcoming or a running event. Notification slots are
 * the strings "0" to "10", and after each pass the slots above the number posted are cancelled, so
 * notifications from an earlier pass do not linger.
 */
package de.welnenor.android.agenda;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;

import de.welnenor.android.agenda.Events.CalendarEvent;
import de.welnenor.android.agenda.Events.Event;
import de.welnenor.android.agenda.Events.NoEventsPlaceholderEvent;
import de.welnenor.android.agenda.Settings.KeyDecorator;
import de.welnenor.android.agenda.WidgetSettings.LayoutProperties.EventHappen;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class EventNotifier {
    /**
     * Cancels slots startIndex through 10 inclusive; startIndex 0 clears all eleven.
     */
    private static void cancelNotifications(Context context, int appWidgetId, int startIndex) {
        for (int i = startIndex; i <= 10; i++) {
            Utility.cancelNotification(context, appWidgetId, String.valueOf(i));
        }
    }

    public static void notify(Context context, boolean maySkip, Event[] events, int appWidgetId) {
        WidgetInstanceSettings cachedSettings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId);
        int minutes = cachedSettings.showNotificationsInMinutes;
        // Returns without cancelling anything, so existing notifications stay while the month view
        // shows another month.
        if (!cachedSettings.isMonthCalendarInTodaysMonth()) {
            return;
        }
        // A setting of -1 minutes turns notifications off and clears every slot.
        if (minutes == -1) {
            cancelNotifications(context, appWidgetId, 0);
            return;
        }

        if (events == null || events.length == 0 ||
                // we can skip if Update was just performed or no changes occured
                (!maySkip && !Utility.isUpdatedNeededForNotification(SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId)))) {
            cancelNotifications(context, appWidgetId, 0);
            return;
        }

        // events = events that happen within the next minutes
        String dismissedEventIds = SettingsManager.getInstance().loadSetting(context, appWidgetId, new KeyDecorator(Constants.DISMISSED_EVENT_IDS));
        boolean persistent = cachedSettings.persistentNotification;
        List<Event> eventList = new ArrayList<>();

        // use a set to detect duplicates (occur when event is queried via many calendars)
        Set<Integer> eventIds = new HashSet<>();
        for (Event event : events) {
            if (event instanceof CalendarEvent) {
                CalendarEvent tmpEvent = (CalendarEvent) event;
                if (tmpEvent.isCompleted()) {
                    continue;
                }

                String tmpId = Utility.getNotificationEventId(tmpEvent);

                // all-day events get no notification
                if (tmpEvent.isAllDay())
                    continue;

                boolean add = true;
                if (tmpEvent.when() == EventHappen.Now) {
                    // A running event stays when notifications are persistent, even after
                    // dismissal; upcoming events, and all events when not persistent, are dropped
                    // once dismissed.
                    if (!persistent && dismissedEventIds.contains(tmpId)) {
                        add = false;
                    }
                } else {
                    if (dismissedEventIds.contains(tmpId)) {
                        add = false;
                    }
                }

                if (add) {
                    // Only the first event per id is kept; the window test uses the begin time and
                    // the configured minutes.
                    if (!eventIds.contains(tmpEvent.getEventId()) && !tmpEvent.isCompleted() && Utility.isEventHappeningWithinTheNextMinutes(tmpEvent.getBegin(), minutes)) {
                        eventIds.add(tmpEvent.getEventId());
                        eventList.add(tmpEvent);
                    } else {
                        // A candidate that is a duplicate, completed, or outside the time
                        // window is skipped; later events are still examined.
                        continue;
                    }
                }
            }
        }

        int count = 0;
        if (eventList.size() > 0) {
            // build notifications
            for (int i = eventList.size(); i > 0; i--) {
                // Persistence reaches show only for running events with the setting on, so those
                // notifications get no dismiss intent.
                boolean show = show(context, appWidgetId, eventList.get(i - 1), String.valueOf(count), ((CalendarEvent) eventList.get(i - 1)).when() == EventHappen.Now && persistent);
                if (show) {
                    count++;
                }
                // The check follows the increment, so up to eleven notifications are posted,
                // filling slots 0 to 10.
                if (count > 10)
                    break;
            }
        }
        // Clears slots from count upward; when nothing was posted count is 0 and all slots are
        // cleared.
        cancelNotifications(context, appWidgetId, count);
    }

    /**
     * Returns false only for the placeholder event; otherwise it posts one notification in slot id
     * and returns true.
     */
    private static boolean show(Context context, int appWidgetId, Event event, String id, boolean persistent) {
        if (event instanceof NoEventsPlaceholderEvent) {
            return false;
        }

        java.util.Calendar cal = java.util.Calendar.getInstance();

        //Open this event.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, event.getEventId());
        intent.setData(uri);
        // Request code is the current time in seconds; FLAG_UPDATE_CURRENT refreshes the extras of
        // an existing matching PendingIntent.
        int requestID = (int) (System.currentTimeMillis() / 1000);
        PendingIntent onNotificationTap = PendingIntent.getActivity(context, requestID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent onNotificationDismiss = null;
        if (!persistent) {
            //Dismiss intent
            Intent dismissIntent = new Intent(context, CalendarWidgetProvider.class);
            dismissIntent.setAction(CalendarWidgetProvider.ACTION_NOTIFICATION_DISMISSED);
            // The dismiss broadcast carries the same notification event id that notify checks
            // against the dismissed list, plus the widget id.
            dismissIntent.putExtra("eventId", Utility.getNotificationEventId(event));
            dismissIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

            // A random request code in 0 to 49999 keeps dismiss PendingIntents apart, and
            // FLAG_ONE_SHOT lets each fire once.
            int intentId = (int) (Math.random() * 50000);
            onNotificationDismiss = PendingIntent.getBroadcast(context, intentId, dismissIntent, PendingIntent.FLAG_ONE_SHOT);
        }

        cal.setTime(event.getBegin());
        // Adding one millisecond keeps an event that begins exactly now on the upcoming branch.
        cal.add(java.util.Calendar.MILLISECOND, 1);
        Date now = new Date();
        Date eventStartsInMillis = cal.getTime();

        // event starts in x minutes
        if (Utility.getDateDiff(now, eventStartsInMillis, TimeUnit.MILLISECONDS) >= 0) {

            long timeSpanInMilliseconds;
            timeSpanInMilliseconds = Utility.getDateDiff(now, Utility.clearSeconds(event.getBegin()), TimeUnit.MILLISECONDS);

            String title = context.getString(R.string.general_in) + " " + Utility.millisToNextEvent(context, timeSpanInMilliseconds) + ": " + event.getTitle();

            // Duration runs from the second-cleared begin to the end; the location, when present,
            // follows after a bullet separator.
            timeSpanInMilliseconds = Utility.getDateDiff(Utility.clearSeconds(event.getBegin()), event.getEnd(), TimeUnit.MILLISECONDS);
            String description = context.getString(R.string.duration) + ": " + Utility.millisToNextEvent(context, timeSpanInMilliseconds, false, true);

            String location = event.getLocation();
            if (location != null && !location.isEmpty()) description += "   •   " + location;

            String[] text = new String[]{title, description};
            Utility.showNotification(context,
                    text[0],
                    text[1],
                    onNotificationTap, onNotificationDismiss, appWidgetId, id);
        }

        // event is running atm
        else {

            // Running event: remaining time is measured to the second-cleared end plus one
            // millisecond, and elapsed time from the second-cleared begin to now.
            cal.setTime(Utility.clearSeconds(event.getEnd()));
            cal.add(java.util.Calendar.MILLISECOND, 1);
            long timeSpanInMilliseconds = Utility.getDateDiff(now, cal.getTime(), TimeUnit.MILLISECONDS);
            String remainingTimeString = Utility.millisToNextEvent(context, timeSpanInMilliseconds, true, true);

            timeSpanInMilliseconds = Utility.getDateDiff(Utility.clearSeconds(event.getBegin()), now, TimeUnit.MILLISECONDS);
            String elapsedTimeString = Utility.millisToNextEvent(context, timeSpanInMilliseconds, false);

            String title = context.getString(R.string.remaining_time, remainingTimeString);
            String description = event.getLocation();
            // The remaining-time line becomes the text, with the location appended when present,
            // and the title is replaced by the elapsed-time line.
            if (description != null && !description.isEmpty()) description = title + "   •   " + description;
            else description = title;
            title = context.getString(R.string.general_since) + " " + elapsedTimeString + ": " + event.getTitle();

            Utility.showNotification(context,
                    title,
                    description,
                    onNotificationTap, onNotificationDismiss, appWidgetId, id);
        }

        return true;
    }
}
