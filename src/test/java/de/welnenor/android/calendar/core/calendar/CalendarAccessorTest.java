/*
 * Each test starts from a simulated home screen with a pro purchase, a midday clock, two calendars
 * and six events, then limits the widget to the Work calendar. Tests change widget settings one at
 * a time through HomeScreen and read the rendered rows back. Each expected row lists the texts of
 * one widget row separated by " | ", with the day caption only on the first row of a day. The
 * default time zone that setMiddayClock changed is put back after every test.
 */
package de.welnenor.android.calendar.core.calendar;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Color;
import android.provider.CalendarContract;

import com.android.billingclient.api.BillingClient;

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

import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.core.purchase.InAppProduct;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.utility.Utility;
import de.welnenor.android.calendar.stubs.device.DeviceData;
import de.welnenor.android.calendar.stubs.device.EventsFile;
import de.welnenor.android.calendar.testing.HomeScreen;

/**
 * The rules by which the events of the calendar provider become the widget's rows: day captions
 * and split multi-day events, the event filter, the title transformer, the time frame and the
 * maximum number of events, and the rows of days without events.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarAccessorTest {
    /**
     * Holds the zone returned by setMiddayClock, which restoreZone sets back as the default after
     * each test.
     */
    private TimeZone zone;
    private Application app;
    private int widget;

    @Before
    public void placeProWidget() throws Exception {
        app = HomeScreen.setUpDevice();
        HomeScreen.changelogSeen();
        zone = HomeScreen.setMiddayClock();
        // Registers the pro purchase with the test billing client before the widget is placed.
        BillingClient.addPurchaseForTests(app, InAppProduct.CalendarWidgetPro.getType(), InAppProduct.CalendarWidgetPro.getSku());
        // Only the Work calendar's id is kept; it becomes the widget's single source calendar
        // below.
        long work = DeviceData.insertCalendar(app.getContentResolver(), "Work", Color.BLUE);
        DeviceData.insertCalendar(app.getContentResolver(), "Private", Color.RED);
        // Fields per line are title, begin, end, all-day flag, calendar, colour and location, and
        // the last two are left empty here. Conference spans two days and Night train runs past
        // midnight, which gives the two multi-day cases.
        EventsFile.load(app.getContentResolver(), new StringReader(
                "Dinner, today 18:00, today 19:00, false, Work, ,\n"
                        + "Standup, today+1 09:00, today+1 09:15, false, Work, ,\n"
                        + "Conference, today+1, today+2, true, Work, ,\n"
                        + "Review, today+2 14:00, today+2 15:00, false, Work, ,\n"
                        + "Night train, today+2 22:00, today+3 06:30, false, Work, ,\n"
                        + "Dentist, today+2 16:00, today+2 16:45, false, Private, ,\n"));
        widget = HomeScreen.placeWidget();
        // With only Work selected, Dentist in Private never shows in any test.
        HomeScreen.changeSetting(widget, Settings.SourceCalendars, Utility.setToString(Collections.singleton(String.valueOf(work))));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void multiDayEventsAreSplitIntoTheirDaysWhereSet() throws Exception {
        // Without splitting, a multi-day event is a single row under its first day, with the date
        // range appended for the all-day Conference, and Night train keeps both times on the day
        // it starts.
        assertEquals(Arrays.asList(
                "TODAY | Dinner | 6:00 PM - 7:00 PM",
                "TMRW | Conference | All day   •   " + HomeScreen.day(1, "EEE, MMM d") + " - " + HomeScreen.day(2, "EEE, MMM d"),
                "Standup | 9:00 AM - 9:15 AM",
                caption(2) + " | Review | 2:00 PM - 3:00 PM",
                "Night train | 10:00 PM - 6:30 AM"), HomeScreen.eventRows(widget));

        // Split parts are counted as (n/total) and reappear under each further day; a timed part
        // that runs past midnight shows an arrow in place of its end or start.
        HomeScreen.changeSetting(widget, Settings.SplitMultiDayEvents, "true");
        assertEquals(Arrays.asList(
                "TODAY | Dinner | 6:00 PM - 7:00 PM",
                "TMRW | Conference (1/2) | All day",
                "Standup | 9:00 AM - 9:15 AM",
                caption(2) + " | Conference (2/2) | All day",
                "Review | 2:00 PM - 3:00 PM",
                "Night train (1/2) | 10:00 PM ⇢",
                caption(3) + " | Night train (2/2) | ⇢ 6:30 AM"), HomeScreen.eventRows(widget));

        HomeScreen.changeSetting(widget, Settings.HideMultiDayEventCounter, "true");
        // Index 6 is the last of the seven split rows; only the counter is gone.
        assertEquals(caption(3) + " | Night train | ⇢ 6:30 AM", HomeScreen.eventRows(widget).get(6));
    }

    @Test
    public void theFilterLeavesOutMatchingTitlesExceptWhileNavigating() throws Exception {
        HomeScreen.changeSetting(widget, Settings.EventFilterEnabled, "true");
        // one keyword a line, case does not matter; exact keywords must match the whole title
        HomeScreen.changeSetting(widget, Settings.EventFilterContains, "STAND\ntrain");
        // The contains keywords match parts of titles regardless of case. "conf" is only part of
        // "Conference", so it removes nothing, while "review" removes "Review".
        HomeScreen.changeSetting(widget, Settings.EventFilterExactMatch, "review\nconf");
        assertEquals(Arrays.asList(
                "TODAY | Dinner | 6:00 PM - 7:00 PM",
                "TMRW | Conference | All day   •   " + HomeScreen.day(1, "EEE, MMM d") + " - " + HomeScreen.day(2, "EEE, MMM d")), HomeScreen.eventRows(widget));

        // With week navigation off, next_day shows tomorrow's events, and there the filter no
        // longer applies: Standup, filtered out above, is back.
        HomeScreen.changeSetting(widget, Settings.NavigationEnableWeekNavigation, "false");
        HomeScreen.click(widget, R.id.next_day);
        // The day view lists only tomorrow's part of Conference, counted as the first of two,
        // although splitting was not switched on in this test.
        assertEquals(Arrays.asList("Conference (1/2)", "Standup"), HomeScreen.titles(widget));
    }

    @Test
    public void theTransformerReplacesTextInTitles() throws Exception {
        HomeScreen.changeSetting(widget, Settings.EventTransformerEnable, "true");
        // as the settings screen stores them: pairs of lines, each pair after an empty line
        HomeScreen.changeSetting(widget, Settings.EventTransformerTitleReplace, "\n\nStandup\nDaily standup\n\ntrain\nbus");
        // Replacement also works inside a title, so "Night train" becomes "Night bus".
        assertEquals(Arrays.asList("Dinner", "Conference", "Daily standup", "Review", "Night bus"), HomeScreen.titles(widget));

        HomeScreen.changeSetting(widget, Settings.EventTransformerEnable, "false");
        // The replacement pairs stay stored; switching the transformer off is enough to restore
        // the original titles.
        assertEquals(Arrays.asList("Dinner", "Conference", "Standup", "Review", "Night train"), HomeScreen.titles(widget));
    }

    @Test
    public void theTimeframeAndTheMaximumLimitTheEvents() throws Exception {
        // A two-day frame covers today and tomorrow, so Review and Night train on the day after
        // are left out.
        HomeScreen.changeSetting(widget, Settings.RelevantTimeFrameInDays, "2");
        assertEquals(Arrays.asList("Dinner", "Conference", "Standup"), HomeScreen.titles(widget));

        HomeScreen.changeSetting(widget, Settings.RelevantTimeFrameInDays, "30");
        // With 30 days all five Work events fall in the frame, and the maximum keeps only the
        // first two in display order.
        HomeScreen.changeSetting(widget, Settings.MaxNumberOfEvents, "2");
        assertEquals(Arrays.asList("Dinner", "Conference"), HomeScreen.titles(widget));
    }

    @Test
    public void daysWithoutEventsAndAWidgetWithoutEvents() throws Exception {
        HomeScreen.changeSetting(widget, Settings.ShowAgendaDaysWithoutEvents, "true");
        HomeScreen.changeSetting(widget, Settings.RelevantTimeFrameInDays, "5");
        List<String> rows = HomeScreen.eventRows(widget);
        // Five days cover today to today+4: five event rows up to today+2 (Night train unsplit)
        // plus one placeholder row each for today+3 and today+4.
        assertEquals(7, rows.size());
        assertEquals(caption(3) + " | No events | All day", rows.get(5));
        assertEquals(caption(4) + " | No events | All day", rows.get(6));

        // Deletes every event in the provider, so no day has events any more.
        app.getContentResolver().delete(CalendarContract.Events.CONTENT_URI, null, null);
        HomeScreen.changeSetting(widget, Settings.ShowAgendaDaysWithoutEvents, "false");
        // An empty widget shows a single hint row.
        assertEquals(Collections.singletonList("No events"), HomeScreen.rowTexts(widget));

        HomeScreen.changeSetting(widget, Settings.HideNoEventsHint, "true");
        // With the hint hidden as well, the list has no rows at all.
        assertEquals(Collections.emptyList(), HomeScreen.rowTexts(widget));
    }

    /** The day caption of the agenda rows, e.g. "WED\nDEC 16". */
    private static String caption(int daysFromToday) {
        // Locale.US keeps the upper-casing independent of the device locale.
        return HomeScreen.day(daysFromToday, "EEE\nMMM d").toUpperCase(Locale.US);
    }
}
