/*
 * Single-line layout that always reports a badge, shows no state text and gives timed events only
 * their time, leaving all-day events empty.
 */
package de.welnenor.android.agenda.Layout;

import android.content.Context;

import de.welnenor.android.agenda.Events.Event;
import de.welnenor.android.agenda.Events.SplitCalendarEventLastPart;
import de.welnenor.android.agenda.WidgetInstanceSettings;

import java.text.SimpleDateFormat;

public class BuilderForSingleLine extends BuilderDefault {
    public BuilderForSingleLine(WidgetInstanceSettings settings) {
        super(settings);
    }

    public boolean hasBadge(final Context context, final Event event) {
        return true;
    }

    public String buildEventState(final Context context, final Event event) {
        return "";
    }

    @Override
    public String buildEventDetails(Context context, Event currentEvent, SimpleDateFormat simpleDateFormat, SimpleDateFormat timeFormat) {
        if (currentEvent.isAllDay()) {
            return "";
        }

        // Stored before concatTimes runs, since concatTimes reads it to mark split event parts.
        this.currentEvent = currentEvent;
        String timeString = "";

        // Shows the begin time alone unless end times are enabled or this is the last part of a
        // split event, which goes through concatTimes to show "⇢ end"; that path formats with
        // settings.timeFormat instead of the passed format.
        if (!settings.singleLineModeShowEndTime && !(currentEvent instanceof SplitCalendarEventLastPart)) {
            timeString = timeFormat.format(currentEvent.getBegin());
        } else {
            timeString = concatTimes(settings.timeFormat.format(currentEvent.getBegin()), settings.timeFormat.format(currentEvent.getEnd()), true, false);
        }

        // Two trailing spaces are always appended.
        return timeString + "  ";
    }
}
