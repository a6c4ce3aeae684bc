package de.welnenor.android.calendar.core.events;

import java.util.Date;

/**
 * Placeholder for an empty day that lies in another month than the currently viewed month.
 */
public class EmptyDayPlaceholderEventOfOtherMonth extends EmptyDayPlaceholderEvent
{
    public EmptyDayPlaceholderEventOfOtherMonth(int eventId, Date begin, Date end, String title, String location, boolean allDay, int calendarColor)
    {
        super(eventId, begin, end, title, location, allDay, calendarColor);
    }

    @Override
    public boolean isCompleted()
    {
        return false;
    }

    /**
     * Same as the parent. The returned CalendarEvent drops the other-month when() rule below.
     */
    @Override
    public CalendarEvent toCalendarEvent()
    {
        return new CalendarEvent(this.getEventId(), this.getBegin(), this.getEnd(), this.getTitle(), this.getLocation(), this.isAllDay(), this.getSourceCalendarColor());
    }

    @Override
    public String toString()
    {
        return "No event for " + getBeginForSort();
    }

    /**
     * super.when() is the inherited rule, because EmptyDayPlaceholderEvent does not override
     * when(). A past day outside today or tomorrow becomes Later, not Completed.
     */
    @Override
    public EventHappen when()
    {
        // only days of today or tomorrow keep their own state, all others count as later
        if (isToday() || isTomorrow())
            return super.when();
        else
            return EventHappen.Later;

    }
}
