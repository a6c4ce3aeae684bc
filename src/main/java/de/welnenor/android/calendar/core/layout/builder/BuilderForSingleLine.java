/*
 * Builds the one-line detail text for timed events in single-line mode, either the start time
 * alone or a begin–end range, and always ends it with two spaces. All-day events get no details,
 * the state text is empty and a badge is always requested.
 */
package de.welnenor.android.calendar.core.layout.builder;

import android.content.Context;

import de.welnenor.android.calendar.core.WidgetInstanceSettings;
import de.welnenor.android.calendar.core.events.Event;
import de.welnenor.android.calendar.core.events.SplitCalendarEventLastPart;

import java.text.SimpleDateFormat;

public class BuilderForSingleLine extends BuilderDefault {

    public BuilderForSingleLine(WidgetInstanceSettings settings) {
        super(settings);
    }

    @Override
    public String buildEventDetails(Context context, Event currentEvent, SimpleDateFormat dateFormat, SimpleDateFormat timeFormat) {
        // All-day events return here before currentEvent is stored, so the field keeps the last
        // timed event it was given.
        if (currentEvent.isAllDay()) {
            return "";
        }
        this.currentEvent = currentEvent;
        // The last part of a split event always shows begin and end, even when end times are
        // hidden. The begin-only case uses the passed timeFormat, while the range uses
        // settings.getTimeFormat().
        String timeString =
                (!settings.isSingleLineModeShowEndTime()
                        &&
                        !(currentEvent instanceof SplitCalendarEventLastPart))
                        ? timeFormat.format(currentEvent.getBegin())
                        :
                        concatTimes(
                                settings.getTimeFormat().format(currentEvent.getBegin()),
                                settings.getTimeFormat().format(currentEvent.getEnd()),
                                true,
                                false
                        );
        // Two spaces are appended in both branches, so a lone start time and a range end with the
        // same gap.
        timeString += "  ";
        return timeString;
    }

    @Override
    public String buildEventState(Context context, Event currentEvent) {
        return "";
    }

    @Override
    public boolean hasBadge(Context context, Event event) {
        return true;
    }
}
