/*
 * The no-event day entry for a date in another month; like its parent it is never completed, and
 * in addition when() always reports Later, whatever the date.
 */
package de.welnenor.android.agenda.Events;

import de.welnenor.android.agenda.WidgetSettings.LayoutProperties.EventHappen;

import java.util.Date;

public class EmptyDayPlaceholderEventOfOtherMonth extends EmptyDayPlaceholderEvent {
    public EmptyDayPlaceholderEventOfOtherMonth(int eventId, Date begin, Date end, String title, String location, boolean allDay, int sourceCalendarColor) {
        super(eventId, begin, end, title, location, allDay, sourceCalendarColor);
    }

    @Override
    public boolean isCompleted() {
        return false;
    }

    @Override
    public CalendarEvent toCalendarEvent() {
        // Same field-by-field copy into a new CalendarEvent as in the parent.
        return new CalendarEvent(getEventId(), getBegin(), getEnd(), getTitle(), getLocation(), isAllDay(), getSourceCalendarColor());
    }

    @Override
    public String toString() {
        return "No event for " + getBeginForSort();
    }

    @Override
    public EventHappen when() {
        // Always Later, even for today or for a past date.
        return EventHappen.Later;
    }


}
