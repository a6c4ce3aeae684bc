/*
 * Builds a birthday entry that takes its timing, colour, alarm state and extra info from a real
 * CalendarEvent, while its contact details are fixed values set in the constructor. Methods about
 * dates, status and colour forward to the wrapped event; title, location, age and contact fields
 * stay local to this object. The result shows the wrapped event's schedule with a birthday-style
 * title and age text.
 */
package de.welnenor.android.calendar.core.events;

import android.content.Context;
import android.provider.ContactsContract;

import java.util.Date;

public class ContactsBirthdayPreviewEvent extends ContactsBirthdayEvent{

    CalendarEvent event;
    /**
     * The wrapped event is assigned before the setters below; its title becomes the anniversary
     * label and its begin the birth date. setAge(20) runs last and fills the age location text
     * through ContactsBirthdayEvent.setAge, which needs the context stored by the superclass
     * constructor.
     */
    public ContactsBirthdayPreviewEvent(Context context, CalendarEvent event, boolean showAgeInTitle) {
        super(context, showAgeInTitle);
        this.event=event;
        setLabelOfAnniversary(event.getTitle());
        setContactUri(null);
        setYearOfBirthAvailable(true);
        setOriginalBirthdayDate(event.getBegin());
        setTitle("Anna");
        setTitleWithoutAge("Anna");
        setNameOfContact("Anna");
        setProfilePicture(null);
        setContactEventType(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
        setAge(20);
    }

    @Override
    public void setLocation(String location) {
        super.setLocation(location);
    }

    /**
     * Extra info lives in the wrapped event, so values set here are visible through it too.
     */
    @Override
    public void setAdditionalInfo(AdditionalInfo info, Object value) {
        event.setAdditionalInfo(info, value);
    }

    @Override
    public Object getAdditionalInfo(AdditionalInfo info, Object defaultValue) {
        return event.getAdditionalInfo(info, defaultValue);
    }

    @Override
    public void setHasAlarm(boolean hasAlarm) {
        event.setHasAlarm(hasAlarm);
    }

    @Override
    public boolean isCompleted() {
        return event.isCompleted();
    }

    @Override
    public boolean hasAlarm() {
        return event.hasAlarm();
    }

    @Override
    public boolean isInProgress() {
        return event.isInProgress();
    }

    @Override
    protected boolean isToday() {
        return event.isToday();
    }

    @Override
    public EventHappen when() {
        return event.when();
    }

    @Override
    public boolean isTomorrow() {
        return event.isTomorrow();
    }

    @Override
    protected boolean isToday(Date date) {
        return event.isToday(date);
    }

    @Override
    public int getSourceCalendarColor() {
        return event.getSourceCalendarColor();
    }

    @Override
    public void setSourceCalendarColor(int sourceCalendarColor) {
        event.setSourceCalendarColor(sourceCalendarColor);
    }

    /**
     * Begin, end and sort dates read and write the wrapped event, so changing them here moves the
     * wrapped event as well.
     */
    @Override
    public Date getBegin() {
        return event.getBegin();
    }

    @Override
    public void setBegin(Date begin) {
        event.setBegin(begin);
    }

    @Override
    public Date getBeginForSort() {
        return event.getBeginForSort();
    }

    @Override
    public void setBeginForSort(Date beginForSort) {
        event.setBeginForSort(beginForSort);
    }

    @Override
    public Date getEnd() {
        return event.getEnd();
    }

    @Override
    public void setEnd(Date end) {
        event.setEnd(end);
    }

    @Override
    public boolean isAllDay() {
        return event.isAllDay();
    }

    @Override
    public void setAllDay(boolean allDay) {
        event.setAllDay(allDay);
    }

    @Override
    public long getOriginalEndDateInMillis() {
        return event.getOriginalEndDateInMillis();
    }

    /**
     * The protected original-time setters also forward to the wrapped event, which is possible
     * because these classes share one package.
     */
    @Override
    protected void setOriginalEndDateInMillis(long originalEndDateInMillis) {
        event.setOriginalEndDateInMillis(originalEndDateInMillis);
    }

    @Override
    public long getOriginalStartDateInMillis() {
        return event.getOriginalStartDateInMillis();
    }

    @Override
    protected void setOriginalStartDateInMillis(long originalStartDateInMillis) {
        event.setOriginalStartDateInMillis(originalStartDateInMillis);
    }

    /**
     * Stores the title locally; unlike the date methods, it does not touch the wrapped event.
     */
    @Override
    public void setTitle(String title) {
        super.setTitle(title);
    }
}
