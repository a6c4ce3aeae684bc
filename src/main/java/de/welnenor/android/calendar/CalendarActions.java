/*
 * Defines the action strings used to tell month-calendar and day navigation events apart, all
 * built on one package prefix.
 */
package de.welnenor.android.calendar;

public class CalendarActions {

    private static String PACKAGE_PREFIX = "de.welnenor.android.calendar";
    /**
     * The prefix has no trailing dot, so this yields
     * "de.welnenor.android.calendarmonth_calendar_previous_month"; only the two final ACTION_
     * constants insert a "." after the prefix.
     */
    public static String MONTH_CALENDAR_PREVIOUS_MONTH = PACKAGE_PREFIX + "month_calendar_previous_month";
    public static String MONTH_CALENDAR_NEXT_MONTH = PACKAGE_PREFIX + "month_calendar_next_month";
    public static String MONTH_CALENDAR_RETURN_TO_TODAYS_MONTH = PACKAGE_PREFIX + "month_calendar_return_to_todays_month";
    public static String MONTH_CALENDAR_CALENDAR_DAY_CLICKED = PACKAGE_PREFIX + "month_calendar_calendar_day_clicked";
    public static final String ACTION_PREVIOUS_DAY_CLICKED = PACKAGE_PREFIX + ".ACTION_PREVIOUS_DAY";
    public static final String ACTION_NEXT_DAY_CLICKED = PACKAGE_PREFIX + ".ACTION_NEXT_DAY";
    public static String MONTH_CALENDAR_CALENDAR_DAY_SELECTED_DAY = PACKAGE_PREFIX + "month_calendar_selected_calendar_day";

}
