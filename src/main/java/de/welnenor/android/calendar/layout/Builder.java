/*
 * Describes a chained layout builder: flag setters return a Builder so calls can be strung
 * together, matching getters read the flags back, build yields the LayoutSettingIdentifier, and
 * the other methods turn an event into badge, time, details and state text.
 */
package de.welnenor.android.calendar.Layout;

import android.content.Context;

import de.welnenor.android.calendar.Events.Event;

import java.text.SimpleDateFormat;

public interface Builder {
	enum LAYOUT_TYPE {SIMPLE, INLINE, AGENDA}

	Builder property(final LayoutSettingIdentifier identifier);

	Builder isNow(boolean val);
	boolean isNow();

	boolean isToday();
	Builder isToday(boolean val);

	boolean isTomorrow();
	Builder isTomorrow(boolean val);

	boolean isCompleted();
	Builder isCompleted(boolean val);

	boolean isCurrentlyHappening();
	
	Builder isAllDay(boolean val);
	
	LayoutSettingIdentifier build();
	boolean hasBadge(Context context, Event event);

	public String getTimeString(Context context, Event event);
	
	String buildEventDetails(Context context, Event event, SimpleDateFormat dtf, SimpleDateFormat tf);

	String buildEventState(Context context, Event event);
}
