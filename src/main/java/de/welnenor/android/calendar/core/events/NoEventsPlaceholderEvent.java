/*
 * Provides an Event that stands in for a day with no entries and carries only one date. Begin,
 * end, sort begin and both millisecond values all read that single date. Text fields are empty,
 * the id and color are 0, every flag is false, and the badge and view are null. Every setter
 * except setBegin discards its input, so the object is almost immutable.
 */
package de.welnenor.android.calendar.core.events;

import android.graphics.Bitmap;
import android.widget.RemoteViews;

import de.welnenor.android.calendar.core.utility.EventTransformer;

import java.util.Date;

public class NoEventsPlaceholderEvent implements Event {
    /**
     * Sole state; a null date is not checked, so the millisecond getters would then throw
     * NullPointerException.
     */
    Date dateOfDay;

    public NoEventsPlaceholderEvent(Date date) {
        dateOfDay = date;
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public EventHappen when() {
        // Always Later, whatever dateOfDay is, even for a day in the past.
        return EventHappen.Later;
    }

    @Override
    public Date getBegin() {
        return dateOfDay;
    }

    @Override
    public void setBegin(Date begin) {
        // The only setter that changes state. Moving it also moves getEnd, getBeginForSort and
        // both millisecond values, since all of them read dateOfDay.
        dateOfDay = begin;
    }

    @Override
    public Date getBeginForSort() {
        // This is dateOfDay, and setBeginForSort is ignored.
        return dateOfDay;
    }

    @Override
    public void setBeginForSort(Date begin) {

    }

    @Override
    public Date getEnd() {
        return dateOfDay;
    }

    @Override
    public void setEnd(Date end) {

    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public void setTitle(String title) {

    }

    @Override
    public String getLocation() {
        return "";
    }

    @Override
    public void setLocation(String location) {

    }

    @Override
    public long getOriginalEndDateInMillis() {
        return dateOfDay.getTime();
    }

    @Override
    public long getOriginalStartDateInMillis() {
        return dateOfDay.getTime();
    }

    @Override
    public int getEventId() {
        // Every placeholder shares id 0.
        return 0;
    }

    @Override
    public void setEventId(int eventId) {

    }

    @Override
    public boolean hasAlarm() {
        return false;
    }

    @Override
    public void setHasAlarm(boolean hasAlarm) {

    }

    @Override
    public boolean isInProgress() {
        return false;
    }

    @Override
    public boolean isCompleted() {
        return false;
    }

    @Override
    public int getSourceCalendarColor() {
        return 0;
    }

    @Override
    public void setSourceCalendarColor(int sourceCalendarColor) {

    }

    @Override
    public void setAllDay(boolean allDay) {

    }

    @Override
    public boolean isAllDay() {
        return false;
    }

    @Override
    public Bitmap getBadge() {
        return null;
    }

    @Override
    public void setBadge(Bitmap badge) {

    }

    @Override
    public RemoteViews getRemoteView() {
        return null;
    }

    @Override
    public void setRemoteView(RemoteViews remoteView) {

    }

    @Override
    public void apply(EventTransformer transformer) {
        // getTitle always yields "" and setTitle discards its argument, so the transformer only
        // ever sees an empty string and its result is dropped.
        setTitle(transformer.transform(getTitle()));
    }

    @Override
    public Object getAdditionalInfo(AdditionalInfo key, Object defaultValue) {
        // Always the caller's default, since setAdditionalInfo stores nothing; a flag set on a
        // placeholder cannot be read back.
        return defaultValue;
    }

    @Override
    public void setAdditionalInfo(AdditionalInfo key, Object info) {

    }
}
