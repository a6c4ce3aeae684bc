/*
 * Single-line layout with no badges or state text that puts a date before the time only for events
 * not happening today. Its buildEventDetails reads the third argument as the date format and the
 * fourth as the time format.
 */
package de.welnenor.android.agenda.Layout;

import android.content.Context;

import de.welnenor.android.agenda.Events.Event;
import de.welnenor.android.agenda.R;
import de.welnenor.android.agenda.Utility;
import de.welnenor.android.agenda.WidgetInstanceSettings;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BuilderForSimpleSingleLine extends BuilderDefault {
    public BuilderForSimpleSingleLine(WidgetInstanceSettings settings) {
        super(settings);
    }

    public boolean hasBadge(final Context context, final Event event) {
        return false;
    }

    public String buildEventState(final Context context, final Event event) {
        return "";
    }


    /**
     * Returns the begin date, or the short tomorrow label when that setting is on. Right aligned,
     * timed events get a trailing ", "; left aligned, the date is bracketed, e.g. "[D] ".
     */
    private String getDateString(Context context, Event event, SimpleDateFormat simpleDateFormat) {
        String dateString = simpleDateFormat.format(event.getBegin());
        if (event.when().tomorrow() && settings.showTodayTomorrowInsteadOfDate) {
            dateString = context.getString(R.string.general_tomorrow_short);
        }
        if (settings.detailsRightAligned) {
            if (!event.isAllDay())
                return dateString + ", ";
            else
                return dateString;
        } else {
            return "[" + dateString + "] ";
        }
    }

    /**
     * Today's events show only the time string, all-day ones nothing; other days show the date,
     * followed by the time for timed events. Example: left aligned with end time off gives "[D]
     * 10:00  ".
     */
    @Override
    public String buildEventDetails(Context context, Event event, SimpleDateFormat simpleDateFormat, SimpleDateFormat timeFormat) {
        String timeString = timeFormat.format(event.getBegin()) + ((settings.singleLineModeShowEndTime) ? " - " + timeFormat.format(event.getEnd()) : "") + ((settings.detailsRightAligned) ? "" : "  ");

        if (Utility.eventIsToday(event, new Date())) {
            return (event.isAllDay()) ? "" : timeString;
        } else if (event.isAllDay()) {
            return getDateString(context, event, simpleDateFormat);
        } else {
            return getDateString(context, event, simpleDateFormat) + timeString;
        }
    }
}
