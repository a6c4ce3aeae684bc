/*
 * Week boundary event built directly from the superclass fields. Its toString prints begin and end
 * as day, month name and year, with the sort date appended after the end date.
 */
package de.welnenor.android.agenda.Events;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WeekDividerEvent extends AbstractEvent {

	public WeekDividerEvent(int eventId, Date begin, Date end, String title, String location,	boolean allDay, int color) {
		super(eventId, begin, end, title, location, allDay, color);
	}
	
	
	@Override
	public String toString() {
		SimpleDateFormat f = new SimpleDateFormat("d MMMM yyyy");
		return String.format("Week from %s to %s", f.format(getBegin()), f.format(getEnd()) +" sort date is: "+getBeginForSort() );
	}
}
