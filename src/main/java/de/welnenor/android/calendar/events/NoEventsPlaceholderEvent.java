/*
 * Fills a day that has no events with an inert entry. Its only state is the day's date, which
 * begin, end, the sort date and both original times all return. The other getters return fixed
 * empty values, every setter except setBegin does nothing, and when() always reports Later.
 */
package de.welnenor.android.calendar.events;

import android.graphics.Bitmap;
import android.widget.RemoteViews;

import java.util.Date;

/**
 * This event shows that there is no event for the day that is represented by object dateOfDay
 */
public class NoEventsPlaceholderEvent implements Event
{
    /**
     * The only state this class holds. If it is null, both original-time getters throw
     * NullPointerException.
     */
    Date dateOfDay;

    public NoEventsPlaceholderEvent(Date begin)
    {
        this.dateOfDay = begin;
    }

    @Override
    public Object getAdditionalInfo(AdditionalInfo info, Object defaultValue)
    {
        // Nothing is stored, so the caller's default always comes back; for example, a lookup with
        // default false returns false.
        return defaultValue;
    }

    @Override
    public Bitmap getBadge()
    {
        return null;
    }

    @Override
    public Date getBegin()
    {
        return dateOfDay;
    }

    /**
     * Returns dateOfDay, so the placeholder sorts at its own day.
     */
    @Override
    public Date getBeginForSort()
    {
        return dateOfDay;
    }

    @Override
    public Date getEnd()
    {
        return dateOfDay;
    }

    @Override
    public int getEventId()
    {
        // Every placeholder returns id 0, so ids cannot tell two placeholders apart.
        return 0;
    }

    @Override
    public String getLocation()
    {
        return "";
    }

    @Override
    public long getOriginalEndDateInMillis()
    {
        return dateOfDay.getTime();
    }

    @Override
    public long getOriginalStartDateInMillis()
    {
        return dateOfDay.getTime();
    }

    @Override
    public RemoteViews getRemoteView()
    {
        return null;
    }

    @Override
    public int getSourceCalendarColor()
    {
        return 0;
    }

    @Override
    public String getTitle()
    {
        return "";
    }

    @Override
    public boolean hasAlarm()
    {
        return false;
    }

    @Override
    public boolean isAllDay()
    {
        return false;
    }

    @Override
    public boolean isCompleted()
    {
        return false;
    }

    @Override
    public boolean isInProgress()
    {
        return false;
    }

    /**
     * Writes are dropped, so a value set here is never returned by getAdditionalInfo.
     */
    @Override
    public void setAdditionalInfo(AdditionalInfo info, Object value)
    {

    }

    @Override
    public void setAllDay(boolean allDay)
    {

    }

    @Override
    public void setBadge(Bitmap badge)
    {

    }

    @Override
    public void setBegin(Date begin)
    {
        // The only setter that has an effect. Moving the placeholder to another day changes begin,
        // end, the sort date and both original times together.
        this.dateOfDay = begin;
    }

    @Override
    public void setBeginForSort(Date beginForSort)
    {

    }

    @Override
    public void setEnd(Date end)
    {

    }

    @Override
    public void setEventId(int eventId)
    {

    }

    @Override
    public void setHasAlarm(boolean hasAlarm)
    {

    }

    @Override
    public void setLocation(String location)
    {

    }

    @Override
    public void setRemoteView(RemoteViews remoteView)
    {

    }

    @Override
    public void setSourceCalendarColor(int calendarColor)
    {

    }

    @Override
    public void setTitle(String title)
    {

    }

    @Override
    public EventHappen when()
    {
        // Fixed at Later whatever dateOfDay is, even when it is today.
        return EventHappen.Later;
    }
}
