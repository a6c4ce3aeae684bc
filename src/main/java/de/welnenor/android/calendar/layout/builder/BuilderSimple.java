package de.welnenor.android.calendar.layout.builder;

import android.content.Context;

import de.welnenor.android.calendar.WidgetInstanceSettings;
import de.welnenor.android.calendar.events.Event;

public class BuilderSimple extends BuilderDefault {

    public BuilderSimple(WidgetInstanceSettings settings) {
        super(settings);
    }

    /**
     * All-day label is dropped when a day is selected.
     */
    @Override
    protected String appendAllDayString(Context context, String allDayString) {
        if (settings.hasSelectedDay())
            return "";
        return allDayString;
    }

    @Override
    public String getTimeString(Context context, Event event) {
        // With time on top, the default time string is used. Otherwise all-day events show no time
        // and timed events show a begin–end range.
        return settings.timeShowOnTop ? super.getTimeString(context, event) : event.isAllDay() ? "" : concatTimes(settings.timeFormat.format(event.getBegin()), settings.timeFormat.format(event.getEnd()), true, false);
    }

}
