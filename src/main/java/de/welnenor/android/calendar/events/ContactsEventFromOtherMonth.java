/*
 * Wraps a ContactsEvent so it can be shown on a day of a neighbouring month. Nearly every getter
 * and setter forwards to the wrapped event, so reads and writes act on that event's state. Three
 * behaviours differ: isCompleted() is always false, when() reports Later unless the day is today
 * or tomorrow, and the anniversary flag is kept here instead of forwarded. The base constructor
 * receives only the age-in-title option.
 */
package de.welnenor.android.calendar.events;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.RemoteViews;

import java.util.Date;

/**
 * ContactsEvent that occurs on a day that lies in another month than the currently viewed month.
 */
public class ContactsEventFromOtherMonth extends ContactsEvent
{
    /**
     * The wrapped event. Every forwarded method reads or writes it, so changes made through this
     * wrapper are visible on the original object.
     */
    ContactsEvent event;
    /**
     * Set from the wrapped event's runtime type during construction and changed afterwards only by
     * setAnniversary. It is never forwarded.
     */
    private boolean isAnniversary;

    public ContactsEventFromOtherMonth(final Context context, final ContactsEvent dateEvent)
    {
        // Only the age-in-title option reaches the base constructor; all other data is served from
        // dateEvent.
        super(context, dateEvent.isShowAgeInTitle());
        event = dateEvent;
        // True when dateEvent is a ContactsAnniversaryEvent or a subclass of it. For a plain
        // birthday event it is false.
        isAnniversary = event instanceof ContactsAnniversaryEvent;
    }

    /**
     * Extra display info lives on the wrapped event, so a value set through either object is seen
     * by both.
     */
    @Override
    public Object getAdditionalInfo(AdditionalInfo info, Object defaultValue)
    {
        return event.getAdditionalInfo(info, defaultValue);
    }

    @Override
    public int getAge()
    {
        return event.getAge();
    }

    @Override
    public Bitmap getBadge()
    {
        return event.getBadge();
    }

    @Override
    public Date getBegin()
    {
        return event.getBegin();
    }

    @Override
    public Date getBeginForSort()
    {
        return event.getBeginForSort();
    }

    @Override
    public String getContactEventText()
    {
        return event.getContactEventText();
    }

    @Override
    public int getContactEventType()
    {
        return event.getContactEventType();
    }

    @Override
    public Uri getContactUri()
    {
        return event.getContactUri();
    }

    @Override
    public Date getEnd()
    {
        return event.getEnd();
    }

    @Override
    public int getEventId()
    {
        return event.getEventId();
    }

    @Override
    public String getLocation()
    {
        return event.getLocation();
    }

    @Override
    public String getNameOfContact()
    {
        return event.getNameOfContact();
    }

    @Override
    public Date getOriginalBirthdayDate()
    {
        return event.getOriginalBirthdayDate();
    }

    @Override
    public long getOriginalEndDateInMillis()
    {
        return event.getOriginalEndDateInMillis();
    }

    @Override
    public long getOriginalStartDateInMillis()
    {
        return event.getOriginalStartDateInMillis();
    }

    @Override
    public Uri getProfilePicture()
    {
        return event.getProfilePicture();
    }

    @Override
    public RemoteViews getRemoteView()
    {
        return event.getRemoteView();
    }

    @Override
    public int getSourceCalendarColor()
    {
        return event.getSourceCalendarColor();
    }

    @Override
    public String getTitle()
    {
        return event.getTitle();
    }

    @Override
    public boolean hasAlarm()
    {
        return event.hasAlarm();
    }

    @Override
    public boolean hasProfilePicture()
    {
        return event.hasProfilePicture();
    }

    @Override
    public boolean isAllDay()
    {
        return event.isAllDay();
    }

    public boolean isAnniversary()
    {
        return isAnniversary;
    }

    @Override
    public boolean isCompleted()
    {
        // Always false, whatever the wrapped event reports. A past birthday shown on another
        // month's day is therefore never marked completed.
        return false;
    }

    @Override
    public boolean isInProgress()
    {
        return event.isInProgress();
    }

    @Override
    protected boolean isToday()
    {
        // Delegates, so the today test in when() uses the wrapped event's dates rather than this
        // wrapper's inherited state.
        return event.isToday();
    }

    @Override
    protected boolean isToday(java.util.Date time)
    {
        return event.isToday(time);
    }

    @Override
    public boolean isTomorrow()
    {
        return event.isTomorrow();
    }

    @Override
    public boolean isYearOfBirthAvailable()
    {
        return event.isYearOfBirthAvailable();
    }

    @Override
    public void setAdditionalInfo(AdditionalInfo info, Object value)
    {
        event.setAdditionalInfo(info, value);
    }

    @Override
    public void setAge(int age)
    {
        event.setAge(age);
    }

    @Override
    public void setAllDay(boolean allDay)
    {
        event.setAllDay(allDay);
    }

    /**
     * Overrides the value derived in the constructor; the wrapped event itself is not changed.
     */
    public void setAnniversary(boolean isAnniversary)
    {
        this.isAnniversary = isAnniversary;
    }

    @Override
    public void setBadge(Bitmap badge)
    {
        event.setBadge(badge);
    }

    @Override
    public void setBegin(Date begin)
    {
        event.setBegin(begin);
    }

    @Override
    public void setBeginForSort(Date beginForSort)
    {
        event.setBeginForSort(beginForSort);
    }

    @Override
    public void setEnd(Date end)
    {
        event.setEnd(end);
    }

    @Override
    public void setEventId(int eventId)
    {
        event.setEventId(eventId);

    }

    @Override
    public void setHasAlarm(boolean hasAlarm)
    {
        event.setHasAlarm(hasAlarm);

    }

    @Override
    public void setLocation(String location)
    {
        event.setLocation(location);
    }

    @Override
    public void setNameOfContact(String name)
    {
        event.setNameOfContact(name);
    }

    @Override
    protected void setOriginalEndDateInMillis(long time)
    {
        // The protected setters also forward, so the original start and end times reported by the
        // getters stay the ones stored on the wrapped event.
        event.setOriginalEndDateInMillis(time);
    }

    @Override
    protected void setOriginalStartDateInMillis(long time)
    {
        event.setOriginalStartDateInMillis(time);
    }

    @Override
    public void setProfilePicture(Uri resourceUri)
    {
        event.setProfilePicture(resourceUri);
    }

    @Override
    public void setRemoteView(RemoteViews remoteView)
    {
        event.setRemoteView(remoteView);
    }

    @Override
    public void setSourceCalendarColor(int calendarColor)
    {
        event.setSourceCalendarColor(calendarColor);
    }

    @Override
    public void setTitle(String title)
    {
        event.setTitle(title);
    }

    @Override
    public String toString()
    {
        // Returns the wrapped event's text unchanged, so the wrapper cannot be told apart from the
        // original in string output.
        return event.toString();
    }

    /**
     * isToday() and isTomorrow() both ask the wrapped event. For example, a birthday two weeks
     * ahead yields Later, while one falling tomorrow keeps whatever the wrapped event's when()
     * reports.
     */
    @Override
    public EventHappen when()
    {
        // only events of today or tomorrow keep their own state, all others count as later
        if (isToday() || isTomorrow())
            return event.when();
        else
            return EventHappen.Later;
    }

}
