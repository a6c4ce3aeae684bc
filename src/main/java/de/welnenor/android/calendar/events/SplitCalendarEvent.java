/*
 * Wraps a CalendarEvent so one multi-day event can appear as separate parts on several days.
 * Dates, display data and setters forward to the wrapped event, so the parts read and write shared
 * state. A flag set at construction marks parts shown on a neighbouring month's day. Such parts
 * never report completed, and their when() is Later unless Utility.eventIsToday accepts this part
 * for the current time or the wrapped event is tomorrow.
 */
package de.welnenor.android.calendar.events;

import android.graphics.Bitmap;
import android.widget.RemoteViews;

import de.welnenor.android.calendar.utility.Utility;

import java.util.Date;

/**
 * Represents a part of a calendar event that will be shown at two or more days.
 */
public class SplitCalendarEvent extends CalendarEvent
{
    /**
     * If several parts wrap the same CalendarEvent, a setter called on any one part changes what
     * all of them return.
     */
    final CalendarEvent event;
    /**
     * The inverse of the constructor's isInCurrentMonth. It gates isCompleted() and when().
     */
    boolean isEventFromOtherMonth = false;

    /**
     * @param dateEvent the wrapped calendar event
     * @param isInCurrentMonth is false, when this is an event shown besides like surrounding month.
     */
    public SplitCalendarEvent(CalendarEvent dateEvent, boolean isInCurrentMonth)
    {
        // getAdditionalInfo and setAdditionalInfo are not overridden, so display info such as
        // IS_FIRST_ELEMENT is held separately by each part instead of by the wrapped event.
        super();
        this.event = dateEvent;
        this.isEventFromOtherMonth = !isInCurrentMonth;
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
    public boolean isAllDay()
    {
        return event.isAllDay();
    }

    @Override
    public boolean isCompleted()
    {
        // For a part on another month's day this returns false even when the wrapped event returns
        // true, for example for a finished event shown in the next month's leading days.
        if (isEventFromOtherMonth)
            return false;
        else
            return event.isCompleted();
    }

    @Override
    public boolean isInProgress()
    {
        return event.isInProgress();
    }

    @Override
    protected boolean isToday()
    {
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
    public void setAllDay(boolean allDay)
    {
        event.setAllDay(allDay);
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
    protected void setOriginalEndDateInMillis(long time)
    {
        event.setOriginalEndDateInMillis(time);
    }

    @Override
    protected void setOriginalStartDateInMillis(long time)
    {
        event.setOriginalStartDateInMillis(time);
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
        // The prefix sets a part apart from the wrapped event in string output.
        return "SplittedEvent " + event.toString();
    }

    @Override
    public EventHappen when()
    {
        // The today test checks this part against the current time, while the tomorrow test asks
        // the wrapped event. Otherwise the result is Later; for example, an other-month part for a
        // day next week returns Later, and a current-month part always passes through.
        if (isEventFromOtherMonth)
        {
            // parts of other months count as later unless they are today or tomorrow
            if (Utility.eventIsToday(this, new Date()) || event.isTomorrow())
                return event.when();
            else
                return EventHappen.Later;
        }
        else
            return event.when();
    }
}
