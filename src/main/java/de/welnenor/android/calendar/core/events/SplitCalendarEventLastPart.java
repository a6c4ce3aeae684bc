package de.welnenor.android.calendar.core.events;

/**
 * Overrides {@link SplitCalendarEvent } to make the calendar event part distinctive.
 */
public class SplitCalendarEventLastPart extends SplitCalendarEvent
{
    /**
     * Adds no behaviour. Only the class marks this part as the last one.
     */
    public SplitCalendarEventLastPart(CalendarEvent dateEvent, boolean isInCurrentMonth)
    {
        super(dateEvent, isInCurrentMonth);
    }
}
