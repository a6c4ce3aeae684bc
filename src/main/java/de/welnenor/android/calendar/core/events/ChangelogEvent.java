/*
 * Builds an all-day event with the changelog id, begin and end both set to the moment of creation,
 * and a random number as title and location, and can turn it into a plain CalendarEvent.
 */
package de.welnenor.android.calendar.core.events;

import de.welnenor.android.calendar.core.utility.Constants;

import java.util.Date;
import java.util.Random;

/**
 * Special Event class for changelog display
 *
 */
public class ChangelogEvent extends AbstractEvent {
	public ChangelogEvent() {
		super(Constants.CHANGELOG_EVENT_ID, new Date(new Date().getTime()), new Date(new Date().getTime()),
			String.valueOf(new Random().nextInt()), String.valueOf(new Random().nextInt()), true, 0);
	}

	public CalendarEvent toCalendarEvent() {
		CalendarEvent calendarEvent = new CalendarEvent(getEventId(), getBegin(), getEnd(), getTitle(), getLocation(), isAllDay(), getSourceCalendarColor());
		return calendarEvent;
	}
}
