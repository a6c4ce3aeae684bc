/*
 * Wraps another Builder and forwards every call to it except three. hasBadge always returns false.
 * buildEventState and buildEventDetails come from a separate detail builder, which the constructor
 * picks once from the widget settings. Both methods return an empty string when no detail builder
 * was picked or when the event is happening now.
 */
package de.welnenor.android.calendar.Layout;

import android.content.Context;

import de.welnenor.android.calendar.Events.Event;
import de.welnenor.android.calendar.WidgetInstanceSettings;

import java.text.SimpleDateFormat;

public class BuilderTaskEvents implements Builder {
    Builder builder;

    /**
     * Stays null unless a simple display mode is set, and then both build methods below return
     * empty strings.
     */
    BuilderDefault builderForDetails = null;

    public BuilderTaskEvents(Builder builder, WidgetInstanceSettings widgetSettings) {
        this.builder = builder;

        // Single-line mode is tested first, so if both flags are set the single-line builder is
        // used.
        if(widgetSettings.isSimpleSingleDisplayMode()) {
            builderForDetails = new BuilderForSimpleSingleLine(widgetSettings);
        }
        else if(widgetSettings.isSimpleDisplayMode()) {
            builderForDetails = new BuilderSimple(widgetSettings);
        }
    }

    @Override
    public LayoutSettingIdentifier build() {
        return builder.build();
    }

    @Override
    public Builder property(LayoutSettingIdentifier property) {
        return builder.property(property);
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
    public boolean isCurrentlyHappening() { return builder.isCurrentlyHappening(); }

    @Override
    public boolean hasBadge(Context context, Event event) {
        // These rows never get a badge, whatever the wrapped builder would report.
        return false;
    }

    @Override
    public Builder isAllDay(boolean today) {
        return builder.isAllDay(today);
    }

    @Override
    public Builder isCompleted(boolean today) {
        return builder.isCompleted(today);
    }

    @Override
    public boolean isCompleted() {
        return builder.isCompleted();
    }

    @Override
    public Builder isNow(boolean today) {
        return builder.isNow(today);
    }

    @Override
    public boolean isNow() { return builder.isNow(); }

    @Override
    public String getTimeString(Context context, Event event) {
        return builder.getTimeString(context, event);
    }

    @Override
    public String buildEventState(Context context, Event event) {
        String s = "";
        // setEventHappens passes the event's timing to the detail builder just before it builds
        // the state text.
        if(builderForDetails != null && !event.when().now()) {
            builderForDetails.setEventHappens(event.when());
            s = builderForDetails.buildEventState(context, event);
        }
        return s;
    }

    @Override
    public String buildEventDetails(Context context, Event event, SimpleDateFormat dFormat, SimpleDateFormat tFormat) {
        String s = "";
        if(builderForDetails != null && !event.when().now()) {
            s = builderForDetails.buildEventDetails(context, event, dFormat, tFormat);
        }
        return s;
    }
}
