/*
 * Default builder whose detail lines omit the all-day label, and whose time string drops all-day
 * events unless times are shown on top.
 */
package de.welnenor.android.agenda.Layout;

import android.content.Context;

import de.welnenor.android.agenda.Events.Event;
import de.welnenor.android.agenda.WidgetInstanceSettings;

public class BuilderSimple extends BuilderDefault {
    public BuilderSimple(WidgetInstanceSettings settings) {
        super(settings);
    }

    @Override
    protected String appendAllDayString(Context context, String timeString) {
        return timeString;
    }

    /**
     * With times on top it defers to the base; otherwise all-day events yield an empty string and
     * timed ones both times.
     */
    @Override
    public String getTimeString(Context context, Event event) {
        if (settings.timeShowOnTop) {
            return super.getTimeString(context, event);
        }

        if (event.isAllDay()) {
            return "";
        } else {
            return concatTimes(settings.timeFormat.format(event.getBegin()), settings.timeFormat.format(event.getEnd()), true, false);
        }

    }
}
