/*
 * Default builder variant that hides the all-day text when a day is selected. Unless time is shown
 * on top, it renders timed events as a begin–end range.
 */
package de.welnenor.android.calendar.core.layout.builder;

import android.content.Context;

import de.welnenor.android.calendar.core.WidgetInstanceSettings;
import de.welnenor.android.calendar.core.events.Event;

public class BuilderSimple extends BuilderDefault {

    public BuilderSimple(WidgetInstanceSettings settings) {
        super(settings);
    }

    @Override
    protected String appendAllDayString(Context context, String allDayString) {
        if (settings.hasSelectedDay())
            return "";
        return allDayString;
    }

    @Override
    public String getTimeString(Context context, Event event) {
        // All-day events get an empty string here, and the range uses settings.getTimeFormat() for
        // both ends.
        return settings.isTimeShowOnTop() ? super.getTimeString(context, event) : event.isAllDay() ? "" : concatTimes(settings.getTimeFormat().format(event.getBegin()), settings.getTimeFormat().format(event.getEnd()), true, false);
    }

}
