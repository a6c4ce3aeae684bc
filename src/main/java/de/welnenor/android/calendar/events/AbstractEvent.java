/*
 * Holds the shared state of an event and derives its time status from it. begin and beginForSort
 * start out equal; the today, tomorrow and in-progress checks read beginForSort and end, and
 * when() combines them into one status in a fixed order. A single Calendar field is reused by the
 * date checks, so each check overwrites its time. Extra values are kept per key in a map, and a
 * default is returned when a key has no value.
 */
package de.welnenor.android.calendar.events;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import de.welnenor.android.calendar.utility.Utility;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Base Class, on which all Events will be based
 *
 */
abstract public class AbstractEvent implements Event {
	private Map<AdditionalInfo, Object> additionalInfo = new HashMap<AdditionalInfo, Object>();
	boolean allDay;
	Date begin;
	Date beginForSort;
	Date end;
	int eventId;
	boolean isCompleted = false;

	boolean hasAlarm = false;
	String location;
	int sourceCalendarColor;
	String title;

	/**
	 * Scratch calendar shared by isToday(Date) and isTomorrow; its state only holds for the
	 * duration of one call.
	 */
	Calendar calendar = Calendar.getInstance();
	long originalEndDateInMillis = 0;
	long originalStartDateInMillis = 0;

	Bitmap badge = null;
	RemoteViews remoteViews = null;
	/**
	 * See {@link CalendarContract.Attendees#ATTENDEE_STATUS}
	 */
	private int attendeeStatus = CalendarContract.Attendees.ATTENDEE_STATUS_NONE;

	public AbstractEvent() {
	}

	/**
	 * begin and end must be non-null, as their millisecond values are copied into the original
	 * start and end right away.
	 */
	public AbstractEvent(int eventId, Date begin, Date end, String title,
		String location, boolean allDay, int sourceCalendarColor) {
		setEventId(eventId);
		setBegin(begin);
		setEnd(end);
		setTitle(title);
		setLocation(location);
		setAllDay(allDay);
		setSourceCalendarColor(sourceCalendarColor);
		setOriginalStartDateInMillis(getBegin().getTime());
		setOriginalEndDateInMillis(getEnd().getTime());
	}

	public static Event createNoAppointmentsEvent(Date dateInWeek) {
		return new NoEventsPlaceholderEvent(dateInWeek);
	}

	/**
	 * A key mapped to null is treated the same as a missing key, so both return defaultValue.
	 */
	@Override
	public Object getAdditionalInfo(AdditionalInfo key, Object defaultValue) {
		if(additionalInfo.get(key) == null) {
			return defaultValue;
		} else {
			return additionalInfo.get(key);
		}
	}

	/**
	 * See {@link CalendarContract.Attendees#ATTENDEE_STATUS}
	 */
	public int getAttendeeStatus() {
		return attendeeStatus;
	}

	public Bitmap getBadge() {
		return badge;
	}

	@Override
	public Date getBegin() {
		return begin;
	}

	@Override
	public Date getBeginForSort() {
		return beginForSort;
	}

	public Date getEnd() {
		return end;
	}

	public int getEventId() {
		return eventId;
	}

	public String getLocation() {
		return location;
	}

	public long getOriginalEndDateInMillis() {
		return originalEndDateInMillis;
	}

	public long getOriginalStartDateInMillis() {
		return originalStartDateInMillis;
	}

	@Override
	public RemoteViews getRemoteView() {
		return this.remoteViews;
	}

	public int getSourceCalendarColor() {
		// the color is converted to a hex string first; values that cannot be parsed that way
		// are tried as a single repeated digit or as a five digit code padded with a zero
		String colorParsed = " ";
		try {
			// First attempt: the hex form of the int goes through Utility.parseColor and then
			// Color.parseColor; any exception moves on to the fallbacks.
			colorParsed = Utility.parseColor(Integer.toHexString(sourceCalendarColor));
			return Color.parseColor(colorParsed);
		} catch (Exception e) {
			try {
				String colorHex = String.valueOf(sourceCalendarColor);
				// Only a one-digit decimal value takes this path, for example 7 becomes #777777.
				// For any other length this try ends without returning, and the original error is
				// thrown below as an IllegalArgumentException that names both color values.
				if(colorHex.length() == 1) {
					char temp = colorHex.charAt(0);
					colorHex = "#" + temp + temp + temp + temp + temp + temp;
					colorParsed = colorHex;
					return Color.parseColor(colorParsed);
				}
			} catch (Exception e2) {
				try {
					String colorHex = String.valueOf(sourceCalendarColor);
					if(colorHex.length() == 5) {
						colorParsed = "#" + colorHex + "0";
						return Color.parseColor(colorParsed);
					}
				} catch (Exception e3) {
					throw new IllegalArgumentException(e.getMessage() + " (Color: " + colorParsed + " / " + sourceCalendarColor + ")");
				}
				throw new IllegalArgumentException(e.getMessage() + " (Color: " + colorParsed + " / " + sourceCalendarColor + ")");
			}
			throw new IllegalArgumentException(e.getMessage() + " (Color: " + colorParsed + " / " + sourceCalendarColor + ")");
		}
	}

