/*
 * Wraps another Builder for contact events. build, getTimeString and every flag method pass
 * straight to the wrapped builder. Only the details text, state text and badge decision are made
 * here. A badge appears when the settings enable badges and the wrapped builder reports today or
 * now. With a badge, a non-birthday contact event moves its location into the state text and
 * leaves the details empty.
 */
package de.welnenor.android.agenda.Layout;

import android.content.Context;

import de.welnenor.android.agenda.Events.ContactsBirthdayEvent;
import de.welnenor.android.agenda.Events.ContactsEvent;
import de.welnenor.android.agenda.Events.Event;
import de.welnenor.android.agenda.R;
import de.welnenor.android.agenda.WidgetInstanceSettings;
import de.welnenor.android.agenda.WidgetSettings.LayoutProperties.EventHappen;

import java.text.SimpleDateFormat;

public class BuilderContactEvents implements Builder {

    Builder builder;
    Context context;
    WidgetInstanceSettings settings;
    final EventHappen when;
    final Event event;

    public BuilderContactEvents(Builder builder, Context context, WidgetInstanceSettings settings, ContactsEvent event) {
        this.settings = settings;
        this.when = event.when();
        this.event = event;
        this.builder = builder;
    }

    @Override
    public LayoutSettingIdentifier build() {
        return builder.build();
    }

    @Override
    public String buildEventDetails(Context context, Event event, SimpleDateFormat dateAllDay, SimpleDateFormat dateTimed) {

        // The single-line layout has no room for a details line, so it gets an empty string
        // regardless of the badge.
        if (settings.useSinglelineLayout) {
            return "";
        }
        //now event
        if (!hasBadge(context, event)) {
            return event.getLocation();
        }

        if (!(isToday() || isNow())) {
            return event.getLocation();
        }

        // Birthdays keep their location in the details because their state text is the fixed
        // birthday string.
        if (event instanceof ContactsBirthdayEvent) {
            return event.getLocation();
        }
        return "";
    }

    @Override
    public String buildEventState(Context context, Event event) {
        if (!hasBadge(context, event)) {
            return "";
        }

        // A birthday shows a fixed resource string as its state, while other contact events show
        // their location there.
        if (event instanceof ContactsBirthdayEvent) {
            return context.getString(R.string.contacts_event_birthday);
        }
        return event.getLocation();
    }

    @Override
    public String getTimeString(Context context, Event event) {
        return builder.getTimeString(context, event);
    }

    /**
     * Ignores both parameters. The result depends only on settings.useBadge and the today and now
     * flags held by the wrapped builder.
     */
    @Override
    public boolean hasBadge(Context context, Event event) {
        //now event
        return (settings.useBadge && (isToday() || isNow()));
    }

    @Override
    public Builder isAllDay(boolean xxx) {
        return builder.isAllDay(xxx);
    }

    @Override
    public Builder isCompleted(boolean xxx) {
        return builder.isCompleted(xxx);
    }

    @Override
    public boolean isCompleted() {
        return builder.isCompleted();
    }

    @Override
    public boolean isCurrentlyHappening() {
        return builder.isCurrentlyHappening();
    }

    @Override
    public Builder isNow(boolean xxx) {
        return builder.isNow(xxx);
    }

    @Override
    public boolean isNow() {
        return builder.isNow();
    }

    @Override
    public Builder isToday(boolean xxx) {
        return builder.isToday(xxx);
    }

    @Override
    public boolean isToday() {
        return builder.isToday();
    }

    @Override
    public Builder isTomorrow(boolean xxx) {
        return builder.isTomorrow(xxx);
    }

    @Override
    public boolean isTomorrow() {
        return builder.isTomorrow();
    }

    @Override
    public Builder property(LayoutSettingIdentifier property) {
        return builder.property(property);
    }

}
