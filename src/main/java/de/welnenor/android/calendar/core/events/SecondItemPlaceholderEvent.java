/*
 * Wraps another event as an empty placeholder of zero length. Its begin, end and sort date come
 * from the wrapped event's begin, but title, all-day, completed, in-progress and tomorrow are
 * fixed values. isToday() always returns true.
 */
package de.welnenor.android.calendar.core.events;

import java.util.Date;

/**
 * Empty placeholder that takes its dates from the given event and always counts as today.
 */
public class SecondItemPlaceholderEvent extends AbstractEvent
{
    Event event;

    public SecondItemPlaceholderEvent(Event event)
    {
        super();
        this.event = event;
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
        // Returns the wrapped event's begin, not its end, so the placeholder spans no time.
        return event.getBegin();
    }

    @Override
    public String getTitle()
    {
        return "";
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

    @Override
    protected boolean isToday()
    {
        return true;
    }

    @Override
    public boolean isTomorrow()
    {
        return false;
    }
}
