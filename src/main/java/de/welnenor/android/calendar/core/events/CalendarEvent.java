/*
 * Carries one calendar event's dates, title, location, all-day flag, alarm flag and source color,
 * plus an optional badge bitmap, all stored through the inherited setters. The value constructors
 * record the begin and end times in milliseconds as the original dates, and the copy constructor
 * carries those originals over unchanged.
 */
package de.welnenor.android.calendar.core.events;

import android.graphics.Bitmap;

import java.util.Date;

/**
 * Holds the event data that is imported from the calendar
 *
 */
public class CalendarEvent extends AbstractEvent {
	Bitmap badge = null;

	protected CalendarEvent() {
	/*
	 * Only subclasses are allowed to use this,
	 * see ContactsEvent for an example.
	 */
	}

	/**
	 * Both dates must be non-null, because their millisecond values are read back right after
	 * being set to fill the original start and end.
	 */
	public CalendarEvent(int eventId, Date begin, Date end, String title, String eventLocation, boolean allDay, int sourceCalendarColor) {
		setEventId(eventId);
		setBegin(begin);
		setEnd(end);
		setTitle(title);
		setLocation(eventLocation);
		setAllDay(allDay);
		setSourceCalendarColor(sourceCalendarColor);
		setOriginalStartDateInMillis(getBegin().getTime());
		setOriginalEndDateInMillis(getEnd().getTime());
	}

	public CalendarEvent(int eventId, Date begin, Date end, String title, String eventLocation, boolean allDay, int sourceCalendarColor, boolean showAsBusy, boolean hasAlarm) {
		this(eventId, begin, end, title, eventLocation, allDay, sourceCalendarColor);
		setHasAlarm(hasAlarm);
	}

	/**
	 * Create a copy of the given event
	 */
	public CalendarEvent(CalendarEvent event) {
		setEventId(event.getEventId());
		setBegin(event.getBegin());
		setEnd(event.getEnd());
		setTitle(event.getTitle());
		setLocation(event.getLocation());
		setAllDay(event.isAllDay());
		setHasAlarm(event.hasAlarm());
		setSourceCalendarColor(event.getSourceCalendarColor());
		setOriginalStartDateInMillis(event.getOriginalStartDateInMillis());
		setOriginalEndDateInMillis(event.getOriginalEndDateInMillis());
	}

	public Bitmap getBadge() {
		return badge;
	}

	public void setBadge(Bitmap badge) {
		this.badge = badge;
	}

	public String toString() {
		return getTitle() + " " + getBegin() + " - " + getEnd();
	}
}
