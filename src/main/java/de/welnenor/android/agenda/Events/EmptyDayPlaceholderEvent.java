/*
 * A day entry that stands for a date with no events: it is never completed, and toCalendarEvent
 * copies its fields into a new CalendarEvent.
 */
package de.welnenor.android.agenda.Events;

import java.util.Date;

public class EmptyDayPlaceholderEvent extends AbstractEvent {
    public EmptyDayPlaceholderEvent(int eventId, Date begin, Date end, String title, String location, boolean allDay, int sourceCalendarColor) {
        super(eventId, begin, end, title, location, allDay, sourceCalendarColor);
    }

    @Override
    public boolean isCompleted() {
        // Never completed, whatever its dates are.
        return false;
    }

    public CalendarEvent toCalendarEvent() {
        // Copies id, dates, title, location, all-day flag and color into a new CalendarEvent.
        return new CalendarEvent(getEventId(), getBegin(), getEnd(), getTitle(), getLocation(), isAllDay(), getSourceCalendarColor());
    }

    @Override
    public String toString() {
        return "No event for " + getBeginForSort();
    }

}
