/*
 * Wraps another builder for task events. The layout, the time string and all flag accessors pass
 * straight to the wrapped builder, while event details and state come from a second builder chosen
 * once in the constructor from the display mode. Events happening now get empty details and state,
 * and so does every event when no mode matches. No badge is ever shown.
 */
package de.welnenor.android.calendar.core.layout.builder;

import android.content.Context;

import de.welnenor.android.calendar.core.WidgetInstanceSettings;
import de.welnenor.android.calendar.core.events.Event;
import de.welnenor.android.calendar.core.settings.identifier.LayoutSettingIdentifier;

import java.text.SimpleDateFormat;

public class BuilderTaskEvents implements Builder {
    /**
     * Stays null unless simple single or simple display mode is set, and the detail and state
     * methods check for that.
     */
    BuilderDefault builderForDetails = null;
    Builder builder;

    public BuilderTaskEvents(Builder builder, WidgetInstanceSettings settings) {
        this.builder = builder;
        // Simple single display mode is checked first, so it wins when both modes are set.
        if (settings.isSimpleSingleDisplayMode()) {
            builderForDetails = new BuilderForSimpleSingleLine(settings);
        } else if (settings.isSimpleDisplayMode()) {
            builderForDetails = new BuilderSimple(settings);
        }
    }

    @Override
    public LayoutSettingIdentifier build() {
        return builder.build();
    }

    @Override
    public String buildEventDetails(Context context, Event currentEvent, SimpleDateFormat dateFormat, SimpleDateFormat timeFormat) {
        return (builderForDetails == null || currentEvent.when().now()) ? "" : builderForDetails.buildEventDetails(context, currentEvent, dateFormat, timeFormat);
    }

    @Override
    public String buildEventState(Context context, Event currentEvent) {
        if (builderForDetails == null || currentEvent.when().now()) return "";
        // Flag calls on this wrapper reach only the wrapped builder, so the detail builder is
        // given the event's EventHappen here before it builds the state.
        builderForDetails.setEventHappens(currentEvent.when());
        return builderForDetails.buildEventState(context, currentEvent);
    }

    @Override
    public String getTimeString(Context context, Event currentEvent) {
        return builder.getTimeString(context, currentEvent);
    }

    @Override
    public boolean hasBadge(Context context, Event event) {
        return false;
    }

    @Override
    public Builder isAllDay(boolean allDay) {
        // The returned Builder comes from the wrapped builder, not from this wrapper, so a chained
        // call continues on that builder.
        return builder.isAllDay(allDay);
    }

    @Override
    public Builder isCompleted(boolean completed) {
        return builder.isCompleted(completed);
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
    public Builder isNow(boolean now) {
        return builder.isNow(now);
    }

    @Override
    public boolean isNow() {
        return builder.isNow();
    }

    @Override
    public Builder isToday(boolean today) {
        return builder.isToday(today);
    }

    @Override
    public boolean isToday() {
        return builder.isToday();
    }

    @Override
    public Builder isTomorrow(boolean tomorrow) {
        return builder.isTomorrow(tomorrow);
    }

    @Override
    public boolean isTomorrow() {
        return builder.isTomorrow();
    }

    @Override
    public Builder property(LayoutSettingIdentifier s) {
        return builder.property(s);
    }
}
