/*
 * Robolectric tests that store birthdays as contact events on a simulated device and read them
 * back through ContactEventsAccessor for timeframes of a given number of days. Each test inserts
 * contacts with birthday, then calls events(), which turns contact events on for one widget, sets
 * its timeframe and fetches the events. only() picks the single event with a given title and fails
 * on none or duplicates, while day() reduces an event's begin to a local date for comparing with
 * expected days.
 */
package de.welnenor.android.calendar.core.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.ContactsContract.CommonDataKinds.Event;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import de.welnenor.android.calendar.core.WidgetInstanceSettingsDefaultImpl;
import de.welnenor.android.calendar.core.events.ContactsEvent;
import de.welnenor.android.calendar.core.settings.CalendarSettingsGeneral;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.stubs.device.DeviceData;
import de.welnenor.android.calendar.testing.HomeScreen;

/** The days on which contact events fall in the widget's timeframe: this year or next, no year, leap day. */
@RunWith(RobolectricTestRunner.class)
public class ContactEventsAccessorTest {
    /**
     * Used for both the widget instance settings and the calendar settings, so the switch and the
     * timeframe set in events() apply to the same widget.
     */
    private static final int WIDGET_ID = 7;

    private Application app;

    @Before
    public void setUp() {
        app = HomeScreen.setUpDevice();
    }

    @Test
    public void aDatePastThisYearFallsNextYearWithTheAgeThen() {
        LocalDate today = LocalDate.now();
        LocalDate yesterday = today.minusDays(1);
        LocalDate tomorrow = today.plusDays(1);
        // withYear(1990) keeps month and day, so the two birthdays lie one day before and one day
        // after today's date. For example, if today is 2024-03-10, Past is stored as 1990-03-09.
        birthday("Past", yesterday.withYear(1990).toString());
        birthday("Soon", tomorrow.withYear(1990).toString());

        List<ContactsEvent> events = events(366);
        ContactsEvent past = only(events, "Birthday of Past");
        // Past has already gone by this year, so it is expected next year. In the example above
        // that is 2025-03-09, with age 2025 - 1990 = 35.
        assertEquals(yesterday.plusYears(1), day(past));
        assertEquals(yesterday.plusYears(1).getYear() - 1990, past.getAge());
        ContactsEvent soon = only(events, "Birthday of Soon");
        assertEquals(tomorrow, day(soon));
        assertEquals(tomorrow.getYear() - 1990, soon.getAge());

        // In a 30-day timeframe only Soon remains, because Past's next occurrence is nearly a year
        // away.
        assertEquals(1, events(30).size());
    }

    @Test
    public void theLastDayOfTheYearFallsThisYear() {
        birthday("Eve", "1990-12-31");

        List<LocalDate> days = new ArrayList<>();
        for (ContactsEvent event : events(366)) {
            days.add(day(event));
        }
        // Today can never be later than December 31, so this year's last day is always inside a
        // 366-day timeframe.
        assertTrue(days.toString(), days.contains(LocalDate.of(LocalDate.now().getYear(), 12, 31)));
    }

    @Test
    public void aDateWithoutYearShowsWithoutAge() {
        LocalDate nextWeek = LocalDate.now().plusDays(7);
        // substring(5) drops the "yyyy-" prefix, for example "2024-03-17" becomes "03-17", giving
        // the year-less form "--03-17".
        birthday("Noyear", "--" + nextWeek.toString().substring(5));

        ContactsEvent event = only(events(30), "Birthday of Noyear");
        assertEquals(nextWeek, day(event));
        assertFalse(event.isYearOfBirthAvailable());
        assertEquals(0, event.getAge());
        assertEquals("", event.getLocation());
    }

    @Test
    public void yearFirstDatesWithTwoDigitsOrDotsKeepTheirDay() {
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        String monthAndDay = tomorrow.toString().substring(5);
        // Gives, for example, "90-03-11". The test expects the right day but age 0, so a two-digit
        // year yields no age here.
        birthday("Short", "90-" + monthAndDay);
        // Gives, for example, "1990.03.11", with dots as separators. This form is expected to keep
        // both the day and the full age.
        birthday("Dotted", "1990." + monthAndDay.replace('-', '.'));

        List<ContactsEvent> events = events(30);
        ContactsEvent twoDigits = only(events, "Birthday of Short");
        assertEquals(tomorrow, day(twoDigits));
        assertEquals(0, twoDigits.getAge());
        ContactsEvent dotted = only(events, "Birthday of Dotted");
        assertEquals(tomorrow, day(dotted));
        assertEquals(tomorrow.getYear() - 1990, dotted.getAge());
    }

    @Test
    public void aLeapDayFallsOnMarchFirstInOtherYears() {
        birthday("Leap", "1992-02-29");

        List<LocalDate> days = new ArrayList<>();
        // 4 * 366 = 1464 days always spans at least four anniversaries and includes one leap year.
        for (ContactsEvent event : events(4 * 366)) {
            days.add(day(event));
        }
        // four years and more: one day each year, February 29 in the leap year among them
        assertTrue(days.toString(), days.size() >= 4 && days.stream().anyMatch(day -> day.getMonthValue() == 2));
        for (LocalDate day : days) {
            // Each occurrence must fall on February 29 in a leap year and on March 1 in any other
            // year.
            assertEquals(day.isLeapYear() ? LocalDate.of(day.getYear(), 2, 29) : LocalDate.of(day.getYear(), 3, 1), day);
        }
    }

    private void birthday(String name, String date) {
        long contact = DeviceData.insertContact(app.getContentResolver(), name, null);
        DeviceData.insertContactEvent(app.getContentResolver(), contact, Event.TYPE_BIRTHDAY, date, null);
    }

    /** The contact events of a widget with them switched on, for a timeframe of this many days from today. */
    private List<ContactsEvent> events(int days) {
        // The cast reaches setContactEventsEnabled on the default implementation, which the
        // accessor needs before it returns contact events.
        WidgetInstanceSettingsDefaultImpl widgetSettings = (WidgetInstanceSettingsDefaultImpl) SettingsManager.getInstance().getOrCreateWidgetSettings(app, WIDGET_ID);
        widgetSettings.setContactEventsEnabled(true);
        CalendarSettingsGeneral calendarSettings = new CalendarSettingsGeneral(app, WIDGET_ID);
        calendarSettings.setRelevantTimeFrame(days);
        return ContactEventsAccessor.getInstance(app).getEvents(calendarSettings);
    }

    private static ContactsEvent only(List<ContactsEvent> events, String title) {
        ContactsEvent found = null;
        for (ContactsEvent event : events) {
            if (event.getTitle().equals(title)) {
                // A second event with the same title fails the test, so a birthday counted twice
                // is caught.
                assertNull("one " + title, found);
                found = event;
            }
        }
        assertTrue(title + " in " + events, found != null);
        return found;
    }

    private static LocalDate day(ContactsEvent event) {
        // Begin is read in the system default zone, the same zone LocalDate.now() uses for the
        // expected days.
        return event.getBegin().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
