/*
 * Checks event reminders of a placed widget. The test inserts a calendar with an event ten minutes
 * ahead and one tomorrow at 10:00, places a widget, and changes the reminder minutes through
 * setReminderMinutes, which saves the setting, drops the settings cache and broadcasts a widget
 * update. It then reads the posted notifications, sends the heartbeat to CalendarWidgetProvider,
 * dismisses the reminder through its delete intent, adds another event and finally sets the
 * minutes to "-1". Each step idles before asserting, because the app's updates arrive through
 * broadcasts.
 */
package de.welnenor.android.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.service.notification.StatusBarNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.concurrent.TimeUnit;

import de.welnenor.android.calendar.core.services.api26.HeartbeatService;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.utility.Utility;
import de.welnenor.android.calendar.stubs.device.DeviceData;
import de.welnenor.android.calendar.testing.HomeScreen;

/**
 * Event reminders of a placed widget: chosen minutes before an event a notification opens the
 * event; once dismissed it is not posted again; switched off, none is posted.
 */
@RunWith(RobolectricTestRunner.class)
public class EventReminderTest {
    private Application app;
    private NotificationManager notificationManager;

    @Before
    public void setUp() {
        app = HomeScreen.setUpDevice();
        // The notification manager is kept for the whole test; every assertion reads its active
        // notifications.
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void reminderIsPostedOpensTheEventAndAfterDismissalIsNotPostedAgain() throws Exception {
        long calendarId = DeviceData.insertCalendar(app.getContentResolver(), "Work", 0xFF3F51B5);
        long now = System.currentTimeMillis();
        // Starts in 10 minutes, inside the 15-minute window set below, while "Tomorrow" lies far
        // outside it, so exactly one reminder is expected.
        long soonId = DeviceData.insertEvent(app.getContentResolver(), calendarId, "Soon", now + TimeUnit.MINUTES.toMillis(10), now + TimeUnit.MINUTES.toMillis(40), "Room 1");
        long tomorrow = LocalDate.now().plusDays(1).atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        DeviceData.insertEvent(app.getContentResolver(), calendarId, "Tomorrow", tomorrow, tomorrow + TimeUnit.HOURS.toMillis(1), null);
        int appWidgetId = HomeScreen.placeWidget();
        assertEquals("reminders are off at first", 0, notificationManager.getActiveNotifications().length);

        setReminderMinutes(appWidgetId, "15");
        StatusBarNotification[] posted = notificationManager.getActiveNotifications();
        assertEquals("only the event within 15 minutes", 1, posted.length);
        // The reminder is posted with the widget's id as its notification id.
        assertEquals(appWidgetId, posted[0].getId());
        Notification reminder = posted[0].getNotification();
        String title = reminder.extras.getString(Notification.EXTRA_TITLE);
        // The title is general_in, a space, the time left, then ": Soon"; only its two ends are
        // checked because the time text depends on the minutes left.
        assertTrue(title, title.startsWith(app.getString(R.string.general_in) + " ") && title.endsWith(": Soon"));
        assertTrue(reminder.extras.getString(Notification.EXTRA_TEXT).contains("Room 1"));
        NotificationChannel channel = notificationManager.getNotificationChannel(reminder.getChannelId());
        assertEquals(app.getString(R.string.notification_channel_event_notifications), channel.getName().toString());
        // The content intent's saved intent views the event's own URI, built from the id the
        // insert returned.
        Intent open = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, soonId), open.getData());

        // the heartbeat keeps the one reminder
        heartbeat();
        assertEquals(1, notificationManager.getActiveNotifications().length);

        // swiped away: the system removes it and sends its delete intent
        notificationManager.cancel(posted[0].getTag(), posted[0].getId());
        reminder.deleteIntent.send();
        HomeScreen.idle();
        // The heartbeat and a full widget update both run after the dismissal, so neither path may
        // post the reminder again.
        heartbeat();
        CalendarWidgetProvider.update(app, appWidgetId);
        HomeScreen.idle();
        assertEquals("a dismissed reminder is not posted again", 0, notificationManager.getActiveNotifications().length);

        // a new event within the minutes is reminded of, until reminders are switched off
        DeviceData.insertEvent(app.getContentResolver(), calendarId, "Call", now + TimeUnit.MINUTES.toMillis(5), now + TimeUnit.MINUTES.toMillis(15), null);
        HomeScreen.idle();
        assertEquals(1, notificationManager.getActiveNotifications().length);
        // "-1" switches reminders off, and the reminder just posted must go with it.
        setReminderMinutes(appWidgetId, "-1");
        assertEquals(0, notificationManager.getActiveNotifications().length);
    }

    /** Saves the minutes under the key that the notification settings save, and leaves the settings. */
    private void setReminderMinutes(int appWidgetId, String minutes) {
        SettingsManager.getInstance().save(app, appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowNotifications, minutes));
        // The settings cache is dropped so that the update reads the minutes just saved.
        SettingsManager.getInstance().clearSettingsCache();
        Utility.broadcastUpdateWidget(app, appWidgetId);
        HomeScreen.idle();
    }

    private void heartbeat() {
        // The intent targets CalendarWidgetProvider by class, so the heartbeat action reaches it
        // directly.
        app.sendBroadcast(new Intent(HeartbeatService.ACTION_HEARTBEAT).setClass(app, CalendarWidgetProvider.class));
        HomeScreen.idle();
    }
}
