/*
 * Wraps another builder for task events. Detail and state strings are always empty and no badge is
 * shown. The state setters, state queries, time string and build are passed to the wrapped
 * builder.
 */
package de.welnenor.android.agenda.Layout;

import android.content.Context;

import de.welnenor.android.agenda.Events.Event;

import java.text.SimpleDateFormat;

public class BuilderTaskEvents implements Builder {

    Builder builder;

    public BuilderTaskEvents(Builder builder) {
        this.builder = builder;
    }

    /**
     * The decorators come from the wrapped builder's state, which the setters below change.
     */
    @Override
    public LayoutSettingIdentifier build() {
        return builder.build();
    }

    @Override
    public String buildEventDetails(Context context, Event currentEvent, SimpleDateFormat simpleTimeFormat, SimpleDateFormat simpleDateFormat) {
        return "";
    }

    @Override
    public String buildEventState(Context context, Event event) {
        return "";
    }

    @Override
    public String getTimeString(Context context, Event event) {
        return builder.getTimeString(context, event);
    }

    @Override
    public boolean hasBadge(Context context, Event event) {
        return false;
    }

    /**
     * The setters return what the wrapped builder returns, so a chain continued on that value
     * reaches the wrapped builder directly, with its own buildEventDetails and hasBadge rather
     * than this wrapper's.
     */
    @Override
    public Builder isAllDay(boolean eventIsAllDay) {
        return builder.isAllDay(eventIsAllDay);
    }

    @Override
    public Builder isCompleted(boolean b) {
        return builder.isCompleted(b);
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
    public Builder isNow(boolean b) {
        return builder.isNow(b);
    }

    @Override
    public boolean isNow() {
        return builder.isNow();
    }

    @Override
    public Builder isToday(boolean b) {
        return builder.isToday(b);
    }

    @Override
    public boolean isToday() {
        return builder.isToday();
    }

    @Override
    public Builder isTomorrow(boolean b) {
        return builder.isTomorrow(b);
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
