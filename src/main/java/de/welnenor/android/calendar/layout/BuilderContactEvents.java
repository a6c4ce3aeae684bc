/*
 * Adapts a wrapped Builder for contact events. Every flag setter and getter, plus build, property
 * and getTimeString, is passed straight to the wrapped builder. Badge, details and state text are
 * decided here from the instance settings and from whether the event is a birthday. Setters return
 * the wrapped builder's result, so chained calls go on with that object rather than with this
 * wrapper.
 */
package de.welnenor.android.calendar.Layout;

import android.content.Context;

import de.welnenor.android.calendar.Events.ContactsBirthdayEvent;
import de.welnenor.android.calendar.Events.ContactsEvent;
import de.welnenor.android.calendar.Events.Event;
import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.WidgetInstanceSettings;
import de.welnenor.android.calendar.WidgetSettings.LayoutProperties.EventHappen;

import java.text.SimpleDateFormat;

public class BuilderContactEvents implements Builder {

	final Event event;
	Builder builder;
	WidgetInstanceSettings settings;
	final private EventHappen when;
	Context context;
	
	/**
	 * The wrapped builder holds all flag state, so set isToday or isNow on it before asking for
	 * badge or text, since those decisions read its flags.
	 */
	public BuilderContactEvents(Builder builder, Context context, WidgetInstanceSettings instanceSettings, ContactsEvent event) {
		
		this.settings = instanceSettings;
		this.when = event.when();
		this.event = event;
		this.builder = builder;
		
	}
	
	@Override
	public LayoutSettingIdentifier build() {
		return builder.build();
	}

	@Override
	public boolean hasBadge(Context context, Event event) {
		// The passed context and event are not used here; the result depends only on the badge
		// setting and on the wrapped builder's today and now flags.
		return settings.useBadge && (isToday() || isNow());		
	}

	@Override
	public Builder isAllDay(boolean val) {
		return builder.isAllDay(val);
	}

	@Override
	public Builder isCompleted(boolean val) {
		return builder.isCompleted(val);
	}

	@Override
	public boolean isCompleted() {
		return builder.isCompleted();
	}

	@Override
	public boolean isCurrentlyHappening() { return builder.isCurrentlyHappening(); }

	@Override
	public Builder isNow(boolean val) {
		return builder.isNow(val);
	}

	@Override
	public boolean isNow() {
		return builder.isNow();
	}

	@Override
	public Builder isToday(boolean val) {
		return builder.isToday(val);
	}

	@Override
	public boolean isToday() {
		return builder.isToday();
	}

	@Override
	public Builder isTomorrow(boolean val) {
		return builder.isTomorrow(val);
	}

	@Override
	public boolean isTomorrow() {
		return builder.isTomorrow();
	}

	@Override
	public Builder property(LayoutSettingIdentifier property) {
		return builder.property(property);
	}

	@Override
	public String getTimeString(Context context, Event event) {
		return builder.getTimeString(context, event);
	}

	@Override
	public String buildEventDetails(Context context, Event event, SimpleDateFormat dtf, SimpleDateFormat tf) {

		if (settings.useSinglelineLayout)
			return "";

		if (!hasBadge(context,event)) {
			// no badge: show the location
			return event.getLocation();
		}
		else {
			// Reached only with a badge, which already means today or now. For a badged
			// non-birthday event, buildEventState shows the location, so leaving details empty
			// keeps it from appearing twice.
			if (isToday() || isNow()) {
				// with a badge only birthdays keep their location here
				return event instanceof ContactsBirthdayEvent ? event.getLocation() : "";
			}
		}

		return event.getLocation();

	}

	@Override
	public String buildEventState(Context context, Event event) {

		if (!hasBadge(context,event))
			return "";

		// Example: a badged birthday gets the birthday label here, while buildEventDetails
		// supplies its location; any other badged contact event gets its location here and empty
		// details.
		boolean isBirthDay = (event instanceof ContactsBirthdayEvent);

		return isBirthDay ? context.getString(R.string.contacts_event_birthday) : event.getLocation();
	}	
	
}
