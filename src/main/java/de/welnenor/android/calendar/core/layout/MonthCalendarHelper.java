/*
 * Draws the month grid of a calendar home-screen widget into RemoteViews and gives each day cell a
 * click action. setupCalendar is the entry point. It either hides the month container, shows a
 * placeholder for preview widget ids, or inflates a layout picked from the widget settings and
 * runs setup. setup walks the grid cells one day at a time, starting from the first displayed
 * date. Event lists are read once per render and used up in date order by getIndicators and
 * highlightColorFor, so cells must be visited in ascending date order. Highlight colours collected
 * during that walk go into the settings' highlighted-day map, which the background methods read
 * back to draw joined rounded shapes.
 */
package de.welnenor.android.calendar.core.layout;

import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.SpannableString;
import android.text.TextUtils;
import android.widget.RemoteViews;

import de.welnenor.android.calendar.core.AppConfigurationProvider;
import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.WidgetInstanceSettings;
import de.welnenor.android.calendar.core.calendar.CalendarAccessor;
import de.welnenor.android.calendar.core.events.CalendarEvent;
import de.welnenor.android.calendar.core.events.ContactsEvent;
import de.welnenor.android.calendar.core.events.Event;
import de.welnenor.android.calendar.core.events.NoEventsPlaceholderEvent;
import de.welnenor.android.calendar.core.events.TaskEvent;
import de.welnenor.android.calendar.core.settings.CalendarSettings;
import de.welnenor.android.calendar.core.settings.CalendarSettingsForMonthDayHighlighting;
import de.welnenor.android.calendar.core.settings.CalendarSettingsGeneral;
import de.welnenor.android.calendar.core.settings.CalendarSettingsMonthOverviewWithPastEvents;
import de.welnenor.android.calendar.core.settings.CalendarSettingsOtherMonth;
import de.welnenor.android.calendar.core.settings.MonthCalendarType;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.settings.SettingsManager.LayoutElementSettings;
import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.core.utility.ImageFactory;
import de.welnenor.android.calendar.core.utility.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID;
import static de.welnenor.android.calendar.core.calendar.CalendarActions.MONTH_CALENDAR_CALENDAR_DAY_CLICKED;
import static de.welnenor.android.calendar.core.calendar.CalendarActions.MONTH_CALENDAR_CALENDAR_DAY_SELECTED_DAY;
import static de.welnenor.android.calendar.core.calendar.CalendarActions.MONTH_CALENDAR_NEXT_MONTH;
import static de.welnenor.android.calendar.core.calendar.CalendarActions.MONTH_CALENDAR_PREVIOUS_MONTH;
import static de.welnenor.android.calendar.core.settings.identifier.GeneralLayoutElements.BadgeNow;
import static de.welnenor.android.calendar.core.utility.Constants.PREVIEW_WIDGET_ID_RANGE;
import static de.welnenor.android.calendar.core.utility.Utility.enhanceFlag;

/**
 * Each instance is tied to one widget id and the settings loaded for it at construction. All
 * drawing goes into the RemoteViews handed to the constructor, or into a layout nested inside
 * them.
 */
public class MonthCalendarHelper {

    Context context;
    int appWidgetId;
    WidgetInstanceSettings widgetSettings;
    /**
     * Views of the month grid that all per-cell setup writes to. setupCalendar assigns it before
     * setup runs, so it is null until then.
     */
    RemoteViews rv;
    /**
     * The widget's outer views, which hold R.id.month_container; the inflated month layout is
     * added as a child of that container.
     */
    RemoteViews rvOfParent;

