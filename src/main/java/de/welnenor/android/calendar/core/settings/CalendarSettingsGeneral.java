/*
 * Default settings for one widget. The constructor fetches the widget's WidgetInstanceSettings
 * from SettingsManager and copies most options into fields, so setters change only these copies. A
 * few getters instead read the widget settings on each call. The constructor parses the stored
 * show-weeks text into a PresentationMode once. Range methods work from the month the month
 * calendar shows: outside today's month, the timeframe becomes that month's day count and the end
 * becomes its last moment. The event filter getter returns an empty set instead of the stored
 * filter in two configured cases.
 */
package de.welnenor.android.calendar.core.settings;

import android.content.Context;

import de.welnenor.android.calendar.core.WidgetInstanceSettings;
import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.core.utility.EventFilter;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class CalendarSettingsGeneral implements CalendarSettings {
    final int appWidgetId;

    public final WidgetInstanceSettings widgetSettings;

    private Set<EventFilter> eventFilter;

    /**
     * Derived from showWeeks by setupPresentationMode. setShowWeeks can later replace it without
     * changing that text.
     */
    PresentationMode presentationMode;

    /**
     * The constructor overwrites every one of these initial values from widgetSettings.
     */
    boolean hideNoEventsHint = false;
    boolean hideMultiDayEventCount = false;
    boolean splitMultiDayEvents = true;
    boolean showCompletedEvents = false;
    boolean showDeclinedEvents = true;
    boolean showAllDayEvents = true;
    boolean showAgendaDaysWithoutEvents = false;
    boolean showTextOnAgendaDaysWithoutEvents = true;
    int firstDayOfWeek = Calendar.MONDAY;
    int maxNumberOfEvents = 99;
    /**
     * Show the attendee status of events. Like "accepted", "tentative" or "declined".
     */
    private boolean showAttendeeStatus = false;
    private Date startDate = null;
    private int relevantTimeFrame = 30;
    private String showWeeks;
    private boolean showWeekEvents = true;
    /**
     * Together with isForMonthIndicators, decides whether getEventFilter drops the filter.
     */
    private boolean eventFilterKeepInMonthCalendar;
    /**
     * False until setIsForMonthIndicators is called. When true, it can make getEventFilter return
     * an empty set.
     */
    private boolean isForMonthIndicators = false;
    private boolean isNavigating;
    private boolean eventFilterDisableWhileNavigating;

    public CalendarSettingsGeneral(Context c, int appWidgetId) {

        this.appWidgetId = appWidgetId;

        // Must be assigned first, because every copied value below and several getters read from
        // it.
        widgetSettings = SettingsManager.getInstance().getOrCreateWidgetSettings(c, appWidgetId);

        showCompletedEvents = widgetSettings.isShowCompletedEvents();
        showDeclinedEvents = widgetSettings.isShowDeclinedEvents();
        showAttendeeStatus = widgetSettings.isShowAttendeeStatus();
        showAllDayEvents = widgetSettings.isShowAllDayEvents();
        showAgendaDaysWithoutEvents = widgetSettings.isShowAgendaDaysWithoutEvents();
        firstDayOfWeek = widgetSettings.getFirstDayOfWeek();
        hideNoEventsHint = widgetSettings.isHideNoEventsHint();
        hideMultiDayEventCount = widgetSettings.isHideMultiDayEventCount();
        splitMultiDayEvents = widgetSettings.isSplitMultiDayEvents();
        showWeeks = widgetSettings.getShowWeeks();
        maxNumberOfEvents = widgetSettings.getMaxNumberOfEvents();
        relevantTimeFrame = widgetSettings.getRelevantTimeframeInDays(); //might be overriden in some cases when month view is shown
        showTextOnAgendaDaysWithoutEvents = widgetSettings.isHideNoEventsHint();
        showWeekEvents = widgetSettings.isShowWeekEvents();

        // The set is stored as the same reference it is given.
        setEventFilter(widgetSettings.getEventFilter());
        eventFilterKeepInMonthCalendar = widgetSettings.isEventFilterKeepInMonthCalendar();

        // Must come after showWeeks is read, because it parses that text.
        setupPresentationMode();

        isNavigating = widgetSettings.isNavigating();
        eventFilterDisableWhileNavigating = widgetSettings.isEventFilterDisableWhileNavigating();

        // Outside today's month, the timeframe becomes the shown month's day count, such as 30
        // when April is shown. This relies on widgetSettings already being assigned, because
        // getMonthMaxDays reads from it.
        if (!widgetSettings.isMonthCalendarInTodaysMonth())
            setRelevantTimeFrame(getMonthMaxDays());
    }

    /**
     * Null text maps to DAYS, and unrecognised text falls back to FLAT. Exact modes are matched
     * with equals and single-line modes with startsWith, so any text that begins with a
     * single-line mode's text maps to that mode. The first match in this order wins.
     */
    private void setupPresentationMode() {
        if (showWeeks == null)
            presentationMode = PresentationMode.DAYS;
        else {
            if (showWeeks.equals(PresentationMode.FLAT.toString()))
                presentationMode = PresentationMode.FLAT;
            else if (showWeeks.startsWith(PresentationMode.FLAT_SINGLE_LINE.toString()))
                presentationMode = PresentationMode.FLAT_SINGLE_LINE;
            else if (showWeeks.equals(PresentationMode.WEEKS.toString()))
                presentationMode = PresentationMode.WEEKS;
            else if (showWeeks.equals(PresentationMode.DAYS.toString()))
                presentationMode = PresentationMode.DAYS;
            else if (showWeeks.equals(PresentationMode.INLINE_AGENDA.toString()))
                presentationMode = PresentationMode.INLINE_AGENDA;
            else if (showWeeks.startsWith(PresentationMode.INLINE_AGENDA_SINGLE_LINE.toString()))
                presentationMode = PresentationMode.INLINE_AGENDA_SINGLE_LINE;
            else if (showWeeks.startsWith(PresentationMode.DAYS_SINGLE_LINE.toString()))
                presentationMode = PresentationMode.DAYS_SINGLE_LINE;
            else
                presentationMode = PresentationMode.FLAT;
        }
    }

    @Override
    public int getAppWidgetId() {
        return appWidgetId;
    }

    @Override
    public String getCommaSeparatedCalendarIds() {
        return widgetSettings.getSourceCalendars();
    }

    @Override
    public Set<EventFilter> getEventFilter() {
        // A new empty set, rather than the stored filter, is returned in two cases: month
        // indicators with the keep-in-month-calendar option, or navigation with the
        // disable-while-navigating option. Otherwise the stored reference itself is returned.
        if ((isForMonthIndicators() && eventFilterKeepInMonthCalendar) || (isNavigating && eventFilterDisableWhileNavigating))
            return new HashSet<>();
        else
            return eventFilter;
    }

    @Override
    public int getFirstDayOfWeek() {
        return firstDayOfWeek;
    }

    @Override
    public boolean getHideMultiDayEventCount() {
        return hideMultiDayEventCount;
    }

    @Override
    public boolean getHideNoEvents() {
        return hideNoEventsHint;
    }

    @Override
    public int getMaxNumberOfEvents() {
        return maxNumberOfEvents;
    }

    @Override
    public int getMonthMaxDays() {
        Calendar calendar = Calendar.getInstance();

        // Uses the month the month calendar currently shows, not today's month.
        calendar.setTime(widgetSettings.getMonthCalendarsCurrentMonth());

        // getActualMaximum gives the real length of that month, from 28 to 31, for example 29 for
        // February in a leap year.
        int monthDaysCount = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        return monthDaysCount;
    }

    @Override
    public long getRangeToEndOfMonth() {
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(widgetSettings.getMonthCalendarsCurrentMonth());

        int actualMaximum = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Moves to the last day of the shown month before taking its last possible time, so a
        // shown April ends at the close of April 30.
        calendar.set(Calendar.DAY_OF_MONTH, actualMaximum);

        return Utility.getDateWithLastPossibleTime(calendar.getTime()).getTime();
    }

    @Override
    public int getRelevantTimeframeInDays() {
        return relevantTimeFrame;
    }

    @Override
    public long getRelevantTimeframeInMillis() {
        // Outside today's month, the end is the last moment of the shown month, whatever
        // relevantTimeFrame holds.
        if (!widgetSettings.isMonthCalendarInTodaysMonth()) {
            return getRangeToEndOfMonth();
        } else {
            int relevantTimeframeInDays = getRelevantTimeframeInDays();
            // One day means today only, so the end is today's last moment.
            if (relevantTimeframeInDays == 1) {
                return Utility.getTodayDateWithLastPossibleTime().getTime();
            } else {
                // Adds the day count minus one to now and takes that day's last moment, so today
                // counts as day one. With 30 days, the range ends at the close of the 29th day
                // after today.
                return Utility.getDateWithLastPossibleTime(new Date(new Date().getTime() + TimeUnit.DAYS.toMillis(relevantTimeframeInDays - 1))).getTime();
            }
        }
    }

    @Override
    public boolean getShowAgendaDaysWithoutEvents() {
        return showAgendaDaysWithoutEvents;
    }

    @Override
    public boolean getShowAllDayEvents() {
        return showAllDayEvents;
    }

    @Override
    public boolean getShowCompletedEvents() {
        return showCompletedEvents;
    }

    @Override
    public boolean getShowDeclinedEvents() {
        return showDeclinedEvents;
    }

    @Override
    public boolean getShowTextOnAgendaDaysWithoutEvents() {
        return showTextOnAgendaDaysWithoutEvents;
    }

    @Override
    public boolean getShowWeekEvents() {
        return showWeekEvents;
    }

    @Override
    public PresentationMode getShowWeeks() {
        return presentationMode;
    }

    @Override
    public boolean getSplitMultiDayEvents() {
        return splitMultiDayEvents;
    }

    @Override
    public Long getStartDateInMillis() {
        // Read from the widget settings on each call instead of being copied in the constructor.
        return widgetSettings.getStartDateInMillis();
    }

    @Override
    public WidgetInstanceSettings getWidgetSettings() {
        return widgetSettings;
    }

    @Override
    public boolean isForMonthIndicators() {
        return isForMonthIndicators;
    }

    @Override
    public boolean isHidePastDaysOfSplittedMultiDayEvents() {
        // Past days are hidden only while the month calendar shows today's month.
        // CalendarSettingsDaySelected refines this using the selected day.
        return getWidgetSettings().isMonthCalendarInTodaysMonth();
    }

    @Override
    public boolean isShowAttendeeStatus() {
        return showAttendeeStatus;
    }

    @Override
    public void setEventFilter(Set<EventFilter> eventFilter) {
        this.eventFilter = eventFilter;
    }

    @Override
    public void setIsForMonthIndicators(boolean isForMonthIndicators) {
        this.isForMonthIndicators = isForMonthIndicators;
    }

    @Override
    public void setMaxNumberOfEvents(int maxNumberOfEvents) {
        this.maxNumberOfEvents = maxNumberOfEvents;
    }

    @Override
    public void setRelevantTimeFrame(int relevantTimeFrame) {
        // Only the day count changes. getRelevantTimeframeInMillis ignores it while the calendar
        // shows another month.
        this.relevantTimeFrame = relevantTimeFrame;
    }

    @Override
    public void setShowCompletedEvents(boolean showCompletedEvents) {
        this.showCompletedEvents = showCompletedEvents;
    }

    @Override
    public void setShowWeeks(PresentationMode showWeeks) {
        // Replaces the parsed mode directly. The stored showWeeks text is neither changed nor
        // parsed again.
        this.presentationMode = showWeeks;
    }

    @Override
    public void setSplitMultiDayEvents(boolean splitMultiDayEvents) {
        this.splitMultiDayEvents = splitMultiDayEvents;
    }

    /**
     * Each mode's toString gives the text that setupPresentationMode matches against. Each
     * single-line mode appends Constants.SINGLE_LINE_SUFFIX to its base mode's text.
     */
    public enum PresentationMode {
        FLAT("flat"),
        FLAT_SINGLE_LINE("flat" + Constants.SINGLE_LINE_SUFFIX),
        WEEKS("weeks"),
        DAYS("days"),
        DAYS_SINGLE_LINE("days" + Constants.SINGLE_LINE_SUFFIX),
        INLINE_AGENDA("days_inline"),
        INLINE_AGENDA_SINGLE_LINE("days_inline" + Constants.SINGLE_LINE_SUFFIX);

        private final String mode;

        PresentationMode(String mode) {
            this.mode = mode;
        }

        @Override
        public String toString() {
            return mode;
        }
    }
}
