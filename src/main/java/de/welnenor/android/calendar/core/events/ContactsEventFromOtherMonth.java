/*
 * Wraps an existing contact event so it can be listed outside its own month while reporting that
 * event's data. Nearly every getter and the timing checks forward to the wrapped event, and most
 * setters change the wrapped event rather than this object's own fields. Its status is softened:
 * it never reports completion, and it reports the wrapped event's status only when that event is
 * today or tomorrow, and Later otherwise. Whether the wrapped event is an anniversary is captured
 * once at construction.
 */
package de.welnenor.android.calendar.core.events;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.RemoteViews;

import de.welnenor.android.calendar.core.utility.EventTransformer;

import java.util.Date;

public class ContactsEventFromOtherMonth extends ContactsEvent {
    /**
     * The wrapped event; the constructor dereferences it, so it cannot be null, and every
     * forwarding method reads or changes it.
     */
    ContactsEvent event;
    private boolean isAnniversary;

    /**
     * Copies only the age-in-title flag into the superclass state; the superclass constructor also
     * loads the anniversary word from the context.
     */
    public ContactsEventFromOtherMonth(Context context, ContactsEvent event) {
        super(context, event.isShowAgeInTitle());
        this.event=event;
        this.isAnniversary = (event instanceof ContactsAnniversaryEvent);
    }

    /**
     * Always false, even when the wrapped event has ended.
     */
    @Override
    public boolean isCompleted() {
        return false;
    }

    /**
     * Example: a wrapped event starting tomorrow yields its own when() result, Tomorrow, and one
     * running now yields Now; one ten days away, or one that ended on an earlier day, yields
     * Later.
     */
    @Override
    public EventHappen when() {
        if(isToday() || isTomorrow())
            return event.when();
        return EventHappen.Later;
    }

    @Override
    public boolean isYearOfBirthAvailable() {
        return event.isYearOfBirthAvailable();
    }

    @Override
    public Bitmap getBadge() {
        return event.getBadge();
    }

    @Override
    public void setBadge(Bitmap badge) {
        event.setBadge(badge);
    }

    /**
     * Returns the wrapped event's text instead of this object's.
     */
    @Override
    public String toString() {
        return event.toString();
    }

    @Override
    public void setAdditionalInfo(AdditionalInfo info, Object value) {
        event.setAdditionalInfo(info, value);
    }

    @Override
    public Object getAdditionalInfo(AdditionalInfo info, Object defaultValue) {
        return event.getAdditionalInfo( info, defaultValue);
    }

    @Override
    public void setHasAlarm(boolean hasAlarm) {
        event.setHasAlarm(hasAlarm);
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
    public boolean isTomorrow() {
        return event.isTomorrow();
    }

    @Override
    protected boolean isToday(Date date) {
        return event.isToday( date);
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
     * Dates are stored only in the wrapped event, so moving them through these setters also moves
     * the wrapper's reported times.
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
    public int getEventId() {
        return event.getEventId();
    }

    @Override
    public void setEventId(int eventId) {
        event.setEventId(eventId);
    }

    @Override
    public long getOriginalEndDateInMillis() {
        return event.getOriginalEndDateInMillis();
    }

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

    @Override
    public RemoteViews getRemoteView() {
        return event.getRemoteView();
    }

    @Override
    public void setRemoteView(RemoteViews views) {
        event.setRemoteView(views);
    }

    /**
     * Delegates rather than using the inherited text, so birthday and anniversary subclasses keep
     * their own location line.
     */
    @Override
    public String getLocation() {
        return event.getLocation();
    }

    @Override
    public void setLocation(String location) {
        event.setLocation(location);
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
    public String getTitle() {
        return event.getTitle();
    }

    @Override
    public void setTitle(String title) {
        event.setTitle(title);
    }

    @Override
    public String getTitleWithoutAge() {
        return event.getTitleWithoutAge();
    }

    @Override
    public void setTitleWithoutAge(String titleWithoutAge) {
        event.setTitleWithoutAge(titleWithoutAge);
    }

    /**
     * Transforms only the wrapped event's titles; this wrapper's own title fields are never read.
     */
    @Override
    public void apply(EventTransformer transformer) {
        event.apply(transformer);
    }

    @Override
    public Uri getProfilePicture() {
        return event.getProfilePicture();
    }

    @Override
    public void setProfilePicture(Uri profilePicture) {
        event.setProfilePicture(profilePicture);
    }

    @Override
    public boolean hasProfilePicture() {
        return event.hasProfilePicture();
    }

    @Override
    public Date getOriginalBirthdayDate() {
        return event.getOriginalBirthdayDate();
    }

    @Override
    public int getAge() {
        return event.getAge();
    }

    @Override
    public void setAge(int age) {
        event.setAge(age);
    }

    @Override
    public String getNameOfContact() {
        return event.getNameOfContact();
    }

    @Override
    public void setNameOfContact(String nameOfContact) {
        event.setNameOfContact(nameOfContact);
    }

    /**
     * setContactUri, setContactEventType, setLabelOfAnniversary, setOriginalBirthdayDate and
     * setYearOfBirthAvailable are not overridden. Calling them changes only this wrapper's fields,
     * which the forwarding getters never read.
     */
    @Override
    public Uri getContactUri() {
        return event.getContactUri();
    }

    @Override
    public int getContactEventType() {
        return event.getContactEventType();
    }

    @Override
    public String getLabelOfAnniversary() {
        return event.getLabelOfAnniversary();
    }

    /**
     * Set from an instanceof ContactsAnniversaryEvent check at construction; setAnniversary can
     * change it without affecting the wrapped event.
     */
    public boolean isAnniversary() {
        return isAnniversary;
    }

    public void setAnniversary(boolean isAnniversary) {
        this.isAnniversary = isAnniversary;
    }
}
