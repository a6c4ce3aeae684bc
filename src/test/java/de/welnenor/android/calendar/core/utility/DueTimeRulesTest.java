/*
 * Tests the Utility rules that decide when a widget must be redrawn and when its reminders are
 * due. The rules read widget settings kept by SettingsManager, and the alarms they schedule are
 * read back from Robolectric's AlarmManager shadow. Events are placed at fixed minute offsets from
 * a now taken once in setUp. setNextUpdateTime writes its result into the widget's settings and,
 * for a placed widget with nothing left today, schedules an RTC alarm at the next midnight aimed
 * at CalendarWidgetProvider; updateAlarms picks out those alarms by their action.
 */
package de.welnenor.android.calendar.core.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import de.welnenor.android.calendar.CalendarWidgetProvider;
import de.welnenor.android.calendar.core.WidgetInstanceSettingsDefaultImpl;
import de.welnenor.android.calendar.core.events.CalendarEvent;
import de.welnenor.android.calendar.core.events.Event;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.testing.HomeScreen;

/**
 * When a widget is due for a redraw and when its reminders are: setNextUpdateTime,
 * isUpdatedNeededForWidget, isUpdatedNeededForNotification and isEventHappeningWithinTheNextMinutes.
 */
@RunWith(RobolectricTestRunner.class)
public class DueTimeRulesTest {
    /**
     * Any id that is not a preview id; the widget does not have to be placed for its settings to
     * be created.
     */
    private static final int WIDGET_ID = 42;
    private Application app;
    private long now;

    @Before
    public void setUp() {
        app = HomeScreen.setUpDevice();
        // Taken once so that event offsets and the expected next minute all refer to the same
        // instant.
        now = System.currentTimeMillis();
    }

