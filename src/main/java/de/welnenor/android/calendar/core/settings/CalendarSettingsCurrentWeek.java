/*
 * Supplies query settings for the current week by wrapping a CalendarSettingsGeneral built for the
 * same widget id. Nearly every getter and setter is forwarded to it. Only the end of the range and
 * its day count belong to this class. The constructor reads the first weekday, derives the last
 * day of the week from the current time, and stores that date and the day count. Both are fixed at
 * construction, so later setters on the wrapped settings leave them as they are. The start date
 * still comes from the wrapped settings.
 */
package de.welnenor.android.calendar.core.settings;

import android.content.Context;

import de.welnenor.android.calendar.core.WidgetInstanceSettings;
import de.welnenor.android.calendar.core.utility.EventFilter;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.Date;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Delegates everything to a CalendarSettingsGeneral except the time range, which runs from today
 * to the last day of the current week.
 */
public class CalendarSettingsCurrentWeek implements CalendarSettings {
    final Date lastDayOfWeek;
    /**
     * Within this class it is read only in the constructor, for the first weekday.
     * getWidgetSettings answers from the wrapped settings instead.
     */
    WidgetInstanceSettings widgetSettings;
    /**
     * Receives every call except the two range getters. Its own timeframe may be replaced by the
     * month length when the month calendar is not on today's month, and that does not reach the
     * values held here.
     */
    CalendarSettings settings;
    int relevantTimeFrameInDays;

    public CalendarSettingsCurrentWeek(Context c, int appWidgetId) {
        this.settings = new CalendarSettingsGeneral(c, appWidgetId);
        widgetSettings = SettingsManager.getInstance().getOrCreateWidgetSettings(c, appWidgetId);

        // Turns the first weekday, given as a Calendar constant (1 = SUNDAY to 7 = SATURDAY), into
        // the weekday before it. MONDAY(2) gives (2 + 5) % 7 + 1 = 1 = SUNDAY, and SUNDAY(1) gives
        // 7 = SATURDAY.
        int lastDayOfWeekCalendarConstant = (widgetSettings.getFirstDayOfWeek() + 5) % 7 + 1;
        // The current time is read here and again in the next step, so both the end date and the
        // day count reflect the moment of construction, not the moment a getter is called.
        lastDayOfWeek = Utility.getLastDayOfWeek(new Date(), lastDayOfWeekCalendarConstant, true);

        // toDays truncates partial days, and the + 1 counts today itself. A gap of 3 days and 5
        // hours gives 4.
        long diff = TimeUnit.MILLISECONDS.toDays(lastDayOfWeek.getTime() - new Date().getTime());
        // Computed once at construction and not refreshed on later calls.
        relevantTimeFrameInDays = (int) (diff + 1);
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
        // Returns the stored count. It is not recomputed, so it stays in step with lastDayOfWeek.
        return relevantTimeFrameInDays;
    }

    /**
     * Returns the end timestamp of the week range, taken from lastDayOfWeek.
     */
    @Override
    public long getRelevantTimeframeInMillis() {
        return lastDayOfWeek.getTime();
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
        // Only the end bound is replaced by this class. The range runs from the wrapped start date
        // to lastDayOfWeek.
        return settings.getStartDateInMillis();
    }

    @Override
    public WidgetInstanceSettings getWidgetSettings() {
        // Returns the wrapped settings' object, not the widgetSettings field assigned in the
        // constructor.
        return settings.getWidgetSettings();
    }

    @Override
    public boolean isForMonthIndicators() {
        return settings.isForMonthIndicators();
    }

    @Override
    public boolean isHidePastDaysOfSplittedMultiDayEvents() {
        return settings.isHidePastDaysOfSplittedMultiDayEvents();
    }

    @Override
    public boolean isShowAttendeeStatus() {
        return settings.isShowAttendeeStatus();
    }

    @Override
    public void setEventFilter(Set<EventFilter> eventFilter) {
        // Even after this call, getEventFilter may hand back a new empty set instead of this one.
        // The wrapped settings do that for month indicators or while navigating, when the matching
        // widget flags are set.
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
     * Changes only the wrapped settings. getRelevantTimeframeInDays here keeps returning the value
     * computed in the constructor.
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
        // Replaces only the parsed presentation mode held by the wrapped settings.
        settings.setShowWeeks(showWeeks);
    }

    @Override
    public void setSplitMultiDayEvents(boolean splitMultiDayEvents) {
        settings.setSplitMultiDayEvents(splitMultiDayEvents);
    }
}
