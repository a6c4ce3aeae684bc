/*
 * Renders the month grid of a calendar widget into RemoteViews and wires its day cells to click
 * actions. setupCalendar is the entry point: it shows or hides the month container and puts the
 * target views in the field rv, either a fresh layout from createRemoteView or the parent views
 * themselves on a next-month event. It then either runs setup over the whole grid or redraws only
 * the previously and newly selected cells. setup walks the cells of CALENDAR_DATES one day at a
 * time from getFirstDateOfCalendar, setting each cell's text, background, event indicators and
 * intent. The event list is read once per render and shrunk by getIndicators as the walk goes on,
 * so cells must be visited in date order and rv must be set before setup runs.
 */
package de.welnenor.android.calendar.layout;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import de.welnenor.android.calendar.CalendarWidgetProvider;
import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.WidgetInstanceSettings;
import de.welnenor.android.calendar.calendar.CalendarAccessor;
import de.welnenor.android.calendar.events.CalendarEvent;
import de.welnenor.android.calendar.events.Event;
import de.welnenor.android.calendar.events.NoEventsPlaceholderEvent;
import de.welnenor.android.calendar.events.TaskEvent;
import de.welnenor.android.calendar.settings.CalendarSettings;
import de.welnenor.android.calendar.settings.CalendarSettingsGeneral;
import de.welnenor.android.calendar.settings.CalendarSettingsMonthOverviewWithPastEvents;
import de.welnenor.android.calendar.settings.CalendarSettingsOtherMonth;
import de.welnenor.android.calendar.settings.MonthCalendarType;
import de.welnenor.android.calendar.settings.SettingsManager;
import de.welnenor.android.calendar.settings.identifier.GeneralLayoutElements;
import de.welnenor.android.calendar.utility.Constants;
import de.welnenor.android.calendar.utility.ImageFactory;
import de.welnenor.android.calendar.utility.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static de.welnenor.android.calendar.calendar.CalendarActions.MONTH_CALENDAR_CALENDAR_DAY_CLICKED;
import static de.welnenor.android.calendar.calendar.CalendarActions.MONTH_CALENDAR_CALENDAR_DAY_SELECTED_DAY;
import static de.welnenor.android.calendar.calendar.CalendarActions.MONTH_CALENDAR_NEXT_MONTH;
import static de.welnenor.android.calendar.calendar.CalendarActions.MONTH_CALENDAR_PREVIOUS_MONTH;
import static de.welnenor.android.calendar.utility.Constants.CALENDAR_DATES;
import static de.welnenor.android.calendar.utility.Constants.CALENDAR_DATES_BACKGROUND;
import static de.welnenor.android.calendar.utility.Constants.CALENDAR_DATES_BORDER;
import static de.welnenor.android.calendar.utility.Constants.CALENDAR_DATES_CLICK_LAYER;
import static de.welnenor.android.calendar.utility.Constants.CALENDAR_DATES_EVENT_INDICATOR;
import static de.welnenor.android.calendar.utility.Constants.CALENDAR_DATES_INDICATOR_CLASSIC;
import static de.welnenor.android.calendar.utility.Constants.CALENDAR_ROW_SIZER;
import static de.welnenor.android.calendar.utility.Constants.CALENDAR_WEEKDAYS_CAPTION;
import static de.welnenor.android.calendar.utility.Constants.CALENDAR_WEEK_NUMBERS_CLASSIC;

public class MonthCalendarHelper  {
    /**
     * Context used to build intents, bitmaps and layouts.
     */
    Context context;
    /**
     * Widget id; ids at or below PREVIEW_WIDGET_ID_RANGE are previews, which get no click intents.
     */
    int appWidgetId;
    /**
     * Host views that own R.id.month_container; the month grid is shown, hidden or inserted there.
     */
    RemoteViews rvOfParent;

    /**
     * Per-widget settings loaded in the constructor; they supply colors, fonts, the shown month,
     * the selected day and the navigation flags read everywhere below.
     */
    WidgetInstanceSettings widgetSettings;
    /**
     * Views the cell helpers write into; unset until setupCalendar assigns it, so setup and the
     * border helpers must not run before that.
     */
    RemoteViews rv;



