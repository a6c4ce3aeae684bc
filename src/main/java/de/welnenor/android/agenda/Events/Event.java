/*
 * Contract shared by every agenda entry: dates, title, location, color, alarm, badge and view
 * accessors with matching setters, a keyed store of extra layout values, and a when()
 * classification. The implementations in this package either hold these values themselves or
 * forward them to a wrapped event.
 */
package de.welnenor.android.agenda.Events;

import android.graphics.Bitmap;
import android.widget.RemoteViews;

import de.welnenor.android.agenda.WidgetSettings.LayoutProperties.EventHappen;

import java.util.Date;

public interface Event {
    /**
     * Keys for extra per-event layout values, read and written through getAdditionalInfo and
     * setAdditionalInfo.
     */
    enum AdditionalInfo {
        TITLE_FONT_COLOR, BACKGROUND_SHAPE, EVENT_POSITION_VISIBLE,
        IS_MULTIDAY_EVENT, IS_FIRST_ELEMENT, PREVIOUS_EVENT_IS_ON_SAME_DAY, PREVIOUS_IS_DIVIDER
    }

    /**
     * Callers supply defaultValue; NoEventsPlaceholderEvent, for one, returns it for every key.
     */
    Object getAdditionalInfo(AdditionalInfo key, Object defaultValue);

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

    void setAdditionalInfo(AdditionalInfo key, Object value);

    void setAllDay(boolean isAllday);

    void setBadge(Bitmap bitmap);

    void setBegin(Date begin);

    void setBeginForSort(Date beginForSort);

    void setEnd(Date end);

    void setEventId(int eventId);

    void setHasAlarm(boolean hasAlarm);

    void setLocation(String location);

    void setRemoteView(RemoteViews remoteView);

    void setSourceCalendarColor(int color);

    void setTitle(String title);

    /**
     * Classifies the entry as an EventHappen value, such as Later or Completed.
     */
    EventHappen when();
}
