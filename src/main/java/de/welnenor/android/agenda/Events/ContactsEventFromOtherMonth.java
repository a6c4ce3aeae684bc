/*
 * Wraps a ContactsEvent that is shown in a month other than the current one and forwards nearly
 * every getter and setter to it, so dates, title, age and additional info all live in the wrapped
 * instance. Its own behavior is limited to two points: isCompleted is always false, and when()
 * reports Later unless the wrapped event is today or tomorrow. Setters for contact text, URI,
 * type, birthday date, year-of-birth flag and showAgeInTitle are not forwarded. They change only
 * this wrapper's own fields, which the forwarded getters never read.
 */
package de.welnenor.android.agenda.Events;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.RemoteViews;

import de.welnenor.android.agenda.WidgetSettings.LayoutProperties.EventHappen;

import java.util.Date;

public class ContactsEventFromOtherMonth extends ContactsEvent {
    /**
     * Target of every forwarded call; it is package-private and not final, so code in this package
     * can replace it.
     */
    ContactsEvent event;

    public ContactsEventFromOtherMonth(Context context, ContactsEvent contactsEvent) {
        // The parent constructor needs a context and the age flag and loads its own anniversary
        // word; isShowAgeInTitle later returns this copied flag, not the wrapped event's current
        // one.
        super(context, contactsEvent.isShowAgeInTitle());
        this.event = contactsEvent;
    }

    @Override
    public Object getAdditionalInfo(AdditionalInfo key, Object defaultValue) {
        // Additional info is forwarded, so layout flags set through the wrapper show up on the
        // wrapped event and the other way round.
        return event.getAdditionalInfo(key, defaultValue);
    }

    @Override
    public int getAge() {
        return event.getAge();
    }

    @Override
    public Bitmap getBadge() {
        return event.getBadge();
    }

    @Override
    public Date getBegin() {
        return event.getBegin();
    }

    @Override
    public Date getBeginForSort() {
        return event.getBeginForSort();
    }

    @Override
    public String getContactEventText() {
        return event.getContactEventText();
    }

    @Override
    public int getContactEventType() {
        return event.getContactEventType();
    }

    @Override
    public Uri getContactUri() {
        return event.getContactUri();
    }

    @Override
    public Date getEnd() {
        return event.getEnd();
    }

    @Override
    public int getEventId() {
        return event.getEventId();
    }

    @Override
    public String getLocation() {
        return event.getLocation();
    }

    @Override
    public String getNameOfContact() {
        return event.getNameOfContact();
    }

    @Override
    public Date getOriginalBirthdayDate() {
        return event.getOriginalBirthdayDate();
    }

    @Override
    public long getOriginalEndDateInMillis() {
        return event.getOriginalEndDateInMillis();
    }

    @Override
    public long getOriginalStartDateInMillis() {
        return event.getOriginalStartDateInMillis();
    }

    @Override
    public Uri getProfilePicture() {
        return event.getProfilePicture();
    }

    @Override
    public RemoteViews getRemoteView() {
        return event.getRemoteView();
    }

    @Override
    public int getSourceCalendarColor() {
        return event.getSourceCalendarColor();
    }

    @Override
    public String getTitle() {
        return event.getTitle();
    }

    @Override
    public boolean hasAlarm() {
        return event.hasAlarm();
    }

    @Override
    public boolean hasProfilePicture() {
        return event.hasProfilePicture();
    }

    @Override
    public boolean isAllDay() {
        return event.isAllDay();
    }

    @Override
    public boolean isCompleted() {
        // Never completed, whatever the wrapped event reports.
        return false;
    }

    @Override
    public boolean isInProgress() {
        return event.isInProgress();
    }

    @Override
    protected boolean isToday() {
        // The today and tomorrow checks are forwarded, so the test in when() uses the wrapped
        // event's dates.
        return event.isToday();
    }

    @Override
    protected boolean isToday(Date date) {
        return event.isToday(date);
    }

    @Override
    public boolean isTomorrow() {
        return event.isTomorrow();
    }

    @Override
    public boolean isYearOfBirthAvailable() {
        return event.isYearOfBirthAvailable();
    }

    @Override
    public void setAdditionalInfo(AdditionalInfo key, Object value) {
        event.setAdditionalInfo(key, value);
    }

    @Override
    public void setAge(int age) {
        event.setAge(age);
    }

    @Override
    public void setAllDay(boolean isAllday) {
        event.setAllDay(isAllday);
    }

    @Override
    public void setBadge(Bitmap bitmap) {
        event.setBadge(bitmap);
    }

    @Override
    public void setBegin(Date begin) {
        event.setBegin(begin);
    }

    @Override
    public void setBeginForSort(Date beginForSort) {
        event.setBeginForSort(beginForSort);
    }

    @Override
    public void setEnd(Date end) {
        event.setEnd(end);
    }

    @Override
    public void setEventId(int eventId) {
        event.setEventId(eventId);
    }

    @Override
    public void setHasAlarm(boolean hasAlarm) {
        event.setHasAlarm(hasAlarm);
    }

    @Override
    public void setLocation(String location) {
        event.setLocation(location);
    }

    @Override
    public void setNameOfContact(String nameOfContact) {
        event.setNameOfContact(nameOfContact);
    }

    @Override
    protected void setOriginalEndDateInMillis(long originalEndDateInMillis) {
        event.setOriginalEndDateInMillis(originalEndDateInMillis);
    }

    @Override
    protected void setOriginalStartDateInMillis(long originalStartDateInMillis) {
        event.setOriginalStartDateInMillis(originalStartDateInMillis);
    }

    @Override
    public void setProfilePicture(Uri profilePictureUri) {
        event.setProfilePicture(profilePictureUri);
    }

    @Override
    public void setRemoteView(RemoteViews remoteView) {
        event.setRemoteView(remoteView);
    }

    @Override
    public void setSourceCalendarColor(int color) {
        event.setSourceCalendarColor(color);
    }

    @Override
    public void setTitle(String title) {
        event.setTitle(title);
    }

    @Override
    public String toString() {
        return event.toString();
    }

    @Override
    public EventHappen when() {
        // Only today or tomorrow defer to the wrapped event's classification; any other day, past
        // or future, gives Later, so Completed never comes from this wrapper for those days.
        if(isToday() || isTomorrow()) {
            return event.when();
        } else {
            return EventHappen.Later;
        }

    }
}