    /**
     * Settings are fetched or created through the SettingsManager singleton, so every later read
     * works on that one settings object for this widget id.
     */
    public MonthCalendarHelper(Context context, RemoteViews rv, int appWidgetId) {
        this.rvOfParent = rv;
        this.context = context;
        this.appWidgetId = appWidgetId;
        this.widgetSettings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId);
    }

    /**
     * Chooses among eight layouts. A grid is drawn only if it is enabled and its colour is not
     * fully transparent. Modern calendars then split on the round today shape, and every gridded
     * variant splits on whether the grid type is "full" or something else, the latter picking the
     * horizontal layout. Without a grid, Classic has a single layout.
     */
    private static RemoteViews createRemoteView(Context context, WidgetInstanceSettings widgetSettings) {
        boolean gridHidden = Utility.isTransparent(widgetSettings.getMonthCalendarGridColor());
        if (widgetSettings.isMonthCalendarGridShow() && !gridHidden) {
            if (widgetSettings.getMonthCalendarType().equals(MonthCalendarType.Modern.toString())) {
                if (widgetSettings.isMonthCalendarRoundShapeForToday()) {
                    if (widgetSettings.getMonthCalendarGridType().equals("full")) {
                        return new RemoteViews(context.getPackageName(), R.layout.widget_month_border_round);
                    } else {
                        return new RemoteViews(context.getPackageName(), R.layout.widget_month_border_round_horizontal);
                    }
                } else {
                    if (widgetSettings.getMonthCalendarGridType().equals("full")) {
                        return new RemoteViews(context.getPackageName(), R.layout.widget_month_border);
                    } else {
                        return new RemoteViews(context.getPackageName(), R.layout.widget_month_border_horizontal);
                    }
                }
            } else {
                //Classic
                if (widgetSettings.getMonthCalendarGridType().equals("full")) {
                    return new RemoteViews(context.getPackageName(), R.layout.widget_month_border_classic);
                } else {
                    return new RemoteViews(context.getPackageName(), R.layout.widget_month_border_classic_horizontal);
                }
            }
        } else {
            if (widgetSettings.getMonthCalendarType().equals(MonthCalendarType.Modern.toString())) {
                if (widgetSettings.isMonthCalendarRoundShapeForToday()) {
                    return new RemoteViews(context.getPackageName(), R.layout.widget_month_round);
                } else {
                    return new RemoteViews(context.getPackageName(), R.layout.widget_month);
                }
            } else {
                return new RemoteViews(context.getPackageName(), R.layout.widget_month_classic);
            }
        }
    }

    /**
     * The events are copied into a resizable ArrayList because getIndicators and highlightColorFor
     * remove entries as they go; a fixed-size Arrays.asList view would throw on remove.
     */
    private List<Event> readCalendarEventsForMonthOverview(Context context, CalendarSettings settings) {
        CalendarAccessor calendarAccessor = new CalendarAccessor(context);
        return new ArrayList<>(Arrays.asList(calendarAccessor.getEvents(settings)));
    }

    /**
     * Picks the query settings from two flags. Today's month with past-event indicators uses the
     * past-events variant; any other month uses the other-month variant; today's month without
     * past indicators uses the general settings.
     */
    private CalendarSettings getCalendarSettingsForOverview(Context context, int appWidgetId) {
        CalendarSettings calendarSettings = null;
        if (widgetSettings.isMonthCalendarInTodaysMonth() && widgetSettings.isMonthCalendarShowIndicatorsOfPastEvents())
            calendarSettings = new CalendarSettingsMonthOverviewWithPastEvents(context, appWidgetId);
        else if (!widgetSettings.isMonthCalendarInTodaysMonth())
            calendarSettings = new CalendarSettingsOtherMonth(context, appWidgetId);
        else calendarSettings = new CalendarSettingsGeneral(context, appWidgetId);
        // Day-based presentation with split multi-day events gives each covered day its own entry,
        // which the per-day consumption in getIndicators depends on.
        calendarSettings.setShowWeeks(CalendarSettingsGeneral.PresentationMode.DAYS);
        calendarSettings.setSplitMultiDayEvents(true);

        //Tweak to fetch first 3 weeks which might be valid within the calendar view
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // The time frame covers the rest of today's month plus three weeks. For example, on the
        // 10th of a 31-day month it is (31 - 10) + 21 = 42 days. It is based on the real current
        // date, not on the month being shown.
        int amount = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        calendarSettings.setMaxNumberOfEvents(99999);
        calendarSettings.setRelevantTimeFrame((amount - day) + 21);
        calendarSettings.setIsForMonthIndicators(true);
        return calendarSettings;
    }


    /**
     * Builds a LayoutInfo for a zero-based cell index, mapping it to its row container and
     * week-of-month.
     */
    private LayoutInfo getRow(int day) {
        LayoutInfo layoutInfo = new LayoutInfo(day);
        return layoutInfo;
    }

    private LayoutElementSettings getEmptySettings() {
        return SettingsManager.createEmptySettings(BadgeNow);
    }

    /**
     * Row height is applied as top padding on each sizer view, which makes every row that tall.
     */
    private void setupRowSize(RemoteViews remoteViews) {
        for (Integer id : Constants.CALENDAR_ROW_SIZER) {
            remoteViews.setViewPadding(id, 0, widgetSettings.getCalendarRowHeight(), 0, 0);
        }
    }

    /**
     * Builds a string of coloured dots for the calendar events on date, consuming events from the
     * shared list as it goes. Entries on this date are removed after being counted, ended entries
     * are removed, and TaskEvents are stepped over. The loop stops at the first later event, so
     * the remaining entries carry over to the next cell's call.
     */
    private SpannableString getIndicators(List<Event> events, Date date, boolean isForActualMonth) {
        //Indicators
        LayoutElementSettings emptySettings = getEmptySettings();
        // This smaller size only styles the initially empty string; each dot below sets its own,
        // larger size.
        emptySettings.setFontSize(Math.round(widgetSettings.getCalendarDays().fontSize() * 0.75f));
        SpannableString indicator = new SpannableString("");

        emptySettings.apply(indicator);
        Set<Integer> calendarIndicatorColor = new HashSet<>();
        Date today = Utility.getDateWithNoTimeElapsed(date);
        int i = 0;
        emptySettings.setScale(widgetSettings.getCalendarDays().scale());

        // The index only advances past TaskEvents; every other handled case removes the current
        // entry, so the same index then points at the next one.
        while (events.size() > 0 && i < events.size()) {
            Event e = events.get(i);
            //Only calendar events
            if (!(e instanceof CalendarEvent)) {
                events.remove(i);
                continue;
            }

            if (Utility.eventIsToday(events.get(i), today)) {
                int color = events.get(i).getSourceCalendarColor();
                // With grouping enabled, a second event from a calendar colour already shown adds
                // no dot. The event is still removed below either way.
                if (!(widgetSettings.isMonthCalendarGroupEventIndicators() && calendarIndicatorColor.contains(color)) && !(events.get(i) instanceof NoEventsPlaceholderEvent)) {
                    if (isForActualMonth)
                        emptySettings.setFontColor(color);
                    else {
                        // Neighbour-month dots keep the calendar colour but take their alpha from
                        // the other-month font colour, so they fade like the day numbers do.
                        int fontColor = Utility.applyAlphaOfSecondColor(color, widgetSettings.getCalendarDaysOtherMonth().fontColor());
                        emptySettings.setFontColor(fontColor);
                    }
                    calendarIndicatorColor.add(color);
                    SpannableString dot = new SpannableString("•");
                    emptySettings.setFontSize(widgetSettings.getCalendarDays().fontSize() + 10);
                    emptySettings.apply(dot);
                    indicator = new SpannableString(TextUtils.concat(indicator, dot));
                }
                events.remove(i);
            } else if (events.get(i).getEnd().getTime() < today.getTime()) {
                //Event is in the past -> remove and check next event
                events.remove(i);
            } else if (events.get(i) instanceof TaskEvent) {
                i++;
            } else {
                //The event is in the future -> break
                break;
            }
        }

        return indicator;
    }


    /**
     * Fills each week-number view with the week of year for date, then moves the date seven days
     * ahead for the next row. The Calendar uses the widget's first day of week, so numbering
     * follows that setting.
     */
    private void setupWeekNumbers(RemoteViews remoteViews, Date date) {
        if (widgetSettings.isMonthCalendarShowWeekNumbers()) {
            Calendar calendar = Calendar.getInstance();
            calendar.setFirstDayOfWeek(widgetSettings.getFirstDayOfWeek());
            calendar.setTime(date);
            int weekNumber = calendar.get(Calendar.WEEK_OF_YEAR);
            List<Integer> weekNumberCollection = Constants.CALENDAR_WEEK_NUMBERS_CLASSIC;
            LayoutElementSettings weekNumberSettings = widgetSettings.getWeekNumbers();

            for (Integer id : weekNumberCollection) {
                SpannableString weekNumberText = new SpannableString(String.valueOf(weekNumber));
                weekNumberSettings.apply(weekNumberText);
                remoteViews.setTextViewText(id, weekNumberText);
                remoteViews.setInt(id, "setVisibility", 0);
                calendar.add(Calendar.DAY_OF_YEAR, 7);
                weekNumber = calendar.get(Calendar.WEEK_OF_YEAR);
            }
        }
    }

    /**
     * Writes the weekday names into the caption views, starting from the configured first day of
     * week and moving one day per view.
     */
    private void setupWeekdaysCaption(RemoteViews remoteViews) {
        LayoutElementSettings captionSettings = widgetSettings.getWeekdaysCaption();

        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(widgetSettings.getFirstDayOfWeek());
        calendar.setTime(new Date());
        // Setting DAY_OF_WEEK within the current week moves the date to that weekday, so the
        // captions begin at the configured first day.
        calendar.set(Calendar.DAY_OF_WEEK, widgetSettings.getFirstDayOfWeek());
        SimpleDateFormat sdf = Utility.getDateFormatForDay();
        for (Integer id : Constants.CALENDAR_WEEKDAYS_CAPTION) {
            // Dots are stripped so that abbreviated day names that end in a period show without
            // it.
            String str = String.valueOf(sdf.format(calendar.getTime())).replace(".", "");
            if (widgetSettings.isMonthCalendarCaptionsUppercase())
                str = str.toUpperCase();
            SpannableString weekdaysCaption = new SpannableString(str);
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            captionSettings.apply(weekdaysCaption);
            remoteViews.setTextViewText(id, weekdaysCaption);
        }
    }

    /**
     * Marks the cell at index as today. Neighbour-month cells use the highlight colour with the
     * other-month font colour's alpha. A round-today setting draws a dot bitmap on the background
     * view; otherwise a rectangle drawable goes on the border view when days have rounded borders,
     * or on the background view when they don't.
     */
    private void setTodayDateBorder(int index, boolean isCurrentMonthDay) {
        int baseColor = widgetSettings.getMonthCalendarTodayDateHighlightColor();
        int color = isCurrentMonthDay ? baseColor : Utility.applyAlphaOfSecondColor(widgetSettings.getMonthCalendarTodayDateHighlightColor(), widgetSettings.getCalendarDaysOtherMonth().fontColor());

        if (widgetSettings.isMonthCalendarRoundShapeForToday()) {
            rv.setImageViewBitmap(Constants.CALENDAR_DATES_BACKGROUND.get(index), ImageFactory.getInstance().getDotImage(context, 50, color, false, false));
        } else {
            //Square like etc. Vertical month view
            if (hasRoundBorders()) {
                Utility.setBackground(rv, Constants.CALENDAR_DATES_BACKGROUND_BORDER.get(index), R.drawable.background__today_day_rectangle_rad3, color, Utility.getAlpha(color));
            } else {
                Utility.setBackground(rv, Constants.CALENDAR_DATES_BACKGROUND.get(index), R.drawable.background__today_day_rectangle, color, Utility.getAlpha(color));
            }

        }
    }

    /**
     * A hidden month sets month_container to GONE (8) and returns; otherwise the container is made
     * VISIBLE (0) first.
     */
    public void setupCalendar() {
        if (!widgetSettings.isMonthCalendarVisible()) {
            rvOfParent.setInt(R.id.month_container, "setVisibility", 8);
            return;
        }
        rvOfParent.setInt(R.id.month_container, "setVisibility", 0);
        // This path reuses the parent views directly, and may redraw only the two affected days
        // when a day selection changes within the same month.
        if (isNextMonthEvent()) {
            rv = rvOfParent;
            if (widgetSettings.hasSelectedDay() && isSubsequentDayChangeEvent() && handleSubsequentDayChanged()) return;
            setup();
        } else {
            //For preview widget ids show a placeholder instead of the month calendar
            if (appWidgetId == Constants.PREVIEW_WIDGET_ID || appWidgetId <= Constants.PREVIEW_WIDGET_ID_LIMITED_DETAILS) {
                rvOfParent.setInt(R.id.month_container, "setVisibility", 0);
                rvOfParent.removeAllViews(R.id.month_container);
                RemoteViews monthSublayout = new RemoteViews(context.getPackageName(), R.layout.placeholder_no_monthcalendar);
                rvOfParent.addView(R.id.month_container, monthSublayout);
                rvOfParent.setViewPadding(R.id.month_container, 0, 0, 0, 0);
                return;
            }

            // The full path inflates a fresh month layout, fills it through setup, and then
            // replaces the container's children with it. setup must run first because it writes
            // into rv.
            rv = createRemoteView(context, widgetSettings);
            setup();
            rvOfParent.removeAllViews(R.id.month_container);
            rvOfParent.addView(R.id.month_container, rv);
        }

    }

    /**
     * Both the resource and the bitmap are reset on both views, so no today marker from an earlier
     * draw stays behind, whichever way it was set.
     */
    private void clearTodayDateBorder(int index) {
        rv.setImageViewResource(Constants.CALENDAR_DATES_BACKGROUND.get(index), 0);
        rv.setImageViewBitmap(Constants.CALENDAR_DATES_BACKGROUND.get(index), null);
        rv.setImageViewResource(Constants.CALENDAR_DATES_BACKGROUND_BORDER.get(index), 0);
        rv.setImageViewBitmap(Constants.CALENDAR_DATES_BACKGROUND_BORDER.get(index), null);
    }

    /**
     * Redraws only the previously selected day, as unselected, and the newly selected day, as
     * selected. It returns false when the shown month differs from the month of the previous
     * selection, in which case the caller does a full setup. Only the MONTH field is compared, not
     * the year.
     */
    protected boolean handleSubsequentDayChanged() {
        // On a subsequent day change only one day can be selected, hence only the previously and the newly selected day are redrawn
        Calendar calendarDay = Calendar.getInstance();
        calendarDay.setTime(widgetSettings.getMonthCalendarsCurrentMonth());
        int currentCalendarMonth = calendarDay.get(Calendar.MONTH);
        calendarDay.setTime(widgetSettings.getMonthCalendarPreviousSelectedDay());
        int previousCalendarDay = calendarDay.get(Calendar.MONTH);
        Date today = new Date();
        if (currentCalendarMonth != previousCalendarDay) return false;
        // Cell indices are the whole-day offset from the first displayed date. Zeroing the hour,
        // seconds and milliseconds trims the base time so that the later truncation to days lands
        // on the right cell.
        calendarDay.setTime(getFirstDateOfCalendar());
        calendarDay.set(Calendar.HOUR, 0);
        calendarDay.set(Calendar.SECOND, 0);
        calendarDay.set(Calendar.MILLISECOND, 0);
        long firstTimestamp = calendarDay.getTimeInMillis();
        Calendar calendarForBase = Calendar.getInstance();
        calendarForBase.setFirstDayOfWeek(widgetSettings.getFirstDayOfWeek());
        //Whether a day has been selected previously (hence we have to handle the previously selected day)
        if (widgetSettings.getMonthCalendarPreviousSelectedDay() != null) {
            calendarForBase.setTime(widgetSettings.getMonthCalendarPreviousSelectedDay());
            boolean isWeekend = widgetSettings.getMonthCalendarDaysOfWeekend().contains(String.valueOf(calendarForBase.get(Calendar.DAY_OF_WEEK)));

            calendarForBase.setTime(widgetSettings.getMonthCalendarPreviousSelectedDay());
            long differenceMs = calendarForBase.getTimeInMillis() - firstTimestamp;
            // Example: if the grid starts on 28 September and the previous selection was 5
            // October, the difference is 7 days, so the index is 7, the first cell of the second
            // row.
            int calendarIndex = (int) TimeUnit.MILLISECONDS.toDays(differenceMs);

            setupCalendarDay(rv, false, true, isWeekend, String.valueOf(calendarForBase.get(Calendar.DAY_OF_MONTH)), calendarIndex);
            setupDayBackground(rv, false, true, false, isWeekend, calendarIndex);
            // If the previously selected day is today, its today border is put back after the
            // unselected redraw has cleared the look.
            if (Utility.datesAreOnSameDay(today, widgetSettings.getMonthCalendarPreviousSelectedDay()))
                setTodayDateBorder(calendarIndex, true);
        }

        calendarForBase.setTime(widgetSettings.getSelectedDay());

        //Calc corresponding position in calendar by using days difference
        long difference = calendarForBase.getTimeInMillis() - firstTimestamp;
        int indexOfClickedDay = (int) TimeUnit.MILLISECONDS.toDays(difference);
        boolean isWeekend = widgetSettings.getMonthCalendarDaysOfWeekend().contains(String.valueOf(calendarForBase.get(Calendar.DAY_OF_WEEK)));

        setupCalendarDay(rv, true, true, isWeekend, String.valueOf(calendarForBase.get(Calendar.DAY_OF_MONTH)), indexOfClickedDay);
        setupDayBackground(rv, true, true, false, isWeekend, indexOfClickedDay);
        if (Utility.datesAreOnSameDay(today, widgetSettings.getSelectedDay())) setTodayDateBorder(indexOfClickedDay, true);
        return true;
    }

    /**
     * Returns the date in the top-left cell of the grid. It starts from the date Utility computes
     * for the shown month and the first day of week.
     */
    private Date getFirstDateOfCalendar() {
        Calendar calendarForBase = Calendar.getInstance();
        calendarForBase.setFirstDayOfWeek(widgetSettings.getFirstDayOfWeek());
        calendarForBase.setTime(widgetSettings.getMonthCalendarsCurrentMonth());

        // The base date replaces the time set just above.
        calendarForBase.setTime(Utility.getFirstDateForCalendarView(widgetSettings.getFirstDayOfWeek(), widgetSettings.getMonthCalendarsCurrentMonth()));
        if (calendarForBase.get(Calendar.DAY_OF_WEEK) == widgetSettings.getFirstDayOfWeek()) {
            Calendar endOfWeekMonthCheck = Calendar.getInstance();
            calendarForBase.setFirstDayOfWeek(widgetSettings.getFirstDayOfWeek());

            //If the whole first week lies in the current month, start the calendar one week earlier
            endOfWeekMonthCheck.setTime(calendarForBase.getTime());
            endOfWeekMonthCheck.add(Calendar.DAY_OF_YEAR, 6);
            // Example with Monday as first day: if the month starts on Monday 1 September, the
            // base date and the date six days later are both in September. The grid then steps
            // back to 25 August, so the first row holds only previous-month days.
            if (calendarForBase.get(Calendar.MONTH) == endOfWeekMonthCheck.get(Calendar.MONTH)) {
                calendarForBase.add(Calendar.DAY_OF_YEAR, -7);
            }
        }
        return calendarForBase.getTime();
    }

    /**
     * Reads events, then fills every grid cell: click action, day number, highlight colour,
     * background, event dots and today marker, moving the calendar one day per cell. Rounded
     * shapes are drawn after the loop.
     */
    private void setup() {
        List<Event> todaysEvents = new ArrayList<>();
        List<Event> monthEvents = new ArrayList<>();
        double alphaRatio = Utility.getAlpha(widgetSettings.getCalendarDaysOtherMonth().fontColor()) / 255f;

        //Details limited - dont check for events
        if (widgetSettings.getAppWidgetId() <= PREVIEW_WIDGET_ID_RANGE) {
            // Preview ids take whatever events are stored on the settings; if none are stored,
            // monthEvents stays empty and no dots or highlights appear.
            if (widgetSettings.getEvents() != null) {
                monthEvents = new ArrayList<>(Arrays.asList(widgetSettings.getEvents()));
            }
        } else if (!isSubsequentDayChangeEvent()) {
            CalendarSettings calendarSettings = getCalendarSettingsForOverview(context, appWidgetId);
            monthEvents = readCalendarEventsForMonthOverview(context, calendarSettings);
            if (widgetSettings.isMonthCalendarHighlightEnabled()) {
                todaysEvents = readCalendarEventsForMonthOverview(context, new CalendarSettingsForMonthDayHighlighting(calendarSettings));
            }
            widgetSettings.getMonthCalendarHighlightedDay().clear();
        }


        Date currentMonth = widgetSettings.getMonthCalendarsCurrentMonth();
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(widgetSettings.getFirstDayOfWeek());
        calendar.setTime(currentMonth);
        int actualCalendarMonth = calendar.get(Calendar.MONTH);
        // Month and week of the shown month's reference date decide which cells count as
        // current-month and which as the current week.
        int actualCalendarWeek = calendar.get(Calendar.WEEK_OF_YEAR);
        calendar.setTime(getFirstDateOfCalendar());

        calendar.setFirstDayOfWeek(widgetSettings.getFirstDayOfWeek());

        //Seperator and background
        int separatorColor = widgetSettings.getSeparatorColor();
        boolean showListitemBackground = widgetSettings.isListitemBackgroundEnabled();
        // The separator is hidden when the grid is shown. It is also hidden when list-item
        // backgrounds are on, unless the timeline is enabled and the widget background is not
        // hidden.
        if (widgetSettings.isMonthCalendarGridShow() || (showListitemBackground && !(widgetSettings.isTimelineEnabled() && !widgetSettings.isListitemHideWidgetBackground()))) {
            separatorColor = Color.TRANSPARENT;
        }
        rv.setInt(R.id.separator2, "setBackgroundColor", separatorColor);


        // The local rv shadows the field with the same object; the loop uses both names for the
        // same views.
        RemoteViews rv = this.rv;
        setupWeekNumbers(rv, calendar.getTime());

        // Row sizes, captions and grid border colours are set only when building a fresh layout.
        if (!isNextMonthEvent()) {
            setupRowSize(rv);
            setupWeekdaysCaption(rv);
            setupBorderColor(rv);
        }
        int indexOfClickedDay = -1;
        // The number of cells is taken from the date-view list. setupCalendarDay treats index 41
        // as the last cell.
        int colCount = Constants.CALENDAR_DATES.size();
        Date today = new Date();

        for (int i = 0; i < colCount; i++) {
            int clickedViewId = Constants.CALENDAR_DATES_CLICK_LAYER.get(i);

            // Weekend days are stored as strings of Calendar.DAY_OF_WEEK values, so the current
            // day-of-week number is converted to a string before the lookup.
            boolean isWeekend = widgetSettings.getMonthCalendarDaysOfWeekend().contains(String.valueOf(calendar.get(Calendar.DAY_OF_WEEK)));
            boolean isCurrentMonthDay = calendar.get(Calendar.MONTH) == actualCalendarMonth;
            // Current-week and default-selected tests only apply while today's month is shown; the
            // default selection is the cell matching the month's reference date.
            boolean isCurrentWeek = widgetSettings.isMonthCalendarInTodaysMonth() && calendar.get(Calendar.WEEK_OF_YEAR) == actualCalendarWeek;
            boolean isSelectedDate = widgetSettings.isMonthCalendarInTodaysMonth() && Utility.datesAreOnSameDay(calendar.getTime(), currentMonth) && calendar.get(Calendar.MONTH) == actualCalendarMonth;

            //isSelectedDate maybe overruled, if a day is selected
            if (widgetSettings.hasSelectedDay())
                isSelectedDate = Utility.datesAreOnSameDay(calendar.getTime(), widgetSettings.getMonthCalendarSelectedDay());

            // Remembers the last selected cell so that setupBackgroundShapes can draw it after the
            // highlighted shapes.
            if (isSelectedDate) indexOfClickedDay = i;

            if (isCurrentMonthDay) {
                // Current-month cells send a day-clicked broadcast carrying their date in
                // milliseconds.
                calendarDayClicked(this.rv, clickedViewId, calendar.getTime().getTime());
            } else {
                boolean isPreviousMonthDay = isPreviousMonth(calendar.getTime());
                long nextMillis = calendar.getTime().getTime();

                // The first and last cells, which show arrows, only change the month when
                // selection is not mandatory. A zero value makes the month handlers leave out the
                // selected-day extra.
                if ((i == 0 || i == Constants.CALENDAR_DATES.size() - 1) && !widgetSettings.isMonthDaySelectionMandatory())
                    nextMillis = 0;
                if (isPreviousMonthDay) {
                    previousMonthClicked(this.rv, clickedViewId, nextMillis);
                } else {
                    nextMonthClicked(this.rv, clickedViewId, nextMillis);
                }
            }

            // The background is reset first so that a colour from an earlier render doesn't show
            // through when setupDayBackground sets nothing new.
            this.rv.setInt(Constants.CALENDAR_DATES_BACKGROUND.get(i), "setBackgroundColor", Color.TRANSPARENT);
            setupCalendarDay(rv, isSelectedDate, isCurrentMonthDay, isWeekend, String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)), i);

            // Must run before setupDayBackground, which reads this cell's entry from the
            // highlighted-day map.
            Integer highlightColor = highlightColorFor(todaysEvents, calendar.getTime(), isCurrentMonthDay, alphaRatio);
            if (highlightColor != null) {
                widgetSettings.getMonthCalendarHighlightedDay().put(i, highlightColor);
            }

            setupDayBackground(rv, isSelectedDate, isCurrentMonthDay, isCurrentWeek, isWeekend, i);
            setupEventIndicators(rv, monthEvents, isCurrentMonthDay, calendar.getTime(), i);

            // With rounded days, today markers from the previous draw are cleared before the
            // checks below may add a new one.
            if (hasRoundBorders()) clearTodayDateBorder(i);
            // While navigating, today gets a border unless it is also the selected day shown with
            // the round shape, which already marks it.
            if (widgetSettings.isNavigating() && Utility.datesAreOnSameDay(today, calendar.getTime())) {
                if (!widgetSettings.hasSelectedDay() || !widgetSettings.isMonthCalendarRoundShapeForToday() || !(Utility.datesAreOnSameDay(today, widgetSettings.getSelectedDay())))
                    setTodayDateBorder(i, isCurrentMonthDay);
            }
            // With highlighting enabled, today always gets a border, even when it is drawn on top
            // of one set by the branch above.
            if (widgetSettings.isMonthCalendarHighlightEnabled() && Utility.datesAreOnSameDay(today, calendar.getTime())) {
                setTodayDateBorder(i, isCurrentMonthDay);
            }

            // Advancing by DAY_OF_YEAR rolls over month and year ends, so the grid runs on across
            // boundaries.
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        // Runs after the loop so that each shape sees the complete highlighted-day map, including
        // neighbours at higher indices that the in-loop background calls could not see yet.
        setupBackgroundShapes(rv, indexOfClickedDay);
    }

    /**
     * With rounded days, redraws every highlighted cell with a shape joined to its highlighted
     * neighbours, then redraws the selected cell on top.
     */
    private void setupBackgroundShapes(RemoteViews rv, int indexOfClickedDay) {
        if (hasRoundBorders()) {
            for (Map.Entry<Integer, Integer> entry : widgetSettings.getMonthCalendarHighlightedDay().entrySet()) {
                int index = entry.getKey();
                int color = widgetSettings.getMonthCalendarHighlightedDay().get(index);
                Utility.BackgroundType type = getBackgroundType(index, indexOfClickedDay);
                Utility.setBackgroundColor(rv, Constants.CALENDAR_DATES_BACKGROUND.get(index), color, 3, false, type);
            }
            // The selected cell is redrawn only for indices above 0, and only when highlighting is
            // off or the user is navigating. In that call every flag is passed as true.
            if (indexOfClickedDay > 0 && (!widgetSettings.isMonthCalendarHighlightEnabled() || widgetSettings.isNavigating())) {
                setupDayBackground(rv, true, true, true, true, indexOfClickedDay);
            }

        }
    }

    /**
     * Looks up highlighted neighbours in the seven-column grid. The selected cell never counts as
     * a neighbour. Vertical neighbours are index ±7; an index outside the grid is just absent from
     * the map.
     */
    private Utility.BackgroundType getBackgroundType(int index, int selectedIndex) {
        boolean hasTop = widgetSettings.getMonthCalendarHighlightedDay().get(index - 7) != null && index - 7 != selectedIndex;
        boolean hasBottom = widgetSettings.getMonthCalendarHighlightedDay().get(index + 7) != null && index + 7 != selectedIndex;
        // index % 7 keeps the left and right checks within one row, so the last cell of one row
        // and the first of the next are not treated as neighbours.
        boolean hasLeft = index % 7 > 0 && widgetSettings.getMonthCalendarHighlightedDay().get(index - 1) != null && index - 1 != selectedIndex;
        boolean hasRight = index % 7 < 6 && widgetSettings.getMonthCalendarHighlightedDay().get(index + 1) != null && index + 1 != selectedIndex;

        // Neighbours on both opposite sides give NoRadius. A single neighbour or a pair of
        // adjacent corner sides picks the named type. Every other mix, such as three sides with no
        // opposite pair, falls back to Normal. Example: cell 8 with highlighted cells 1 and 15
        // gives NoRadius.
        if (hasTop && hasBottom || hasLeft && hasRight) {
            return Utility.BackgroundType.NoRadius;
        } else if (hasTop && !hasBottom && !hasLeft && !hasRight) {
            return Utility.BackgroundType.Bottom;
        } else if (!hasTop && hasBottom && !hasLeft && !hasRight) {
            return Utility.BackgroundType.Top;
        } else if (!hasTop && !hasBottom && hasLeft && !hasRight) {
            return Utility.BackgroundType.Right;
        } else if (!hasTop && !hasBottom && !hasLeft && hasRight) {
            return Utility.BackgroundType.Left;
        } else if (!hasTop && hasBottom && !hasLeft && hasRight) {
            return Utility.BackgroundType.TopLeft;
        } else if (!hasTop && hasBottom && hasLeft && !hasRight) {
            return Utility.BackgroundType.TopRight;
        } else if (hasTop && !hasBottom && !hasLeft && hasRight) {
            return Utility.BackgroundType.BottomLeft;
        } else if (hasTop && !hasBottom && hasLeft && !hasRight) {
            return Utility.BackgroundType.BottomRight;
        } else {
            return Utility.BackgroundType.Normal;
        }
    }


    /**
     * Returns the highlight colour for date, or null, and removes entries from the front of the
     * list. Leading entries that are on date or already ended are consumed, and the colour of the
     * last matching entry consumed wins. A TaskEvent or ContactsEvent on date returns at once,
     * leaving any further entries for that date to later calls.
     */
    Integer highlightColorFor(List<Event> todaysEvents, Date date, boolean isCurrentMonthShown, double alphaRatio) {
        Integer color = null;
        while (!todaysEvents.isEmpty() && (Utility.eventIsToday(todaysEvents.get(0), date) || ((todaysEvents.get(0).getEnd().getTime()) < date.getTime()))) {
            if (Utility.eventIsToday(todaysEvents.get(0), date)) {
                if (!isCurrentMonthShown) {
                    // For neighbour months, the highlight alpha is scaled by the other-month font
                    // alpha ratio. Example: font alpha 128 gives a ratio of about 0.502, so a
                    // highlight alpha of 200 becomes (int) 100.4 = 100.
                    color = Utility.applyAlphaOfSecondColor(todaysEvents.get(0).getSourceCalendarColor(), Color.argb((int) (Utility.getAlpha(widgetSettings.getMonthCalendarHighlightAlpha()) * alphaRatio), 0, 0, 0));
                } else {
                    color = Utility.applyAlphaOfSecondColor(todaysEvents.get(0).getSourceCalendarColor(), widgetSettings.getMonthCalendarHighlightAlpha());
                }
                boolean removeAll = todaysEvents.get(0) instanceof TaskEvent || todaysEvents.get(0) instanceof ContactsEvent;
                todaysEvents.remove(0);
                if (removeAll) {
                    return color;
                }
            } else if ((todaysEvents.get(0).getEnd().getTime()) < date.getTime()) {
                todaysEvents.remove(0);
            }
        }
        return color;
    }

    /**
     * Sets the day-number text of one cell. The first and last cells get up or down arrows when
     * selection is not mandatory, matching their month-navigation clicks. The down arrow goes
     * after the number on Modern calendars and before it otherwise.
     */
    private void setupCalendarDay(RemoteViews rv, boolean isToday, boolean inCurrentMonth, boolean isWeekend, String day, int index) {
        int textViewId = Constants.CALENDAR_DATES.get(index);
        if (index == 0 && !widgetSettings.isMonthDaySelectionMandatory()) {
            day = "\u2191" + day;
        } else if (index == 41 && !widgetSettings.isMonthDaySelectionMandatory()) {
            if (widgetSettings.isModernMonthCalendar()) {
                day += '\u2193';
            } else {
                day = "\u2193" + day;
            }
        }

        LayoutElementSettings settings = SettingsManager.createEmptySettings(BadgeNow);
        SpannableString dayText = new SpannableString(day);

        settings.setUnderlined(false);
        settings.setBold(widgetSettings.getCalendarDays().bold());
        settings.setFontSize(widgetSettings.getCalendarDays().fontSize());
        settings.setTypeface(widgetSettings.getCalendarDays().typeface());

        // A selected day takes bold, underline and size from the today style but keeps the general
        // typeface.
        if (isToday) {
            settings.setBold(widgetSettings.getTodayDay().bold());
            settings.setUnderlined(widgetSettings.getTodayDay().underlined());
            settings.setFontSize(widgetSettings.getTodayDay().fontSize());
        }

        settings.apply(dayText);

        if (!isToday || todayIsBordered())/*Weekend color doesnt apply on currentday*/ {
            // The single-argument fontColor(false) can return null, which means no weekend colour
            // is set, so the base day colour stays.
            if (isWeekend && widgetSettings.getCalendarDaysWeekend().fontColor(false) != null) {
                //Apply color
                int color = widgetSettings.getCalendarDaysWeekend().fontColor();
                if (!inCurrentMonth) {
                    color = Utility.applyAlphaOfSecondColor(color, widgetSettings.getCalendarDaysOtherMonth().fontColor());
                }
                settings.applyFontColor(dayText, color);
            }
        }
        rv.setTextViewText(textViewId, dayText);
    }

    /**
     * A bordered today occurs only when highlighting is on and the user is not navigating; in that
     * mode the selected day still takes weekend colouring.
     */
    private boolean todayIsBordered() {
        return widgetSettings.isMonthCalendarHighlightEnabled() && !widgetSettings.isNavigating();
    }

    /**
     * Shows or hides the dot text and the classic indicator image of one cell. It consumes
     * monthEvents through getIndicators, so it must be called once per cell in ascending date
     * order.
     */
    private void setupEventIndicators(RemoteViews layoutWidget, List<Event> monthEvents, boolean isActualMonth, Date today, int index) {
        int textViewId = Constants.CALENDAR_DATES_EVENT_INDICATOR.get(index);
        int imageViewId = Constants.CALENDAR_DATES_INDICATOR_CLASSIC.get(index);

        if (!widgetSettings.isMonthCalendarShowEventIndicators()) {
            layoutWidget.setInt(textViewId, "setVisibility", 8);
            layoutWidget.setInt(imageViewId, "setVisibility", 8);
        } else {
            // Top padding is 40% of the row height, for example 20 for a row height of 50, which
            // pushes the dots below the day number.
            int padding = Math.round(widgetSettings.getCalendarRowHeight() * 0.4f);

            if (!isSubsequentDayChangeEvent()) {
                //In case of subsequent day change this will clear the text again
                SpannableString indicator = getIndicators(monthEvents, today, isActualMonth);
                layoutWidget.setTextViewText(textViewId, indicator);
                layoutWidget.setViewPadding(textViewId, 0, padding, 0, 0);

                // Neighbour-month dots appear only if that option is on; the events are consumed
                // either way, keeping later cells in step.
                boolean showIndicator = indicator.length() > 0 && (isActualMonth || widgetSettings.isMonthCalendarShowIndicatorsOfNeighborMonth());
                if (showIndicator) {
                    layoutWidget.setInt(textViewId, "setVisibility", 0);
                    layoutWidget.setInt(imageViewId, "setVisibility", 0);
                    rv.setImageViewResource(imageViewId, R.drawable.classic_indicator);
                    rv.setInt(imageViewId, "setColorFilter", widgetSettings.getMonthClassicEventIndicatorColorSolid());
                    if(isActualMonth) {
                        rv.setInt(imageViewId, "setAlpha", widgetSettings.getMonthClassicEventIndicatorColorAlpha());
                    } else {
                        // On neighbour-month days, the image alpha is the lower of the configured
                        // indicator alpha and the other-month font alpha, so the image never
                        // appears stronger than the faded day numbers.
                        int alpha = Math.min(widgetSettings.getMonthClassicEventIndicatorColorAlpha(), Utility.getAlpha(widgetSettings.getCalendarDaysOtherMonth().fontColor() ));
                        rv.setInt(imageViewId, "setAlpha", alpha);
                    }
                } else {
                    layoutWidget.setInt(textViewId, "setVisibility", 8);
                    layoutWidget.setInt(imageViewId, "setVisibility", 8);
                }
            }
        }
    }

    /**
     * Sets the text colour and background of one cell. Base colours depend on selection and month.
     * Weekend, current-week and today colours are then merged on top in that order, and finally
     * highlight colours or rounded shapes are applied.
     */
    private void setupDayBackground(RemoteViews layoutWidget, boolean isToday, boolean isActualMonth, boolean isTheTodaysWeek, boolean isWeekend, int index) {
        int textViewId = Constants.CALENDAR_DATES.get(index);
        int backgroundViewId = Constants.CALENDAR_DATES_BACKGROUND.get(index);

        if (widgetSettings.isMonthCalendarHighlightEnabled()) {
            // With highlighting enabled, the selected look applies only while navigating;
            // otherwise the highlight and today border mark days instead.
            isToday = isToday && widgetSettings.isNavigating();
        }

        int backgroundColor = Color.TRANSPARENT;
        // The dangling else binds to the outer if, so the selected/unselected split covers
        // current-month days and the last branch covers neighbour-month days.
        if (isActualMonth) if (!isToday) {
            layoutWidget.setTextColor(textViewId, widgetSettings.getCalendarDays().fontColor());
            backgroundColor = widgetSettings.getCalendarDays().backgroundColor();
        } else {
            layoutWidget.setTextColor(textViewId, widgetSettings.getTodayDay().fontColor());
            backgroundColor = widgetSettings.getCalendarDays().backgroundColor();
        }
        else {
            layoutWidget.setTextColor(textViewId, widgetSettings.getCalendarDaysOtherMonth().fontColor());
            backgroundColor = widgetSettings.getCalendarDaysOtherMonth().backgroundColor();
        }

        if (isWeekend) backgroundColor = Utility.mergeColors(widgetSettings.getCalendarDaysWeekend().backgroundColor(), backgroundColor);
        if (isTheTodaysWeek) backgroundColor = Utility.mergeColors(widgetSettings.getColorOfCurrentWeek(), backgroundColor);
        if (isToday && !widgetSettings.isMonthCalendarRoundShapeForToday())
            backgroundColor = Utility.mergeColors(widgetSettings.getTodayDay().backgroundColor(), backgroundColor);
        layoutWidget.setInt(backgroundViewId, "setBackgroundColor", backgroundColor);

        //Highlighted days use the highlight color instead
        int shownColor = backgroundColor;
        // A highlight colour from the map replaces the computed background for drawing, except on
        // the selected day.
        if (widgetSettings.getMonthCalendarHighlightedDay().containsKey(index)) {
            shownColor = widgetSettings.getMonthCalendarHighlightedDay().get(index);
        }

        if (widgetSettings.getMonthCalendarHighlightedDay().containsKey(index) && !isToday) {
            rv.setInt(Constants.CALENDAR_DATES_BACKGROUND.get(index), "setBackgroundColor", shownColor);
        }

        // The selected day gets a dot bitmap in the today background colour with two-dp padding on
        // every side, and its view background shows the highlight or computed colour around the
        // dot.
        if (isToday) {//e.g. background for 5 of October
            if (widgetSettings.isMonthCalendarRoundShapeForToday()) {
                rv.setImageViewBitmap(backgroundViewId, ImageFactory.getInstance().getDotImage(context, 50, widgetSettings.getTodayDay().backgroundColor()));
                layoutWidget.setInt(backgroundViewId, "setBackgroundColor", shownColor);
                rv.setViewPadding(backgroundViewId, widgetSettings.getTwoDP(), widgetSettings.getTwoDP(), widgetSettings.getTwoDP(), widgetSettings.getTwoDP());
            } else {
                if (hasRoundBorders()) {
                    layoutWidget.setInt(backgroundViewId, "setBackgroundColor", Color.TRANSPARENT);
                    Utility.setBackgroundColor(layoutWidget, backgroundViewId, backgroundColor, 3, false);
                }
            }
        } else {
            rv.setViewPadding(backgroundViewId, 0, 0, 0, 0);
            // Rounded highlighted cells get a shape with no selected-cell exclusion. During the
            // loop, only lower-index neighbours are in the map yet; setupBackgroundShapes repaints
            // these cells later.
            if (hasRoundBorders() && widgetSettings.getMonthCalendarHighlightedDay().get(index) != null) {
                layoutWidget.setInt(backgroundViewId, "setBackgroundColor", Color.TRANSPARENT);
                int highlightedColor = widgetSettings.getMonthCalendarHighlightedDay().get(index);
                Utility.setBackgroundColor(layoutWidget, backgroundViewId, highlightedColor, 3, false, getBackgroundType(index, -1));
            } else {
                rv.setImageViewBitmap(backgroundViewId, null);
            }

        }
    }

    /**
     * Whether day cells use rounded backgrounds; this picks the border views and shaped drawing in
     * several methods.
     */
    private boolean hasRoundBorders() {
        return widgetSettings.isMonthCalendarRoundedCalendarDays();
    }

    /**
     * True when date is in an earlier year, or an earlier month of the same year, than the shown
     * month. Example: shown January 2024 and date December 2023 gives true through the year test.
     */
    private boolean isPreviousMonth(Date date) {
        Calendar now = Calendar.getInstance();
        Calendar dateCal = Calendar.getInstance();
        now.setTime(widgetSettings.getMonthCalendarsCurrentMonth());
        dateCal.setTime(date);

        return dateCal.get(Calendar.YEAR) < now.get(Calendar.YEAR) ||
                (dateCal.get(Calendar.MONTH) < now.get(Calendar.MONTH) && dateCal.get(Calendar.YEAR) <= now.get(Calendar.YEAR));
    }

    /**
     * Returns false, so setupCalendar inflates a new layout and setup runs the row, caption and
     * border setup.
     */
    private boolean isNextMonthEvent() {
        return false;
    }

    /**
     * Returns false, so setup always reads events and setupEventIndicators always rebuilds the
     * dots.
     */
    private boolean isSubsequentDayChangeEvent() {
        return false;
    }

    /**
     * Grid lines are coloured by setting the background of every border view, and only while the
     * grid is shown.
     */
    private void setupBorderColor(RemoteViews remoteViews) {
        if (widgetSettings.isMonthCalendarGridShow()) {
            for (Integer id : Constants.CALENDAR_DATES_BORDER) {
                remoteViews.setInt(id, "setBackgroundColor", widgetSettings.getMonthCalendarGridColor());
            }
        }
    }

    /**
     * Puts a newline styled at font size 4 before the given text, adding a small vertical gap
     * above it.
     */
    private SpannableString addSpace(SpannableString spannableText) {
        SettingsManager.getInstance();
        LayoutElementSettings emptySettings = SettingsManager.createEmptySettings(BadgeNow);
        emptySettings.setFontSize(4);
        SpannableString newLine = new SpannableString("\n");

        emptySettings.apply(newLine);
        return new SpannableString(TextUtils.concat(newLine, spannableText));
    }

    /**
     * Would open the calendar app at date through the CalendarContract time URI; preview ids get
     * no click action.
     */
    private void addCalendarDayEvent(RemoteViews rv, int viewID, Date date) {
        //Details limited - no click actions
        if (appWidgetId <= PREVIEW_WIDGET_ID_RANGE) return;
        Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
        builder.appendPath("time");
        ContentUris.appendId(builder, date.getTime());
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setData(builder.build());

        // The request code is the current time in seconds, so calls made in different seconds
        // create separate PendingIntents.
        rv.setOnClickPendingIntent(viewID, PendingIntent.getActivity(context, (int) (System.currentTimeMillis() / 1000), intent, enhanceFlag(PendingIntent.FLAG_UPDATE_CURRENT)));
    }

    private void previousMonthClicked(RemoteViews rv, int viewID, long selectedDay) {
        //Details limited - no click actions
        if (appWidgetId <= PREVIEW_WIDGET_ID_RANGE) return;
        // The broadcast targets the widget provider class given by the app configuration, carrying
        // the widget id so that the receiver can update the right instance.
        final Intent intent = new Intent(context, AppConfigurationProvider.get().getWidgetProviderClass());
        intent.setAction(MONTH_CALENDAR_PREVIOUS_MONTH);
        intent.putExtra(EXTRA_APPWIDGET_ID, appWidgetId);

        // Zero means no day to select, so the receiver gets only the month change.
        if(selectedDay != 0 ) {
            intent.putExtra(MONTH_CALENDAR_CALENDAR_DAY_SELECTED_DAY, selectedDay);
        }
        // A random code in 0..499. The data carries the extras, so two navigation cells that draw
        // the same code still keep separate PendingIntents.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        rv.setOnClickPendingIntent(viewID, PendingIntent.getBroadcast(context, (int) (Math.random() * 500), intent, enhanceFlag(PendingIntent.FLAG_UPDATE_CURRENT)));
    }

    /**
     * Mirrors previousMonthClicked with the next-month action, including the zero-means-no-day
     * rule and the data URI that keeps the intents apart.
     */
    private void nextMonthClicked(RemoteViews rv, int viewID, long selectedDay) {
        //Details limited - no click actions
        if (appWidgetId <= PREVIEW_WIDGET_ID_RANGE) return;
        final Intent intent = new Intent(context, AppConfigurationProvider.get().getWidgetProviderClass());
        intent.setAction(MONTH_CALENDAR_NEXT_MONTH);
        intent.putExtra(EXTRA_APPWIDGET_ID, appWidgetId);
        if(selectedDay != 0 ) {
            intent.putExtra(MONTH_CALENDAR_CALENDAR_DAY_SELECTED_DAY, selectedDay);
        }
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        rv.setOnClickPendingIntent(viewID, PendingIntent.getBroadcast(context, (int) (Math.random() * 500), intent, enhanceFlag(PendingIntent.FLAG_UPDATE_CURRENT)));
    }


    /**
     * The clicked date in milliseconds goes along as the selected-day extra.
     */
    private void calendarDayClicked(RemoteViews rv, int viewID, long date) {
        //Details limited - no click actions
        if (appWidgetId <= PREVIEW_WIDGET_ID_RANGE) return;
        final Intent intent = new Intent(context, AppConfigurationProvider.get().getWidgetProviderClass());
        intent.setAction(MONTH_CALENDAR_CALENDAR_DAY_CLICKED);
        intent.putExtra(EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra(MONTH_CALENDAR_CALENDAR_DAY_SELECTED_DAY, date);
        // The long date is cast down to an int, keeping only its low 32 bits, which gives each
        // date its own request code in practice.
        int requestCode = (int) date;
        // The data carries the extras, so widgets showing the same dates keep separate intents.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

        rv.setOnClickPendingIntent(viewID, PendingIntent.getBroadcast(context, requestCode, intent, enhanceFlag(PendingIntent.FLAG_UPDATE_CURRENT)));

    }

    /**
     * Maps a zero-based grid index to its row container, full-row view and week of month, seven
     * indices per row. Example: index 15 falls into the third row, week 3.
     */
    private static class LayoutInfo {
        int row = 0;
        int complete_row = 0;
        int week = 1;

        /**
         * Indices above 41 match no branch, leaving row and complete_row at 0 and week at 1.
         */
        public LayoutInfo(int day) {
            //Determine row and WeekOfMonth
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
            return complete_row;
        }

        private void setCompleteRow(int complete_row) {
            this.complete_row = complete_row;
        }

        private int getRow() {
            return row;
        }

        private void setRow(int row) {
            this.row = row;
        }

        private int getWeek() {
            return week;
        }

        private void setWeek(int week) {
            this.week = week;
        }
    }

}
