/*
 * Marks a day in an event list: it holds that day's dates like any other event, but its when()
 * never reports Completed, so a caption for a past day reads as Later.
 */
package de.welnenor.android.calendar.core.events;

import java.util.Date;

/**
 * An event that is a caption for a day where other events belong to.
 */
public class DayCaptionEvent extends AbstractEvent
{

    public DayCaptionEvent(int eventId, Date begin, Date end, String title, String location, boolean allDay, int calendarColor)
    {
        super(eventId, begin, end, title, location, allDay, calendarColor);
    }

    @Override
    public String toString()
    {
        return "Day caption event for " + getBeginForSort();
    }

    @Override
    public EventHappen when()
    {
        EventHappen when = super.when();
        // A Completed state from the base class becomes Later; every other state passes through
        // unchanged.
        if (when == EventHappen.Completed)
        {
            return EventHappen.Later;
        }
        else
            return when;
    }
}
