/*
 * Wraps the general settings of one widget so that event loading for a month view starts a week
 * before the current month. Every getter and setter forwards to a CalendarSettingsGeneral built
 * for the same context and widget id, with two exceptions: getStartDateInMillis computes its own
 * start, and isHidePastDaysOfSplittedMultiDayEvents returns a fixed value. Values set through this
 * class are stored only in the wrapped object, so the forwarding getters read them back.
 */
package de.welnenor.android.calendar.core.settings;

import android.content.Context;

import de.welnenor.android.calendar.core.WidgetInstanceSettings;
import de.welnenor.android.calendar.core.utility.EventFilter;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;

public class CalendarSettingsMonthOverviewWithPastEvents implements CalendarSettings {

    /**
     * Created in the constructor and never replaced; every forwarded call uses it.
     */
    CalendarSettings settings;

    public CalendarSettingsMonthOverviewWithPastEvents(Context context, int appId) {
        settings = new CalendarSettingsGeneral(context, appId);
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
        return settings.getRelevantTimeframeInDays();
    }

    @Override
    public long getRelevantTimeframeInMillis() {
        return settings.getRelevantTimeframeInMillis();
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

    /**
     * Ignores any start date the wrapped settings would give and always derives it from the
     * current date.
     */
    @Override
    public Long getStartDateInMillis() {
        Calendar from = Calendar.getInstance();
        from.setTime(new Date());
        // Moves to day 1 of this month and then back seven days. For a current date of 15 March
        // the start becomes 22 February; for 1 January it crosses the year into 25 December.
        from.set(Calendar.DATE, 1);
        // include past events
        from.add(Calendar.DATE,-7);
        // The Calendar still holds the current time of day; the value returned is Utility's
        // no-time form of that date, in epoch milliseconds.
        Long simpleStart = Utility.getDateWithNoTimeElapsed(from.getTime()).getTime();

        return simpleStart;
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
     * Fixed to false whatever the wrapped settings say, so this view keeps the past days of split
     * multi-day events.
     */
    @Override
    public boolean isHidePastDaysOfSplittedMultiDayEvents() {
        return false;
    }

    @Override
    public boolean isShowAttendeeStatus() {
        return settings.isShowAttendeeStatus();
    }

    /**
     * The setters below write through to the wrapped settings; this class stores nothing itself.
     */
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

    @Override
    public void setRelevantTimeFrame(int relevantTimeFrameInDays) {
        settings.setRelevantTimeFrame(relevantTimeFrameInDays);
    }

    @Override
    public void setShowCompletedEvents(boolean showCompleted) {
        settings.setShowCompletedEvents(showCompleted);
    }

    @Override
    public void setShowWeeks(CalendarSettingsGeneral.PresentationMode showWeeks) {
        settings.setShowWeeks(showWeeks);
    }

    @Override
    public void setSplitMultiDayEvents(boolean isSplit) {
        settings.setSplitMultiDayEvents(isSplit);
    }
}
