/*
 * Contract for layout builders. Each flag setter returns a Builder so calls can be chained, and a
 * matching getter reads the flag. build() yields the LayoutSettingIdentifier, and the text methods
 * produce the details, state and time strings for an event.
 */
package de.welnenor.android.agenda.Layout;

import android.content.Context;

import de.welnenor.android.agenda.Events.Event;

import java.text.SimpleDateFormat;

/**
 * Builds the layout
 */
public interface Builder {

	public static enum LAYOUT_TYPE{
		SIMPLE, INLINE, AGENDA;
	}
	
	LayoutSettingIdentifier build();

	String buildEventDetails(Context context, Event event, SimpleDateFormat prefixAllDayEvent, SimpleDateFormat prefixTimedEvent);

	String buildEventState(Context context, Event event);

	String getTimeString(Context context, Event event);

	boolean hasBadge(Context context, Event event);

	Builder isAllDay(boolean xxx);
	Builder isCompleted(boolean xxx);
	boolean isCompleted();
	boolean isCurrentlyHappening();
	Builder isNow(boolean xxx);
	boolean isNow();
	Builder isToday(boolean xxx);
	boolean isToday();
	Builder isTomorrow(boolean xxx);
	boolean isTomorrow();

	Builder property(LayoutSettingIdentifier property);
	
	
}
