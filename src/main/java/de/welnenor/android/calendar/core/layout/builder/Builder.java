/*
 * Declares a chainable contract for turning an event's timing state (all-day, now, today,
 * tomorrow, completed) into a decorated layout identifier and into the detail, state and time
 * strings shown for the event. The setter-style methods return a Builder, so calls can be chained
 * before build().
 */
package de.welnenor.android.calendar.core.layout.builder;

import android.content.Context;

import de.welnenor.android.calendar.core.events.Event;
import de.welnenor.android.calendar.core.settings.identifier.LayoutSettingIdentifier;

import java.text.SimpleDateFormat;

public interface Builder {

    public Builder isAllDay(boolean allDay);
    public Builder isNow(boolean now);
    public Builder isToday(boolean today);
    public Builder isCompleted(boolean completed);
    public Builder isTomorrow(boolean tomorrow);
    public Builder property(LayoutSettingIdentifier property);
    public LayoutSettingIdentifier build();
    public boolean isCompleted();

    String buildEventDetails(Context context, Event event, SimpleDateFormat dateFormat, SimpleDateFormat timeFormat);

    /**
     * Lists three layout kinds. No method declared in this interface takes or returns it.
     */
    enum LAYOUT_TYPE {
        SIMPLE,
        INLINE,
        AGENDA
    }
    boolean isToday();
    boolean isTomorrow();
    boolean isNow();
    String buildEventState(Context context, Event event);
    boolean isCurrentlyHappening();

    String getTimeString(Context context, Event event);

    boolean hasBadge(Context context, Event event);
}
