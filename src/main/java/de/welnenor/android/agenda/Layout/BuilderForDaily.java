/*
 * Variant of the default builder that builds the same detail and state strings with different
 * rules. All-day days get no all-day label, date ranges are dropped when the settings hide them,
 * and later timed events show times without a date. Completed events follow their day relation
 * like any other event. The state label adds handling for contact events and for tomorrow's
 * all-day events.
 */
package de.welnenor.android.agenda.Layout;

import android.content.Context;

import de.welnenor.android.agenda.Events.ContactsEvent;
import de.welnenor.android.agenda.Events.Event;
import de.welnenor.android.agenda.R;
import de.welnenor.android.agenda.Utility;
import de.welnenor.android.agenda.WidgetInstanceSettings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class BuilderForDaily extends BuilderDefault {
    public BuilderForDaily(WidgetInstanceSettings settings) {
        super(settings);
    }

    /**
     * Same steps as the base method: time part, location, remaining time for running events, a
     * state prefix for today's all-day events, then prependCountdownTime. beginDate and endDate
     * come from the first format argument, beginTime and endTime from the second.
     */
    public String buildEventDetails(final Context context, Event currentEvent, SimpleDateFormat simpleTimeFormat, SimpleDateFormat simpleDateFormat) {
        this.currentEvent = currentEvent;
        String timeString = "";

        String beginDate = simpleTimeFormat.format(currentEvent.getBegin());
        String endDate = simpleTimeFormat.format(currentEvent.getEnd());
        String beginTime = simpleDateFormat.format(currentEvent.getBegin());
        String endTime = simpleDateFormat.format(currentEvent.getEnd());

        // is now or allday
        if (eventHappens.now() || isAllDay) {
            if (!currentEvent.isAllDay()) {
                if (Utility.isEventLongerThan24Hours(currentEvent.getBeginForSort(), currentEvent.getEnd())) {
                    timeString = concatMultipleDaysWithTime(beginDate, beginTime, endDate, endTime);
                } else {
                    timeString = concatTimes(beginTime, endTime, currentEvent.getEnd().getTime() - currentEvent.getBegin().getTime() < TimeUnit.MINUTES.toMillis(1));
                }
            } else {
                // A running all-day event shows the days left only with more than 24 hours to go
                // and the count not hidden; a value above 1 uses the n-days string, otherwise the
                // one-day string.
                if (Utility.isEventLongerThan24Hours(new Date(), currentEvent.getEnd()) && !settings.hideRemainingTimeCount) {
                    long daysTo = Utility.millisToDays(context, Utility.getDateDiff(new Date(), currentEvent.getEnd(), TimeUnit.MILLISECONDS));
                    if (daysTo > 1) {
                        timeString = context.getString(R.string.all_day_n_more_days, String.valueOf(daysTo));
                    } else {
                        timeString = context.getString(R.string.all_day_one_more_day);
                    }
                } else {
                    timeString = "";
                }
            }
        } else {
            // is today or tomorrow
            if (eventHappens.today() || eventHappens.tomorrow()) {
                if (!currentEvent.isAllDay()) {
                    if (Utility.isEventLongerThan24Hours(currentEvent.getBeginForSort(), currentEvent.getEnd())) {
                        timeString = concatMultipleDaysWithTime(beginDate, beginTime, endDate, endTime);
                    } else {
                        timeString = concatTimes(beginTime, endTime, currentEvent.getEnd().getTime() - currentEvent.getBegin().getTime() < TimeUnit.MINUTES.toMillis(1));
                    }
                } else {
                    if (Utility.isEventLongerThan24Hours(currentEvent.getBeginForSort(), currentEvent.getEnd()) && !settings.hideDateRange()) {
                        timeString = beginDate + " - " + endDate;
                    } else {
                        timeString = "";
                    }
                }
            } else if (eventHappens.later()) {
                // date is later
                if (!currentEvent.isAllDay()) {
                    // Later events follow the same rules as today and tomorrow, so no begin date
                    // is put before single-day times.
                    if (Utility.isEventLongerThan24Hours(currentEvent.getBeginForSort(), currentEvent.getEnd())) {
                        timeString = concatMultipleDaysWithTime(beginDate, beginTime, endDate, endTime);
                    } else {
                        timeString = concatTimes(beginTime, endTime, currentEvent.getEnd().getTime() - currentEvent.getBegin().getTime() < TimeUnit.MINUTES.toMillis(1));
                    }
                } else {
                    if (Utility.isEventLongerThan24Hours(currentEvent.getBeginForSort(), currentEvent.getEnd()) && !settings.hideDateRange()) {
                        timeString = beginDate + " - " + endDate;
                    } else {
                        timeString = "";
                    }
                }
            }
        }

        // The location gets a bullet only when a time part precedes it.
        if (currentEvent.getLocation() != null && !currentEvent.getLocation().isEmpty()) {
            timeString += (timeString.isEmpty() ? "" : "   •   ") + currentEvent.getLocation();
        }

        // Running events get the remaining time in front; the bullet is added only when something
        // follows it.
        if (eventHappens.now() && !settings.hideRemainingTimeCount) {
            String remaining = Utility.millisToNextEvent(context, Utility.getDateDiff(new Date(), currentEvent.getEnd(), TimeUnit.MILLISECONDS, true), true, true);
            timeString = context.getString(R.string.remaining_time, remaining) + (timeString.isEmpty() ? "" : "   •   " + timeString);
        }

        // With the now/all-day badge off and no badge, today's all-day events get the state text
        // in front, and an empty state changes nothing.
        if (!isShowBadgesNowAllDay() && !hasBadge(context, currentEvent)) {
            if (currentEvent.when().today() && currentEvent.isAllDay()) {
                if (timeString.isEmpty()) {
                    timeString = buildEventState(context, currentEvent);
                } else {
                    String state = buildEventState(context, currentEvent);
                    if (!state.isEmpty())
                        timeString = state + "   •   " + timeString;
                }
            }
        }

        return prependCountdownTime(context, currentEvent, timeString);
    }

    /**
     * Checks in order: contact events get nothing, and the all-day flag gets the all-day label
     * unless times are on top. Running events get the now label, and today events get an "in ..."
     * countdown only when hasBadge holds. Tomorrow's all-day events get the label unless times are
     * on top, and timed ones get nothing. Later events get the distance from today's start to
     * their sort begin.
     */
    public String buildEventState(final Context context, final Event event) {

        // contact events never show a state
        if (event instanceof ContactsEvent)
            return "";

        if (isAllDay) {
            if (!settings.timeShowOnTop)
                return context.getString(R.string.general_allday);
            else
                return "";
        }

        // some event is happening right now
        if (eventHappens.now()) return context.getString(R.string.general_now);

        if (eventHappens.today()) {
            if (!hasBadge(context, event)) {
                return "";
            } else {
                long dateDiff = Utility.getDateDiff(new Date(), event.getBeginForSort(), TimeUnit
                    .MILLISECONDS, true);
                return context.getString(R.string.general_in_small) + " " + Utility.millisToNextEvent(context, dateDiff);
            }
        } else if (eventHappens.tomorrow()) {
            if(event.isAllDay()) {
                if (!settings.timeShowOnTop)
                    return context.getString(R.string.general_allday);
                else
                    return "";
            } else {
                return "";
            }
        }

        long dateDiff = Utility.getDateDiff(Utility.getTodayDateWithNoTimeElapsed(), event.getBeginForSort(),
                TimeUnit.MILLISECONDS);
        return Utility.millisToNextEvent(context, dateDiff);

    }
}
