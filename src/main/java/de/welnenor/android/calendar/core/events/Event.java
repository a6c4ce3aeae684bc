/*
 * Defines the contract that every displayable calendar entry meets. It covers timing (a shown
 * begin, a separate sort begin, an end, and original start and end in milliseconds) and text
 * fields. It also covers state queries, rendering attachments (a badge bitmap and RemoteViews), a
 * transformer hook, and an untyped key-value side channel keyed by AdditionalInfo.
 */
package de.welnenor.android.calendar.core.events;

import android.graphics.Bitmap;
import android.widget.RemoteViews;

import de.welnenor.android.calendar.core.utility.EventTransformer;

import java.util.Date;

public interface Event {
    String getDescription();

    EventHappen when();

    Date getBegin();

    void setBegin(Date begin);

    /**
     * Kept apart from getBegin, so an implementation can be ordered by a different date than the
     * one it shows.
     */
    Date getBeginForSort();

    void setBeginForSort(Date begin);

    Date getEnd();

    void setEnd(Date end);

    String getTitle();

    void setTitle(String title);

    String getLocation();

    void setLocation(String location);

    long getOriginalEndDateInMillis();

    long getOriginalStartDateInMillis();

    int getEventId();

    void setEventId(int eventId);

    boolean hasAlarm();

    void setHasAlarm(boolean hasAlarm);

    boolean isInProgress();

    boolean isCompleted();

    int getSourceCalendarColor();

    void setSourceCalendarColor(int sourceCalendarColor);

    void setAllDay(boolean allDay);

    boolean isAllDay();

    Bitmap getBadge();

    void setBadge(Bitmap badge);

    RemoteViews getRemoteView();

    void setRemoteView(RemoteViews remoteView);

    /**
     * Each implementation decides which of its fields are passed through the transformer.
     */
    void apply(EventTransformer transformer);

    /**
     * Values are untyped, so callers cast the result; defaultValue is returned when the
     * implementation has nothing stored for the key.
     */
    Object getAdditionalInfo(AdditionalInfo key, Object defaultValue);

    void setAdditionalInfo(AdditionalInfo key, Object info);


    /**
     * Keys for the getAdditionalInfo/setAdditionalInfo pair.
     */
    public enum AdditionalInfo {
        NUMBER_OF_DUPLICATES,
        REMOVE_DUE_TO_DUPLICATE,

        TITLE_FONT_COLOR,
        TITLE_FONT_SIZE,
        BACKGROUND_SHAPE,
        BACKGROUND_COLOR,
        EVENT_POSITION_VISIBLE,
        IS_MULTIDAY_EVENT,
        IS_FIRST_ELEMENT,
        AGENDA_DAY_DATE_VISIBLE,
        PREVIOUS_EVENT_IS_ON_SAME_DAY,
        PREVIOUS_IS_DIVIDER
    }

}
