/*
 * Wraps another Builder for contact events. It forwards the timing setters, the timing queries,
 * build() and getTimeString to the wrapped builder, but applies its own badge rule and its own
 * detail and state text. A badge appears only when badges are enabled in the widget settings and
 * the wrapped builder reports today or now. That badge decision then chooses whether the event's
 * location shows up in the details or in the state text. The setters return the wrapped builder's
 * result, so a chain continued from them acts on the inner builder, not on this wrapper.
 */
package de.welnenor.android.calendar.core.layout.builder;

import android.content.Context;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.WidgetInstanceSettings;
import de.welnenor.android.calendar.core.events.ContactsBirthdayEvent;
import de.welnenor.android.calendar.core.events.ContactsEvent;
import de.welnenor.android.calendar.core.events.Event;
import de.welnenor.android.calendar.core.events.EventHappen;
import de.welnenor.android.calendar.core.settings.identifier.LayoutSettingIdentifier;

import java.text.SimpleDateFormat;

public class BuilderContactEvents implements Builder {

    final EventHappen when;
    final Event event;
    Context context;
    WidgetInstanceSettings settings;
    Builder builder;
    public BuilderContactEvents(Builder builder, Context context, WidgetInstanceSettings settings, ContactsEvent event) {
        this.settings = settings;
        when = event.when();
        this.event = event;
        this.builder = builder;
    }


    @Override
    public LayoutSettingIdentifier build() {
        return builder.build();
    }

    @Override
    public boolean isCompleted() {
        return builder.isCompleted();
    }

    @Override
    public String buildEventDetails(Context context, Event event, SimpleDateFormat dateFormat, SimpleDateFormat timeFormat) {
        // The single-line layout gets no details at all, and this is checked before any badge
        // logic.
        if (settings.isUseSinglelineLayout())
            return "";
        // Without a badge, the location is the whole detail line.
        if (!hasBadge(context,event))
            return event.getLocation();
        // With a badge, buildEventState already shows the location for non-birthday contacts, so
        // their details are left empty. Birthdays show the birthday text as state and keep the
        // location here.
        if (isToday() || isNow()) {
            if (event instanceof ContactsBirthdayEvent)
                return event.getLocation();
            else
                return "";
        }
        return event.getLocation();
    }

    @Override
    public String buildEventState(Context context, Event event) {
        // No badge means no state text, because the location is then carried by buildEventDetails
        // instead.
        if (!(hasBadge(context,event)))
            return "";
        if (event instanceof ContactsBirthdayEvent)
            return context.getString(R.string.contacts_event_birthday);
        return event.getLocation();
    }

    @Override
    public boolean isCurrentlyHappening() {
        return builder.isCurrentlyHappening();
    }

    @Override
    public boolean isToday() {
        return builder.isToday();
    }


    @Override
    public boolean isNow() {
        return builder.isNow();
    }

    @Override
    public String getTimeString(Context context, Event event) {
        return builder.getTimeString(context,event);
    }

    @Override
    public Builder isAllDay(boolean allDay) {
        return builder.isAllDay(allDay);
    }



    @Override
    public boolean isTomorrow() {
        return builder.isTomorrow();
    }
    @Override
    public Builder isCompleted(boolean completed) {
        return builder.isCompleted(completed);
    }

    @Override
    public Builder isToday(boolean today) {
        return builder.isToday(today);
    }

    @Override
    public Builder isNow(boolean now) {
        return builder.isNow(now);
    }

    @Override
    public Builder isTomorrow(boolean tomorrow) {
        return builder.isTomorrow(tomorrow);
    }

    @Override
    public boolean hasBadge(Context context, Event event) {
        // The wrapped builder's isToday can exclude events that are currently happening, while
        // isNow covers them. Together the two mean "today or happening now", and the badge
        // additionally needs the badge setting turned on.
        return (settings.isUseBadge() && (isToday() || isNow()));
    }

    @Override
    public Builder property(LayoutSettingIdentifier property) {
        return builder.property(property);
    }
}
