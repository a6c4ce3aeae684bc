/*
 * Draws the month grid of a calendar widget into the parent's month_container and wires its taps.
 * setupCalendar is the entry point: it hides the container, shows a placeholder for preview ids,
 * builds a fresh layout through createRemoteView and fills it with setup, or, for next-month
 * events, reuses the parent views and either repaints just the old and new selected cells or
 * reruns setup. setup reads the events, takes the first grid date from getFirstDateOfCalendar and
 * walks the cells one day at a time, setting text, background, event indicators and click intents.
 * The field rv must be assigned before any cell helper runs, and getIndicators removes events from
 * the shared list as it goes, so cells must be handled in ascending date order.
 */
package de.welnenor.android.calendar.Layout.SimpleLayout;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.SpannableString;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.ViewSwitcher;

import de.welnenor.android.calendar.CalendarAccessor;
import de.welnenor.android.calendar.CalendarActions;
import de.welnenor.android.calendar.CalendarWidgetProvider;
import de.welnenor.android.calendar.Events.CalendarEvent;
import de.welnenor.android.calendar.Events.Event;
import de.welnenor.android.calendar.Events.NoEventsPlaceholderEvent;
import de.welnenor.android.calendar.Events.TaskEvent;
import de.welnenor.android.calendar.ImageFactory;
import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.Settings.CalendarSettings;
import de.welnenor.android.calendar.Settings.CalendarSettingsGeneral;
import de.welnenor.android.calendar.Settings.CalendarSettingsMonthOverviewWithPastEvents;
import de.welnenor.android.calendar.Settings.CalendarSettingsOtherMonth;
import de.welnenor.android.calendar.Settings.GeneralLayoutElements;
import de.welnenor.android.calendar.Settings.MonthCalendarType;
import de.welnenor.android.calendar.SettingsManager;
import de.welnenor.android.calendar.Utility;
import de.welnenor.android.calendar.WidgetInstanceSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static de.welnenor.android.calendar.Constants.CALENDAR_DATES;
import static de.welnenor.android.calendar.Constants.CALENDAR_DATES_BACKGROUND;
import static de.welnenor.android.calendar.Constants.CALENDAR_DATES_BORDER;
import static de.welnenor.android.calendar.Constants.CALENDAR_DATES_CLICK_LAYER;
import static de.welnenor.android.calendar.Constants.CALENDAR_DATES_EVENT_INDICATOR;
import static de.welnenor.android.calendar.Constants.CALENDAR_DATES_INDICATOR_CLASSIC;
import static de.welnenor.android.calendar.Constants.CALENDAR_ROW_SIZER;
import static de.welnenor.android.calendar.Constants.CALENDAR_WEEKDAYS_CAPTION;
import static de.welnenor.android.calendar.Constants.CALENDAR_WEEK_NUMBERS_CLASSIC;
import static de.welnenor.android.calendar.Constants.PREVIEW_WIDGET_ID;
import static de.welnenor.android.calendar.Constants.PREVIEW_WIDGET_ID_LIMITED_DETAILS;
import static de.welnenor.android.calendar.Constants.PREVIEW_WIDGET_ID_RANGE;
import static de.welnenor.android.calendar.Utility.datesAreOnSameDay;
import static de.welnenor.android.calendar.Utility.isTransparent;

/**
 * Holds one widget's settings plus two RemoteViews targets: the parent widget views and the month
 * grid views being filled for that widget.
 */
@SuppressWarnings({"unused", "ResultOfMethodCallIgnored", "WeakerAccess", "ConstantConditions"})
public class MonthCalendarHelper {

    // Looked up once in the constructor; every layout decision below reads from this object.
    WidgetInstanceSettings widgetSettings;
    int appWidgetId;
    // rv is the grid being filled and stays null until setupCalendar points it at a new layout or
    // at rvOfParent; rvOfParent holds month_container.
    RemoteViews rv, rvOfParent;
    Context context;

