/*
 * Declares what every event in the lists must provide: begin and end dates, a separate sort date,
 * original start and end times in milliseconds, and display data such as title, location, color,
 * badge and remote view. It also covers status flags, extra display info looked up by key, and a
 * timing state from when().
 */
package de.welnenor.android.calendar.events;

import android.graphics.Bitmap;
import android.widget.RemoteViews;

import java.util.Date;

public interface Event
{
    /**
     * Keys for per-event display info, read through getAdditionalInfo and written through
     * setAdditionalInfo.
     */
    enum AdditionalInfo
    {
        NUMBER_OF_DUPLICATES,
        TITLE_FONT_COLOR,
        BACKGROUND_SHAPE,
        EVENT_POSITION_VISIBLE,
        IS_MULTIDAY_EVENT,
        IS_FIRST_ELEMENT,
        AGENDA_DAY_DATE_VISIBLE,
        PREVIOUS_EVENT_IS_ON_SAME_DAY,
        PREVIOUS_IS_DIVIDER
    }

    /**
     * Values come back as Object, so callers cast them to the type they stored. defaultValue is
     * the fallback the caller supplies.
     */
    Object getAdditionalInfo(final AdditionalInfo info, final Object defaultValue);

    Bitmap getBadge();

    Date getBegin();

    Date getBeginForSort();

    Date getEnd();

    int getEventId();

    String getLocation();

    long getOriginalEndDateInMillis();

    long getOriginalStartDateInMillis();

    RemoteViews getRemoteView();

    int getSourceCalendarColor();

    String getTitle();

    boolean hasAlarm();

    boolean isAllDay();

    boolean isCompleted();

    boolean isInProgress();

    void setAdditionalInfo(final AdditionalInfo info, final Object value);

    void setAllDay(boolean allDay);

    void setBadge(Bitmap badge);

    void setBegin(Date begin);

    void setBeginForSort(Date beginForSort);

    void setEnd(Date end);

    void setEventId(int eventId);

    void setHasAlarm(boolean hasAlarm);

    void setLocation(String location);

    void setRemoteView(RemoteViews remoteView);

    void setSourceCalendarColor(int calendarColor);

    void setTitle(String title);

    EventHappen when();
}
