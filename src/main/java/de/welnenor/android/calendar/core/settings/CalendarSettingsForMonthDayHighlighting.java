/*
 * Wraps another CalendarSettings and forwards almost every call to it, replacing only the sources
 * and the three kinds of entries that are not real events. Anything that reads through this
 * wrapper gets the wrapped settings' range, filters and limits, but the highlight's own calendars
 * and its task and contact flags. The setters write through to the wrapped object, so a change
 * made via the wrapper also changes the month overview's settings.
 */
package de.welnenor.android.calendar.core.settings;

import de.welnenor.android.calendar.core.WidgetInstanceSettings;
import de.welnenor.android.calendar.core.utility.EventFilter;

import java.util.Set;

/**
 * Settings for the days that the month calendar highlights. It wraps the settings of the month
 * overview, so the range, the filters and the split of multi-day events stay the overview's, and
 * replaces the sources with the highlight's own: its calendars and, if chosen, tasks and contact
 * events. Only events are read: no week dividers, no placeholders for empty days and no "no
 * events" entry, since each entry found colours its day.
 */
public class CalendarSettingsForMonthDayHighlighting implements CalendarSettings {
    /**
     * The wrapped settings: every getter not overridden here, and all setters, go to it, and its
     * getWidgetSettings supplies the highlight sources.
     */
    CalendarSettings settings;

    /**
     * Keeps the given object itself rather than a copy, so later changes to it are seen here.
     */
    public CalendarSettingsForMonthDayHighlighting(CalendarSettings settings) {
        this.settings = settings;
    }

    @Override
    public int getAppWidgetId() {
        return settings.getAppWidgetId();
    }

    /**
     * The calendars chosen for highlighting, not the widget's source calendars.
     */
    @Override
    public String getCommaSeparatedCalendarIds() {
        // Read from the widget settings on each call, so a changed choice takes effect without
        // building a new wrapper.
        return settings.getWidgetSettings().getMonthCalendarHighlightSourceCalendars();
    }

    @Override
    public boolean isTasksEnabled() {
        // Tasks count only when they are chosen for highlighting, whatever the wrapped settings'
        // own task flag says.
        return settings.getWidgetSettings().isMonthCalendarHighlightShowTasks();
    }

    @Override
    public boolean isContactEventsEnabled() {
        // Same rule for contact events: the highlight's own choice decides, not the wrapped
        // settings.
        return settings.getWidgetSettings().isMonthCalendarHighlightShowContacts();
    }

    @Override
    public Set<EventFilter> getEventFilter() {
        // Uses the wrapped filters, so highlighted days obey the same filters as the overview
        // list.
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

    /**
     * Always true: a "no events" entry would colour the first day.
     */
    @Override
    public boolean getHideNoEvents() {
        return true;
    }

    @Override
    public int getMaxNumberOfEvents() {
        // The overview's event limit also caps how many events are read for highlighting.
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

    /**
     * Always false: placeholders for empty days would colour those days.
     */
    @Override
    public boolean getShowAgendaDaysWithoutEvents() {
        return false;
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
     * Always false: week dividers would colour the first day of each week.
     */
    @Override
    public boolean getShowWeekEvents() {
        return false;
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
     * Same start date as the overview, so the highlight search covers the same span of days.
     */
    @Override
    public Long getStartDateInMillis() {
        return settings.getStartDateInMillis();
    }

    @Override
    public WidgetInstanceSettings getWidgetSettings() {
        return settings.getWidgetSettings();
    }

    @Override
    public boolean isForMonthIndicators() {
        // Forwarded, not forced, so the wrapped settings decide whether this read is for month
        // indicators.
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

    /**
     * Like the other setters, this changes the wrapped settings, and so the overview's settings as
     * well.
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
