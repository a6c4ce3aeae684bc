/*
 * An all-day entry dated 999 days before its creation, with a caller-given id, title, location and
 * color; toCalendarEvent copies it into a new CalendarEvent.
 */
package de.welnenor.android.agenda.Events;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class PromotionEvent extends AbstractEvent {
    public PromotionEvent(int eventId, String title, String location, int sourceCalendarColor) {
        // Begin and end are each computed from their own new Date, so both are 999 days before
        // construction but may differ by a millisecond.
        super(eventId, new Date(new Date().getTime() - TimeUnit.DAYS.toMillis(999)), new Date(new Date().getTime() - TimeUnit.DAYS.toMillis(999)), title, location, true, sourceCalendarColor);
    }

    public CalendarEvent toCalendarEvent() {
        return new CalendarEvent(getEventId(), getBegin(), getEnd(), getTitle(), getLocation(), isAllDay(), getSourceCalendarColor());
    }

}