    @Test
    public void widgetIsDueEachMinuteWhileTodayHasTimedEventsElseAtMidnightByAnAlarm() {
        WidgetInstanceSettingsDefaultImpl settings = settings(WIDGET_ID);

        // a timed event today: the next full minute, the heartbeat's time; no alarm of its own
        settings.setEvents(new Event[]{event(-10, 30)});
        Utility.setNextUpdateTime(app, WIDGET_ID);
        // Rounds now down to a whole minute and adds one, so 10:15:42.300 gives 10:16:00.000; the
        // one-second tolerance covers the clock moving between setUp and the call.
        long nextMinute = (now / TimeUnit.MINUTES.toMillis(1) + 1) * TimeUnit.MINUTES.toMillis(1);
        assertTrue(Math.abs(settings.getNextUpdateTimestampInMillis() - nextMinute) < TimeUnit.SECONDS.toMillis(1));
        assertTrue(updateAlarms().isEmpty());
        assertFalse(Utility.isUpdatedNeededForWidget(settings));
        settings.setNextUpdateTimestampInMillis(System.currentTimeMillis() - 1);
        // The widget is due only once the stored time lies in the past, and one millisecond ago is
        // enough.
        assertTrue(Utility.isUpdatedNeededForWidget(settings));

        // only tomorrow's events: at midnight, with an alarm that updates this widget
        long tomorrowTen = LocalDate.now().plusDays(1).atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // Tomorrow from 10:00 for one hour, so nothing is left today.
        settings.setEvents(new Event[]{new CalendarEvent(8, new Date(tomorrowTen), new Date(tomorrowTen + TimeUnit.HOURS.toMillis(1)), "Review", "", false, 0)});
        Utility.setNextUpdateTime(app, WIDGET_ID);
        // The start of tomorrow in the default zone, compared to the millisecond because it is
        // computed and not read from the clock.
        long midnight = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertEquals(midnight, settings.getNextUpdateTimestampInMillis());
        assertFalse(Utility.isUpdatedNeededForWidget(settings));
        List<ShadowAlarmManager.ScheduledAlarm> alarms = updateAlarms();
        assertEquals(1, alarms.size());
        // RTC does not wake a sleeping device; the alarm is delivered when the device next wakes.
        assertEquals(AlarmManager.RTC, alarms.get(0).getType());
        assertEquals(midnight, alarms.get(0).getTriggerAtMs());
        // The PendingIntent's saved intent targets the provider with this widget's id, so only
        // this widget is asked to redraw.
        Intent update = shadowOf(alarms.get(0).operation).getSavedIntent();
        assertEquals(CalendarWidgetProvider.class.getName(), update.getComponent().getClassName());
        assertEquals(WIDGET_ID, update.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        // a preview gets its time but no alarm
        settings(Constants.PREVIEW_WIDGET_ID).setEvents(settings.getEvents());
        Utility.setNextUpdateTime(app, Constants.PREVIEW_WIDGET_ID);
        assertEquals(midnight, settings(Constants.PREVIEW_WIDGET_ID).getNextUpdateTimestampInMillis());
        // Still the single alarm of WIDGET_ID; the preview adds none.
        assertEquals(1, updateAlarms().size());
    }

    @Test
    public void remindersAreDueForTimedEventsWithinTheMinutesOrRunning() {
        // With a 15-minute window, an event 10 minutes ahead is due and one 20 minutes ahead is
        // not.
        assertTrue(Utility.isEventHappeningWithinTheNextMinutes(new Date(now + TimeUnit.MINUTES.toMillis(10)), 15));
        assertFalse(Utility.isEventHappeningWithinTheNextMinutes(new Date(now + TimeUnit.MINUTES.toMillis(20)), 15));
        assertTrue("begun", Utility.isEventHappeningWithinTheNextMinutes(new Date(now - TimeUnit.MINUTES.toMillis(5)), 15));
        // With zero minutes, only an event that has already begun counts: one minute ahead is
        // false, one second ago is true.
        assertFalse("at the start", Utility.isEventHappeningWithinTheNextMinutes(new Date(now + TimeUnit.MINUTES.toMillis(1)), 0));
        assertTrue("at the start", Utility.isEventHappeningWithinTheNextMinutes(new Date(now - 1000), 0));

        WidgetInstanceSettingsDefaultImpl settings = settings(WIDGET_ID);
        // Reminders come 15 minutes ahead; -1 turns them off further below.
        settings.setShowNotificationsInMinutes(15);
        Date today = Utility.getTodayDateWithNoTimeElapsed();
        CalendarEvent allDay = new CalendarEvent(5, today, new Date(today.getTime() + TimeUnit.DAYS.toMillis(1)), "Holiday", "", true, 0);
        settings.setEvents(new Event[]{allDay});
        assertFalse("all-day events get no reminder", Utility.isUpdatedNeededForNotification(settings));
        settings.setEvents(new Event[]{allDay, event(20, 30)});
        // The event 20 minutes ahead is beyond the 15-minute window, and the all-day event adds
        // nothing.
        assertFalse(Utility.isUpdatedNeededForNotification(settings));
        settings.setEvents(new Event[]{event(-40, 30)});
        // Began 40 minutes ago and lasted 30, so it ended 10 minutes ago.
        assertFalse("ended", Utility.isUpdatedNeededForNotification(settings));
        settings.setEvents(new Event[]{allDay, event(-5, 30)});
        // An event running for 5 minutes, or starting in 10, falls inside the window.
        assertTrue("running", Utility.isUpdatedNeededForNotification(settings));
        settings.setEvents(new Event[]{allDay, event(10, 30)});
        assertTrue(Utility.isUpdatedNeededForNotification(settings));
        settings.setShowNotificationsInMinutes(-1);
        assertFalse("off", Utility.isUpdatedNeededForNotification(settings));
    }

    private WidgetInstanceSettingsDefaultImpl settings(int appWidgetId) {
        // Utility finds the events by id alone, so the object returned here must be the one
        // SettingsManager keeps for that id; setters on it are what the rules read.
        return (WidgetInstanceSettingsDefaultImpl) SettingsManager.getInstance().getOrCreateWidgetSettings(app, appWidgetId);
    }

    /** A timed event that begins the minutes from now and lasts the duration. */
    private CalendarEvent event(int inMinutes, int durationMinutes) {
        long begin = now + TimeUnit.MINUTES.toMillis(inMinutes);
        // The other constructor arguments are fixed; only begin and end vary between events.
        return new CalendarEvent(7, new Date(begin), new Date(begin + TimeUnit.MINUTES.toMillis(durationMinutes)), "Standup", "", false, 0);
    }

    /** The alarms that ask the widget provider to redraw one widget. */
    private List<ShadowAlarmManager.ScheduledAlarm> updateAlarms() {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = new ArrayList<>();
        // Keeps only the alarms whose saved intent carries the WIDGET_UPDATE action, dropping
        // every other scheduled alarm.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if ("de.welnenor.android.calendar.core.WIDGET_UPDATE".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarms.add(alarm);
            }
        }
        return alarms;
    }
}
