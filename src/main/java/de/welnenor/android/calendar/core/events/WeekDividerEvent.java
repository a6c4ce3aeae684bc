/*
 * A marker event that carries a week's begin and end dates through the ordinary event constructor.
 * Its text form shows both dates and the sort key.
 */
package de.welnenor.android.calendar.core.events;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This event separates a week from other weeks.
 */
public class WeekDividerEvent extends AbstractEvent
{

    public WeekDividerEvent(int eventId, Date begin, Date end, String title, String location, boolean allDay, int calendarColor)
    {
        super(eventId, begin, end, title, location, allDay, calendarColor);
    }

    @Override
    public String toString()
    {
        final SimpleDateFormat format = new SimpleDateFormat("d MMMM yyyy");
        // The sort date is joined onto the end-date argument, so it prints right after the second
        // date.
        final String str = String.format("Week from %s to %s", format.format(this.getBegin()), format.format(this.getEnd()) + " sort date is: " + this.getBeginForSort());
        return str;
    }

}
