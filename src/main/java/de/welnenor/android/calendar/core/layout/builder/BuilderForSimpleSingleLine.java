/*
 * Builds the one-line detail text for events in the simple single-line mode. The text is a start
 * time, optionally followed by an end time, and events not on the current date get a date label in
 * front. getDateString decides whether that label appears and how it is punctuated, and
 * buildEventDetails joins it with the time. Event state is always empty and no badge is shown.
 */
package de.welnenor.android.calendar.core.layout.builder;

import android.content.Context;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.WidgetInstanceSettings;
import de.welnenor.android.calendar.core.events.Event;
import de.welnenor.android.calendar.core.utility.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BuilderForSimpleSingleLine extends BuilderDefault {
    public BuilderForSimpleSingleLine(WidgetInstanceSettings settings) {
        super(settings);
    }

    /**
     * Returns an empty label when the header is visible and a day is selected. Otherwise
     * right-aligned details get ", " after the date for timed events, and left-aligned details get
     * "[date] ", so a timed event reads "[date] time  ".
     */
    private String getDateString(Context context, Event currentEvent, SimpleDateFormat dateFormat) {
        String dateString = "";
        if (!settings.isInvisibleHeader() && settings.hasSelectedDay())
            return dateString;
        dateString = dateFormat.format(currentEvent.getBegin());
        if (currentEvent.when().tomorrow() &&
                settings.isShowTodayTomorrowInsteadOfDate()) {
            dateString = context.getString(R.string.general_tomorrow_short);
        }
        if (settings.isDetailsRightAligned()) {
            if (!currentEvent.isAllDay())
                dateString += ", ";
        } else {
            dateString = "[" + dateString + "] ";
        }
        return dateString;
    }

    @Override
    public String buildEventDetails(Context context, Event currentEvent, SimpleDateFormat dateFormat, SimpleDateFormat timeFormat) {
        String timeString = (timeFormat.format(currentEvent.getBegin()) + (settings.isSingleLineModeShowEndTime() ? " - " + timeFormat.format(currentEvent.getEnd()) : "")) +
                (settings.isDetailsRightAligned() ? "" : "  ");
        if (Utility.eventIsToday(currentEvent, new Date())) {
            if (currentEvent.isAllDay()) {
                timeString = "";
            }
        } else {
            timeString = currentEvent.isAllDay() ? getDateString(context, currentEvent, dateFormat) : getDateString(context, currentEvent, dateFormat) + timeString;
        }
        return timeString;
    }

    @Override
    public String buildEventState(Context context, Event currentEvent) {
        return "";
    }

    @Override
    public boolean hasBadge(Context context, Event event) {
        return false;
    }
}
