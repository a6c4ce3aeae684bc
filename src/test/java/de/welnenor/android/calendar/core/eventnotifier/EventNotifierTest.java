/*
 * Calls EventNotifier.notify directly with hand-built events and inspects the notifications the
 * shadow NotificationManager holds. All events are timed from the single now taken in setUp, so
 * their offsets in minutes decide whether they fall inside the 15 minutes set for the widget.
 * Reminders are posted with the widget id as notification id and a running index as tag, which
 * postedTitles uses to read them back in order.
 */
package de.welnenor.android.calendar.core.eventnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.WidgetInstanceSettings;
import de.welnenor.android.calendar.core.WidgetInstanceSettingsDefaultImpl;
import de.welnenor.android.calendar.core.events.CalendarEvent;
import de.welnenor.android.calendar.core.events.Event;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.testing.HomeScreen;

/**
 * Which of a widget's events EventNotifier reminds of: timed events within the minutes, in order,
 * each event once; a running event of persistent reminders stays.
 */
@RunWith(RobolectricTestRunner.class)
public class EventNotifierTest {
    private static final int WIDGET_ID = 42;
    private Application app;
    private NotificationManager notificationManager;
    private WidgetInstanceSettings settings;
    private long now;

    @Before
    public void setUp() {
        app = HomeScreen.setUpDevice();
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        settings = SettingsManager.getInstance().getOrCreateWidgetSettings(app, WIDGET_ID);
        // Reminds of events that begin within the next 15 minutes.
        settings.setShowNotificationsInMinutes(15);
        // Taken once so every event of a test shares one reference time; the few milliseconds
        // until notify runs stay well inside the gaps between the offsets.
        now = System.currentTimeMillis();
    }

    @Test
    public void remindsOfEachTimedEventWithinTheMinutesOnceAndInOrder() {
        // an all-day event and the second occurrence of an event already listed are passed over,
        // and the review after them is reminded of
        EventNotifier.notify(app, true, new Event[]{
                allDay(5, "Holiday"), event(7, "Standup", 5), event(7, "Standup", 12), event(8, "Review", 14)}, WIDGET_ID);
        assertEquals(List.of("Review", "Standup"), postedTitles());

        // the first event beyond the minutes ends the list
        EventNotifier.notify(app, true, new Event[]{
                event(7, "Standup", 5), event(8, "Review", 14), event(9, "Later", 20), event(10, "Lunch", 30)}, WIDGET_ID);
        assertEquals(List.of("Review", "Standup"), postedTitles());

        // off cancels them
        settings.setShowNotificationsInMinutes(-1);
        EventNotifier.notify(app, true, new Event[]{event(7, "Standup", 5)}, WIDGET_ID);
        assertEquals(0, notificationManager.getActiveNotifications().length);
    }

    @Test
    public void runningEventOfPersistentRemindersCantBeDismissed() {
        ((WidgetInstanceSettingsDefaultImpl) settings).setPersistentNotification(true);
        // Began five minutes ago and ends in 25, so the event is running.
        EventNotifier.notify(app, true, new Event[]{event(7, "Standup", -5)}, WIDGET_ID);
        Notification running = notificationManager.getActiveNotifications()[0].getNotification();
        // A running event's title starts with the "since" text and a space.
        assertTrue(running.extras.getString(Notification.EXTRA_TITLE).startsWith(app.getString(R.string.general_since) + " "));
        assertNull(running.deleteIntent);
        // Tests the ongoing bit in the flags; with persistence on, the reminder has no delete
        // intent and cannot be swiped away.
        assertTrue((running.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        ((WidgetInstanceSettingsDefaultImpl) settings).setPersistentNotification(false);
        EventNotifier.notify(app, true, new Event[]{event(7, "Standup", -5)}, WIDGET_ID);
        running = notificationManager.getActiveNotifications()[0].getNotification();
        // Without persistence, the same running reminder has a delete intent and is not ongoing.
        assertTrue(running.deleteIntent != null && (running.flags & Notification.FLAG_ONGOING_EVENT) == 0);
    }

    /** The event titles of the posted reminders by their tag "0", "1", ... */
    private List<String> postedTitles() {
        List<String> titles = new ArrayList<>();
        // Tags 0 to 10 only; a reminder with any other tag is not collected, and the size check
        // below then fails.
        for (int tag = 0; tag <= 10; tag++) {
            for (StatusBarNotification posted : notificationManager.getActiveNotifications()) {
                if (String.valueOf(tag).equals(posted.getTag()) && posted.getId() == WIDGET_ID) {
                    String title = posted.getNotification().extras.getString(Notification.EXTRA_TITLE);
                    // Keeps the text after the last ": ", which drops any prefix before the event
                    // title.
                    titles.add(title.substring(title.lastIndexOf(": ") + 2));
                }
            }
        }
        // Makes sure no posted notification had another tag or id.
        assertEquals(titles.size(), notificationManager.getActiveNotifications().length);
        return titles;
    }

    private CalendarEvent event(int id, String title, int inMinutes) {
        long begin = now + TimeUnit.MINUTES.toMillis(inMinutes);
        // A 30-minute timed event; the id is what notify compares to skip duplicates.
        return new CalendarEvent(id, new Date(begin), new Date(begin + TimeUnit.MINUTES.toMillis(30)), title, "", false, 0xFF3F51B5);
    }

    private CalendarEvent allDay(int id, String title) {
        Date today = de.welnenor.android.calendar.core.utility.Utility.getTodayDateWithNoTimeElapsed();
        // All-day from midnight today, one day long.
        return new CalendarEvent(id, today, new Date(today.getTime() + TimeUnit.DAYS.toMillis(1)), title, "", true, 0xFF3F51B5);
    }
}
