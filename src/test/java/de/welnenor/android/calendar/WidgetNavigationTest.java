/*
 * Checks widget navigation by sending taps through HomeScreen.click and then reading either the
 * drawn views or the widget's WidgetInstanceSettings. The setup records the pro purchase, loads
 * events tomorrow, the day after, in three days and on the 11th of next month, and places one
 * widget. Month cells are found by index in the Constants id lists. All indices are anchored at
 * the cell that shows "1", found by firstOfMonth, so they hold for any month layout. The @After
 * puts back the time zone that setMiddayClock replaced.
 */
package de.welnenor.android.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

import de.welnenor.android.calendar.core.WidgetInstanceSettings;
import de.welnenor.android.calendar.core.purchase.InAppProduct;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.stubs.device.EventsFile;
import de.welnenor.android.calendar.testing.HomeScreen;

/**
 * Navigation of the placed widget through the taps that its views send to the provider: the month
 * calendar (marked days, today, week numbers, next and previous month, day selection, return to
 * today) and the next and previous day.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetNavigationTest {
    private TimeZone zone;
    private Application app;
    private int widget;

    @Before
    public void placeProWidget() throws Exception {
        app = HomeScreen.setUpDevice();
        HomeScreen.changelogSeen();
        zone = HomeScreen.setMiddayClock();
        // The pro product is recorded as bought for this app before any widget is placed.
        BillingClient.addPurchaseForTests(app, InAppProduct.CalendarWidgetPro.getType(), InAppProduct.CalendarWidgetPro.getSku());
        // Adding the month first and only then setting day 11 always lands in next month, even
        // from a 31st, because the add clamps the day before it is replaced.
        Calendar launch = Calendar.getInstance();
        launch.add(Calendar.MONTH, 1);
        launch.set(Calendar.DAY_OF_MONTH, 11);
        // %1$tF formats the one launch argument twice as year-month-day. Locale.ROOT keeps the
        // digits plain. Standup carries a colour in the sixth field.
        EventsFile.load(app.getContentResolver(), new StringReader(
                "Standup, today+1 09:00, today+1 09:15, false, Work, #3F51B5,\n"
                        + "Conference, today+1, today+2, true, Work, ,\n"
                        + "Gym, today+3 07:00, today+3 08:00, false, Work, ,\n"
                        + String.format(Locale.ROOT, "Launch, %1$tF 10:00, %1$tF 11:00, false, Work, ,\n", launch)));
        widget = HomeScreen.placeWidget();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void theMonthCalendarMarksDaysAndNavigatesByMonthAndDay() throws Exception {
        HomeScreen.changeSetting(widget, Settings.MonthCalendarShowMonthCalendar, "true");
        HomeScreen.changeSetting(widget, Settings.MonthCalendarShowWeekNumbers, "true");
        // days of the next month are marked too, for when tomorrow is in the next month
        HomeScreen.changeSetting(widget, Settings.MonthCalendarShowIndicatorsOfNeighborMonth, "true");
        // the filter leaves an event out of the list, and here keeps it in the month calendar
        HomeScreen.changeSetting(widget, Settings.EventFilterEnabled, "true");
        // The filter string is lower case but still drops "Gym", as the assertion below shows.
        HomeScreen.changeSetting(widget, Settings.EventFilterContains, "gym");
        HomeScreen.changeSetting(widget, Settings.EventFilterKeepInMonthCalendar, "true");
        // subList(0, 2) checks only the head: all-day Conference before timed Standup. Later
        // events may follow.
        assertEquals(Arrays.asList("Conference", "Standup"), HomeScreen.titles(widget).subList(0, 2));
        assertFalse(HomeScreen.titles(widget).contains("Gym"));
        View month = HomeScreen.render(widget);
        // monthName(0) is the current month in "MMMM yyyy" with US names.
        assertEquals(monthName(0), text(month, R.id.month_calendar_caption));
        // Cell index of today is the first-of-month cell plus day of month minus one. If "1" sits
        // in cell 3 and today is the 15th, today is cell 17.
        int today = firstOfMonth(month) + Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 1;
        // Tomorrow (Standup, Conference), the day after (Conference) and day three (Gym, kept by
        // the filter setting) get a dot. Day four has none, so its indicator is GONE. These cells
        // may fall in next month.
        assertEquals("•", text(month, Constants.CALENDAR_DATES_EVENT_INDICATOR.get(today + 1)));
        assertEquals("•", text(month, Constants.CALENDAR_DATES_EVENT_INDICATOR.get(today + 2)));
        assertEquals("•", text(month, Constants.CALENDAR_DATES_EVENT_INDICATOR.get(today + 3)));
        assertEquals(View.GONE, month.findViewById(Constants.CALENDAR_DATES_EVENT_INDICATOR.get(today + 4)).getVisibility());
        // Today's date text must carry exactly one underline span.
        Spanned todaysDate = (Spanned) ((TextView) month.findViewById(Constants.CALENDAR_DATES.get(today))).getText();
        assertEquals(1, todaysDate.getSpans(0, todaysDate.length(), UnderlineSpan.class).length);
        // Week numbers are counted with Monday as the first day. The row is today / 7, since each
        // row has seven cells: cell 17 is row 2.
        Calendar week = Calendar.getInstance();
        week.setFirstDayOfWeek(Calendar.MONDAY);
        assertEquals(String.valueOf(week.get(Calendar.WEEK_OF_YEAR)), text(month, Constants.CALENDAR_WEEK_NUMBERS_CLASSIC.get(today / 7)));

        // With the month calendar shown, the next arrow moves a whole month. The caption, the
        // month flag and the list all switch to next month, where Launch is the only event.
        HomeScreen.click(widget, R.id.next_day);
        month = HomeScreen.render(widget);
        assertEquals(monthName(1), text(month, R.id.month_calendar_caption));
        assertFalse(settings().isMonthCalendarInTodaysMonth());
        assertEquals(Collections.singletonList("Launch"), HomeScreen.titles(widget));

        // Launch is on the 11th, ten cells after the first.
        int launch = firstOfMonth(month) + 10;
        // The first tap only selects the day; the list stays on Launch.
        HomeScreen.click(widget, Constants.CALENDAR_DATES_CLICK_LAYER.get(launch));
        assertTrue(settings().hasSelectedDay());
        assertEquals(Collections.singletonList("Launch"), HomeScreen.titles(widget));
        // a second tap on the selected day opens the calendar app at that day
        HomeScreen.click(widget, Constants.CALENDAR_DATES_CLICK_LAYER.get(launch));
        // The second tap starts a view intent. The last path segment of its URI is the selected
        // day's epoch milliseconds.
        Intent calendarApp = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, calendarApp.getAction());
        assertEquals(settings().getSelectedDay().getTime(), Long.parseLong(calendarApp.getData().getLastPathSegment()));

        // Going back a month also clears the day selection.
        HomeScreen.click(widget, R.id.previous_day);
        assertEquals(monthName(0), text(HomeScreen.render(widget), R.id.month_calendar_caption));
        assertFalse(settings().hasSelectedDay());
        // The return button brings back today's month and the normal list head.
        HomeScreen.click(widget, R.id.returnButtonBackground);
        assertTrue(settings().isMonthCalendarInTodaysMonth());
        assertEquals(Arrays.asList("Conference", "Standup"), HomeScreen.titles(widget).subList(0, 2));
    }

    /** Two widgets show the same month: a day tapped in one is selected in that one only. */
    @Test
    public void aDayTappedInOneOfTwoMonthCalendarsIsSelectedInThatWidget() throws Exception {
        // Both widgets show the current month. Cell first + 10 is its 11th, tapped only in the
        // first widget.
        HomeScreen.changeSetting(widget, Settings.MonthCalendarShowMonthCalendar, "true");
        int other = HomeScreen.placeWidget();
        HomeScreen.changeSetting(other, Settings.MonthCalendarShowMonthCalendar, "true");
        HomeScreen.click(widget, Constants.CALENDAR_DATES_CLICK_LAYER.get(firstOfMonth(HomeScreen.render(widget)) + 10));
        assertTrue(settings().hasSelectedDay());
        // Settings are looked up per widget id, so the other widget must have no selection.
        assertFalse(SettingsManager.getInstance().getOrCreateWidgetSettings(app, other).hasSelectedDay());
    }

    @Test
    public void theArrowsMoveTheListByOneDay() throws Exception {
        // With week navigation off, each arrow tap moves the list by one day. The left date then
        // names tomorrow's weekday.
        HomeScreen.changeSetting(widget, Settings.NavigationEnableWeekNavigation, "false");
        HomeScreen.click(widget, R.id.next_day);
        assertTrue(text(HomeScreen.render(widget), R.id.date_left).contains(HomeScreen.day(1, "EEEE")));
        // When navigating, a multi-day event is labelled with its part, (1/2) on its first day and
        // (2/2) on its second. The plain list shows no label.
        assertEquals(Arrays.asList("Conference (1/2)", "Standup"), HomeScreen.titles(widget));
        HomeScreen.click(widget, R.id.next_day);
        assertEquals(Collections.singletonList("Conference (2/2)"), HomeScreen.titles(widget));
        // This arrow has its own view id, separate from the previous_day used with the month
        // calendar.
        HomeScreen.click(widget, R.id.navigation_previous_day);
        assertEquals(Arrays.asList("Conference (1/2)", "Standup"), HomeScreen.titles(widget));
        HomeScreen.click(widget, R.id.returnButtonBackground);
        // The return button ends navigation, and the list head is unlabelled again.
        assertFalse(settings().isNavigating());
        assertEquals(Arrays.asList("Conference", "Standup"), HomeScreen.titles(widget).subList(0, 2));
    }

    /**
     * Looked up on every call, so each assertion reads the state after the latest tap.
     */
    private WidgetInstanceSettings settings() {
        return SettingsManager.getInstance().getOrCreateWidgetSettings(app, widget);
    }

    /** The cell of the month's first day: the first cell that shows "1". */
    private static int firstOfMonth(View month) {
        // The scan takes the earliest cell whose text is exactly "1", so a later "1" of the
        // following month is never reached.
        for (int i = 0; i < Constants.CALENDAR_DATES.size(); i++) {
            if (text(month, Constants.CALENDAR_DATES.get(i)).equals("1")) {
                return i;
            }
        }
        // Reached only if no cell shows "1"; the test then fails.
        throw new AssertionError("no first day in the month calendar");
    }

    private static String text(View view, int id) {
        // The cast needs the id to name a TextView in the view tree.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String monthName(int monthsFromNow) {
        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, monthsFromNow);
        // Locale.US gives English month names whatever the JVM default. monthsFromNow 0 is the
        // current month, 1 the next.
        return new SimpleDateFormat("MMMM yyyy", Locale.US).format(month.getTime());
    }
}
