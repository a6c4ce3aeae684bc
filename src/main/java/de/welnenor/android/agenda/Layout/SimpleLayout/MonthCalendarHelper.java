/*
 * Builds the month-grid part of an app widget as RemoteViews and attaches it to the parent views'
 * month container. setupCalendar is the entry point: it hides the container, shows a placeholder
 * for preview ids, or renders. When rendering it either builds a new layout or draws straight into
 * the parent views for next-month events, and in some cases repaints only the previously and newly
 * selected cells. setup walks the 42-ish grid cells in date order, starting at
 * getFirstDateOfCalendar, and sets text, colors, click intents and event dots for each cell. One
 * mutable event list is shared across all cells and consumed from its front by getIndicators, so
 * cells must be visited in ascending date order.
 */
package de.welnenor.android.agenda.Layout.SimpleLayout;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import de.welnenor.android.agenda.CalendarAccessor;
import de.welnenor.android.agenda.CalendarActions;
import de.welnenor.android.agenda.CalendarWidgetProvider;
import de.welnenor.android.agenda.Constants;
import de.welnenor.android.agenda.Events.CalendarEvent;
import de.welnenor.android.agenda.Events.Event;
import de.welnenor.android.agenda.Events.NoEventsPlaceholderEvent;
import de.welnenor.android.agenda.ImageFactory;
import de.welnenor.android.agenda.R;
import de.welnenor.android.agenda.Settings.CalendarSettings;
import de.welnenor.android.agenda.Settings.CalendarSettingsGeneral;
import de.welnenor.android.agenda.Settings.CalendarSettingsMonthOverviewWithPastEvents;
import de.welnenor.android.agenda.Settings.CalendarSettingsOtherMonth;
import de.welnenor.android.agenda.Settings.GeneralLayoutElements;
import de.welnenor.android.agenda.Settings.MonthCalendarType;
import de.welnenor.android.agenda.SettingsManager;
import de.welnenor.android.agenda.SettingsManager.LayoutElementSettings;
import de.welnenor.android.agenda.Utility;
import de.welnenor.android.agenda.WidgetInstanceSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MonthCalendarHelper {

    /**
     * Host views of the whole widget; the month grid is added under R.id.month_container.
     */
    RemoteViews rvOfParent;
    /**
     * Views the cells are written to, assigned in setupCalendar either to rvOfParent or to a newly
     * inflated month layout; setup and the setup* helpers read it, so setupCalendar must run
     * first.
     */
    RemoteViews rv;
    Context context;
    WidgetInstanceSettings widgetSettings;
    /**
     * Compared against the preview constants: ids at or below PREVIEW_WIDGET_ID_RANGE get no click
     * intents, and the preview ids get a placeholder instead of a grid.
     */
    int appWidgetId;

    public MonthCalendarHelper(Context context, RemoteViews rvOfParent, int appWidgetId) {
        this.rvOfParent = rvOfParent;
        this.context = context;
        this.appWidgetId = appWidgetId;
        // Settings are fetched or created once here and then supply every color, size, flag and
        // the displayed month for all later calls.
        widgetSettings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId);
    }

    /**
     * Builds a calendar content URI of the form base/time/<millis> for the given date and attaches
     * an ACTION_VIEW activity intent for it to the clicked view.
     */
    private void addCalendarDayEvent(RemoteViews rv, int resId, Date date) {
        if (appWidgetId <= Constants.PREVIEW_WIDGET_ID_RANGE) return;

        Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
        builder.appendPath("time");
        ContentUris.appendId(builder, date.getTime());
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setData(builder.build());
        // The request code is the current time in seconds cast to int; FLAG_UPDATE_CURRENT makes a
        // matching existing PendingIntent take this intent's extras.
        PendingIntent pIntent = PendingIntent.getActivity(context, (int) (System.currentTimeMillis() / 1000l), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(resId, pIntent);
    }

    /**
     * Prepends a newline styled at font size 4 with empty BadgeNow settings, giving a small
     * vertical gap above the given text.
     */
    private SpannableString addSpace(SpannableString spannableString) {
        LayoutElementSettings spaceSettings = SettingsManager.getInstance().createEmptySettings(GeneralLayoutElements.BadgeNow);
        spaceSettings.setFontSize(4);
        SpannableString space = new SpannableString("\n");
        spaceSettings.apply(space);
        return new SpannableString(TextUtils.concat(space, spannableString));
    }

    /**
     * Sends a MONTH_CALENDAR_CALENDAR_DAY_CLICKED broadcast to CalendarWidgetProvider carrying the
     * widget id and the cell's date in millis.
     */
    private void calendarDayClicked(RemoteViews rv, int resId, long timemillis) {
        if (appWidgetId <= Constants.PREVIEW_WIDGET_ID_RANGE) return;
        Intent intent = new Intent(context, CalendarWidgetProvider.class);
        intent.setAction(CalendarActions.MONTH_CALENDAR_CALENDAR_DAY_CLICKED);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, this.appWidgetId);
        intent.putExtra(CalendarActions.MONTH_CALENDAR_CALENDAR_DAY_SELECTED_DAY, timemillis);
        // The truncated millis serve as request code, so cells with different dates get separate
        // PendingIntents; 42 days span about 3.6e9 ms, which is below 2^32, so no two grid days
        // truncate to the same int.
        PendingIntent pi = PendingIntent.getBroadcast(context, (int) timemillis, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(resId, pi);
    }

    /**
     * Chooses one of six layouts: grid shown or not, then Modern type or otherwise, and for Modern
     * only, a round or plain marker for today.
     */
    private static RemoteViews createRemoteView(Context c, WidgetInstanceSettings widgetSettings) {
        RemoteViews rv;
        if (widgetSettings.monthCalendarGridShow) {
            if (widgetSettings.monthCalendarType.equals(MonthCalendarType.Modern.toString())) {
                if (widgetSettings.monthCalendarRoundShapeForToday) {
                    rv = new RemoteViews(c.getPackageName(), R.layout.widget_month_border_round);
                } else {
                    rv = new RemoteViews(c.getPackageName(), R.layout.widget_month_border);
                }
            } else {
                rv = new RemoteViews(c.getPackageName(), R.layout.widget_month_border_classic);
            }
        } else {
            if (widgetSettings.monthCalendarType.equals(MonthCalendarType.Modern.toString())) {
                if (widgetSettings.monthCalendarRoundShapeForToday) {
                    rv = new RemoteViews(c.getPackageName(), R.layout.widget_month_round);
                } else {
                    rv = new RemoteViews(c.getPackageName(), R.layout.widget_month);
                }
            } else {
                rv = new RemoteViews(c.getPackageName(), R.layout.widget_month_classic);
            }
        }
        return rv;
    }

    private LayoutElementSettings getEmptySettings() {
        return SettingsManager.getInstance().createEmptySettings(GeneralLayoutElements.BadgeNow);
    }

    /**
     * Computes the date of the top-left grid cell, starting from
     * Utility.getFirstDateForCalendarView for the displayed month.
     */
    private Date getFirstDateOfCalendar() {
        Calendar temp = Calendar.getInstance();
        temp.setFirstDayOfWeek(widgetSettings.firstDayOfWeek);
        temp.setTime(widgetSettings.getMonthCalendarsCurrentMonth());
        temp.setTime(Utility.getFirstDateForCalendarView(
                widgetSettings.firstDayOfWeek,
                widgetSettings.getMonthCalendarsCurrentMonth()));

        // Only when that start date falls on the configured first weekday is the seven-day check
        // below made.
        if (temp.get(Calendar.DAY_OF_WEEK) == widgetSettings.firstDayOfWeek) {
            //the first date is on week-X? -> take the last week.
            Calendar firstDateOfWeek = Calendar.getInstance();
            temp.setFirstDayOfWeek(widgetSettings.firstDayOfWeek);
            firstDateOfWeek.setTime(temp.getTime());
            firstDateOfWeek.add(Calendar.DATE, 6);
            // If the start date and the date six days later are in the same month, the first row
            // would hold no days of the previous month, so the grid moves back one full week.
            if (temp.get(Calendar.MONTH) == firstDateOfWeek.get(Calendar.MONTH)) {
                // first date: example: 1.10. -> go back 1 week for big starting week -> 24.9.
                temp.add(Calendar.DATE, -7);

            }
        }
        return temp.getTime();
    }

    /**
     * <b>NOTE: This method modifies the passed list of events!</b>
     */
    private SpannableString getIndicators(ArrayList<Event> events, Date dateOfDay, boolean currentMonth) {
        // Indicator text starts at 75% of the day-number font size; the bullets added below use
        // the day font size plus 10 instead.
        LayoutElementSettings eventIndicatorSettings = getEmptySettings();
        eventIndicatorSettings.setFontSize(Math.round(widgetSettings.calendarDays.fontSize() * 0.75f));
        SpannableString result = new SpannableString("");
        eventIndicatorSettings.apply(result);
        // Holds source calendar colors already drawn for this day, so two events from calendars
        // with the same color yield a single dot.
        HashSet<Integer> addedColors = new HashSet<>();
        // The day is truncated to its start so the end-time comparison below measures against
        // midnight of that day.
        dateOfDay = Utility.getDateWithNoTimeElapsed(dateOfDay);
        eventIndicatorSettings.setScale(widgetSettings.calendarDays.scale());

        // The loop consumes events from the list head: non-CalendarEvents are dropped, events on
        // this day are drawn and removed, events that ended before this day are removed, and the
        // first event that ends at or after the day start but is not on this day stops the loop
        // and stays for later cells.
        while (events.size() > 0) {
            if (!(events.get(0) instanceof CalendarEvent)) {
                events.remove(0);
                continue;
            }

            // Only events reported as on this day produce a dot, and each is removed afterwards,
            // so a later cell never draws it again.
            if (Utility.eventIsToday(events.get(0), dateOfDay)) {
                final int sourceCalendarColor = events.get(0).getSourceCalendarColor();
                if (!addedColors.contains(sourceCalendarColor) && !(events.get(0) instanceof NoEventsPlaceholderEvent)) {
                    if (currentMonth) {
                        eventIndicatorSettings.setFontColor(sourceCalendarColor);
                    } else {
                        // Days outside the displayed month keep the calendar's color but take the
                        // alpha of the other-month font color, fading their dots like their
                        // numbers.
                        eventIndicatorSettings.setFontColor(Utility.applyAlphaOfSecondColor(
                                sourceCalendarColor,
                                widgetSettings.calendarDaysOtherMonth.fontColor()));
                    }
                    addedColors.add(sourceCalendarColor);
                    SpannableString ss = new SpannableString("\u2022");
                    eventIndicatorSettings.setFontSize(widgetSettings.calendarDays.fontSize() + 10);
                    eventIndicatorSettings.apply(ss);
                    result = new SpannableString(TextUtils.concat(result, ss));
                }
                events.remove(0);
            } else {
                // Because the loop stops here, events behind this one in the list are not checked
                // for the current day, which relies on the list being sorted by date.
                if(events.get(0).getEnd().getTime() >= dateOfDay.getTime()) {
                    //event ends later today or in the future -> keep it.
                    break;
                }
                events.remove(0);
            }
        }
        return result;
    }

    /**
     * Wraps the cell index in a LayoutInfo that maps it to row view ids and a week number.
     */
    private LayoutInfo getRow(int day) {
        return new LayoutInfo(day);
    }

    /**
     * Tells whether a date lies in a month before the displayed one: an earlier year always
     * counts, otherwise an earlier month counts only if the year is not later.
     */
    private boolean isPreviousMonth(Date date) {
        boolean result;
        Calendar calThis = Calendar.getInstance();
        Calendar calDate = Calendar.getInstance();
        calThis.setTime(widgetSettings.getMonthCalendarsCurrentMonth());
        calDate.setTime(date);

        // Year < current
        result = calDate.get(Calendar.YEAR) < calThis.get(Calendar.YEAR);
        // Example: with December 2023 displayed, 2 January 2024 has month 0 < 11, but year 2024 <=
        // 2023 fails, so it counts as a later month; with January 2024 displayed, 31 December 2023
        // counts as earlier because its year is smaller.
        if (!result) {
            // Year >= current && month < current
            result = calDate.get(Calendar.MONTH) < calThis.get(Calendar.MONTH)
                    && calDate.get(Calendar.YEAR) <= calThis.get(Calendar.YEAR);
        }
        return result;
    }

    /**
     * Broadcasts MONTH_CALENDAR_NEXT_MONTH for the widget, adding the clicked cell's date only
     * when a nonzero time is passed.
     */
    private void nextMonthClicked(RemoteViews rv, int resId, long timemillis) {
        if (appWidgetId <= Constants.PREVIEW_WIDGET_ID_RANGE) return;
        Intent intent = new Intent(context, CalendarWidgetProvider.class);
        intent.setAction(CalendarActions.MONTH_CALENDAR_NEXT_MONTH);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, this.appWidgetId);
        if (timemillis != 0) {
            intent.putExtra(CalendarActions.MONTH_CALENDAR_CALENDAR_DAY_SELECTED_DAY, timemillis);
        }
        // The request code is a random int from 0 to 499.
        PendingIntent pi = PendingIntent.getBroadcast(context, (int) (Math.random() * 500f), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(resId, pi);
    }

    /**
     * Mirror of nextMonthClicked with the MONTH_CALENDAR_PREVIOUS_MONTH action, used for cells
     * before the displayed month.
     */
    private void previousMonthClicked(RemoteViews rv, int resId, long timemillis) {
        if (appWidgetId <= Constants.PREVIEW_WIDGET_ID_RANGE) return;
        Intent intent = new Intent(context, CalendarWidgetProvider.class);
        intent.setAction(CalendarActions.MONTH_CALENDAR_PREVIOUS_MONTH);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, this.appWidgetId);
        if (timemillis != 0) {
            intent.putExtra(CalendarActions.MONTH_CALENDAR_CALENDAR_DAY_SELECTED_DAY, timemillis);
        }
        PendingIntent pi = PendingIntent.getBroadcast(context, (int) (Math.random() * 500f), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(resId, pi);
    }

    /**
     * Chooses the settings variant: one including past events when today's month is shown and past
     * indicators are wanted, one for any other month, and the general one otherwise.
     */
    private ArrayList<Event> readCalendarEventsForMonthOverview(Context c, int appWidgetId) {
        CalendarSettings settings;
        if (widgetSettings.isMonthCalendarInTodaysMonth() && widgetSettings.monthCalendarShowIndicatorsOfPastEvents) {
            settings = new CalendarSettingsMonthOverviewWithPastEvents(c, appWidgetId);
        } else if (!widgetSettings.isMonthCalendarInTodaysMonth()) {
            //we want other month than current -> we don't care about currently ongoing event etc.
            settings = new CalendarSettingsOtherMonth(c, appWidgetId);
        } else {
            settings = new CalendarSettingsGeneral(c, appWidgetId);
        }
        // Per-day presentation with multi-day events split, so each day gets its own entry that
        // getIndicators can match day by day.
        settings.setShowWeeks(CalendarSettingsGeneral.PresentationMode.DAYS);
        settings.setSplitMultiDayEvents(true);
        // The time frame is measured from today, not from the displayed month.
        Calendar ref = Calendar.getInstance();
        ref.setTime(new Date());
        //Calc number of days until end of month
        int lastDayOfMonth = ref.getActualMaximum(Calendar.DAY_OF_MONTH);
        int dayOfMonth = ref.get(Calendar.DAY_OF_MONTH);
        int daysForwardUntilEndOfMonth = lastDayOfMonth - dayOfMonth;
        settings.setMaxNumberOfEvents(99999);
        // Example: today is the 10th of a 30-day month, so 20 days remain and 20 + 21 = 41 days of
        // events are requested.
        settings.setRelevantTimeFrame(daysForwardUntilEndOfMonth + 21);

        CalendarAccessor ca = new CalendarAccessor(c);
        // The array is copied into a new ArrayList because getIndicators removes entries from the
        // list while the grid is drawn.
        ArrayList<Event> events = new ArrayList<>(Arrays.asList(ca.getEvents(settings)));
        return events;
    }

    /**
     * Renders every grid cell into rv.
     */
    private void setup() {
        ArrayList<Event> events = new ArrayList<>();

        // Preview widgets take their events from the settings instead of querying the calendar,
        // and a null array leaves the list empty.
        if (widgetSettings.getAppWidgetId() <= Constants.PREVIEW_WIDGET_ID_RANGE) {
            if (widgetSettings.getEvents() != null)
                events = new ArrayList<>(Arrays.asList(widgetSettings.getEvents()));
        } else {
            // For a subsequent day-change event no events are read; setupEventIndicators returns
            // early in that case, so the empty list is never consumed.
            if (!widgetSettings.monthCalendarIsSubsquentDayChangeEvent())
                events = readCalendarEventsForMonthOverview(context, appWidgetId);
        }

        // The month, and the week of year, of the displayed date decide which cells are in the
        // current month and which row is the selected week.
        Date date2Bshown = widgetSettings.getMonthCalendarsCurrentMonth();

        Calendar calenderOfActualMonth = Calendar.getInstance();
        calenderOfActualMonth.setFirstDayOfWeek(widgetSettings.firstDayOfWeek);
        calenderOfActualMonth.setTime(date2Bshown);
        int actualMonth = calenderOfActualMonth.get(Calendar.MONTH);
        int actualWeek = calenderOfActualMonth.get(Calendar.WEEK_OF_YEAR);

        // From here the same Calendar walks the grid from its first cell, advancing one day per
        // cell at the end of the loop.
        calenderOfActualMonth.setTime(getFirstDateOfCalendar());
        calenderOfActualMonth.setFirstDayOfWeek(widgetSettings.firstDayOfWeek);
        int firstWeek = calenderOfActualMonth.get(Calendar.WEEK_OF_YEAR);

        int separatorColor = widgetSettings.separatorColor;

        // The separator is made transparent (color 0) when the grid or list-item backgrounds are
        // drawn, and otherwise takes the configured separator color.
        if (widgetSettings.monthCalendarGridShow || (widgetSettings.listitemBackgroundEnabled && (!widgetSettings.timelineEnabled || widgetSettings.listitemHideWidgetBackground))) {
            rv.setInt(R.id.separator2, "setBackgroundColor", 0);
        } else {
            rv.setInt(R.id.separator2, "setBackgroundColor", separatorColor);
        }

        setupWeekNumbers(rv, firstWeek);

        // Row heights, weekday captions and border colors are set only on a fresh build;
        // next-month events draw into the parent views, which already carry them.
        if (!widgetSettings.isNextMonthEvent()) {
            setupRowSize(rv);
            setupWeekdaysCaption(rv);
            setupBorderColor(rv);
        }

        //Setup calendar days, background, event indicators
        final int size = Constants.CALENDAR_DATES.size();
        // Each index i addresses the i-th entries of the parallel CALENDAR_DATES* id lists, so
        // their order must match the grid order.
        for (int i = 0; i < size; ++i) {
            int clickerId = Constants.CALENDAR_DATES_CLICK_LAYER.get(i);
            // Weekend days are stored as strings of Calendar.DAY_OF_WEEK values, for example "1"
            // for Sunday and "7" for Saturday.
            boolean isWeekend = widgetSettings.monthCalendarDaysOfWeekend.contains(String.valueOf(calenderOfActualMonth.get(Calendar.DAY_OF_WEEK)));
            boolean currentMonth = calenderOfActualMonth.get(Calendar.MONTH) == actualMonth;
            boolean today = false;
            // The current week is highlighted only while today's month is shown, in the row
            // sharing the displayed date's week of year.
            boolean selectedWeek = widgetSettings.isMonthCalendarInTodaysMonth()
                    && calenderOfActualMonth.get(Calendar.WEEK_OF_YEAR) == actualWeek;

            today = widgetSettings.isMonthCalendarInTodaysMonth()
                    && Utility.datesAreOnSameDay(calenderOfActualMonth.getTime(), date2Bshown)
                    && calenderOfActualMonth.get(Calendar.MONTH) == actualMonth;

            // A selected day replaces the today marker, so the highlight moves to the tapped cell.
            if (widgetSettings.hasSelectedDay()) {
                today = Utility.datesAreOnSameDay(calenderOfActualMonth.getTime(), widgetSettings.monthCalendarSelectedDay);
            }

            // Current-month cells select a day; cells of neighbouring months switch to the
            // previous or next month, passing their date along.
            if (currentMonth) {
                calendarDayClicked(rv, clickerId, calenderOfActualMonth.getTime().getTime());
            } else {
                boolean isPrevious = isPreviousMonth(calenderOfActualMonth.getTime());
                long time = calenderOfActualMonth.getTime().getTime();
                if (isPrevious) {
                    previousMonthClicked(rv, clickerId, time);
                } else {
                    nextMonthClicked(rv, clickerId, time);
                }
            }

            setupCalendarDay(rv, today, currentMonth, isWeekend, String.valueOf(calenderOfActualMonth.get(Calendar.DAY_OF_MONTH)), i);
            setupDayBackground(rv, today, currentMonth, selectedWeek, isWeekend, i);
            setupEventIndicators(rv, events, currentMonth, calenderOfActualMonth.getTime(), i);
            // Advancing after every cell keeps cell i at grid start plus i days, which the index
            // arithmetic in setupCalendar relies on.
            calenderOfActualMonth.add(Calendar.DATE, 1);
        }
    }

    /**
     * Grid lines are the background colors of the border views, so nothing is set when the grid is
     * hidden.
     */
    private void setupBorderColor(RemoteViews rv) {
        if (!widgetSettings.monthCalendarGridShow) return;

        for (int resId : Constants.CALENDAR_DATES_BORDER) {
            rv.setInt(resId, "setBackgroundColor", widgetSettings.monthCalendarGridColor);
        }
    }

    /**
     * Styles the day number with the calendar-day font and typeface, adds bold, underline and size
     * from the today style for today's cell, then applies a weekend color if one is set.
     */
    private void setupCalendarDay(RemoteViews rv, boolean today, boolean currentMonth, boolean isWeekend, String day, int pos) {
        final int resIdCalenderDay = Constants.CALENDAR_DATES.get(pos);
        LayoutElementSettings indicatorSettings = getEmptySettings();
        SpannableString calendarDay = new SpannableString(day);

        indicatorSettings.setUnderlined(false);
        indicatorSettings.setBold(false);
        indicatorSettings.setFontSize(widgetSettings.calendarDays.fontSize());
        indicatorSettings.setTypeface(widgetSettings.calendarDays.typeface());


        if (today) {
            indicatorSettings.setBold(widgetSettings.todayDay.bold());
            indicatorSettings.setUnderlined(widgetSettings.todayDay.underlined());
            indicatorSettings.setFontSize(widgetSettings.todayDay.fontSize());
        }

        indicatorSettings.apply(calendarDay);


        // fontColor(false) returning null means no weekend color is configured; today's cell keeps
        // the color set in setupDayBackground.
        if (!today &&
                isWeekend &&
                widgetSettings.calendarDaysWeekend.fontColor(false) != null) {
            int weekendColor = widgetSettings.calendarDaysWeekend.fontColor();
            if (!currentMonth) {
                // As with event dots, a weekend day outside the month keeps its hue and takes the
                // other-month alpha.
                weekendColor = Utility.applyAlphaOfSecondColor(weekendColor, widgetSettings.calendarDaysOtherMonth.fontColor().intValue());
            }
            indicatorSettings.applyFontColor(calendarDay, weekendColor);
        }

        rv.setTextViewText(resIdCalenderDay, calendarDay);
    }

    /**
     * Sets the text color and the layered background color of one cell; each step merges a color
     * with the result so far, in the order weekend, current week, today.
     */
    private void setupDayBackground(RemoteViews rv, boolean today, boolean currentMonth, boolean selectedWeek, boolean isWeekend, int pos) {
        final int resIdCalenderDay = Constants.CALENDAR_DATES.get(pos);
        final int resIdCalenderDayBackground = Constants.CALENDAR_DATES_BACKGROUND.get(pos);

        int colorDateBg = 0;
        if (currentMonth) {
            if (today) {
                rv.setTextColor(resIdCalenderDay, widgetSettings.todayDay.fontColor());
                colorDateBg = widgetSettings.calendarDays.backgroundColor();
            } else {
                rv.setTextColor(resIdCalenderDay, widgetSettings.calendarDays.fontColor());
                colorDateBg = widgetSettings.calendarDays.backgroundColor();
            }

        } else {
            rv.setTextColor(resIdCalenderDay, widgetSettings.calendarDaysOtherMonth.fontColor());
            colorDateBg = widgetSettings.calendarDaysOtherMonth.backgroundColor();
        }

        if (isWeekend) {
            colorDateBg = Utility.mergeColors(widgetSettings.calendarDaysWeekend.backgroundColor(), colorDateBg);
        }

        if (selectedWeek) {
            colorDateBg = Utility.mergeColors(widgetSettings.colorOfCurrentWeek, colorDateBg);
        }

        // With the round shape, today's color is drawn as a dot image below instead of being
        // merged into the cell background.
        if (today && !widgetSettings.monthCalendarRoundShapeForToday) {
            colorDateBg = Utility.mergeColors(widgetSettings.todayDay.backgroundColor(), colorDateBg);
        }

        rv.setInt(resIdCalenderDayBackground, "setBackgroundColor", colorDateBg);

        // Example for round shape: a dot bitmap of size 50 in today's background color is set on
        // the background view and inset by two dp on every side.
        if (today) {
            if (widgetSettings.monthCalendarRoundShapeForToday) {
                Bitmap bm = ImageFactory.getInstance().getDotImage(context, 50,
                        widgetSettings.todayDay.backgroundColor());
                rv.setImageViewBitmap(resIdCalenderDayBackground, bm);
                rv.setViewPadding(resIdCalenderDayBackground,
                        widgetSettings.twoDP,
                        widgetSettings.twoDP,
                        widgetSettings.twoDP,
                        widgetSettings.twoDP);
            } else if(widgetSettings.listitemBackgroundEnabled && widgetSettings.listitemBorderRadius>0 && (!widgetSettings.monthCalendarGridShow || Utility.isTransparent(widgetSettings.monthCalendarGridColor))) {
                // rounded background replaces the plain background color
                rv.setInt(resIdCalenderDayBackground, "setBackgroundColor", 0);
                Utility.setBackgroundColor(rv, resIdCalenderDayBackground, colorDateBg, 3, false);
            }

        } else {
            // Other cells clear the image, so a dot drawn for a cell that was today or selected
            // earlier does not remain when the same views are drawn again.
            rv.setImageViewBitmap(resIdCalenderDayBackground, null);
        }
    }

    private void setupEventIndicators(RemoteViews rv, ArrayList<Event> events, boolean currentMonth, Date date, int pos) {
        // Indicators are pushed down by 40% of the row height; for example a row height of 50
        // gives a top padding of 20.
        final int moveUpForEvents = Math.round(widgetSettings.calendarRowHeight * 0.40f);
        final int resIdImagesForClassicType = Constants.CALENDAR_DATES_INDICATOR_CLASSIC.get(pos);
        final int resIdEventsIndicatorText = Constants.CALENDAR_DATES_EVENT_INDICATOR.get(pos);

        // Returning before getIndicators leaves the event list untouched for the day-change
        // repaint path.
        if (widgetSettings.monthCalendarIsSubsquentDayChangeEvent()) return;

        SpannableString eventsAsText = getIndicators(events, date, currentMonth);

        rv.setTextViewText(resIdEventsIndicatorText, eventsAsText);
        rv.setViewPadding(resIdEventsIndicatorText, 0, moveUpForEvents, 0, 0);

        // Indicators of neighbouring-month days show only when that option is on; otherwise both
        // the text dots and the classic image are hidden.
        if (eventsAsText.length() > 0 && (currentMonth || widgetSettings.monthCalendarShowIndicatorsOfNeighborMonth)) {
            rv.setInt(resIdEventsIndicatorText, "setVisibility", View.VISIBLE);
            rv.setInt(resIdImagesForClassicType, "setVisibility", View.VISIBLE);
            rv.setImageViewResource(resIdImagesForClassicType, R.drawable.classic_indicator);
            rv.setInt(resIdImagesForClassicType, "setColorFilter", widgetSettings.monthClassicEventIndicatorColorSolid);
            if (currentMonth) {
                rv.setInt(resIdImagesForClassicType, "setAlpha", widgetSettings.monthClassicEventIndicatorColorAlpha);
            } else {
                // Outside the displayed month the classic indicator takes the lower of its own
                // alpha and the other-month font alpha, so it never looks stronger than the faded
                // day numbers.
                int alpha = Math.min(widgetSettings.monthClassicEventIndicatorColorAlpha, Utility.getAlpha(widgetSettings.calendarDaysOtherMonth.fontColor()));
                rv.setInt(resIdImagesForClassicType, "setAlpha", alpha);
            }


        } else {
            rv.setInt(resIdEventsIndicatorText, "setVisibility", View.GONE);
            rv.setInt(resIdImagesForClassicType, "setVisibility", View.GONE);
        }
    }

    /**
     * Row height is set as top padding on sizer views, which stretches each grid row to that
     * height.
     */
    private void setupRowSize(RemoteViews rv) {
        for (int resId : Constants.CALENDAR_ROW_SIZER) {
            rv.setViewPadding(resId, 0, widgetSettings.calendarRowHeight, 0, 0);
        }
    }

    /**
     * Writes one week number per row label, the first from firstWeek, then the week of year of
     * each following row's first date.
     */
    private void setupWeekNumbers(RemoteViews rv, int firstWeek) {
        if (!widgetSettings.monthCalendarShowWeekNumbers) return;

        List<Integer> list = Constants.CALENDAR_WEEK_NUMBERS_CLASSIC;
        // One number per row, read from the WEEK_OF_YEAR of each row's first date.
        int week = firstWeek;
        Calendar weekCal = Calendar.getInstance();
        weekCal.setFirstDayOfWeek(widgetSettings.firstDayOfWeek);
        // weekCal starts on the same grid start date from which setup computed firstWeek, so label
        // k shows the week of grid start plus 7k days.
        weekCal.setTime(getFirstDateOfCalendar());
        LayoutElementSettings settings = widgetSettings.weekNumbers;
        for (int resId : list) {
            SpannableString weekText = new SpannableString(String.valueOf(week));
            settings.apply(weekText);
            rv.setTextViewText(resId, weekText);
            rv.setInt(resId, "setVisibility", View.VISIBLE);
            weekCal.add(Calendar.DATE, 7);
            week = weekCal.get(Calendar.WEEK_OF_YEAR);
        }
    }

    /**
     * Fills the weekday header from the configured first weekday, advancing one day per caption
     * view.
     */
    private void setupWeekdaysCaption(RemoteViews rv) {
        LayoutElementSettings settings = widgetSettings.weekdaysCaption;
        Calendar temp = Calendar.getInstance();
        temp.setFirstDayOfWeek(widgetSettings.firstDayOfWeek);
        temp.setTime(new Date());
        // Moving to the first weekday within today's week gives a start date; only the weekday
        // names are used, so the actual date does not matter.
        temp.set(Calendar.DAY_OF_WEEK, this.widgetSettings.firstDayOfWeek);

        SimpleDateFormat monthDayFormat = Utility.getDateFormatForDay();
        for (int id : Constants.CALENDAR_WEEKDAYS_CAPTION) {
            // Dots are stripped from the formatted short day name, and the name is upper-cased if
            // the caption setting asks for it.
            String weekDayName = String.valueOf(monthDayFormat.format(temp.getTime())).replace(".", "");
            if (widgetSettings.monthCalendarCaptionsUppercase) weekDayName = weekDayName.toUpperCase();
            SpannableString result = new SpannableString(weekDayName);
            temp.add(Calendar.DAY_OF_MONTH, 1);
            settings.apply(result);
            rv.setTextViewText(id, result);
        }
    }

    private void updateSelectedDays() {

    }

    /**
     * Chooses how to render: hidden, preview placeholder, drawn in place into the parent views, or
     * built as a new layout.
     */
    public void setupCalendar() {
        if (!widgetSettings.isMonthCalendarVisible()) {
            rvOfParent.setInt(R.id.month_container, "setVisibility", View.GONE);
            return;
        } else {
            rvOfParent.setInt(R.id.month_container, "setVisibility", View.VISIBLE);
        }

        // For next-month events the grid views already live in the parent, so rv points at them
        // and cells are overwritten in place.
        if (widgetSettings.isNextMonthEvent()) {
            rv = rvOfParent;
            // When only the selected day changed, the code first checks whether the previously
            // selected day (or, if none, the displayed date) is in the displayed month.
            if (widgetSettings.hasSelectedDay() && widgetSettings.monthCalendarIsSubsquentDayChangeEvent()) {
                Calendar temp = Calendar.getInstance();
                temp.setTime(widgetSettings.getMonthCalendarsCurrentMonth());
                int month = temp.get(Calendar.MONTH);
                if (widgetSettings.getMonthCalendarPreviousSelectedDay() != null) {
                    temp.setTime(widgetSettings.getMonthCalendarPreviousSelectedDay());
                }

                // In the same month, only the old and new selected cells are repainted; otherwise
                // setup redraws the whole grid.
                if (month == temp.get(Calendar.MONTH)) {
                    temp.setTime(getFirstDateOfCalendar());
                    temp.set(Calendar.HOUR, 0);
                    temp.set(Calendar.SECOND, 0);
                    temp.set(Calendar.MILLISECOND, 0);
                    // Millis of the grid's first cell serve as the base for turning dates into
                    // cell indexes.
                    long firstDayOfMonthAsMillis = temp.getTimeInMillis();

                    temp.setFirstDayOfWeek(widgetSettings.firstDayOfWeek);


                    if (widgetSettings.getMonthCalendarPreviousSelectedDay() != null) {
                        temp.setTime(widgetSettings.getMonthCalendarPreviousSelectedDay());
                        boolean isWeekend = widgetSettings.monthCalendarDaysOfWeekend.contains(String.valueOf(temp.get(Calendar.DAY_OF_WEEK)));
                        // Index is whole days from the grid start; for example a grid starting on
                        // 24 September with 3 October selected gives 9, the tenth cell.
                        final int selectedDayAsIdx = (int) TimeUnit.MILLISECONDS.toDays(temp.getTimeInMillis() - firstDayOfMonthAsMillis);
                        // The previously selected cell is redrawn as a plain current-month day
                        // without today styling or week highlight.
                        setupCalendarDay(rv, false, true, isWeekend, String.valueOf(temp.get(Calendar.DAY_OF_MONTH)), selectedDayAsIdx);
                        setupDayBackground(rv, false, true, false, isWeekend, selectedDayAsIdx);
                    }

                    temp.setTime(widgetSettings.getSelectedDay());
                    int selectedDayAsIdx = (int) TimeUnit.MILLISECONDS.toDays(temp.getTimeInMillis() - firstDayOfMonthAsMillis);
                    boolean isWeekend = widgetSettings.monthCalendarDaysOfWeekend.contains(String.valueOf(temp.get(Calendar.DAY_OF_WEEK)));
                    // The new selection is drawn with today styling at its computed cell index.
                    setupCalendarDay(rv, true, true, isWeekend, String.valueOf(temp.get(Calendar.DAY_OF_MONTH)), selectedDayAsIdx);
                    setupDayBackground(rv, true, true, false, isWeekend, selectedDayAsIdx);
                } else {
                    setup();
                }
            } else {
                setup();
            }
        } else {
            // Preview ids get a placeholder layout with zero padding instead of a real month grid.
            if (appWidgetId == Constants.PREVIEW_WIDGET_ID || appWidgetId <= Constants.PREVIEW_WIDGET_ID_LIMITED_DETAILS) {
                rvOfParent.setInt(R.id.month_container, "setVisibility", View.VISIBLE);
                rvOfParent.removeAllViews(R.id.month_container);
                rvOfParent.addView(R.id.month_container, new RemoteViews(context.getPackageName(), R.layout.placeholder_no_monthcalendar));
                rvOfParent.setViewPadding(R.id.month_container, 0, 0, 0, 0);
                return;
            }
            // A fresh build inflates a new layout, fills it and then replaces whatever the month
            // container held.
            rv = createRemoteView(context, this.widgetSettings);
            setup();
            rvOfParent.removeAllViews(R.id.month_container);
            rvOfParent.addView(R.id.month_container, rv);
        }

    }

    /**
     * Maps a cell index to its row container id, full row id and week number 1 to 6, seven cells
     * per row; for example index 15 falls in row 3, and indexes above 41 keep the defaults 0, 0
     * and 1.
     */
    private static class LayoutInfo {
        int row = 0;
        int completeRow = 0;
        int week = 1;

        public LayoutInfo(int day) {
            if (day <= 6) {
                setRow(R.id.row1_container);
                setCompleteRow(R.id.row1);
                setWeek(1);
            } else if (day <= 13) {
                setRow(R.id.row2_container);
                setCompleteRow(R.id.row2);
                setWeek(2);
            } else if (day <= 20) {
                setRow(R.id.row3_container);
                setCompleteRow(R.id.row3);
                setWeek(3);
            } else if (day <= 27) {
                setRow(R.id.row4_container);
                setCompleteRow(R.id.row4);
                setWeek(4);
            } else if (day <= 34) {
                setRow(R.id.row5_container);
                setCompleteRow(R.id.row5);
                setWeek(5);
            } else if (day <= 41) {
                setRow(R.id.row6_container);
                setCompleteRow(R.id.row6);
                setWeek(6);
            }
        }

        private int getCompleteRow() {
            return completeRow;
        }

        private int getRow() {
            return row;
        }

        private int getWeek() {
            return week;
        }

        private void setCompleteRow(int completeRow) {
            this.completeRow = completeRow;
        }

        private void setRow(int row) {
            this.row = row;
        }

        private void setWeek(int week) {
            this.week = week;
        }

    }
}
