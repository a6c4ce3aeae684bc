/*
 * Stands in for a day that has no events. It stores the day's data through the base constructor
 * and never reports itself completed. toCalendarEvent copies id, dates, title, location, all-day
 * flag and color into a new CalendarEvent.
 */
package de.welnenor.android.calendar.core.events;

import java.util.Date;

/**
 * Placeholder for an empty day.
 */
public class EmptyDayPlaceholderEvent extends AbstractEvent
{
    public EmptyDayPlaceholderEvent(int eventId, Date begin, Date end, String title, String location, boolean allDay, int calendarColor)
    {
        super(eventId, begin, end, title, location, allDay, calendarColor);
    }

    @Override
    public boolean isCompleted()
    {
        return false;
    }

    public CalendarEvent toCalendarEvent()
    {
        return new CalendarEvent(this.getEventId(), this.getBegin(), this.getEnd(), this.getTitle(), this.getLocation(), this.isAllDay(), this.getSourceCalendarColor());
    }

    @Override
    public String toString()
    {
        return "No event for " + getBeginForSort();
    }
}
