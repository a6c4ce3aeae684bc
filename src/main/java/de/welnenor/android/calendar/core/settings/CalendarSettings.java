/*
 * Declares what every settings source must provide to load and display events for one widget
 * instance: range bounds, filters, presentation mode and show/hide flags. The shown
 * implementations turn these into concrete day counts and timestamps. The three default methods
 * read task and contact flags from the WidgetInstanceSettings returned by getWidgetSettings, so
 * implementations only need to supply that object for them.
 */
package de.welnenor.android.calendar.core.settings;

import de.welnenor.android.calendar.core.WidgetInstanceSettings;
import de.welnenor.android.calendar.core.utility.EventFilter;

import java.util.Set;

public interface CalendarSettings {
    /**
     * Each constant carries a day count, and CURRENT_WEEK carries -1 instead of a positive count.
     * toString returns that number as text, so TODAY_AND_TOMORROW gives "2".
     */
    enum RelevantTimeframe {
        TODAY_ONLY(1),
        TODAY_AND_TOMORROW(2),
        CURRENT_WEEK(-1);

        int timerange;

        RelevantTimeframe(int timerange) {
            this.timerange = timerange;
        }

        public int getValue() {
            return timerange;
        }

        @Override
        public String toString() {
            return String.valueOf(timerange);
        }
    }

    int getAppWidgetId();

    String getCommaSeparatedCalendarIds();

    Set<EventFilter> getEventFilter();

    int getFirstDayOfWeek();

    boolean getHideMultiDayEventCount();

    boolean getHideNoEvents();

    int getMaxNumberOfEvents();

    int getMonthMaxDays();

    long getRangeToEndOfMonth();

    int getRelevantTimeframeInDays();

    /**
     * In both shown implementations this is the end of the range as a timestamp, not a duration in
     * milliseconds.
     */
    long getRelevantTimeframeInMillis();

    boolean getShowAgendaDaysWithoutEvents();

    boolean getShowAllDayEvents();

    boolean getShowCompletedEvents();

    boolean getShowDeclinedEvents();

    boolean getShowTextOnAgendaDaysWithoutEvents();

    boolean getShowWeekEvents();

    CalendarSettingsGeneral.PresentationMode getShowWeeks();

    boolean getSplitMultiDayEvents();

    Long getStartDateInMillis();

    WidgetInstanceSettings getWidgetSettings();

    boolean isForMonthIndicators();

    boolean isHidePastDaysOfSplittedMultiDayEvents();

    boolean isShowAttendeeStatus();

    /**
     * These defaults call getWidgetSettings on every use, so they need an implementation whose
     * widget settings are already set.
     */
    default boolean isContactEventsEnabled() {
        return getWidgetSettings().isContactEventsEnabled();
    }

    default boolean isTasksEnabled() {
        return getWidgetSettings().isTasksEnabled();
    }

    default boolean isTasksShowOnlyTasksWithDueDate() {
        return getWidgetSettings().isTasksShowOnlyTasksWithDueDate();
    }

    void setEventFilter(Set<EventFilter> eventFilter);

    void setIsForMonthIndicators(boolean isForMonthIndicators);

    void setMaxNumberOfEvents(int maxNumberOfEvents);

    void setRelevantTimeFrame(int relevantTimeFrame);

    void setShowCompletedEvents(boolean showCompletedEvents);

    void setShowWeeks(CalendarSettingsGeneral.PresentationMode showWeeks);

    void setSplitMultiDayEvents(boolean splitMultiDayEvents);
}
