/*
 * Checks how the widgets are kept current, by sending system broadcasts and firing the alarms that
 * Robolectric's shadow AlarmManager records. Each test sets up a device with one Work calendar.
 * Alarms are found by the action of the intent saved in their PendingIntent. Because of that, the
 * tests can tell apart the heartbeat, the reanimation and the widget-update alarm. The heartbeat
 * tests change the cached WidgetInstanceSettings and Event objects directly, so they control when
 * a widget is due without moving the clock.
 */
package de.welnenor.android.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.widget.RemoteViews;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import de.welnenor.android.calendar.core.WidgetInstanceSettings;
import de.welnenor.android.calendar.core.events.Event;
import de.welnenor.android.calendar.core.services.ReanimationService;
import de.welnenor.android.calendar.core.services.api26.HeartbeatService;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.utility.Utility;
import de.welnenor.android.calendar.stubs.device.DeviceData;
import de.welnenor.android.calendar.testing.HomeScreen;

/**
 * Keeping the widgets current: the system's broadcasts reach the manifest's receiver, the services
 * set their alarms and listeners, and the heartbeat, a clock change, a calendar change and the
 * screen redraw the widgets.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetRefreshTest {
    private Application app;
    /**
     * Its shadow lists and fires the scheduled alarms.
     */
    private AlarmManager alarmManager;
    /**
     * Calendar that receives the events inserted by the tests.
     */
    private long calendarId;

    @Before
    public void setUp() {
        app = HomeScreen.setUpDevice();
        alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The colour is an ARGB int with full alpha.
        calendarId = DeviceData.insertCalendar(app.getContentResolver(), "Work", 0xFF3F51B5);
    }

    @Test
    public void bootAndPackageReplacedStartTheAlarmsAndTheListeners() {
        HomeScreen.placeWidget();
        // Both actions run through the same checks. The services are stopped at the start of each
        // pass, so the second action also starts from nothing.
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            // after a restart nothing of the app runs
            Utility.stopServices(app);
            assertNull(alarm(HeartbeatService.ACTION_HEARTBEAT));
            assertNull(alarm(ReanimationService.ACTION_REANIMATE));
            assertTrue(shadowOf(app.getContentResolver()).getContentObservers(CalendarContract.Events.CONTENT_URI).isEmpty());

            app.sendBroadcast(new Intent(action));
            HomeScreen.idle();
            // The start is posted with a 300 ms delay. idle does not move the clock, but idleFor
            // does.
            assertNull("the services start 300 ms later", alarm(HeartbeatService.ACTION_HEARTBEAT));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

            // the heartbeat: one exact alarm just past the next full minute of the clock
            ShadowAlarmManager.ScheduledAlarm heartbeat = alarm(HeartbeatService.ACTION_HEARTBEAT);
            assertNotNull(action, heartbeat);
            assertEquals(AlarmManager.ELAPSED_REALTIME, heartbeat.getType());
            // The alarm is on elapsed time, but its moment is checked against the wall clock. It
            // fires in at most a minute plus 10 ms and lands within the first two seconds of a
            // minute. From 30.5 s into a minute it fires about 29.5 s later.
            long inMillis = heartbeat.getTriggerAtMs() - SystemClock.elapsedRealtime();
            assertTrue(inMillis > 0 && inMillis <= TimeUnit.MINUTES.toMillis(1) + 10);
            assertTrue((System.currentTimeMillis() + inMillis) % TimeUnit.MINUTES.toMillis(1) < TimeUnit.SECONDS.toMillis(2));
            // Interval 0 makes the heartbeat a one-shot alarm; later tests show it sets the next
            // one itself.
            assertEquals(0, heartbeat.getIntervalMs());
            // the reanimation: every ten minutes
            ShadowAlarmManager.ScheduledAlarm reanimation = alarm(ReanimationService.ACTION_REANIMATE);
            assertNotNull(action, reanimation);
            assertEquals(TimeUnit.MINUTES.toMillis(10), reanimation.getIntervalMs());
            // the listener observes the calendar and the contacts, and the screen
            assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(CalendarContract.Events.CONTENT_URI).size());
            assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(ContactsContract.Contacts.CONTENT_URI).size());
            assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_ON)));
            assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_USER_PRESENT)));
        }

        // the reanimation starts a heartbeat that was stopped
        HeartbeatService.getInstance(app).stop();
        assertNull(alarm(HeartbeatService.ACTION_HEARTBEAT));
        shadowOf(alarmManager).fireAlarm(alarm(ReanimationService.ACTION_REANIMATE));
        HomeScreen.idle();
        assertNotNull(alarm(HeartbeatService.ACTION_HEARTBEAT));
    }

    @Test
    public void timeAndTimeZoneChangesClearTheSettingsCacheAndRedraw() {
        // Review tomorrow at 10:00 gives the widget something to draw.
        long review = at(1, 10);
        DeviceData.insertEvent(app.getContentResolver(), calendarId, "Review", review, review + TimeUnit.HOURS.toMillis(1), null);
        int appWidgetId = HomeScreen.placeWidget();
        for (String action : new String[]{Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED}) {
            // Both objects are taken before the broadcast. assertNotSame compares identity, so the
            // test needs new objects after it, whatever their content.
            WidgetInstanceSettings cached = SettingsManager.getInstance().getOrCreateWidgetSettings(app, appWidgetId);
            RemoteViews drawn = HomeScreen.remoteViews(appWidgetId);
            app.sendBroadcast(new Intent(action));
            HomeScreen.idle();
            assertNotSame(action, cached, SettingsManager.getInstance().getOrCreateWidgetSettings(app, appWidgetId));
            assertNotSame(action, drawn, HomeScreen.remoteViews(appWidgetId));
        }
    }

    @Test
    public void heartbeatRedrawsTheWidgetsThatAreDueAndComesAgain() throws Exception {
        long now = System.currentTimeMillis();
        // Standup is running now: it started ten minutes ago and ends in twenty.
        DeviceData.insertEvent(app.getContentResolver(), calendarId, "Standup", now - TimeUnit.MINUTES.toMillis(10), now + TimeUnit.MINUTES.toMillis(20), null);
        long review = at(1, 10);
        DeviceData.insertEvent(app.getContentResolver(), calendarId, "Review", review, review + TimeUnit.HOURS.toMillis(1), null);
        int appWidgetId = HomeScreen.placeWidget();
        WidgetInstanceSettings settings = SettingsManager.getInstance().getOrCreateWidgetSettings(app, appWidgetId);

        // not due: the heartbeat leaves the widget as it is, and sets the next heartbeat
        long later = now + TimeUnit.HOURS.toMillis(1);
        // With the next update an hour away the widget is not due. An unchanged timestamp
        // afterwards shows no redraw took place.
        settings.setNextUpdateTimestampInMillis(later);
        fireHeartbeat();
        assertEquals(later, settings.getNextUpdateTimestampInMillis());
        assertTrue(String.join("\n", HomeScreen.rowTexts(appWidgetId)).contains("Standup"));
        assertNotNull(alarm(HeartbeatService.ACTION_HEARTBEAT));

        // the standup's end has passed: the heartbeat drops it and the widget waits for midnight
        for (Event event : settings.getEvents()) {
            if ("Standup".equals(event.getTitle())) {
                event.setEnd(new Date(now - TimeUnit.MINUTES.toMillis(2)));
            }
        }
        fireHeartbeat();
        assertFalse(String.join("\n", HomeScreen.rowTexts(appWidgetId)).contains("Standup"));
        assertTrue(String.join("\n", HomeScreen.rowTexts(appWidgetId)).contains("Review"));
        // at(1, 0) is the start of tomorrow. The next update is set to that moment, not to
        // Review's start, and it is also kept as an RTC alarm for the WIDGET_UPDATE action.
        long midnight = at(1, 0);
        assertEquals(midnight, settings.getNextUpdateTimestampInMillis());
        ShadowAlarmManager.ScheduledAlarm update = alarm("de.welnenor.android.calendar.core.WIDGET_UPDATE");
        assertEquals(midnight, update.getTriggerAtMs());
        assertEquals(AlarmManager.RTC, update.getType());
        assertNotNull(alarm(HeartbeatService.ACTION_HEARTBEAT));
    }

    @Test
    public void calendarChangeAndScreenOnRedraw() throws Exception {
        long review = at(1, 10);
        DeviceData.insertEvent(app.getContentResolver(), calendarId, "Review", review, review + TimeUnit.HOURS.toMillis(1), null);
        int appWidgetId = HomeScreen.placeWidget();

        // the provider tells its observers; the widget shows the new event
        long lunch = at(2, 12);
        DeviceData.insertEvent(app.getContentResolver(), calendarId, "Lunch", lunch, lunch + TimeUnit.HOURS.toMillis(1), null);
        HomeScreen.idle();
        assertTrue(HomeScreen.rowTexts(appWidgetId).toString(), String.join("\n", HomeScreen.rowTexts(appWidgetId)).contains("Lunch"));

        // screen off stops the heartbeat, screen on starts it again and redraws the widgets due
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        HomeScreen.idle();
        assertNull(alarm(HeartbeatService.ACTION_HEARTBEAT));
        WidgetInstanceSettings settings = SettingsManager.getInstance().getOrCreateWidgetSettings(app, appWidgetId);
        // A timestamp in the past makes the widget due. A future timestamp after screen-on shows
        // that it was redrawn and rescheduled.
        settings.setNextUpdateTimestampInMillis(System.currentTimeMillis() - 1);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        HomeScreen.idle();
        assertNotNull(alarm(HeartbeatService.ACTION_HEARTBEAT));
        assertTrue(settings.getNextUpdateTimestampInMillis() > System.currentTimeMillis());
    }

    private void fireHeartbeat() {
        // fireAlarm needs a non-null alarm, so the heartbeat must already be scheduled. idle then
        // runs the work that the alarm started.
        shadowOf(alarmManager).fireAlarm(alarm(HeartbeatService.ACTION_HEARTBEAT));
        HomeScreen.idle();
    }

    /**
     * Returns the first scheduled alarm whose saved intent has the action, or null, which the
     * tests use to check that an alarm is absent.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** days from today at the hour, in the device's time zone */
    private static long at(int days, int hour) {
        // Both LocalDate.now and the zone use the system default. at(1, 10) is tomorrow at 10:00
        // local time, and a time that a clock change skips is moved forward by atZone.
        return LocalDate.now().plusDays(days).atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }
}
