package de.welnenor.android.calendar.core.events;

import java.util.Date;

/**
 * Event from another month: it is never marked as completed and is only
 * "Today" or "Tomorrow" when it really is, otherwise always "Later".
 */
public class CalendarEventFromOtherMonth extends CalendarEvent {
	public CalendarEventFromOtherMonth(int eventId, Date begin, Date end, String title, String eventLocation, boolean allDay, int sourceCalendarColor) {
		super(eventId, begin, end, title, eventLocation, allDay, sourceCalendarColor);
	}

	public CalendarEventFromOtherMonth(int eventId, Date begin, Date end, String title, String eventLocation, boolean allDay, int sourceCalendarColor, boolean showAsBusy, boolean hasAlarm) {
		super(eventId, begin, end, title, eventLocation, allDay, sourceCalendarColor, showAsBusy, hasAlarm);
	}

	public CalendarEventFromOtherMonth(CalendarEventFromOtherMonth event) {
		super(event);
	}

	@Override
	public boolean isCompleted() {
		// Never completed, whatever its end time.
		return false;
	}

	@Override
	public EventHappen when() {
		// isToday() also counts events that are in progress. All other events are Later, even if
		// they have ended.
		if (isToday() || isTomorrow()) {
			return super.when();
		} else {
			return EventHappen.Later;
		}
	}
}
