/*
 * Wraps a CalendarEvent so that it can appear as a separate entry while forwarding almost every
 * getter and setter to the wrapped object. A write through the wrapper changes the original, and
 * the two always report the same dates, title and flags. The only state of its own is a flag
 * marking the wrapper as belonging to another month, which changes only when() and isCompleted().
 * Members not overridden here, such as getDescription, apply and the additional-info pair, are
 * inherited from CalendarEvent and are not forwarded.
 */
package de.welnenor.android.calendar.core.events;

import android.graphics.Bitmap;
import android.widget.RemoteViews;

import de.welnenor.android.calendar.core.utility.Utility;

import java.util.Date;

public class SplitCalendarEvent extends CalendarEvent {
    /**
     * The same instance the caller passed in, not a copy, so several wrappers around one event
     * share all of its data.
     */
    final CalendarEvent event;
    /**
     * Stored as the negation of the constructor's belongsToThisMonth argument.
     */
    boolean isEventFromOtherMonth;

    public SplitCalendarEvent(CalendarEvent org, boolean belongsToThisMonth) {
        event = org;
        this.isEventFromOtherMonth = !belongsToThisMonth;
    }

    @Override
    public EventHappen when() {
        // A wrapper for this month reports the wrapped event's status unchanged. A wrapper for
        // another month does so only when the event is today or tomorrow; the today check runs on
        // this wrapper, whose dates forward to the wrapped event. Otherwise it reports Later, so a
        // wrapper from another month for an event that ended last week shows Later rather than the
        // original's status.
        if (!isEventFromOtherMonth || Utility.eventIsToday(this, new Date()) || event.isTomorrow())
            return event.when();
        else
            return EventHappen.Later;
    }

    @Override
    public boolean isCompleted() {
        // A wrapper from another month never reports completed, even if the wrapped event is.
        if (isEventFromOtherMonth)
            return false;
        else
            return event.isCompleted();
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

    /**
     * Both isToday overloads forward, so date checks made through the wrapper use the wrapped
     * event's dates rather than the wrapper's inherited fields.
     */
    @Override
    protected boolean isToday() {
        return event.isToday();
    }

    @Override
    public boolean isTomorrow() {
        return event.isTomorrow();
    }

    @Override
    protected boolean isToday(Date now) {
        return event.isToday(now);
    }

    @Override
    public int getSourceCalendarColor() {
        return event.getSourceCalendarColor();
    }

    @Override
    public void setSourceCalendarColor(int sourceCalendarColor) {
        event.setSourceCalendarColor(sourceCalendarColor);
    }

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
    public void setBeginForSort(Date begin) {
        event.setBeginForSort(begin);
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
    public String getTitle() {
        return event.getTitle();
    }

    @Override
    public void setTitle(String title) {
        event.setTitle(title);
    }

    @Override
    public String getLocation() {
        return event.getLocation();
    }

    @Override
    public void setLocation(String location) {
        event.setLocation(location);
    }

    @Override
    public int getEventId() {
        return event.getEventId();
    }

    @Override
    public void setEventId(int getId) {
        event.setEventId(getId);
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
     * The protected setters forward as well, so CalendarEvent code that sets the original times
     * through this wrapper writes them to the wrapped event.
     */
    @Override
    protected void setOriginalEndDateInMillis(long endDateInMillis) {
        event.setOriginalEndDateInMillis(endDateInMillis);
    }

    @Override
    public long getOriginalStartDateInMillis() {
        return event.getOriginalStartDateInMillis();
    }

    @Override
    protected void setOriginalStartDateInMillis(long startDateInMillis) {
        event.setOriginalStartDateInMillis(startDateInMillis);
    }

    @Override
    public String toString() {
        // Prefixes the wrapped event's own text, so logs tell a wrapper from the original.
        return "SplittedEvent " + event.toString();
    }

    @Override
    public RemoteViews getRemoteView() {
        return event.getRemoteView();
    }

    @Override
    public void setRemoteView(RemoteViews remoteView) {
        event.setRemoteView(remoteView);
    }

    @Override
    public Bitmap getBadge() {
        return event.getBadge();
    }

    @Override
    public void setBadge(Bitmap badge) {
        event.setBadge(badge);
    }
}
