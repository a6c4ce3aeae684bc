/*
 * Places one widget on a simulated device and checks, as plain text, the rows it draws. The setup
 * creates a Work and a Private calendar and loads six events dated relative to today, so the
 * expected captions hold on any run date. It then limits the widget to Work. Each test reads rows
 * through HomeScreen, changes settings with changeSetting, and compares the rows again.
 * setMiddayClock changes the default time zone, and the @After puts back the zone it returned, so
 * later tests start with the zone they had before.
 */
package de.welnenor.android.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Color;
import android.provider.CalendarContract;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.utility.Utility;
import de.welnenor.android.calendar.stubs.device.DeviceData;
import de.welnenor.android.calendar.stubs.device.EventsFile;
import de.welnenor.android.calendar.testing.HomeScreen;

/**
 * The placed widget shows the events of the calendars it selects from the device's calendar
 * provider, day by day, in the three display modes, and a hint when there are none.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetAgendaTest {
    /**
     * The zone returned by setMiddayClock; restoreZone makes it the default again after every
     * test.
     */
    private TimeZone zone;
    private Application app;
    /**
     * Id of the placed widget, used for every setting change and every read.
     */
    private int widget;

    @Before
    public void placeWidgetOverTwoCalendars() throws Exception {
        app = HomeScreen.setUpDevice();
        HomeScreen.changelogSeen();
        zone = HomeScreen.setMiddayClock();
        // Only Work's id is kept, because the source-calendar setting below names just that
        // calendar; Private exists so that its Dentist event is there to be left out.
        long work = DeviceData.insertCalendar(app.getContentResolver(), "Work", Color.BLUE);
        DeviceData.insertCalendar(app.getContentResolver(), "Private", Color.RED);
        // Each line gives title, start, end, all-day flag, calendar name, an empty sixth field and
        // a location. Times are written relative to today, so "today+2 14:00" is two days ahead in
        // the device's zone.
        EventsFile.load(app.getContentResolver(), new StringReader(
                "Dinner, today 18:00, today 19:00, false, Work, , Harbour\n"
                        + "Standup, today+1 09:00, today+1 09:15, false, Work, , Room 1\n"
                        + "Holiday, today+1, today+1, true, Work, ,\n"
                        + "Conference, today+1, today+2, true, Work, , City hall\n"
                        + "Review, today+2 14:00, today+2 15:00, false, Work, , Room 2\n"
                        + "Dentist, today+2 16:00, today+2 16:45, false, Private, ,\n"));
        widget = HomeScreen.placeWidget();
        // The setting is a string built from a set of calendar ids. With Work's id alone, Dentist
        // in Private never reaches the list.
        HomeScreen.changeSetting(widget, Settings.SourceCalendars, Utility.setToString(Collections.singleton(String.valueOf(work))));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void showsTheSelectedCalendarsEventsByDayThenTheHintWhenNoneAreLeft() throws Exception {
        // rowTexts also holds the first, non-event row, which is checked on its own; the row
        // itself is the failure message.
        List<String> rows = HomeScreen.rowTexts(widget);
        assertTrue(rows.get(0), rows.get(0).contains(" | Wk "));
        // A day caption prefixes only the first row of each day. Tomorrow's all-day Conference and
        // Holiday come before the timed Standup. Conference spans two days but appears once, under
        // TMRW, with its date range. Day two's caption is weekday and date on two lines,
        // upper-cased, while today and tomorrow use the fixed words.
        assertEquals(Arrays.asList(
                "TODAY | Dinner | 6:00 PM - 7:00 PM   •   Harbour",
                "TMRW | Conference | All day   •   " + HomeScreen.day(1, "EEE, MMM d") + " - " + HomeScreen.day(2, "EEE, MMM d") + "   •   City hall",
                "Holiday | All day",
                "Standup | 9:00 AM - 9:15 AM   •   Room 1",
                HomeScreen.day(2, "EEE\nMMM d").toUpperCase(Locale.US) + " | Review | 2:00 PM - 3:00 PM   •   Room 2"),
                HomeScreen.eventRows(widget));

        // A null selection deletes every event in the provider. The update broadcast and idle make
        // the widget redraw before it is read.
        app.getContentResolver().delete(CalendarContract.Events.CONTENT_URI, null, null);
        Utility.broadcastUpdateWidget(app, widget);
        HomeScreen.idle();
        // With no events left, the whole row list, including the first row, is just the hint.
        assertEquals(Collections.singletonList("No events"), HomeScreen.rowTexts(widget));
    }

    @Test
    public void theSimpleAndTheInlineDailyModeShowTheDaysTheirWay() throws Exception {
        // The two-day Conference shows this same range in both modes.
        String range = HomeScreen.day(1, "EEE, MMM d") + " - " + HomeScreen.day(2, "EEE, MMM d");
        // In "flat" mode there are no caption rows. A later day is named inside the row, as
        // "Tomorrow" or as a date for day two, and today's row carries only its time.
        HomeScreen.changeSetting(widget, Settings.ShowWeeks, "flat");
        assertEquals(Arrays.asList(
                "Dinner | 6:00 PM - 7:00 PM   •   Harbour",
                "Conference | Tomorrow   •   " + range + "   •   City hall",
                "Holiday | Tomorrow",
                "Standup | Tomorrow   •   9:00 AM - 9:15 AM   •   Room 1",
                "Review | " + HomeScreen.day(2, "EEE, MMM d") + "   •   2:00 PM - 3:00 PM   •   Room 2"), HomeScreen.eventRows(widget));

        // "days_inline" gives each day its own caption row: tomorrow spelled out, day two as full
        // weekday and month names.
        HomeScreen.changeSetting(widget, Settings.ShowWeeks, "days_inline");
        assertEquals(Arrays.asList(
                "TODAY",
                "Dinner | 6:00 PM - 7:00 PM   •   Harbour",
                "TOMORROW",
                "Conference | All day   •   " + range + "   •   City hall",
                "Holiday | All day",
                "Standup | 9:00 AM - 9:15 AM   •   Room 1",
                HomeScreen.day(2, "EEEE, MMMM d").toUpperCase(Locale.US),
                "Review | 2:00 PM - 3:00 PM   •   Room 2"), HomeScreen.eventRows(widget));
    }

    @Test
    public void theTimelineShowsTheTimedEventsOfTodayAndTomorrow() throws Exception {
        // The timeline shows bars only for timed events of today and tomorrow. Dinner and Standup
        // appear; all-day Conference and Holiday and day-two Review do not.
        HomeScreen.changeSetting(widget, Settings.TimelineEnabled, "true");
        ViewGroup bars = HomeScreen.render(widget).findViewById(R.id.event_container);
        assertEquals(Arrays.asList("Dinner", "Standup"), HomeScreen.visibleTexts(bars));
    }
}
