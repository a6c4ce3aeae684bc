/*
 * Settings for a single day chosen in the month calendar. The class wraps a
 * CalendarSettingsGeneral built for the same widget and passes almost every getter and all setters
 * through to it. The range methods differ: the timeframe is fixed at one day, and the start and
 * end are the first and last moments of the selected day, read from the widget settings on each
 * call. The rule for hiding past days of split multi-day events also depends on the selected day.
 * Setters change the wrapped object, so a timeframe set here is not seen by
 * getRelevantTimeframeInDays, which returns 1.
 */
package de.welnenor.android.calendar.core.settings;

import android.content.Context;

import de.welnenor.android.calendar.core.WidgetInstanceSettings;
import de.welnenor.android.calendar.core.utility.EventFilter;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.Date;
import java.util.Set;

public class CalendarSettingsDaySelected  implements CalendarSettings {
    /**
     * The wrapped settings hold all mutable state. The field is set once in the constructor and
     * never replaced.
     */
    CalendarSettings settings;

    public CalendarSettingsDaySelected(Context c, int appWidgetId) {
        this.settings = new CalendarSettingsGeneral(c, appWidgetId);
    }

    @Override
    public int getAppWidgetId() {
        return settings.getAppWidgetId();
    }

    @Override
    public String getCommaSeparatedCalendarIds() {
        return settings.getCommaSeparatedCalendarIds();
    }

    @Override
    public Set<EventFilter> getEventFilter() {
        return settings.getEventFilter();
    }

    @Override
    public int getFirstDayOfWeek() {
        return settings.getFirstDayOfWeek();
    }

    @Override
    public boolean getHideMultiDayEventCount() {
        return settings.getHideMultiDayEventCount();
    }

    @Override
    public boolean getHideNoEvents() {
        return settings.getHideNoEvents();
    }

    @Override
    public int getMaxNumberOfEvents() {
        return settings.getMaxNumberOfEvents();
    }

    @Override
    public int getMonthMaxDays() {
        return settings.getMonthMaxDays();
    }

    @Override
    public long getRangeToEndOfMonth() {
        return settings.getRangeToEndOfMonth();
    }

    @Override
    public int getRelevantTimeframeInDays() {
        // Fixed at one day whatever the wrapped timeframe is, even when the wrapped constructor
        // has widened it to the length of the shown month.
        return 1;
    }

    @Override
    public long getRelevantTimeframeInMillis() {
        // End of range is the last possible time of the selected day. Together with
        // getStartDateInMillis, this limits loading to that one day.
        return Utility.getDateWithLastPossibleTime(settings.getWidgetSettings().getMonthCalendarSelectedDay()).getTime();
    }

    @Override
    public boolean getShowAgendaDaysWithoutEvents() {
        return settings.getShowAgendaDaysWithoutEvents();
    }

    @Override
    public boolean getShowAllDayEvents() {
        return settings.getShowAllDayEvents();
    }

    @Override
    public boolean getShowCompletedEvents() {
        return settings.getShowCompletedEvents();
    }

    @Override
    public boolean getShowDeclinedEvents() {
        return settings.getShowDeclinedEvents();
    }

    @Override
    public boolean getShowTextOnAgendaDaysWithoutEvents() {
        return settings.getShowTextOnAgendaDaysWithoutEvents();
    }

    @Override
    public boolean getShowWeekEvents() {
        return settings.getShowWeekEvents();
    }

    @Override
    public CalendarSettingsGeneral.PresentationMode getShowWeeks() {
        return settings.getShowWeeks();
    }

    @Override
    public boolean getSplitMultiDayEvents() {
        return settings.getSplitMultiDayEvents();
    }

    @Override
    public Long getStartDateInMillis() {
        // Start of range is the selected day with no time elapsed, so it is that day's first
        // moment and pairs with getRelevantTimeframeInMillis.
        return Utility.getDateWithNoTimeElapsed(settings.getWidgetSettings().getMonthCalendarSelectedDay()).getTime();
    }

    @Override
    public WidgetInstanceSettings getWidgetSettings() {
        return settings.getWidgetSettings();
    }

    @Override
    public boolean isForMonthIndicators() {
        return settings.isForMonthIndicators();
    }

    /**
     * Past days are hidden when the month calendar shows today's month and the selected day is not
     * a past day, or when the selected day is today. The null checks keep a missing selection from
     * reaching datesAreOnSameDay.
     */
    @Override
    public boolean isHidePastDaysOfSplittedMultiDayEvents() {
        // With no selected day, both flags are false, so the result is just
        // isMonthCalendarInTodaysMonth, as in the general settings.
        boolean selectedIsToday = settings.getWidgetSettings().getMonthCalendarSelectedDay() != null
                && Utility.datesAreOnSameDay(new Date(), settings.getWidgetSettings().getMonthCalendarSelectedDay());
        // Today is excluded explicitly because today's date compares as before the current time
        // once the day has started, though it is not a past day.
        boolean selectedIsPast = settings.getWidgetSettings().getMonthCalendarSelectedDay() != null && !selectedIsToday
                && settings.getWidgetSettings().getMonthCalendarSelectedDay().before(new Date());
        // Example: viewing today's month with a day three days ago selected makes both sides
        // false, so past days stay visible. Selecting today gives true on its own.
        return (getWidgetSettings().isMonthCalendarInTodaysMonth() && !selectedIsPast) || selectedIsToday;
    }

    @Override
    public boolean isShowAttendeeStatus() {
        return settings.isShowAttendeeStatus();
    }

    @Override
    public void setEventFilter(Set<EventFilter> eventFilter) {
        settings.setEventFilter(eventFilter);
    }

    @Override
    public void setIsForMonthIndicators(boolean isForMonthIndicators) {
        settings.setIsForMonthIndicators(isForMonthIndicators);
    }

    @Override
    public void setMaxNumberOfEvents(int maxNumberOfEvents) {
        settings.setMaxNumberOfEvents(maxNumberOfEvents);
    }

    /**
     * This changes only the wrapped day count. The overridden timeframe getters in this class
     * ignore it.
     */
    @Override
    public void setRelevantTimeFrame(int relevantTimeFrame) {
        settings.setRelevantTimeFrame(relevantTimeFrame);
    }

    @Override
    public void setShowCompletedEvents(boolean showCompletedEvents) {
        settings.setShowCompletedEvents(showCompletedEvents);
    }

    @Override
    public void setShowWeeks(CalendarSettingsGeneral.PresentationMode showWeeks) {
        settings.setShowWeeks(showWeeks);
    }

    @Override
    public void setSplitMultiDayEvents(boolean splitMultiDayEvents) {
        settings.setSplitMultiDayEvents(splitMultiDayEvents);
    }
}
