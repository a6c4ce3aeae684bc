/*
 * Wraps a CalendarEvent and forwards its dates, title, location, color, badge, alarm, id and view
 * to it, so the wrapper and the wrapped event share one set of values. A flag from the constructor
 * marks the wrapper as lying outside the current month. For such a wrapper, isCompleted is false
 * and when() returns Later unless the event is today or tomorrow. getAdditionalInfo and
 * setAdditionalInfo are not overridden, so they are not forwarded to the wrapped event.
 */
package de.welnenor.android.agenda.Events;

import android.graphics.Bitmap;
import android.widget.RemoteViews;

import de.welnenor.android.agenda.Utility;
import de.welnenor.android.agenda.WidgetSettings.LayoutProperties.EventHappen;

import java.util.Date;

public class SplitCalendarEvent extends CalendarEvent {
    /**
     * Receives every forwarded call; final, so one wrapper always refers to the same event.
     */
    final CalendarEvent event;
    boolean isEventFromOtherMonth = false;

    public SplitCalendarEvent(CalendarEvent event, boolean inCurrentMonth) {
        this.event = event;
        // Stored inverted: passing true gives a wrapper that matches the wrapped event in both
        // isCompleted and when().
        isEventFromOtherMonth = !inCurrentMonth;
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
    public long getOriginalEndDateInMillis() {
        return event.getOriginalEndDateInMillis();
    }

    @Override
    public long getOriginalStartDateInMillis() {
        return event.getOriginalStartDateInMillis();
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
    public boolean isAllDay() {
        return event.isAllDay();
    }

    @Override
    public boolean isCompleted() {
        // Outside the current month it is never completed; inside, the wrapped event decides.
        if (isEventFromOtherMonth) {
            return false;
        }
        return event.isCompleted();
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
    protected boolean isToday(Date date) {
        return event.isToday(date);
    }

    @Override
    public boolean isTomorrow() {
        return event.isTomorrow();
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
    protected void setOriginalEndDateInMillis(long originalEndDateInMillis) {
        event.setOriginalEndDateInMillis(originalEndDateInMillis);
    }

    @Override
    protected void setOriginalStartDateInMillis(long originalStartDateInMillis) {
        event.setOriginalStartDateInMillis(originalStartDateInMillis);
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
        // The prefix tells a wrapper apart from the plain event in logs.
        return "SplittedEvent " + event.toString();
    }

    @Override
    public EventHappen when() {
        // The today check passes this wrapper, whose getters forward to the wrapped event, to
        // Utility.eventIsToday with the current moment, while the tomorrow check asks the wrapped
        // event directly; if either holds, or the wrapper is in the current month, the wrapped
        // classification is used.
        if (isEventFromOtherMonth && !Utility.eventIsToday(this, new Date()) && !event.isTomorrow()) {
            return EventHappen.Later;
        } else {
            return event.when();
        }
    }

}
