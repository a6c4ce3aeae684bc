/*
 * Holds the action names that tell navigation clicks apart, each built by appending a suffix to
 * one shared package prefix.
 */
package de.welnenor.android.calendar.core.calendar;

public class CalendarActions {
    /**
     * Every constant below is joined with this value once, when the class initializes, so
     * reassigning it later leaves them unchanged.
     */
    private static String PACKAGE_PREFIX = "de.welnenor.android.calendar";

    /**
     * Dotted form, giving "de.welnenor.android.calendar.ACTION_NEXT_DAY".
     */
    public static final String ACTION_NEXT_DAY_CLICKED     = PACKAGE_PREFIX + ".ACTION_NEXT_DAY";
    /**
     * Unlike the two day actions, these month actions join the prefix without a dot, for example
     * "de.welnenor.android.calendarmonth_calendar_next_month". Receivers must match that exact string.
     */
    public static String       MONTH_CALENDAR_CALENDAR_DAY_CLICKED  = PACKAGE_PREFIX
            + "month_calendar_calendar_day_clicked";
    public static String       MONTH_CALENDAR_CALENDAR_DAY_SELECTED_DAY  = PACKAGE_PREFIX
            + "month_calendar_selected_calendar_day";

    public static String       MONTH_CALENDAR_NEXT_MONTH              = PACKAGE_PREFIX + "month_calendar_next_month";

    public static String       MONTH_CALENDAR_PREVIOUS_MONTH          = PACKAGE_PREFIX + "month_calendar_previous_month";

    public static String MONTH_CALENDAR_RETURN_TO_TODAYS_MONTH = PACKAGE_PREFIX + "month_calendar_return_to_todays_month";

    public static final String ACTION_PREVIOUS_DAY_CLICKED = PACKAGE_PREFIX + ".ACTION_PREVIOUS_DAY";

    /**
     * Uses the same dotted form as the two day actions.
     */
    public static final String ACTION_ENABLE_NAVIGATION_CLICKED = PACKAGE_PREFIX + ".ACTION_ENABLE_NAVIGATION";

}