    /**
     * Loads the widget's settings once through SettingsManager, creating them if absent, so all
     * later calls read the same instance.
     */
    public MonthCalendarHelper(Context context, RemoteViews rvOfParent, int appWidgetId) {
        this.rvOfParent = rvOfParent;
        this.context= context;
        this.appWidgetId = appWidgetId;
        widgetSettings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId);
    }


    /**
     * Opens the system calendar app at the given date by sending ACTION_VIEW on the
     * CalendarContract "time/<millis>" URI; previews return before any intent is attached.
     */
    private void addCalendarDayEvent(RemoteViews rv, int id, Date date) {
        if(appWidgetId<=Constants.PREVIEW_WIDGET_ID_RANGE)
            return;

        // Builds content URI .../time/<epoch millis>, the form the calendar app reads as a time to
        // jump to.
        Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
        builder.appendPath("time");
        ContentUris.appendId(builder, date.getTime());
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(builder.build());

        // The request code is the current time in seconds cast to int, so each call yields a
        // distinct PendingIntent.
        PendingIntent pendingIntentOpenCalendarWidget = PendingIntent.getActivity(context,
                (int) ((System.currentTimeMillis() / 1000)), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(id, pendingIntentOpenCalendarWidget);
    }

    /**
     * Puts a newline before the text, with the newline span set to font size 4, so the text sits
     * one small line lower.
     */
    private SpannableString addSpace(SpannableString text) {

        SettingsManager.getInstance();
        // Starts from blank settings so only the font size set next is applied to the newline.
        SettingsManager.LayoutElementSettings settings = SettingsManager.createEmptySettings(GeneralLayoutElements.BadgeNow);
        settings.setFontSize(4);

        SpannableString spannableStrSpace = new SpannableString("\n");
        settings.apply(spannableStrSpace);

        // concat keeps the spans of both parts, so the text keeps its own styling after the gap.
        return new SpannableString(TextUtils.concat(spannableStrSpace, text));
    }

    /**
     * Makes a tap on a cell of the shown month send MONTH_CALENDAR_CALENDAR_DAY_CLICKED with that
     * day's timestamp to CalendarWidgetProvider; previews get no intent.
     */
    private void calendarDayClicked(RemoteViews rv, int id, long timestamp) {
        if(appWidgetId<=Constants.PREVIEW_WIDGET_ID_RANGE)
            return;

        // The explicit component sends the broadcast to this app's widget provider only.
        Intent intent = new Intent(context,  CalendarWidgetProvider.class);
        intent.setAction(MONTH_CALENDAR_CALENDAR_DAY_CLICKED);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra(MONTH_CALENDAR_CALENDAR_DAY_SELECTED_DAY, timestamp);
        // Extras are not part of PendingIntent identity, so they are copied into the data URI to
        // keep each widget's and each day's broadcast apart. FLAG_UPDATE_CURRENT replaces the
        // extras on a match. The cast keeps the low 32 bits of the timestamp as request code.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        rv.setOnClickPendingIntent(id, PendingIntent.getBroadcast(context, (int) timestamp, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Removes the today border image from a cell's background view by clearing both the resource
     * and the bitmap; while navigating it does nothing, so a border drawn by setTodayDateBorder
     * stays visible.
     */
    private void clearTodayDateBorder(int number) {
        if(!widgetSettings.isNavigating()) {
            rv.setImageViewResource(CALENDAR_DATES_BACKGROUND.get(number), 0);
            rv.setImageViewBitmap(CALENDAR_DATES_BACKGROUND.get(number), null);
        }
    }

    /**
     * Picks one of six month layouts from three settings: visible grid or not, Modern or classic
     * type, and for Modern a round or rectangular today mark. Example: grid shown with a
     * transparent color, Modern, round today gives widget_month_round, because a transparent grid
     * counts as no grid.
     */
    private static RemoteViews createRemoteView(Context context, WidgetInstanceSettings widgetSettings) {
        RemoteViews rv;

        // A transparent grid color is treated like a hidden grid, so the no-border layouts are
        // used.
        boolean isTransparent = Utility.isTransparent(widgetSettings.monthCalendarGridColor);

        if (widgetSettings.monthCalendarGridShow && !isTransparent) {
            if (widgetSettings.monthCalendarType.equals(MonthCalendarType.Modern.toString())) {
                if (widgetSettings.monthCalendarRoundShapeForToday) {//round today border
                    rv = new RemoteViews(context.getPackageName(), R.layout.widget_month_border_round);
                }
                else {//wider complete border thin
                    rv = new RemoteViews(context.getPackageName(), R.layout.widget_month_border);
                }
            } else {//border classic
                rv = new RemoteViews(context.getPackageName(), R.layout.widget_month_border_classic);
            }
        }
        else {
            if (widgetSettings.monthCalendarType.equals(MonthCalendarType.Modern.toString())) {
                if (widgetSettings.monthCalendarRoundShapeForToday) {//round today border
                    rv = new RemoteViews(context.getPackageName(), R.layout.widget_month_round);
                }
                else {//wider complete border thin
                    rv = new RemoteViews(context.getPackageName(), R.layout.widget_month);
                }
            } else {//border classic
                rv = new RemoteViews(context.getPackageName(), R.layout.widget_month_classic);
            }
        }
        return rv;
    }

    /**
     * Blank settings keyed to BadgeNow, used as a base that callers then fill with font size and
     * color.
     */
    private SettingsManager.LayoutElementSettings getEmptySettings() {
        return SettingsManager.createEmptySettings(GeneralLayoutElements.BadgeNow);
    }

    /**
     * Get the DateTime identifying the begin of calendar, this is dependent on the first day
     * of the week and the month.
     * @return first date shown on the calendar sheet
     */
    private Date getFirstDateOfCalendar() {
        // The grid start comes from Utility.getFirstDateForCalendarView. If that date falls on the
        // first day of the week and its following six days stay in the same month, the start moves
        // back seven days, so the top row holds a full week of the previous month. Example: if the
        // returned start is a Monday the 1st with Monday as first day, the grid starts on the
        // Monday seven days earlier.
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(widgetSettings.firstDayOfWeek);
        calendar.setTime(widgetSettings.getMonthCalendarsCurrentMonth());

        //calculate start day of current month
        calendar.setTime(Utility.getFirstDateForCalendarView(widgetSettings.firstDayOfWeek, widgetSettings.getMonthCalendarsCurrentMonth()));

        //if first days of next month fall into first week, skip them
        if(calendar.get(Calendar.DAY_OF_WEEK) == widgetSettings.firstDayOfWeek) { //we got a new week
            // nextWeek is the last day of the start week (start plus 6 days), used only to compare
            // months.
            Calendar nextWeek = Calendar.getInstance();
            calendar.setFirstDayOfWeek(widgetSettings.firstDayOfWeek);
            nextWeek.setTime(calendar.getTime());
            nextWeek.add(Calendar.DAY_OF_YEAR, 6);
            if (calendar.get(Calendar.MONTH) == nextWeek.get(Calendar.MONTH)){//last day of week is still in same month
                calendar.add(Calendar.DAY_OF_YEAR, -7);//then use first day of week
            }
        }
        return calendar.getTime();
    }

    /**
     * returns the events of the calendar for the given date only
     * @param events events to search in
     * @param date date
     * @return text with indicators
     */
    private SpannableString getIndicators(ArrayList<Event> events, Date date, boolean isCurrentMonth) {

        // Builds one dot per event color for a single day and consumes the shared list as it goes.
        // It drops non-calendar events, events on this day and events that ended before it. It
        // stops at the first future event that is not a task, so later events stay for later days.
        // Since setup calls this once per cell in date order, the list only shrinks.
        SettingsManager.LayoutElementSettings settings = getEmptySettings();
        // The empty base span gets 75% of the day font size. Example: day font 12 gives 9; each
        // dot later gets 12 + 10 = 22.
        settings.setFontSize(Math.round(widgetSettings.calendarDays.fontSize()*0.75f));
        SpannableString spannableStrSpace = new SpannableString("");
        settings.apply(spannableStrSpace);

        // Colors already drawn for this day; only checked when monthCalendarGroupEventIndicators
        // is on, so without grouping each event gets its own dot.
        HashSet<Integer> indicatorColors = new HashSet<Integer>();
        // The day is reduced to its start with no time elapsed, so all events of that day match.
        Date dateToMatch = Utility.getDateWithNoTimeElapsed(date);
        settings.setScale(widgetSettings.calendarDays.scale());

        // i is only advanced for skipped tasks; removals shift the next event into index i, so the
        // loop continues without incrementing.
        for (int i = 0; i < events.size(); ) {
            if (!(events.get(i) instanceof CalendarEvent)) {
                events.remove(i);
                continue;
            }

            if (Utility.eventIsToday(events.get(i), dateToMatch)) {
                int color = events.get(i).getSourceCalendarColor();
                if (widgetSettings.monthCalendarGroupEventIndicators  && indicatorColors.contains(color)) {
                    //skip color which is included already
                } else if (events.get(i) instanceof NoEventsPlaceholderEvent) {
                    //placeholder events get no indicator
                } else {//consider event which has not the same parent group
                    // Cells outside the shown month take the alpha of the other-month font color,
                    // so their dots fade like their text.
                    if (isCurrentMonth)//month of selected day or next month
                        settings.setFontColor(color);
                    else
                        settings.setFontColor(Utility.applyAlphaOfSecondColor(color, widgetSettings.calendarDaysOtherMonth.fontColor()));

                    indicatorColors.add(color);
                    SpannableString indicator = new SpannableString("•");
                    settings.setFontSize(widgetSettings.calendarDays.fontSize()+10);
                    settings.apply(indicator);
                    spannableStrSpace = new SpannableString(TextUtils.concat(spannableStrSpace, indicator));
                }
                // An event on this day is removed even if it got no dot, so later cells never see
                // it again.
                events.remove(i);
            } else if (events.get(i).getEnd().getTime() < dateToMatch.getTime()) {
                events.remove(i);
            } else {// Event liegt in der Zukunft, daher abbrechen
                // Tasks are stepped over instead of ending the loop, since a calendar event for
                // this day may still follow a future task.
                if (events.get(i) instanceof TaskEvent) {//skip all tasks, because non-task-events may follow
                    i++;
                } else
                    break;
            }
        }

        // Its length is the number of dots, because the base span is empty; setupEventIndicators
        // uses that to decide visibility.
        return spannableStrSpace;
    }

    /**
     * get layout info of the row for the given day number
     * @param number day number on the calendar sheet
     * @return layout info
     */
    private LayoutInfo getRow(int number) {
        // LayoutInfo maps the cell number to its row views and week number.
        return new LayoutInfo(number);
    }

    /**
     * True when the date lies in an earlier month than the shown month. Example: shown March 2024,
     * so February 2024 and December 2023 are true, while January 2025 against December 2024 is
     * false because its year is larger.
     */
    private boolean isPreviousMonth(Date selectedDate) {
        Calendar todayCalendar = Calendar.getInstance();
        Calendar selectedCalendar = Calendar.getInstance();

        todayCalendar.setTime(widgetSettings.getMonthCalendarsCurrentMonth());
        selectedCalendar.setTime(selectedDate);

        // The year check on the month branch stops a lower month number in a later year from
        // counting as earlier.
        return (selectedCalendar.get(Calendar.YEAR) < todayCalendar.get(Calendar.YEAR) ||
                (selectedCalendar.get(Calendar.MONTH) < todayCalendar.get(Calendar.MONTH) && selectedCalendar.get(Calendar.YEAR) <= todayCalendar.get(Calendar.YEAR)));
    }

    /**
     * Makes a neighbour-month cell send MONTH_CALENDAR_NEXT_MONTH to the widget provider; previews
     * get no intent.
     */
    private void nextMonthClicked(RemoteViews rv, int id, long timestamp) {
        if(appWidgetId<=Constants.PREVIEW_WIDGET_ID_RANGE)
            return;

        Intent intent = new Intent(context, CalendarWidgetProvider.class);
        intent.setAction(MONTH_CALENDAR_NEXT_MONTH);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        // A timestamp of 0 means no day is selected, so the SELECTED_DAY extra is left out; setup
        // passes 0 for the first and last cell.
        if (timestamp != 0)
            intent.putExtra(MONTH_CALENDAR_CALENDAR_DAY_SELECTED_DAY, timestamp);
        // The request code is drawn from 0 to 499. The extras are copied into the data URI, so
        // broadcasts that differ just in the SELECTED_DAY extra or widget id stay distinct.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        rv.setOnClickPendingIntent(id, PendingIntent.getBroadcast(context, (int) (Math.random() * 500), intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Mirror of nextMonthClicked for MONTH_CALENDAR_PREVIOUS_MONTH, with the same 0 timestamp rule
     * and the same random request code from 0 to 499.
     */
    private void previousMonthClicked(RemoteViews rv, int id, long timestamp) {
        if(appWidgetId<=Constants.PREVIEW_WIDGET_ID_RANGE)
            return;

        Intent intent = new Intent(context, CalendarWidgetProvider.class);
        intent.setAction(MONTH_CALENDAR_PREVIOUS_MONTH);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        if (timestamp != 0)
            intent.putExtra(MONTH_CALENDAR_CALENDAR_DAY_SELECTED_DAY, timestamp);

        // The extras are copied into the data URI so intents that differ only in extras count as
        // distinct PendingIntents.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        rv.setOnClickPendingIntent(id, PendingIntent.getBroadcast(context, (int) (Math.random() * 500), intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }


    /**
     * read calendar events for month overview
     * @param context context
     * @param appWidgetId id of the widget
     * @return events for the month indicators
     */
    private ArrayList<Event> readCalendarEventsForMonthOverview(Context context, int appWidgetId) {
        // Chooses the query settings by month. In today's month with past indicators enabled it
        // uses the past-events variant; in any other month, the other-month variant; otherwise the
        // general settings. It then forces day-wise, split multi-day output so each event piece
        // falls on one day, as getIndicators expects.
        CalendarSettings calendarSettings;

        if(widgetSettings.isMonthCalendarInTodaysMonth() && widgetSettings.monthCalendarShowIndicatorsOfPastEvents) {
            calendarSettings = new CalendarSettingsMonthOverviewWithPastEvents(context, appWidgetId);
        } else if(!widgetSettings.isMonthCalendarInTodaysMonth()){
            calendarSettings = new CalendarSettingsOtherMonth(context, appWidgetId);
        } else {
            calendarSettings = new CalendarSettingsGeneral(context, appWidgetId);
        }
        //overwrite general settings...
        calendarSettings.setShowWeeks(CalendarSettingsGeneral.PresentationMode.DAYS);
        calendarSettings.setSplitMultiDayEvents(true);

        // The time frame is computed from the real current date, not from the shown month.
        Calendar today = Calendar.getInstance();
        today.setTime(new Date());

        int actualMax = today.getActualMaximum(Calendar.DATE);
        int dayOfMonth = today.get(Calendar.DATE);

        // A very large limit keeps the event count from cutting off indicators.
        calendarSettings.setMaxNumberOfEvents(99999);
        //remaining days of this month plus three weeks
        calendarSettings.setRelevantTimeFrame(actualMax - dayOfMonth + 21);
        calendarSettings.setIsForMonthIndicators(true);
        CalendarAccessor cad = new CalendarAccessor(context);
        Event[] events = cad.getEvents(calendarSettings);
        // Copied into an ArrayList because getIndicators removes entries, which the fixed-size
        // list from Arrays.asList does not allow.
        return new ArrayList<>(Arrays.asList(events));
    }

    /**
     * Draws the today highlight on a cell's background view: a round dot bitmap when round shape
     * is set, otherwise a rectangle drawable, with rounded corners when
     * useRoundedBackgroundCorners holds. Cells outside the shown month take the alpha of the
     * other-month font color.
     */
    private void setTodayDateBorder(int number, boolean isCurrentMonth) {
        int color = widgetSettings.monthCalendarTodayDateHighlightColor;
        if (!isCurrentMonth)
            color = Utility.applyAlphaOfSecondColor(widgetSettings.monthCalendarTodayDateHighlightColor, widgetSettings.calendarDaysOtherMonth.fontColor());

        if (widgetSettings.monthCalendarRoundShapeForToday) {
            rv.setImageViewBitmap(CALENDAR_DATES_BACKGROUND.get(number), ImageFactory.getInstance().getDotImage(context, 50, color, false, false));
        } else {
            if (useRoundedBackgroundCorners())
                Utility.setBackground(rv, CALENDAR_DATES_BACKGROUND.get(number), R.drawable.background__today_day_rectangle_rad3, color, Utility.getAlpha(color));
            else
                Utility.setBackground(rv, CALENDAR_DATES_BACKGROUND.get(number), R.drawable.background__today_day_rectangle, color, Utility.getAlpha(color));
        }
    }

    /**
     * Full render of the grid into rv: loads events, colors the separator, sets week numbers, and
     * on a normal update also sets row sizes, captions and grid color. It then fills each cell in
     * date order.
     */
    private void setup() {
        ArrayList<Event> calendarDayEvents = new ArrayList<>();

        // Previews take events stored in the settings, if any; a subsequent day-change event reads
        // no events, and setupEventIndicators leaves indicators alone in that case.
        if (widgetSettings.getAppWidgetId() <= Constants.PREVIEW_WIDGET_ID_RANGE) {
            if (widgetSettings.getEvents()!= null)
                calendarDayEvents = new ArrayList<>(Arrays.asList(widgetSettings.getEvents()));
        } else {
            //ermittelt die events für diesen monat
            if(!widgetSettings.monthCalendarIsSubsquentDayChangeEvent())
                calendarDayEvents = readCalendarEventsForMonthOverview(context, appWidgetId);
        }

        // isToday below compares each cell with this stored date, guarded by
        // isMonthCalendarInTodaysMonth.
        Date date = widgetSettings.getMonthCalendarsCurrentMonth();
        Calendar calendarCurrentMonth = Calendar.getInstance();
        calendarCurrentMonth.setFirstDayOfWeek(widgetSettings.firstDayOfWeek);
        calendarCurrentMonth.setTime(date);
        int currentMonth = calendarCurrentMonth.get(Calendar.MONTH);
        int currentWeek = calendarCurrentMonth.get(Calendar.WEEK_OF_YEAR);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getFirstDateOfCalendar());
        calendar.setFirstDayOfWeek(widgetSettings.firstDayOfWeek);

        int color = widgetSettings.separatorColor;
        //hide separator if there is a border grid or if the event list has a background, unless the timeline is enabled and the widget background is visible
        if (widgetSettings.monthCalendarGridShow || (widgetSettings.listitemBackgroundEnabled && (!widgetSettings.isTimelineEnabled() || widgetSettings.listitemHideWidgetBackground))) {
            rv.setInt(R.id.separator2, "setBackgroundColor", 0);
        } else {
            rv.setInt(R.id.separator2, "setBackgroundColor", color);
        }

        // Week numbers start from the first grid date, so the first row shows the week of that
        // date, which may belong to the previous month.
        setupWeekNumbers(rv, calendar.getTime());

        // On a next-month event rv is the parent views, whose row sizes, captions and grid color
        // are left as they are.
        if(!widgetSettings.isNextMonthEvent()) {
            setupRowSize(rv);
            setupWeekdaysCaption(rv);
            setupBorderColor(rv);
        }

        int calendarDatesSize = CALENDAR_DATES.size();

        Date currentDate = new Date();

        // The calendar moves one day per cell, and getIndicators consumes events in this same
        // order.
        for (int n = 0; n < calendarDatesSize; n++) {

            int clickLayerId = CALENDAR_DATES_CLICK_LAYER.get(n);

            boolean isWeekendDate = widgetSettings.monthCalendarDaysOfWeekend.contains(String.valueOf(calendar.get(Calendar.DAY_OF_WEEK)));
            boolean isCurrentMonth = (calendar.get(Calendar.MONTH) == (currentMonth));
            boolean isCurrentWeek = widgetSettings.isMonthCalendarInTodaysMonth() && (calendar.get(Calendar.WEEK_OF_YEAR) == currentWeek);
            boolean isToday = widgetSettings.isMonthCalendarInTodaysMonth() && (Utility.datesAreOnSameDay(calendar.getTime(), date) && calendar.get(Calendar.MONTH) == (currentMonth));
            // Without a selected day the selected cell is today's cell, so today gets the selected
            // styling.
            boolean isSelectedDate = widgetSettings.hasSelectedDay() ? Utility.datesAreOnSameDay(calendar.getTime(), widgetSettings.monthCalendarSelectedDay) : isToday;

            // Cells of the shown month select the day; other cells navigate to the previous or
            // next month.
            if (isCurrentMonth) {
                calendarDayClicked(rv, clickLayerId, calendar.getTime().getTime());
            } else {
                boolean isPreviousMonth = isPreviousMonth(calendar.getTime());

                long timestamp = calendar.getTime().getTime();
                // The first and last cell navigate without selecting a day, so their timestamp is
                // sent as 0.
                if (n == 0 || n == CALENDAR_DATES.size() - 1)
                    timestamp = 0;

                if (isPreviousMonth) {
                    previousMonthClicked(rv, clickLayerId, timestamp);
                } else {
                    nextMonthClicked(rv, clickLayerId, timestamp);
                }
            }
            setupCalendarDay(rv, isSelectedDate, isCurrentMonth, isWeekendDate, String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)), n);
            setupDayBackground(rv, isSelectedDate, isCurrentMonth, isCurrentWeek, isWeekendDate, n);

            //prüft bei jedem Tag ob noch Termine innerhalb dieses Tages vorhanden sind
            setupEventIndicators(rv, calendarDayEvents, isCurrentMonth, calendar.getTime(), n);

            //highlight today date for instant feedback only if today is not selected
            if(widgetSettings.isNavigating()
                    && Utility.datesAreOnSameDay(currentDate, calendar.getTime())
                    && (!widgetSettings.hasSelectedDay() ||
                        (!useRoundedBackgroundCorners() && !widgetSettings.monthCalendarRoundShapeForToday || !Utility.datesAreOnSameDay(currentDate, widgetSettings.getSelectedDay()))))
            {
                setTodayDateBorder(n, isCurrentMonth);
            }

            calendar.add(Calendar.DATE, 1);
        }

    }


    /**
     * Paints every grid border view with the grid color; with the grid hidden nothing is set.
     */
    private void setupBorderColor(RemoteViews rv) {
        if(!widgetSettings.monthCalendarGridShow)
            return;
        for (Integer id: CALENDAR_DATES_BORDER){
            rv.setInt(id, "setBackgroundColor", widgetSettings.monthCalendarGridColor);
        }
    }


    /**
     * Sets a cell's day number text. The first cell gets a leading up arrow and cell 41 a down
     * arrow, trailing on Modern and leading on classic. Callers pass the selected state as
     * isToday, which switches to the today font size, bold and underline.
     */
    private void setupCalendarDay(RemoteViews rv, boolean isToday, boolean isCurrentMonth, boolean isWeekendDate, String monthDay, int number) {
        int dateId = CALENDAR_DATES.get(number);
        String calendarDayOfMonthText = monthDay;

        if (number == 0)
            calendarDayOfMonthText = "↑"+calendarDayOfMonthText;
        else if (number == 41) {
            if (widgetSettings.isModernMonthCalendar()) {
                calendarDayOfMonthText += "↓";
            } else {
                calendarDayOfMonthText = "↓" + calendarDayOfMonthText;
            }
        }

        SettingsManager.LayoutElementSettings calendarDayInfoSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.BadgeNow);
        SpannableString calendarDayInfoSpannableString = new SpannableString(calendarDayOfMonthText);
        calendarDayInfoSettings.setUnderlined(false);
        calendarDayInfoSettings.setBold(widgetSettings.calendarDays.bold());
        calendarDayInfoSettings.setFontSize(widgetSettings.calendarDays.fontSize());
        calendarDayInfoSettings.setTypeface(widgetSettings.calendarDays.typeface());

        if (isToday) {
            calendarDayInfoSettings.setBold(widgetSettings.todayDay.bold());
            calendarDayInfoSettings.setUnderlined(widgetSettings.todayDay.underlined());
            calendarDayInfoSettings.setFontSize(widgetSettings.todayDay.fontSize());
        }
        calendarDayInfoSettings.apply(calendarDayInfoSpannableString);

        //apply weekend font color only if it is set
        if (!isToday && isWeekendDate && widgetSettings.calendarDaysWeekend.fontColor(false) != null) {
            int calendarDaysWeekendFontColor = widgetSettings.calendarDaysWeekend.fontColor();
            if (!isCurrentMonth) {
                calendarDaysWeekendFontColor = Utility.applyAlphaOfSecondColor(calendarDaysWeekendFontColor, widgetSettings.calendarDaysOtherMonth.fontColor());
            }
            calendarDayInfoSettings.applyFontColor(calendarDayInfoSpannableString, calendarDaysWeekendFontColor);
        }
        rv.setTextViewText(dateId, calendarDayInfoSpannableString);
    }

    /**
     * Sets a cell's text color and background. Colors are layered in order: month base, then
     * weekend color, then current-week color, then the today background unless the round shape is
     * used, each merged over the previous result.
     */
    private void setupDayBackground(RemoteViews rv, boolean isToday, boolean isCurrentMonth, boolean isCurrentWeek, boolean isWeekendDate, int number) {
        int dateId = CALENDAR_DATES.get(number);
        int bgId = CALENDAR_DATES_BACKGROUND.get(number);
        int resultColor;

        if (isCurrentMonth) {// the date is from the current month

            // Both branches give the same background; only the text color differs between the
            // highlighted day and other days.
            if (isToday){//apply style only for the current day/date
                rv.setTextColor(dateId, widgetSettings.todayDay.fontColor());//set today font color of date
                resultColor = widgetSettings.calendarDays.backgroundColor();
            } else {
                rv.setTextColor(dateId, widgetSettings.calendarDays.fontColor());//set date font color
                resultColor = widgetSettings.calendarDays.backgroundColor();
            }
        } else {// the calendarDate is from last/next month
            rv.setTextColor(dateId, widgetSettings.calendarDaysOtherMonth.fontColor());//set font color of date
            resultColor = widgetSettings.calendarDaysOtherMonth.backgroundColor();
        }
        if (isWeekendDate) {
            resultColor = Utility.mergeColors(widgetSettings.calendarDaysWeekend.backgroundColor(), resultColor);
        }

        if (isCurrentWeek) {
            resultColor = Utility.mergeColors(widgetSettings.colorOfCurrentWeek, resultColor);
        }

        if (isToday) {
            if (!widgetSettings.monthCalendarRoundShapeForToday) {
                resultColor = Utility.mergeColors(widgetSettings.todayDay.backgroundColor(), resultColor);
            }
            rv.setInt(bgId, "setBackgroundColor", resultColor);
            // Clears an old border image after the color is set; while navigating the image is
            // kept.
            clearTodayDateBorder(number);

            if (widgetSettings.monthCalendarRoundShapeForToday) {//round today border
                // The round mark is a dot bitmap with 2dp padding, so it sits inside the cell's
                // merged color.
                rv.setImageViewBitmap(bgId, ImageFactory.getInstance().getDotImage(context, 50, widgetSettings.todayDay.backgroundColor()));
                rv.setViewPadding(bgId, widgetSettings.twoDP, widgetSettings.twoDP, widgetSettings.twoDP, widgetSettings.twoDP);//border style
            } else {//border style
                // With rounded corners the plain color is cleared and redrawn as a background with
                // radius 3.
                if(useRoundedBackgroundCorners()){
                    rv.setInt(bgId, "setBackgroundColor", 0);
                    Utility.setBackgroundColor(rv, bgId, resultColor, 3, false);
                }
            }

        } else {
            // Non-highlighted cells drop any dot or border bitmap so a mark from an earlier render
            // does not linger.
            rv.setImageViewBitmap(bgId, null);
            rv.setInt(bgId, "setBackgroundColor", resultColor);
        }
    }

    /**
     * Fills a cell's text dots and classic indicator from getIndicators. Both show only when there
     * is at least one dot and the cell is in the shown month or neighbour-month indicators are
     * enabled; otherwise both are GONE. On a subsequent day-change event the cell is left
     * untouched.
     */
    private void setupEventIndicators(RemoteViews rv, ArrayList<Event> events, boolean isCurrentMonth, Date date, int number) {
        // The dots sit 40% of the row height below the top. Example: row height 50 gives 20.
        int paddingTop = Math.round(widgetSettings.calendarRowHeight * 0.40f);
        int classicIndicatorId = CALENDAR_DATES_INDICATOR_CLASSIC.get(number);
        int indicatorId = CALENDAR_DATES_EVENT_INDICATOR.get(number);
        if (!widgetSettings.monthCalendarIsSubsquentDayChangeEvent()) {
            SpannableString indicators = getIndicators(events, date, isCurrentMonth);
            rv.setTextViewText(indicatorId, indicators);

            rv.setViewPadding(indicatorId, 0, paddingTop, 0, 0);

            if (indicators.length() > 0  && (isCurrentMonth || widgetSettings.monthCalendarShowIndicatorsOfNeighborMonth)) {
                rv.setInt(indicatorId, "setVisibility", View.VISIBLE);

                rv.setInt(classicIndicatorId, "setVisibility", View.VISIBLE);
                rv.setImageViewResource(classicIndicatorId, R.drawable.classic_indicator);
                rv.setInt(classicIndicatorId, "setColorFilter", widgetSettings.monthClassicEventIndicatorColorSolid);

                if(isCurrentMonth)
                    rv.setInt(classicIndicatorId, "setAlpha", widgetSettings.monthClassicEventIndicatorColorAlpha);
                else
                    rv.setInt(classicIndicatorId, "setAlpha", Math.min( widgetSettings.monthClassicEventIndicatorColorAlpha,
                            Utility.getAlpha(widgetSettings.calendarDaysOtherMonth.fontColor())));

            } else {
                rv.setInt(indicatorId, "setVisibility", View.GONE);
                rv.setInt(classicIndicatorId, "setVisibility", View.GONE);
            }
        }
    }

    /**
     * Each row sizer gets top padding equal to the row height, which sets how tall the grid rows
     * are.
     */
    private void setupRowSize(RemoteViews rv) {
        for (Integer id: CALENDAR_ROW_SIZER) {
            rv.setViewPadding(id, 0, widgetSettings.calendarRowHeight, 0, 0);
        }
    }

    /**
     * Writes one week number per row, starting at fromDate and stepping seven days each time.
     * WEEK_OF_YEAR follows the first day of week set here. When week numbers are off, the views
     * are not touched.
     */
    private void setupWeekNumbers(RemoteViews rv, Date fromDate) {
        if(!widgetSettings.monthCalendarShowWeekNumbers)
            return;

        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(widgetSettings.firstDayOfWeek);
        calendar.setTime(fromDate);

        int weekOfYear = calendar.get(Calendar.WEEK_OF_YEAR);

        final List<Integer> ids;
        ids = CALENDAR_WEEK_NUMBERS_CLASSIC;

        SettingsManager.LayoutElementSettings weekSettings = widgetSettings.weekNumbers;

        for (Integer id: ids) {
            SpannableString weekString = new SpannableString(String.valueOf(weekOfYear));
            weekSettings.apply(weekString);
            rv.setTextViewText(id, weekString);
            rv.setInt(id, "setVisibility", View.VISIBLE);
            calendar.add(Calendar.DATE, 7);
            weekOfYear = calendar.get(Calendar.WEEK_OF_YEAR);
        }
    }

    /**
     * Writes the weekday captions starting from the configured first day of the week. Each caption
     * is formatted from a real date of the current week, with periods removed, so an abbreviation
     * such as "Mo." becomes "Mo". It is uppercased when that setting is on.
     */
    private void setupWeekdaysCaption(RemoteViews rv) {
        SettingsManager.LayoutElementSettings textViewSettings = widgetSettings.weekdaysCaption;

        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(widgetSettings.firstDayOfWeek);
        calendar.setTime(new Date());

        // Moves to the first day of the current week; the loop then adds one day per caption.
        calendar.set(Calendar.DAY_OF_WEEK, widgetSettings.firstDayOfWeek);//set to first day of week

        SimpleDateFormat calendarDayCaptionFormat = Utility.getDateFormatForDay();

        for (Integer id: CALENDAR_WEEKDAYS_CAPTION) {
            String shortDayCaption = String.valueOf(calendarDayCaptionFormat.format(calendar.getTime())).replace(".", "");
            if(widgetSettings.monthCalendarCaptionsUppercase)
                shortDayCaption = shortDayCaption.toUpperCase();
            SpannableString weekDaysCaptionString = new SpannableString(shortDayCaption);
            calendar.add(Calendar.DATE, 1);
            textViewSettings.apply(weekDaysCaptionString);
            rv.setTextViewText(id, weekDaysCaptionString);
        }
    }


    /**
     * True only when list items have a background with a border radius above 0 and the month grid
     * is hidden or transparent, so rounded day backgrounds match the list items.
     */
    private boolean useRoundedBackgroundCorners() {
        //  - corners of event list item is enabled
        boolean useRadius = widgetSettings.listitemBackgroundEnabled && widgetSettings.listitemBorderRadius>0;

        // -month calendar does not have a grid colour
        // month calendar grid color is transparent
        useRadius = useRadius && (!widgetSettings.monthCalendarGridShow || Utility.isTransparent(widgetSettings.monthCalendarGridColor));

        return useRadius;
    }

    /**
     * Turns UTC millis into local wall-clock millis, so differences between local midnights are
     * whole days. Example: six days across a one-hour spring-forward shift are one hour short in
     * UTC millis, which toDays would cut to 5; the added DST offset restores 6.
     */
    private static long localMillis(Calendar c) {
        return c.getTimeInMillis() + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
    }
    /**
     * Entry point. A next-month event renders into the parent views, either by redrawing only the
     * old and new selected cells or by running setup. Otherwise it shows a placeholder for
     * previews, or builds a fresh layout, fills it and puts it into the month container.
     */
    public void setupCalendar() {
        if(!widgetSettings.isMonthCalendarVisible()) {
            rvOfParent.setInt(R.id.month_container, "setVisibility", View.GONE);
            return;
        }
        rvOfParent.setInt(R.id.month_container, "setVisibility", View.VISIBLE);

        if(widgetSettings.isNextMonthEvent()) {
            // The grid is already inside the parent views, so cells are updated in place.
            rv = rvOfParent;

            if (widgetSettings.hasSelectedDay() && widgetSettings.monthCalendarIsSubsquentDayChangeEvent()) {
                Calendar calendarTodayMonth = Calendar.getInstance();
                calendarTodayMonth.setTime(widgetSettings.getMonthCalendarsCurrentMonth());
                int todaysShownMonth = calendarTodayMonth.get(Calendar.MONTH);

                Calendar calendarPreviouslySelectedDay = Calendar.getInstance();
                calendarPreviouslySelectedDay.setTime(widgetSettings.getMonthCalendarPreviousSelectedDay());
                int previousSelectedDayMonth = calendarPreviouslySelectedDay.get(Calendar.MONTH);

                // The two-cell update is only correct when the previous selection lies in the
                // shown month; otherwise the full setup below redraws everything.
                if (todaysShownMonth == previousSelectedDayMonth) {
                    Calendar calendarFirstDateOfCalendar = Calendar.getInstance();
                    calendarFirstDateOfCalendar.setTime(getFirstDateOfCalendar());
                    calendarFirstDateOfCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendarFirstDateOfCalendar.set(Calendar.MINUTE, 0);
                    calendarFirstDateOfCalendar.set(Calendar.SECOND, 0);
                    calendarFirstDateOfCalendar.set(Calendar.MILLISECOND, 0);
                    // Start of the grid at local midnight; cell indexes are whole days from here.
                    long beginOfCalendarTime = localMillis(calendarFirstDateOfCalendar);

                    calendarFirstDateOfCalendar.setFirstDayOfWeek(widgetSettings.firstDayOfWeek);
                    int numberOfRemovedEntry;

                    //first reset the previously selected calendar day
                    if (widgetSettings.getMonthCalendarPreviousSelectedDay() != null) {
                        calendarFirstDateOfCalendar.setTime(widgetSettings.getMonthCalendarPreviousSelectedDay());
                        boolean isWeekendDate = widgetSettings.monthCalendarDaysOfWeekend.contains(String.valueOf(calendarFirstDateOfCalendar.get(Calendar.DAY_OF_WEEK)));
                        long diff = localMillis(calendarFirstDateOfCalendar) - beginOfCalendarTime;
                        // Cell index is the day count from the grid start. Example: a grid
                        // starting 29 April puts 3 May at 4.
                        numberOfRemovedEntry = (int) TimeUnit.MILLISECONDS.toDays(diff);
                        setupCalendarDay(rv, false, true, isWeekendDate, String.valueOf(calendarFirstDateOfCalendar.get(Calendar.DAY_OF_MONTH)), numberOfRemovedEntry);
                        setupDayBackground(rv, false, true, false, isWeekendDate, numberOfRemovedEntry);

                        // If the cell just unselected is today, its today border is drawn again.
                        boolean previousSelectedDateIsToday = Utility.datesAreOnSameDay(new Date(), widgetSettings.getMonthCalendarPreviousSelectedDay());
                        if (previousSelectedDateIsToday) {
                            setTodayDateBorder(numberOfRemovedEntry, true);
                        }
                    }

                    calendarFirstDateOfCalendar.setTime(widgetSettings.getSelectedDay());
                    long diff = localMillis(calendarFirstDateOfCalendar) - beginOfCalendarTime;
                    numberOfRemovedEntry = (int) TimeUnit.MILLISECONDS.toDays(diff);

                    boolean isWeekendDate = widgetSettings.monthCalendarDaysOfWeekend.contains(String.valueOf(calendarFirstDateOfCalendar.get(Calendar.DAY_OF_WEEK)));
                    setupCalendarDay(rv, true, true, isWeekendDate, String.valueOf(calendarFirstDateOfCalendar.get(Calendar.DAY_OF_MONTH)), numberOfRemovedEntry);
                    setupDayBackground(rv, true, true, false, isWeekendDate, numberOfRemovedEntry);
                    // Returns early, so the rest of the grid keeps its earlier state.
                    return;
                }
            }
            setup();
            return;
        } else {

            // Preview ids show a placeholder layout instead of a month grid, with no padding.
            if (appWidgetId == Constants.PREVIEW_WIDGET_ID || appWidgetId <= Constants.PREVIEW_WIDGET_ID_LIMITED_DETAILS) {
                rvOfParent.setInt(R.id.month_container, "setVisibility", View.VISIBLE);
                rvOfParent.removeAllViews(R.id.month_container);
                rvOfParent.addView(R.id.month_container, new RemoteViews(context.getPackageName(), R.layout.placeholder_no_monthcalendar));
                rvOfParent.setViewPadding(R.id.month_container, 0, 0,0,0);
                return;
            }
            // rv must be set before setup, which writes all cell changes into it.
            rv = createRemoteView(context, widgetSettings);
            setup();

            // The filled layout replaces whatever the container held before.
            rvOfParent.removeAllViews(R.id.month_container);
            rvOfParent.addView(R.id.month_container, rv);
        }
    }

    /**
     * Maps a cell number to its row container, full row and week in blocks of seven. Example: cell
     * 15 gives row3_container, row3 and week 3. Numbers above 41 keep the defaults.
     */
    private static class LayoutInfo{
        /**
         * Row container id; 0 until set.
         */
        int row = 0;
        int week = 1;
        /**
         * Full row id; 0 until set.
         */
        int complete_row = 0;

        public LayoutInfo(int day) {
            if (day <=6 ){
                this.setRow(R.id.row1_container);
                this.setCompleteRow(R.id.row1);
                this.setWeek(1);
            }
            else if (day <=13 ){
                this.setRow(R.id.row2_container);
                this.setCompleteRow(R.id.row2);
                this.setWeek(2);
            }
            else if (day <=20 ){
                this.setRow(R.id.row3_container);
                this.setCompleteRow(R.id.row3);
                this.setWeek(3);
            }
            else if (day <=27 ){
                this.setRow(R.id.row4_container);
                this.setCompleteRow(R.id.row4);
                this.setWeek(4);
            }
            else if (day <=34 ){
                this.setRow(R.id.row5_container);
                this.setCompleteRow(R.id.row5);
                this.setWeek(5);
            }
            else if (day <=41 ){
                this.setRow(R.id.row6_container);
                this.setCompleteRow(R.id.row6);
                this.setWeek(6);
            }
        }

        private void setRow(int row) {
            this.row = row;
        }
        private void setCompleteRow(int row) {
            this.complete_row = row;
        }
        private void setWeek(int week) {
            this.week = week;
        }

        private int getRow() {
            return row;
        }
        private int getCompleteRow() {
            return complete_row;
        }
        private int getWeek() {
            return week;
        }
    }

}
