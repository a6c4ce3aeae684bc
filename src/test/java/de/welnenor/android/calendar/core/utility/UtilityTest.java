/*
 * Runs Utility's date and colour rules in a fixed zone five hours east of UTC. In that zone, the
 * UTC midnights the calendar provider uses for all-day events fall at 05:00 local, so any mix-up
 * of zones shows. The format that parses inputs and prints results follows the same zone, so
 * expected strings read as local wall time. The previous default zone is saved before each test
 * and restored after it, because TimeZone.setDefault changes it for the whole JVM.
 */
package de.welnenor.android.calendar.core.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import de.welnenor.android.calendar.core.events.CalendarEvent;
import de.welnenor.android.calendar.core.events.Event;
import de.welnenor.android.calendar.core.events.SplitCalendarEventFirstPart;
import de.welnenor.android.calendar.core.events.SplitCalendarEventLastPart;

/**
 * The rules of Utility that the widget's rows rest on: all-day events of the calendar provider,
 * multi-day events split into days and weeks, and the colour alpha arithmetic.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilityTest {
    /**
     * The millisecond pattern lets end-of-day values print as 23:59:59.999, visibly different from
     * the next midnight.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT);
    private TimeZone zone;

    @Before
    public void useZoneEastOfUtc() {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        // Set after the default changes, so parsing and formatting both use the east-of-UTC zone.
        format.setTimeZone(TimeZone.getDefault());
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void allDayEventsOfTheProviderCoverTheirLocalDays() throws Exception {
        // the provider keeps an all-day event over the 15th and 16th from midnight UTC of the
        // first day to midnight UTC after the last one
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // From UTC midnight of the first day to UTC midnight after the last, which is 05:00 to
        // 05:00 in the local zone.
        CalendarEvent event = new CalendarEvent(1, utc.parse("2026-12-15 00:00"), utc.parse("2026-12-17 00:00"), "Conference", "", true, Color.BLUE);
        // Returns true when the reference time lies within the event's days, and rewrites begin
        // and end in place to local midnight and the last millisecond of the last day.
        assertTrue(Utility.adjustTimeFromAllDayEventDependentOnTimezone(event, date("2026-12-16 12:00:00.000")));
        assertEquals("2026-12-15 00:00:00.000", format.format(event.getBegin()));
        assertEquals("2026-12-16 23:59:59.999", format.format(event.getEnd()));
        assertTrue(Utility.isMultiDayEvent(event));
        assertEquals(2, Utility.splitEventInMultipleEvents(event, false, false).length);
        // A one-day event, with the reference at local midnight after its only day, falls outside
        // it and gives false.
        assertFalse(Utility.adjustTimeFromAllDayEventDependentOnTimezone(
                new CalendarEvent(2, utc.parse("2026-12-15 00:00"), utc.parse("2026-12-16 00:00"), "Holiday", "", true, 0), date("2026-12-16 00:00:00.000")));
    }

    @Test
    public void multiDayEventsAreSplitIntoDaysAndWeeks() throws Exception {
        // From 22:00 on a Sunday to 06:30 two days later, it touches three calendar days.
        CalendarEvent trip = new CalendarEvent(1, date("2026-12-13 22:00:00.000"), date("2026-12-15 06:30:00.000"), "Trip", "", false, Color.BLUE);
        CalendarEvent[] days = Utility.splitEventInMultipleEvents(trip, false, false);
        assertEquals(3, days.length);
        assertTrue(days[0] instanceof SplitCalendarEventFirstPart);
        assertTrue(days[2] instanceof SplitCalendarEventLastPart);
        // The part number and count are appended as "(i/n)" unless the last flag is true, which
        // keeps the plain title.
        assertEquals("Trip (1/3)", days[0].getTitle());
        // Each part ends at the day's last millisecond and the next starts at local midnight; the
        // first part keeps the real begin and the last part the real end.
        assertEquals("2026-12-13 22:00:00.000 - 2026-12-13 23:59:59.999", range(days[0]));
        assertEquals("2026-12-14 00:00:00.000 - 2026-12-14 23:59:59.999", range(days[1]));
        assertEquals("2026-12-15 00:00:00.000 - 2026-12-15 06:30:00.000", range(days[2]));
        assertEquals("Trip", Utility.splitEventInMultipleEvents(trip, false, true)[1].getTitle());
        // an end at midnight belongs to the day before: one day, nothing to split
        CalendarEvent evening = new CalendarEvent(2, date("2026-12-13 20:00:00.000"), date("2026-12-14 00:00:00.000"), "Evening", "", false, 0);
        // Yields an empty array rather than a single part.
        assertEquals(0, Utility.splitEventInMultipleEvents(evening, false, false).length);

        // Sunday the 13th and Monday the 14th are in two weeks that start on Monday
        assertEquals(2, Utility.getEventDurationInWeeks(trip.getBegin(), trip.getEnd(), Calendar.MONDAY));
        assertEquals(1, Utility.getEventDurationInWeeks(evening.getBegin(), evening.getEnd(), Calendar.MONDAY));
        // Dividers start at the Monday of the reference's week, so a Wednesday reference gives the
        // Monday two days earlier; each divider runs from Monday 00:00 to Sunday 23:59:59.999.
        List<Event> weeks = Utility.getWeekDividerEvents(Calendar.MONDAY, 2, date("2026-12-16 12:00:00.000"));
        assertEquals("2026-12-14 00:00:00.000 - 2026-12-20 23:59:59.999", range(weeks.get(0)));
        assertEquals("2026-12-21 00:00:00.000 - 2026-12-27 23:59:59.999", range(weeks.get(1)));
    }

    @Test
    public void colourAlphaArithmetic() {
        // Alpha is the top byte: 0x80 is 128.
        assertEquals(0x80, Utility.getAlpha(0x80112233));
        // removeAlpha forces the top byte to 0xFF and keeps the RGB bytes.
        assertEquals(0xFF112233, Utility.removeAlpha(0x40112233));
        // Only alpha 0 counts as transparent; alpha 1 already does not.
        assertTrue(Utility.isTransparent(0x00FFFFFF));
        assertFalse(Utility.isTransparent(0x01FFFFFF));
        assertEquals(0x80112233, Utility.applyAlphaOfSecondColor(0xFF112233, 0x80FFFFFF));
        // 0.5 times 255 is 127.5, which comes out as 0x80; an opacity above 1 comes out as full
        // 0xFF, even from alpha 0.
        assertEquals(0x80112233, Utility.applyOpacity(0xFF112233, 0.5f));
        assertEquals(0xFF112233, Utility.applyOpacity(0x00112233, 2f));
        // "50" is a percentage: half of 255 gives 0x80, and 0x80 reads back as 50.
        assertEquals(0x80112233, Utility.getColorWithNormalizedAlpha(0xFF112233, "50"));
        assertEquals(50, Utility.getNormalizedAlphaFromColor(0x80112233));
        // half transparent red over opaque blue
        assertEquals(Color.argb(255, 128, 0, 127), Utility.mergeColors(0x80FF0000, 0xFF0000FF));
        assertEquals(0xFF0000FF, Utility.mergeColors(0x00FF0000, 0xFF0000FF));
        // With 0.25, three quarters of the first colour and one quarter of the second: blue 255 ×
        // 0.75 ≈ 191 and red 255 × 0.25 ≈ 64.
        assertEquals(Color.argb(255, 64, 0, 191), Utility.mergeColors(0xFF0000FF, 0xFFFF0000, 0.25f));
        // Each RGB channel becomes 255 minus itself and alpha is kept, so 0x11 becomes 0xEE.
        assertEquals(0xFFEEDDCC, Utility.invertColor(0xFF112233));
    }

    private Date date(String text) throws Exception {
        return format.parse(text);
    }

    private String range(Event event) {
        return format.format(event.getBegin()) + " - " + format.format(event.getEnd());
    }
}
