/*
 * Implements Event with fixed answers for an agenda that has no entries. Begin, sort begin and end
 * are a new Date of the current moment on every call, strings are empty, ids, colors and original
 * times are zero, and badge and view are null. Every flag is false and when() is always Later.
 * Every setter ignores its input, so nothing set on this object is ever read back.
 */
package de.welnenor.android.agenda.Events;

import android.graphics.Bitmap;
import android.widget.RemoteViews;

import de.welnenor.android.agenda.WidgetSettings.LayoutProperties.EventHappen;

import java.util.Date;

public class NoEventsPlaceholderEvent implements Event {

    @Override
    public Object getAdditionalInfo(AdditionalInfo key, Object defaultValue) {
        // Nothing is stored, so the caller's default comes back for every key.
        return defaultValue;
    }

    @Override
    public Bitmap getBadge() {
        return null;
    }

    @Override
    public Date getBegin() {
        // Each call creates a new Date, so two calls can differ by a few milliseconds, and begin,
        // sort begin and end are never stored.
        return new Date();
    }

    @Override
    public Date getBeginForSort() {
        return new Date();
    }

    @Override
    public Date getEnd() {
        return new Date();
    }

    @Override
    public int getEventId() {
        return 0;
    }

    @Override
    public String getLocation() {
        return "";
    }

    @Override
    public long getOriginalEndDateInMillis() {
        return 0;
    }

    @Override
    public long getOriginalStartDateInMillis() {
        return 0;
    }

    @Override
    public RemoteViews getRemoteView() {
        return null;
    }

    @Override
    public int getSourceCalendarColor() {
        return 0;
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public boolean hasAlarm() {
        return false;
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
    public void setAdditionalInfo(AdditionalInfo backgroundShape, Object shapeData) {

    }

    @Override
    public void setAllDay(boolean isAllday) {

    }

    @Override
    public void setBadge(Bitmap bitmap) {

    }

    @Override
    public void setBegin(Date begin) {

    }

    @Override
    public void setBeginForSort(Date beginForSort) {

    }

    @Override
    public void setEnd(Date end) {

    }

    @Override
    public void setEventId(int eventId) {

    }

    @Override
    public void setHasAlarm(boolean hasAlarm) {

    }

    @Override
    public void setLocation(String location) {

    }

    @Override
    public void setRemoteView(RemoteViews remoteView) {

    }

    @Override
    public void setSourceCalendarColor(int color) {

    }

    @Override
    public void setTitle(String title) {

    }

    @Override
    public EventHappen when() {
        // Always Later, so the entry never counts as today or as completed.
        return EventHappen.Later;
    }
}
