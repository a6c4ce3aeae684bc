/*
 * Subclass of SplitCalendarEvent whose distinct type is its only difference from the parent.
 */
package de.welnenor.android.agenda.Events;

public class SplitCalendarEventLastPart extends SplitCalendarEvent
{
    public SplitCalendarEventLastPart(CalendarEvent event, boolean inCurrentMonth)
    {
        super(event, inCurrentMonth);
    }
}
