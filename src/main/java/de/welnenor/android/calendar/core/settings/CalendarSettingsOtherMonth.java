/*
 * Wraps a general settings object for one widget and answers most queries by passing them straight
 * to it. Only the start date and the millisecond timeframe are computed here, each on every call
 * from the delegate's current values, so a change made through any setter shows up in them on the
 * next read. Setters keep no state of their own; they write through to the delegate.
 */
package de.welnenor.android.calendar.core.settings;

import android.content.Context;

import de.welnenor.android.calendar.core.WidgetInstanceSettings;
import de.welnenor.android.calendar.core.utility.EventFilter;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Every setting is forwarded to a CalendarSettingsGeneral for the same widget, except three. The
 * start is one week earlier than the widget's start. The timeframe is two weeks longer.
 * isHidePastDaysOfSplittedMultiDayEvents is always false.
 */
public class CalendarSettingsOtherMonth implements CalendarSettings {

    /**
     * The only state; every getter except isHidePastDaysOfSplittedMultiDayEvents reads from it,
     * and every setter writes to it.
     */
    CalendarSettings settings;

    /**
     * Each instance builds its own delegate from the context and widget id; nothing else is set
     * up, so the object is ready to use once constructed.
     */
    public CalendarSettingsOtherMonth(Context context, int appId) {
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
        // The day count is passed through unchanged; only getRelevantTimeframeInMillis adds the
        // two weeks, so with a general timeframe of 30 days this returns 30 while the millisecond
        // value covers 44.
        return settings.getRelevantTimeframeInDays();
    }

    @Override
    public long getRelevantTimeframeInMillis() {
        // 7*2 = 14 days, which is 1,209,600,000 ms.
        long weeks14inMilis = TimeUnit.DAYS.toMillis(7*2);
        // The extra time is added on top of the general value, so a general timeframe of 30 days
        // becomes 44 days.
        return settings.getRelevantTimeframeInMillis() + weeks14inMilis;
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
        // One week (604,800,000 ms) is subtracted as plain milliseconds rather than calendar days.
        // Across a daylight-saving change, the result falls one hour off the same wall-clock time.
        Long resultInMilis = settings.getWidgetSettings().getStartDateInMillis(true) - TimeUnit.DAYS.toMillis(7);
        // Example: a widget start of midnight on 10 March gives midnight on 3 March when no clock
        // change falls between.
        return resultInMilis;
    }

    @Override
    public WidgetInstanceSettings getWidgetSettings() {
        // This is the same object getStartDateInMillis reads the base start from, so callers see
        // the unshifted widget start here.
        return settings.getWidgetSettings();
    }

    @Override
    public boolean isForMonthIndicators() {
        return settings.isForMonthIndicators();
    }

    /**
     * This is always false here, whatever the general settings hold.
     */
    @Override
    public boolean isHidePastDaysOfSplittedMultiDayEvents() {
        return false;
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

    @Override
    public void setRelevantTimeFrame(int relevantTimeFrameInDays) {
        // Later reads of getRelevantTimeframeInMillis add 14 days to whatever the delegate reports
        // after this change.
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
        // This is only forwarded; isHidePastDaysOfSplittedMultiDayEvents on this wrapper stays
        // false whether splitting is switched on or off.
        settings.setSplitMultiDayEvents(isSplit);
    }
}
