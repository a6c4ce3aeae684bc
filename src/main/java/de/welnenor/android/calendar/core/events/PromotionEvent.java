/*
 * Builds an all-day event whose begin and end both lie 999 days before construction.
 * toCalendarEvent copies its fields into a CalendarEvent.
 */
package de.welnenor.android.calendar.core.events;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * An all-day promotion event, dated 999 days in the past.
 */
public class PromotionEvent extends AbstractEvent
{

    public PromotionEvent(int eventId, String title, String location, int sourceCalendarColor)
    {
        // Begin and end come from two separate new Date() calls, so they can differ by the
        // milliseconds between those calls.
        super(eventId, new Date(new Date().getTime() - TimeUnit.DAYS.toMillis(999)), new Date(new Date().getTime() - TimeUnit.DAYS.toMillis(999)), title, location, true, sourceCalendarColor);
    }

    public CalendarEvent toCalendarEvent()
    {
        return new CalendarEvent(this.getEventId(), this.getBegin(), this.getEnd(), this.getTitle(), this.getLocation(), this.isAllDay(), this.getSourceCalendarColor());
    }
}