    // Only stores its arguments and loads the widget settings; no views are touched until
    // setupCalendar is called.
    public MonthCalendarHelper(Context context, RemoteViews rvOfParent, int appWidgetId) {
        this.rvOfParent = rvOfParent;
        this.context = context;
        this.appWidgetId = appWidgetId;
        widgetSettings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId);
    }

    // Makes a cell open the calendar provider's "time" view at the given instant by appending its
    // millis to the CONTENT_URI path; preview ids, those at or below PREVIEW_WIDGET_ID_RANGE, get
    // no handler.
    private void addCalendarDayEvent(RemoteViews views, int layoutElementId, Date date) {
        if (appWidgetId <= PREVIEW_WIDGET_ID_RANGE) {
            return;
        }
        Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
        builder.appendPath("time");
        ContentUris.appendId(builder, date.getTime());
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(builder.build());
        // The request code is the current time in seconds, cut to int, rather than anything tied
        // to the cell.
        PendingIntent pi = PendingIntent.getActivity(context, (int) (System.currentTimeMillis() / 1000), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(layoutElementId, pi);
    }

    // Returns str with a newline in front, styled at font size 4, which adds a small gap above the
    // text.
    private SpannableString addSpace(SpannableString str) {
        SettingsManager.getInstance();
        SettingsManager.LayoutElementSettings settings = SettingsManager.createEmptySettings(GeneralLayoutElements.BadgeNow);
        settings.setFontSize(4);
        SpannableString space = new SpannableString("\n");
        settings.apply(space);
        return new SpannableString(TextUtils.concat(space, str));
    }

    // Makes an in-month cell send a DAY_CLICKED broadcast to CalendarWidgetProvider carrying the
    // widget id and the day's millis; preview ids get no handler.
    private void calendarDayClicked(RemoteViews views, int layoutElementId, long dateInMillis) {
        if (appWidgetId <= PREVIEW_WIDGET_ID_RANGE) {
            return;
        }
        Intent i = new Intent(context, CalendarWidgetProvider.class);
        i.setAction(CalendarActions.MONTH_CALENDAR_CALENDAR_DAY_CLICKED);
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        i.putExtra(CalendarActions.MONTH_CALENDAR_CALENDAR_DAY_SELECTED_DAY, dateInMillis);
        // The request code is the day's millis truncated to int, so cells for different days do
        // not all share a single PendingIntent under FLAG_UPDATE_CURRENT.
        PendingIntent pi = PendingIntent.getBroadcast(context, (int) (long) dateInMillis, i, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(layoutElementId, pi);
    }

    // Clears both the drawable and the bitmap of the cell's background image. While navigating it
    // does nothing, so a today border set by setTodayDateBorder stays in place.
    private void clearTodayDateBorder(int position) {
        if (!widgetSettings.isNavigating()) {
            rv.setImageViewResource(CALENDAR_DATES_BACKGROUND.get(position), 0);
            rv.setImageViewBitmap(CALENDAR_DATES_BACKGROUND.get(position), null);
        }
    }

    // Chooses among six layouts. A grid that is shown and not transparent selects a border
    // variant; then the Modern type, matched by its string name, selects the round-today or plain
    // version, and any other type falls back to classic.
    private static RemoteViews createRemoteView(Context context, WidgetInstanceSettings widgetSettings) {
        boolean hasBorder = !Utility.isTransparent(widgetSettings.monthCalendarGridColor) && widgetSettings.monthCalendarGridShow;
        if (hasBorder) {
            if (widgetSettings.monthCalendarType.equals(MonthCalendarType.Modern.toString())) {
                if (widgetSettings.monthCalendarRoundShapeForToday) {
                    return new RemoteViews(context.getPackageName(), R.layout.widget_month_border_round);
                }
                return new RemoteViews(context.getPackageName(), R.layout.widget_month_border);

            }
            return new RemoteViews(context.getPackageName(), R.layout.widget_month_border_classic);

        }
        if (widgetSettings.monthCalendarType.equals(MonthCalendarType.Modern.toString())) {
            if (widgetSettings.monthCalendarRoundShapeForToday) {
                return new RemoteViews(context.getPackageName(), R.layout.widget_month_round);
            }
            return new RemoteViews(context.getPackageName(), R.layout.widget_month);

        }
        return new RemoteViews(context.getPackageName(), R.layout.widget_month_classic);
    }

    // Creates a new empty settings object on each call, so font changes made for one cell do not
    // carry over to the next.
    private SettingsManager.LayoutElementSettings getEmptySettings() {
        return SettingsManager.createEmptySettings(GeneralLayoutElements.BadgeNow);
    }

    // Gives the date shown in cell 0. It starts from Utility's first view date, and if that date
    // falls on the first weekday and the six days after it stay in the same month, it moves back a
    // week.
    private Date getFirstDateOfCalendar() {
        Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(widgetSettings.firstDayOfWeek);
        cal.setTime(widgetSettings.getMonthCalendarsCurrentMonth());
        Date d = Utility.getFirstDateForCalendarView(widgetSettings.firstDayOfWeek, widgetSettings.getMonthCalendarsCurrentMonth());
        cal.setTime(d);
        // If the first row would consist of days of a single month only, start one week earlier
        if (cal.get(Calendar.DAY_OF_WEEK) == widgetSettings.firstDayOfWeek) {
            Calendar tmpCal = Calendar.getInstance();
            cal.setFirstDayOfWeek(widgetSettings.firstDayOfWeek);
            tmpCal.setTime(cal.getTime());
            tmpCal.add(Calendar.DAY_OF_YEAR, 6);
            if (cal.get(Calendar.MONTH) == tmpCal.get(Calendar.MONTH)) {
                cal.add(Calendar.DAY_OF_YEAR, -7);
            }
        }
        return cal.getTime();
    }

    // Builds the bullet string for one day and trims the shared event list as it goes. Events that
    // are not CalendarEvent are dropped, events on this day become bullets and are removed, past
    // events are removed, and task events are stepped over. The first other future event ends the
    // scan, which assumes the list is ordered by start with tasks first.
    private SpannableString getIndicators(ArrayList<Event> calendarEvents, Date date, boolean inCurrentMonth) {
        SettingsManager.LayoutElementSettings indicatorSettings = getEmptySettings();
        indicatorSettings.setFontSize(Math.round(widgetSettings.calendarDays.fontSize() * 0.75f));
        SpannableString indicators = new SpannableString("");
        indicatorSettings.apply(indicators);
        HashSet<Integer> distinctCalendars = new HashSet<>();
        // The day's start serves both as the "is on this day" reference and as the cutoff for
        // treating an event as past.
        Date today = Utility.getDateWithNoTimeElapsed(date);
        indicatorSettings.setScale(widgetSettings.calendarDays.scale());
        int i = 0;
        while (i < calendarEvents.size()) {
            if (!(calendarEvents.get(i) instanceof CalendarEvent)) {
                calendarEvents.remove(i);
                continue;
            }
            if (Utility.eventIsToday(calendarEvents.get(i), today)) {
                int calendarColor = calendarEvents.get(i).getSourceCalendarColor();
                // With grouping on, one bullet is drawn per source calendar color, so three events
                // from one calendar give a single dot. Placeholder events never produce a bullet.
                if ((!widgetSettings.monthCalendarGroupEventIndicators || !distinctCalendars.contains(calendarColor)) && !(calendarEvents.get(i) instanceof NoEventsPlaceholderEvent)) {
                    if (inCurrentMonth) {
                        indicatorSettings.setFontColor(calendarColor);
                    } else {
                        // Days of a neighbor month keep the calendar color but take on the alpha
                        // of the other-month font color, which makes them look faded.
                        indicatorSettings.setFontColor(Utility.applyAlphaOfSecondColor(calendarColor, widgetSettings.calendarDaysOtherMonth.fontColor()));
                    }
                    distinctCalendars.add(calendarColor);
                    // Create the indicator for this event
                    SpannableString s = new SpannableString("•");
                    // Each bullet is drawn larger than the day number, for example 24 for a day
                    // font size of 14, and this replaces the 0.75 size set above.
                    indicatorSettings.setFontSize(widgetSettings.calendarDays.fontSize() + 10);
                    indicatorSettings.apply(s);
                    indicators = new SpannableString(TextUtils.concat(indicators, s));
                }
                // Skip this event
                calendarEvents.remove(i);
            } else {
                // Event is either in the future, then stop searching. Or the event is in the past, then delete it
                if (calendarEvents.get(i).getEnd().getTime() < today.getTime()) {
                    // Event is in the past, delete it
                    calendarEvents.remove(i);
                } else if (calendarEvents.get(i) instanceof TaskEvent) {
                    // Task events will always appear first. Hence in case there are other events, they
                    // have to be considered later
                    i++;
                } else {
                    break;
                }
            }
        }
        // The result is empty when no bullet was added; setupEventIndicators relies on this to
        // hide the indicator views.
        return indicators;
    }

    // Wraps the row lookup for a cell position in a LayoutInfo.
    private LayoutInfo getRow(int c) {
        return new LayoutInfo(c);
    }

    // Compares the cell's year and month with the displayed month. For a January grid, a December
    // cell from the previous year returns true because its year is smaller, and a February cell of
    // the same year returns false and is treated as next month.
    private boolean isPreviousMonth(Date date) {
        Calendar currentMonth = Calendar.getInstance();
        Calendar d = Calendar.getInstance();
        currentMonth.setTime(widgetSettings.getMonthCalendarsCurrentMonth());
        d.setTime(date);
        // Is the year in the past?
        if (d.get(Calendar.YEAR) < currentMonth.get(Calendar.YEAR)) {
            return true;
            // or is at least the month in the past
        } else if (d.get(Calendar.MONTH) < currentMonth.get(Calendar.MONTH) && d.get(Calendar.YEAR) <= currentMonth.get(Calendar.YEAR)) {
            return true;
        }
        return false;
    }

    // Sends a NEXT_MONTH broadcast. A nonzero dateInMillis also carries the tapped day as the day
    // to select, while 0, used for the arrow corner cell, only turns the page.
    private void nextMonthClicked(RemoteViews views, int layoutElementId, long dateInMillis) {
        if (appWidgetId <= PREVIEW_WIDGET_ID_RANGE) {
            return;
        }
        Intent i = new Intent(context, CalendarWidgetProvider.class);
        i.setAction(CalendarActions.MONTH_CALENDAR_NEXT_MONTH);
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        if (dateInMillis != 0) {
            i.putExtra(CalendarActions.MONTH_CALENDAR_CALENDAR_DAY_SELECTED_DAY, dateInMillis);
        }
        // The request code is the day's millis cut to int, and the data carries the extras, so each
        // neighbor-month cell and arrow of each widget gets its own PendingIntent and
        // FLAG_UPDATE_CURRENT does not mix up their extras.
        i.setData(Uri.parse(i.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent pi = PendingIntent.getBroadcast(context, (int) dateInMillis, i, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(layoutElementId, pi);
    }

    // Mirrors nextMonthClicked with the PREVIOUS_MONTH action, the same optional selected-day
    // extra and the same request code rule.
    private void previousMonthClicked(RemoteViews views, int layoutElementId, long dateInMillis) {
        if (appWidgetId <= PREVIEW_WIDGET_ID_RANGE) {
            return;
        }
        Intent i = new Intent(context, CalendarWidgetProvider.class);
        i.setAction(CalendarActions.MONTH_CALENDAR_PREVIOUS_MONTH);
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        if (dateInMillis != 0) {
            i.putExtra(CalendarActions.MONTH_CALENDAR_CALENDAR_DAY_SELECTED_DAY, dateInMillis);
        }
        // Writing the whole intent, extras included, into its data URI keeps intents with
        // different extras or actions apart, even when two of them share request code 0.
        i.setData(Uri.parse(i.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent pi = PendingIntent.getBroadcast(context, (int) dateInMillis, i, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(layoutElementId, pi);
    }

    // Loads the events used for indicators. The settings class depends on the displayed month:
    // today's month with past indicators enabled, another month (which also needs past events), or
    // plain general settings.
    private ArrayList<Event> readCalendarEventsForMonthOverview(Context context, int appWidgetId) {
        // Read the events of the current month for retrieving the event indicators
        CalendarSettings settings;
        if (widgetSettings.isMonthCalendarInTodaysMonth() && widgetSettings.monthCalendarShowIndicatorsOfPastEvents) {
            settings = new CalendarSettingsMonthOverviewWithPastEvents(context, appWidgetId);
        } else if (!widgetSettings.isMonthCalendarInTodaysMonth()) {
            // For non-current months, we need to retrieve past events as those might be the ones on that
            // other month. However, this applies only to the month calendar.
            settings = new CalendarSettingsOtherMonth(context, appWidgetId);
        } else {
            settings = new CalendarSettingsGeneral(context, appWidgetId);
        }
        // Multi-day events are split by day, so each day of a span can be matched to its own cell
        // in getIndicators.
        settings.setShowWeeks(CalendarSettingsGeneral.PresentationMode.DAYS);
        settings.setSplitMultiDayEvents(true);
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // The window is counted from the real current date, not the displayed month: on day 10 of
        // a 30-day month it is 30 - 10 + 21 = 41 days.
        int numOfRemainingDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH) - cal.get(Calendar.DAY_OF_MONTH) + 21;
        settings.setMaxNumberOfEvents(99999);
        settings.setRelevantTimeFrame(numOfRemainingDays);
        settings.setIsForMonthIndicators(true);
        CalendarAccessor calendarService = new CalendarAccessor(context);
        // The result is copied into an ArrayList because getIndicators removes entries from it,
        // which the fixed-size Arrays.asList view would not allow.
        return new ArrayList<>(Arrays.asList(calendarService.getEvents(settings)));
    }

    // Paints today's marker as a dot bitmap of size 50, a rectangle with 3-radius corners, or a
    // plain rectangle, matching the shape used for the selected day.
    private void setTodayDateBorder(int position, boolean isCurrentMonth) {
        int borderColor = widgetSettings.monthCalendarTodayDateHighlightColor;
        // Border is shown also for the next month, given that another current day
        // might be selected
        if (!isCurrentMonth) {
            // On a neighbor-month cell the highlight color takes the other-month alpha, so the
            // marker fades like the rest of that cell.
            borderColor = Utility.applyAlphaOfSecondColor(widgetSettings.monthCalendarTodayDateHighlightColor, widgetSettings.calendarDaysOtherMonth.fontColor());
        }
        if (widgetSettings.monthCalendarRoundShapeForToday) {
            rv.setImageViewBitmap(CALENDAR_DATES_BACKGROUND.get(position), ImageFactory.getInstance()
                    .getDotImage(context, 50, borderColor, false, false));
        } else if (useRoundedBackgroundCorners()) {
            Utility.setBackground(rv, CALENDAR_DATES_BACKGROUND.get(position), R.drawable.background__today_day_rectangle_rad3, borderColor, Utility.getAlpha(borderColor));
        } else {
            Utility.setBackground(rv, CALENDAR_DATES_BACKGROUND.get(position), R.drawable.background__today_day_rectangle, borderColor, Utility.getAlpha(borderColor));
        }
    }

    // Fills every cell of rv: preview widgets use the events stored in their settings, while real
    // widgets read the provider unless this is a subsequent day-change event, in which case the
    // list stays empty.
    private void setup() {
        ArrayList<Event> calendarEvents = new ArrayList<>();
        if (widgetSettings.getAppWidgetId() <= PREVIEW_WIDGET_ID_RANGE) {
            if (widgetSettings.getEvents() != null) {
                calendarEvents = new ArrayList<>(Arrays.asList(widgetSettings.getEvents()));
            }
        } else {
            if (!widgetSettings.monthCalendarIsSubsquentDayChangeEvent()) {
                calendarEvents = readCalendarEventsForMonthOverview(context, appWidgetId);
            }
        }
        // This is the displayed month's reference date, not necessarily the real today; its month
        // and week number become the yardsticks for every cell.
        Date today = widgetSettings.getMonthCalendarsCurrentMonth();
        Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(widgetSettings.firstDayOfWeek);
        cal.setTime(today);
        int cellMonth = cal.get(Calendar.MONTH);
        int currentWeekOfTheYear = cal.get(Calendar.WEEK_OF_YEAR);
        cal.setTime(getFirstDateOfCalendar());
        cal.setFirstDayOfWeek(widgetSettings.firstDayOfWeek);
        int weekOfTheYear = cal.get(Calendar.WEEK_OF_YEAR);
        int borderColor = widgetSettings.separatorColor;
        // Create the top border
        if (widgetSettings.monthCalendarGridShow || (widgetSettings.listitemBackgroundEnabled && (!widgetSettings.isTimelineEnabled() || widgetSettings.listitemHideWidgetBackground))) {
            rv.setInt(R.id.separator2, "setBackgroundColor", Color.TRANSPARENT);
        } else {
            rv.setInt(R.id.separator2, "setBackgroundColor", borderColor);
        }
        // A local alias of the field, so the cell helpers below write to the same views as
        // this.rv.
        RemoteViews rv = this.rv;
        // Create week numbers
        setupWeekNumbers(rv, weekOfTheYear);
        // And the day headings
        if (!widgetSettings.isNextMonthEvent()) {
            setupRowSize(rv);
            setupWeekdaysCaption(rv);
            setupBorderColor(rv);
        }
        // Build up the calendar
        int numOfCells = CALENDAR_DATES.size();
        Date now = new Date();
        for (int i = 0; i < numOfCells; i++) {
            int layoutElementId = CALENDAR_DATES_CLICK_LAYER.get(i);
            // The weekend set is matched against the Calendar weekday number written as text, for
            // example "1" for Sunday and "7" for Saturday.
            boolean isDateInWeekend = widgetSettings.monthCalendarDaysOfWeekend.contains(String.valueOf(cal.get(Calendar.DAY_OF_WEEK)));
            boolean isDateInCurrentMonth = cal.get(Calendar.MONTH) == cellMonth;
            // Check if this day is in the current week of the current month
            boolean isCurrentDay = widgetSettings.isMonthCalendarInTodaysMonth() && cal.get(Calendar.WEEK_OF_YEAR) == currentWeekOfTheYear;
            boolean isTodaysDate = widgetSettings.isMonthCalendarInTodaysMonth() && datesAreOnSameDay(cal.getTime(), today) && cal.get(Calendar.MONTH) == cellMonth;
            boolean isSelectedDate;
            // Once a day has been picked, the selection decides the highlight; before that, the
            // highlight falls on the reference date.
            if (widgetSettings.hasSelectedDay()) {
                // And if this day is the selected day.
                isSelectedDate = datesAreOnSameDay(cal.getTime(), widgetSettings.monthCalendarSelectedDay);
            } else {
                // If there hasn't been a date selected once, by default we mark the current day.
                isSelectedDate = isTodaysDate;
            }
            if (isDateInCurrentMonth) {
                calendarDayClicked(this.rv, layoutElementId, cal.getTime().getTime());
            } else {
                // Scroll forwards or backwards
                boolean displayPreviousMonth = isPreviousMonth(cal.getTime());
                long time = cal.getTime().getTime();
                // The first and last cells act as up and down arrows, so their tap only changes
                // the month and selects no day.
                if (i == 0 || i == CALENDAR_DATES.size() - 1) {
                    // No need to set the current day, given that this day is the clickable
                    // arrow up/down day
                    time = 0;
                }
                if (displayPreviousMonth) {
                    previousMonthClicked(this.rv, layoutElementId, time);
                } else {
                    nextMonthClicked(this.rv, layoutElementId, time);
                }
            }
            // The selected-day flag is passed as the helpers' isToday argument, so the "today"
            // styling follows the selection.
            setupCalendarDay(rv, isSelectedDate, isDateInCurrentMonth, isDateInWeekend, String.valueOf(cal.get(Calendar.DATE)), i);
            setupDayBackground(rv, isSelectedDate, isDateInCurrentMonth, isCurrentDay, isDateInWeekend, i);

            // Create the event indicators for this cell
            setupEventIndicators(rv, calendarEvents, isDateInCurrentMonth, cal.getTime(), i);
            // Display a border around today's date, unless today is the selected day and already highlighted.
            if (widgetSettings.isNavigating() && datesAreOnSameDay(now, cal.getTime()) && (!widgetSettings.hasSelectedDay()
                    || (!useRoundedBackgroundCorners() && !widgetSettings.monthCalendarRoundShapeForToday)
                    || !datesAreOnSameDay(now, widgetSettings.getSelectedDay()))) {
                setTodayDateBorder(i, isDateInCurrentMonth);
            }
            // Adding by DAY_OF_YEAR carries over month and year ends, so a grid that crosses into
            // the next year still counts correctly.
            cal.add(Calendar.DAY_OF_YEAR, 1);
        }
    }

    // Sets the grid color on every border element, and does nothing when the grid is hidden.
    private void setupBorderColor(RemoteViews rv) {
        if (!widgetSettings.monthCalendarGridShow) {
            return;
        }
        for (Integer position : CALENDAR_DATES_BORDER) {
            rv.setInt(position, "setBackgroundColor", widgetSettings.monthCalendarGridColor);
        }
    }

    // Sets the number text for one cell. Cell 0 gets an up arrow in front, for example "↑28", and
    // cell 41 gets a down arrow after the number on the modern type ("7↓") or before it on classic
    // ("↓7").
    private void setupCalendarDay(RemoteViews rv, boolean isToday, boolean isDateInCurrentMonth, boolean isWeekend, String date, int cellPosition) {
        int layoutElementId = CALENDAR_DATES.get(cellPosition);
        // Annotate first/last day
        if (cellPosition == 0) {
            date = "↑" + date;
        } else if (cellPosition == 41) {
            if (widgetSettings.isModernMonthCalendar()) {
                date += "↓";
            } else {
                date = "↓" + date;
            }
        }
        // Apply the cell daysSettings
        SettingsManager.LayoutElementSettings daysSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.BadgeNow);
        SpannableString ssDate = new SpannableString(date);
        daysSettings.setUnderlined(false);
        daysSettings.setBold(false);
        daysSettings.setFontSize(widgetSettings.calendarDays.fontSize());
        daysSettings.setTypeface(widgetSettings.calendarDays.typeface());
        // The highlighted day takes bold, underline and font size from todayDay; its color is set
        // later, in setupDayBackground.
        if (isToday) {
            daysSettings.setBold(widgetSettings.todayDay.bold());
            daysSettings.setUnderlined(widgetSettings.todayDay.underlined());
            daysSettings.setFontSize(widgetSettings.todayDay.fontSize());
        }
        daysSettings.apply(ssDate);
        // Weekend days get their own font color, faded for days of a neighbor month.
        if (!isToday && isWeekend && widgetSettings.calendarDaysWeekend.fontColor(false) != null) {
            int weekendFontcolor = widgetSettings.calendarDaysWeekend.fontColor();
            if (!isDateInCurrentMonth) {
                weekendFontcolor = Utility.applyAlphaOfSecondColor(weekendFontcolor, widgetSettings.calendarDaysOtherMonth.fontColor());
            }
            daysSettings.applyFontColor(ssDate, weekendFontcolor);
        }
        rv.setTextViewText(layoutElementId, ssDate);
    }

    // Colors one cell. The base text and background come from the in-month or other-month
    // settings, then the weekend, current-week and (for a non-round highlight) today colors are
    // merged on top in that order.
    private void setupDayBackground(RemoteViews rv, boolean isToday, boolean isDateInCurrentMonth, boolean isCurrentDay, boolean isWeekend, int cellPosition) {
        int layoutElementId = CALENDAR_DATES.get(cellPosition);
        int backgroundElementId = CALENDAR_DATES_BACKGROUND.get(cellPosition);
        int backgroundColor;
        if (isDateInCurrentMonth) {
            if (isToday) {
                rv.setTextColor(layoutElementId, widgetSettings.todayDay.fontColor());
                backgroundColor = widgetSettings.calendarDays.backgroundColor();
            } else {
                rv.setTextColor(layoutElementId, widgetSettings.calendarDays.fontColor());
                backgroundColor = widgetSettings.calendarDays.backgroundColor();
            }
        } else {
            rv.setTextColor(layoutElementId, widgetSettings.calendarDaysOtherMonth.fontColor());
            backgroundColor = widgetSettings.calendarDaysOtherMonth.backgroundColor();
        }
        if (isWeekend) {
            // Merge settings
            backgroundColor = Utility.mergeColors(widgetSettings.calendarDaysWeekend.backgroundColor(), backgroundColor);
        }
        if (isCurrentDay) {
            backgroundColor = Utility.mergeColors(widgetSettings.colorOfCurrentWeek, backgroundColor);
        }
        if (isToday && !widgetSettings.monthCalendarRoundShapeForToday) {
            backgroundColor = Utility.mergeColors(widgetSettings.todayDay.backgroundColor(), backgroundColor);
        }
        rv.setInt(backgroundElementId, "setBackgroundColor", backgroundColor);
        // The highlighted cell first loses any rectangle border, then gets either a dot with 2dp
        // padding on all sides or a transparent view carrying a rounded background.
        if (isToday) {
            // Delete any rectangle background
            clearTodayDateBorder(cellPosition);
            // Paint the circle to highlight the day
            if (widgetSettings.monthCalendarRoundShapeForToday) {
                rv.setImageViewBitmap(backgroundElementId, ImageFactory.getInstance().getDotImage(context, 50, widgetSettings.todayDay.backgroundColor()));
                rv.setViewPadding(backgroundElementId, widgetSettings.twoDP, widgetSettings.twoDP, widgetSettings.twoDP, widgetSettings.twoDP);
            } else if (useRoundedBackgroundCorners()) {
                rv.setInt(backgroundElementId, "setBackgroundColor", Color.TRANSPARENT);
                Utility.setBackgroundColor(rv, backgroundElementId, backgroundColor, 3, false);
            }
        } else {
            // A non-highlighted cell loses its bitmap, which removes the dot left behind when the
            // selection moves elsewhere.
            rv.setImageViewBitmap(backgroundElementId, null);
        }
    }

    // Fills both the modern text indicator and the classic image indicator of a cell. On a
    // subsequent day-change event it does nothing, leaving the indicators from the previous render
    // in place.
    private void setupEventIndicators(RemoteViews rv, ArrayList<Event> calendarEvents, boolean isDateInCurrentMonth, Date date, int position) {
        // The modern bullets are pushed down 40% of the row height, for example 20 for a row of
        // 50.
        int marginTop = Math.round(widgetSettings.calendarRowHeight * 0.4f);
        int classicElementId = CALENDAR_DATES_INDICATOR_CLASSIC.get(position);
        int modernElementId = CALENDAR_DATES_EVENT_INDICATOR.get(position);
        if (!widgetSettings.monthCalendarIsSubsquentDayChangeEvent()) {
            SpannableString indicators = getIndicators(calendarEvents, date, isDateInCurrentMonth);
            rv.setTextViewText(modernElementId, indicators);
            rv.setViewPadding(modernElementId, 0, marginTop, 0, 0);
            // If indicators exist and (current month or showing neighbour months is enabled)
            if (indicators.length() > 0 && (isDateInCurrentMonth || widgetSettings.monthCalendarShowIndicatorsOfNeighborMonth)) {
                rv.setInt(modernElementId, "setVisibility", ViewSwitcher.VISIBLE);
                rv.setInt(classicElementId, "setVisibility", ViewSwitcher.VISIBLE);
                rv.setImageViewResource(classicElementId, R.drawable.classic_indicator);
                rv.setInt(classicElementId, "setColorFilter", widgetSettings.monthClassicEventIndicatorColorSolid);
                if (isDateInCurrentMonth) {
                    // In-month cells use the configured alpha; neighbor-month cells use the
                    // smaller of that alpha and the other-month font alpha.
                    rv.setInt(classicElementId, "setAlpha", widgetSettings.monthClassicEventIndicatorColorAlpha);
                } else {
                    // For days of neighbor months, we reduce the alpha value
                    rv.setInt(classicElementId, "setAlpha", Math.min(widgetSettings.monthClassicEventIndicatorColorAlpha,
                            Utility.getAlpha(widgetSettings.calendarDaysOtherMonth.fontColor())));
                }
            } else {
                rv.setInt(modernElementId, "setVisibility", ViewSwitcher.GONE);
                rv.setInt(classicElementId, "setVisibility", ViewSwitcher.GONE);
            }
        }
    }

    // The top padding of each sizer element equals the row height, and this padding is what sets
    // how tall each row is.
    private void setupRowSize(RemoteViews rv) {
        for (Integer layoutElementId : CALENDAR_ROW_SIZER) {
            rv.setViewPadding(layoutElementId, 0, widgetSettings.calendarRowHeight, 0, 0);
        }
    }

    // Writes one week number per row, starting at the first grid date and moving 7 days per label.
    // The numbers follow Calendar's WEEK_OF_YEAR for the configured first weekday.
    private void setupWeekNumbers(RemoteViews rv, int weekOfTheYear) {
        // Are the week numbers enabled?
        if (!widgetSettings.monthCalendarShowWeekNumbers) {
            return;
        }
        List<Integer> layoutElementIds = CALENDAR_WEEK_NUMBERS_CLASSIC;
        SettingsManager.LayoutElementSettings weekNumberSettings = widgetSettings.weekNumbers;
        Calendar weekCal = Calendar.getInstance();
        weekCal.setFirstDayOfWeek(widgetSettings.firstDayOfWeek);
        weekCal.setTime(getFirstDateOfCalendar());
        for (Integer id : layoutElementIds) {
            SpannableString ssWeek = new SpannableString(String.valueOf(weekCal.get(Calendar.WEEK_OF_YEAR)));
            weekNumberSettings.apply(ssWeek);
            rv.setTextViewText(id, ssWeek);
            rv.setInt(id, "setVisibility", ViewSwitcher.VISIBLE);
            weekCal.add(Calendar.DAY_OF_YEAR, 7);
        }
    }

    // Writes the weekday headings starting at the configured first weekday of the current week and
    // moving one day per caption id, so the headings line up with the grid columns.
    private void setupWeekdaysCaption(RemoteViews rv) {
        SettingsManager.LayoutElementSettings weekdaysSettings = widgetSettings.weekdaysCaption;
        Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(widgetSettings.firstDayOfWeek);
        cal.setTime(new Date());
        cal.set(Calendar.DAY_OF_WEEK, widgetSettings.firstDayOfWeek);
        SimpleDateFormat formatter = Utility.getDateFormatForDay();
        for (Integer id : CALENDAR_WEEKDAYS_CAPTION) {
            String caption = formatter.format(cal.getTime());
            // Abbreviated names in some locales end with a dot, for example "Mo.", which becomes
            // "Mo".
            caption = String.valueOf(caption).replace(".", ""); // Remove the dots of abbreviated day names
            if (widgetSettings.monthCalendarCaptionsUppercase) {
                caption = caption.toUpperCase();
            }
            SpannableString ssDay = new SpannableString(caption);
            cal.add(Calendar.DAY_OF_YEAR, 1);
            weekdaysSettings.apply(ssDay);
            rv.setTextViewText(id, ssDay);
        }
    }

    // Rounded corners are used only when item backgrounds are on with a positive radius and no
    // visible grid line would clash with the curve.
    private boolean useRoundedBackgroundCorners() {
        return widgetSettings.listitemBackgroundEnabled && widgetSettings.listitemBorderRadius > 0 && (!widgetSettings.monthCalendarGridShow || isTransparent(widgetSettings.monthCalendarGridColor));
    }

    // Entry point; a hidden month calendar just collapses the container and returns before any
    // views are built.
    public void setupCalendar() {
        if (!widgetSettings.isMonthCalendarVisible()) {
            rvOfParent.setInt(R.id.month_container, "setVisibility", ViewSwitcher.GONE);
            return;
        }
        rvOfParent.setInt(R.id.month_container, "setVisibility", ViewSwitcher.VISIBLE);
        if (widgetSettings.isNextMonthEvent()) {
            // Only updating the currently selected day, given that we moved during one month. Otherwise,
            // if we moved to a next month, we recreate the whole calendar.
            rv = rvOfParent;
            // We only update the day if this.setup() hasn't been called beforehand. This happens, if the next
            // or previous arrow button has been pressed and the selected date is now on the new month.
            if (widgetSettings.hasSelectedDay() && widgetSettings.monthCalendarIsSubsquentDayChangeEvent()) {
                // The quick path runs only when a day is selected and this event is a pure day
                // change; everything else falls through to setup below.
                Calendar cal = Calendar.getInstance();
                cal.setTime(widgetSettings.getMonthCalendarsCurrentMonth());
                int currentMonth = cal.get(Calendar.MONTH);
                cal.setTime(widgetSettings.getMonthCalendarPreviousSelectedDay());
                // Given that we have already set the next selected date, first we have to remove the previously selected date
                // before we can update the selected date.
                int lastMonth = cal.get(Calendar.MONTH);
                // Only months are compared, not years; when the old selection lies in another
                // month, the whole grid is redrawn instead.
                if (currentMonth == lastMonth) {
                    cal.setTime(getFirstDateOfCalendar());
                    cal.set(Calendar.HOUR, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    long firstCellTimeInMillis = cal.getTimeInMillis();
                    cal.setFirstDayOfWeek(widgetSettings.firstDayOfWeek);
                    if (widgetSettings.getMonthCalendarPreviousSelectedDay() != null) {
                        cal.setTime(widgetSettings.getMonthCalendarPreviousSelectedDay());
                        boolean isDayOfTheWeekend = widgetSettings.monthCalendarDaysOfWeekend.contains(String.valueOf(cal.get(Calendar.DAY_OF_WEEK)));
                        // The cell index is the whole number of days from the first grid date:
                        // with the grid starting on the 29th of a 31-day month, the 5th of the
                        // next month is 7 days later, so it is cell 7.
                        int cellPosition = (int) TimeUnit.MILLISECONDS.toDays(cal.getTimeInMillis() - firstCellTimeInMillis);
                        // The old selection is repainted as a plain in-month day, and if it is the
                        // real today, its border is restored after that.
                        setupCalendarDay(rv, false, true, isDayOfTheWeekend, String.valueOf(cal.get(Calendar.DATE)), cellPosition);
                        setupDayBackground(rv, false, true, false, isDayOfTheWeekend, cellPosition);
                        // Display a border around today's date
                        if (datesAreOnSameDay(new Date(), widgetSettings.getMonthCalendarPreviousSelectedDay())) {
                            setTodayDateBorder(cellPosition, true);
                        }
                    }
                    // The new selection is painted with the highlighted style; weekend color and
                    // indicators are not recomputed on this path.
                    cal.setTime(widgetSettings.getSelectedDay());
                    int cellPosition = (int) TimeUnit.MILLISECONDS.toDays(cal.getTimeInMillis() - firstCellTimeInMillis);
                    boolean isDayOfTheWeekend = widgetSettings.monthCalendarDaysOfWeekend.contains(String.valueOf(cal.get(Calendar.DAY_OF_WEEK)));
                    // Set the newly selected date
                    setupCalendarDay(rv, true, true, isDayOfTheWeekend, String.valueOf(cal.get(Calendar.DATE)), cellPosition);
                    setupDayBackground(rv, true, true, false, isDayOfTheWeekend, cellPosition);
                    return;
                }
            }
            // Here rv is the parent views, so setup updates the month grid that is already
            // attached rather than building a new one.
            setup();
        } else {
            // Preview ids get a placeholder layout with zero padding instead of a real grid.
            if (appWidgetId == PREVIEW_WIDGET_ID || appWidgetId <= PREVIEW_WIDGET_ID_LIMITED_DETAILS) {
                rvOfParent.setInt(R.id.month_container, "setVisibility", ViewSwitcher.VISIBLE);
                rvOfParent.removeAllViews(R.id.month_container);
                rvOfParent.addView(R.id.month_container, new RemoteViews(context.getPackageName(), R.layout.placeholder_no_monthcalendar));
                rvOfParent.setViewPadding(R.id.month_container, 0, 0, 0, 0);
            } else {
                // A new grid is built and filled, then it replaces whatever the container held
                // before.
                rv = createRemoteView(context, widgetSettings);
                setup();
                rvOfParent.removeAllViews(R.id.month_container);
                rvOfParent.addView(R.id.month_container, rv);
            }
        }
    }

    // Maps a cell position to the layout elements of its calendar row.
    private static class LayoutInfo {

        /**
         * row and complete_row hold view ids of the row container and full row, and week holds the
         * row number from 1 to 6; positions above 41 keep 0, 0 and 1.
         */
        int row = 0;
        int complete_row = 0;
        int week = 1;

        /**
         * Each block of seven positions is one row: 0 to 6 is row 1, 7 to 13 is row 2, and so on,
         * up to 35 to 41 for row 6.
         */
        public LayoutInfo(int cellPosition) {
            if (cellPosition <= 6) {
                setRow(R.id.row1_container);
                setCompleteRow(R.id.row1);
                setWeek(1);
            } else if (cellPosition <= 13) {
                setRow(R.id.row2_container);
                setCompleteRow(R.id.row2);
                setWeek(2);
            } else if (cellPosition <= 20) {
                setRow(R.id.row3_container);
                setCompleteRow(R.id.row3);
                setWeek(3);
            } else if (cellPosition <= 27) {
                setRow(R.id.row4_container);
                setCompleteRow(R.id.row4);
                setWeek(4);
            } else if (cellPosition <= 34) {
                setRow(R.id.row5_container);
                setCompleteRow(R.id.row5);
                setWeek(5);
            } else if (cellPosition <= 41) {
                setRow(R.id.row6_container);
                setCompleteRow(R.id.row6);
                setWeek(6);
            }
        }

        private int getCompleteRow() {
            return complete_row;
        }

        private int getRow() {
            return row;
        }

        private int getWeek() {
            return week;
        }

        private void setCompleteRow(int row) {
            this.complete_row = row;
        }

        private void setRow(int row) {
            this.row = row;
        }

        private void setWeek(int week) {
            this.week = week;
        }

    }

}
