/*
 * Supplies calendar settings for one widget while it shows a week picked through navigation. It
 * builds a CalendarSettingsGeneral for the same widget id and forwards most calls to it. The event
 * window comes from the widget's stored navigation dates instead: the start is the first day of
 * the week, the end is the last day, and the span is fixed at seven days. Week events and split
 * multi-day events are always on. The dates are read once, when the object is built.
 */
package de.welnenor.android.calendar.core.settings;

import android.content.Context;

import de.welnenor.android.calendar.core.WidgetInstanceSettings;
import de.welnenor.android.calendar.core.utility.EventFilter;

import java.util.Date;
import java.util.Set;

public class CalendarSettingsOtherWeek implements CalendarSettings {
    /**
     * Wrapped general settings for the same widget; every method not overridden here delegates to
     * it, setters included.
     */
    CalendarSettings settings;
    WidgetInstanceSettings widgetSettings;
    /**
     * Navigation bounds captured at construction; they are final, so a later navigation step needs
     * a new instance.
     */
    final Date lastDayOfWeek;
    final Date firstDayOfWeek;
    /**
     * Not final, but no method shown here assigns it after construction.
     */
    int relevantTimeFrameInDays;

    /**
     * Both lookups use the same appId, so the forwarded values and the navigation dates describe
     * the same widget instance.
     */
    public CalendarSettingsOtherWeek(Context context, int appId) {
        settings = new CalendarSettingsGeneral(context, appId);
        widgetSettings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, appId);
        lastDayOfWeek = widgetSettings.getLastDayOfWeekNavigation();
        firstDayOfWeek = widgetSettings.getFirstDayOfWeekNavigation();
        // Seven days spans one navigated week; setRelevantTimeFrame forwards to the wrapped
        // settings and leaves this value unchanged.
        relevantTimeFrameInDays = 7;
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
        return relevantTimeFrameInDays;
    }

    /**
     * Returns an absolute instant, not a length of time. If the stored last day is 1,000,000 ms
     * past the epoch, this returns 1000000 whatever the span in days.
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

    /**
     * Fixed to true, so the wrapped setting has no effect on week events in this view.
     */
    @Override
    public boolean getShowWeekEvents() {
        return true;
    }

    @Override
    public CalendarSettingsGeneral.PresentationMode getShowWeeks() {
        return settings.getShowWeeks();
    }

    /**
     * Always true. setSplitMultiDayEvents below changes only the wrapped settings, so it never
     * alters this result.
     */
    @Override
    public boolean getSplitMultiDayEvents() {
        return true;
    }

    /**
     * Boxes the stored first day's epoch millis, which sets the window start to the navigated week
     * rather than a start kept in the wrapped settings.
     */
    @Override
    public Long getStartDateInMillis() {
        return this.firstDayOfWeek.getTime();
    }

    @Override
    public WidgetInstanceSettings getWidgetSettings() {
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
     * Forwarded only; getRelevantTimeframeInDays here still returns the value set in the
     * constructor.
     */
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