	public String getTitle() {
		return title == null ? "" : title;
	}

	public boolean hasAlarm() {
		return hasAlarm;
	}

	@Override
	public boolean isAllDay() {
		return allDay;
	}

	@Override
	public boolean isCompleted() {
		if(getEnd() == null) {
			return false;
		} else {
			return getEnd().getTime() < new Date().getTime();
		}
	}

	@Override
	public boolean isInProgress() {
		Date now = new Date();
		// In progress means now lies strictly after the sort begin and strictly before the end,
		// with both bounds passed through Utility.clearSeconds.
		return now.after(Utility.clearSeconds(getBeginForSort())) && now.before(Utility.clearSeconds(getEnd()));
	}

	protected boolean isToday() {
		// An event that is already running also counts as today, even when its sort begin lies on
		// an earlier day.
		return isToday(getBeginForSort()) || isInProgress();
	}

	protected boolean isToday(Date date) {
		calendar.setTime(date);
		calendar.set(Calendar.SECOND, 0); // ignore the seconds of the given time
		return DateUtils.isToday(calendar.getTimeInMillis());
	}

	/**
	 * Moves the sort begin back one day and asks whether that date is today; for example, a begin
	 * at 09:00 tomorrow becomes 09:00 today and returns true.
	 */
	public boolean isTomorrow() {
		calendar.setTime(beginForSort);
		calendar.add(Calendar.DATE, -1);
		return isToday(calendar.getTime());
	}

	@Override
	public void setAdditionalInfo(AdditionalInfo key, Object object) {
		additionalInfo.put(key, object);
	}

	public void setAllDay(boolean allDay) {
		this.allDay = allDay;
	}

	/**
	 * See {@link CalendarContract.Attendees#ATTENDEE_STATUS}
	 */
	public void setAttendeeStatus(int status) {
		this.attendeeStatus = status;
	}

	public void setBadge(Bitmap badge) {
		this.badge = badge;
	}

	public void setBegin(Date begin) {
		// Because beginForSort is reset here, setBeginForSort must be called after setBegin to
		// keep a different sort date.
		this.begin = begin;
		this.beginForSort = begin;
	}

	public void setBeginForSort(Date beginForSort) {
		this.beginForSort = beginForSort;
	}

	public void setEnd(Date end) {
		this.end = end;
	}

	public void setEventId(int eventId) {
		this.eventId = eventId;
	}

	public void setHasAlarm(boolean hasAlarm) {
		this.hasAlarm = hasAlarm;
	}

	public void setLocation(String eventLocation) {
		// A null location is stored as an empty string, matching getTitle, which returns an empty
		// string for a null title.
		this.location = eventLocation == null ? "" : eventLocation;
	}

	protected void setOriginalEndDateInMillis(long originalEndDateInMillis) {
		this.originalEndDateInMillis = originalEndDateInMillis;
	}

	protected void setOriginalStartDateInMillis(long originalStartDateInMillis) {
		this.originalStartDateInMillis = originalStartDateInMillis;
	}

	@Override
	public void setRemoteView(RemoteViews remoteViews) {
		this.remoteViews = remoteViews;
	}

	public void setSourceCalendarColor(int sourceCalendarColor) {
		this.sourceCalendarColor = sourceCalendarColor;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String toString() {
		return super.toString();
	}

	/**
	 * Checks Now first, then a sort begin that is today, then tomorrow, then later. This order
	 * matters because a running event that started today would otherwise be reported as Today.
	 * Today and later events whose end, with seconds cleared, is not after the current time are
	 * reported as Completed instead.
	 */
	@Override
	public EventHappen when() {
		if(isInProgress())
			return EventHappen.Now;
		else if(isToday(getBeginForSort())) {
			if(Utility.clearSeconds(getEnd()).getTime() > new Date().getTime()) {
				return EventHappen.Today;
			}
			else
				return EventHappen.Completed;
		} else if(isTomorrow())
			return EventHappen.Tomorrow;
		else {
			if(Utility.clearSeconds(getEnd()).getTime() > new Date().getTime()) {
				return EventHappen.Later;
			}
			else
				return EventHappen.Completed;
		}
	}
}
