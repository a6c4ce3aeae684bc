/*
 * Preview birthday event that wraps a calendar event and fills itself with fixed sample contact
 * data and an age of 20. Date, time, alarm, color, additional info and status queries are
 * forwarded to the wrapped event, and the setters for those values change the wrapped event rather
 * than this object. Title and location stay with this object, so they come from the birthday text
 * built by the parent class.
 */
package de.welnenor.android.calendar.events;

import android.content.Context;
import android.provider.ContactsContract;

import java.util.Date;

/**
 * Just a dummy event for use in preview mode
 *
 */
public class ContactsBirthdayPreviewEvent extends ContactsBirthdayEvent {
	/**
	 * Every forwarding method below reads this field, so it is set right after the parent
	 * constructor and must not be null.
	 */
	CalendarEvent event;

	public ContactsBirthdayPreviewEvent(Context context, CalendarEvent event, boolean showAgeInTitle) {
		super(context, showAgeInTitle);
		this.event = event;
		// The wrapped event's title becomes the contact event text, and its begin becomes the
		// original birthday date.
		setContactEventText(event.getTitle());
		setContactUri(null);
		setYearOfBirthAvailable(true);
		setOriginalBirthdayDate(event.getBegin());
		setTitle("Anna");
		setNameOfContact("Anna");
		setProfilePicture(null);
		setContactEventType(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
		// With 20, the parent's setAge picks the plural age text, which getLocation then returns
		// because the age is positive.
		setAge(20);
	}

	public Object getAdditionalInfo(AdditionalInfo key, Object defaultValue) {
		return event.getAdditionalInfo(key, defaultValue);
	}

	public Date getBegin() {
		return event.getBegin();
	}

	public Date getBeginForSort() {
		return event.getBeginForSort();
	}

	public Date getEnd() {
		return event.getEnd();
	}

	public long getOriginalEndDateInMillis() {
		return event.getOriginalEndDateInMillis();
	}

	public long getOriginalStartDateInMillis() {
		return event.getOriginalStartDateInMillis();
	}

	public int getSourceCalendarColor() {
		return event.getSourceCalendarColor();
	}

	public boolean hasAlarm() {
		return event.hasAlarm();
	}

	public boolean isAllDay() {
		return event.isAllDay();
	}

	public boolean isCompleted() {
		return event.isCompleted();
	}

	public boolean isInProgress() {
		return event.isInProgress();
	}

	protected boolean isToday() {
		return event.isToday();
	}

	protected boolean isToday(Date date) {
		return event.isToday(date);
	}

	public boolean isTomorrow() {
		return event.isTomorrow();
	}

	public void setAdditionalInfo(AdditionalInfo key, Object object) {
		event.setAdditionalInfo(key, object);
	}

	public void setAllDay(boolean allDay) {
		event.setAllDay(allDay);
	}

	public void setBegin(Date begin) {
		event.setBegin(begin);
	}

	public void setBeginForSort(Date beginForSort) {
		event.setBeginForSort(beginForSort);
	}

	public void setEnd(Date end) {
		event.setEnd(end);
	}

	public void setHasAlarm(boolean hasAlarm) {
		event.setHasAlarm(hasAlarm);
	}

	public void setLocation(String eventLocation) {
		super.setLocation(eventLocation);
	}

	protected void setOriginalEndDateInMillis(long originalEndDateInMillis) {
		event.setOriginalEndDateInMillis(originalEndDateInMillis);
	}

	protected void setOriginalStartDateInMillis(long originalStartDateInMillis) {
		event.setOriginalStartDateInMillis(originalStartDateInMillis);
	}

	public void setSourceCalendarColor(int sourceCalendarColor) {
		event.setSourceCalendarColor(sourceCalendarColor);
	}

	public void setTitle(String title) {
		super.setTitle(title);
	}

	public EventHappen when() {
		return event.when();
	}
}
