/*
 * Stands in for the second item of a list by borrowing begin and sort begin from a wrapped event;
 * it has an empty title and is never all-day, completed or in progress.
 */
package de.welnenor.android.agenda.Events;

import java.util.Date;

/** A place holder in the second position */
public class SecondItemPlaceholderEvent extends AbstractEvent {
    /**
     * Only its begin and sort begin are read.
     */
    Event event;

    public SecondItemPlaceholderEvent(Event event) {
        this.event = event;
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
    public Date getEnd() {
        // Returns the wrapped begin, not its end, so the entry spans zero time at the wrapped
        // event's start.
        return event.getBegin();
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public boolean isAllDay() {

        return false;
    }

    @Override
    public boolean isCompleted() {
        return false;
    }

    @Override
    public boolean isInProgress() {
        return false;
    }

    @Override
    protected boolean isToday() {
        // Always counts as today and never as tomorrow, whatever the wrapped dates are.
        return true;
    }

    @Override
    public boolean isTomorrow() {
        return false;
    }
}
