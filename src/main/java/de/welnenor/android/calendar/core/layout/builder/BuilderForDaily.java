/*
 * Reformats details and state for a daily layout while reusing BuilderDefault's timing state,
 * badge rules, concatenation helpers and countdown prefix. Today, tomorrow and later events are
 * formatted alike. Timed events show a time span or multi-day range, and all-day events show a
 * date range only when they span more than 24 hours and the range is not hidden. No all-day label
 * is appended to details, and completed events are routed only by their when value. State text is
 * empty for contact events, and tomorrow's all-day events show the all-day label instead of a
 * tomorrow label.
 */
package de.welnenor.android.calendar.core.layout.builder;

import android.content.Context;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.WidgetInstanceSettings;
import de.welnenor.android.calendar.core.events.ContactsEvent;
import de.welnenor.android.calendar.core.events.Event;
import de.welnenor.android.calendar.core.utility.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class BuilderForDaily extends BuilderDefault {

    public BuilderForDaily(WidgetInstanceSettings settings) {
        super(settings);
    }

    @Override
    public String buildEventDetails(Context context, Event event, SimpleDateFormat dateFormat, SimpleDateFormat timeFormat) {
        // Stored first, because concatTimes reads it to choose split-event arrows.
        currentEvent = event;
        String begin = dateFormat.format(event.getBegin());
        String end = dateFormat.format(event.getEnd());
        String beginTime = timeFormat.format(event.getBegin());
        String endTime = timeFormat.format(event.getEnd());
        String eventDetails;

        if (getEventHappens().now() || isAllDay) {
            if (!event.isAllDay()) {
                if (Utility.isEventLongerThan24Hours(event.getBeginForSort(), event.getEnd()))
                    eventDetails = concatMultipleDaysWithTime(begin, beginTime, end, endTime);
                else
                    eventDetails = concatTimes(beginTime, endTime, event.getEnd().getTime() - event.getBegin().getTime() < TimeUnit.MINUTES.toMillis(1));
            }
            else {
                if (Utility.isEventLongerThan24Hours(new Date(), event.getEnd()) && !settings.isHideRemainingTimeCount()) {
                    long days = Utility.millisToDays(context,Utility.getDateDiff(new Date(), event.getEnd(), TimeUnit.MILLISECONDS));
                    if (days > 1)
                        eventDetails = context.getString(R.string.all_day_n_more_days,String.valueOf(days));
                    else
                        eventDetails = context.getString(R.string.all_day_one_more_day);
                } else {
                    eventDetails = "";
                }
            }
        } else {
            // Unlike the parent, completed events are not sent here unless their when value is
            // today or tomorrow.
            if (getEventHappens().today() || getEventHappens().tomorrow()) {
                if (!event.isAllDay()) {
                    if (Utility.isEventLongerThan24Hours(event.getBeginForSort(), event.getEnd()))
                        eventDetails = concatMultipleDaysWithTime(begin, beginTime, end, endTime);
                    else
                        eventDetails = concatTimes(beginTime, endTime, event.getEnd().getTime() - event.getBegin().getTime() < TimeUnit.MINUTES.toMillis(1));
                }
                else {
                    // Single-day all-day events, and any all-day event when the date range is
                    // hidden, get empty details. Only multi-day ones show "begin - end".
                    if (!Utility.isEventLongerThan24Hours(event.getBeginForSort(), event.getEnd()) || settings.hideDateRange())
                        eventDetails = "";
                    else
                        eventDetails = begin + " - " + end;
                }
            } else if (getEventHappens().later()) {
                if (!event.isAllDay()) {
                    if (Utility.isEventLongerThan24Hours(event.getBeginForSort(), event.getEnd()))
                        eventDetails = concatMultipleDaysWithTime(begin, beginTime, end, endTime);
                    else
                        eventDetails = concatTimes(beginTime, endTime, event.getEnd().getTime() - event.getBegin().getTime() < TimeUnit.MINUTES.toMillis(1));
                }
                else {
                    if (!Utility.isEventLongerThan24Hours(event.getBeginForSort(), event.getEnd()) || settings.hideDateRange())
                        eventDetails = "";
                    else
                        eventDetails = begin + " - " + end;
                }
            } else
                eventDetails = "";
        }

        if (event.getLocation() != null && !event.getLocation().isEmpty())
            eventDetails = eventDetails + (!eventDetails.isEmpty() ? "   •   " : "") + event.getLocation();

        if (getEventHappens().now()) {
            if (!settings.isHideRemainingTimeCount()) {
                String timeLeft = Utility.millisToNextEvent(context, Utility.getDateDiff(new Date(), event.getEnd(), TimeUnit.MILLISECONDS, true),true,true);
                // The remaining time goes first, and a bullet is added only when other details
                // follow.
                eventDetails = context.getString(R.string.remaining_time,timeLeft) + (eventDetails.isEmpty() ? "" : "   •   " + eventDetails);
            }
        }


        // Same rule as the parent: with now/all-day badges off, today's all-day events carry their
        // state text at the front of the details.
        if (!isShowBadgesNowAllDay() && !hasBadge(context, event) && event.when().today() && event.isAllDay()){
            if (eventDetails.isEmpty()) {
                eventDetails = buildEventState(context, event);
            }
            else if (!buildEventState(context, event).isEmpty())
                eventDetails = buildEventState(context, event) + "   •   " + eventDetails;
        }
        eventDetails = prependCountdownTime(context, event, eventDetails);

        return eventDetails;
    }

    @Override
    public String buildEventState(Context context, Event event) {
        // Contact events get no state text, and this check comes before the all-day check.
        if (event instanceof ContactsEvent)
            return "";
        if (isAllDay) {
            if (settings.isTimeShowOnTop())
                return "";
            else
                return Utility.getAllDayText(context, settings.getAppWidgetId());
        } else if (getEventHappens().now())
            return context.getString(R.string.general_now);
        else if (getEventHappens().today()) {
            // Unlike the parent, only the badge is checked here. hasBadge already applies the
            // hide-soon-countdown setting for soon and other timed events.
            if (hasBadge(context, event)) {
                long dateDiff = Utility.getDateDiff(new Date(), event.getBeginForSort(), TimeUnit.MILLISECONDS, true);
                String timeLeft = Utility.millisToNextEvent(context, dateDiff);
                return context.getString(R.string.general_in_small) + " " + timeLeft;
            } else
                return "";
        } else if (getEventHappens().tomorrow()) {
            // Tomorrow's all-day events show the all-day label unless time is shown on top.
            // Tomorrow's timed events get no state.
            if (event.isAllDay()) {
                if (settings.isTimeShowOnTop())
                    return "";
                return Utility.getAllDayText(context, settings.getAppWidgetId());
            }
           return "";
        } else {
            // Later events show the distance from the start of today to their begin.
            return Utility.millisToNextEvent(context, Utility.getDateDiff(Utility.getTodayDateWithNoTimeElapsed(), event.getBeginForSort(), TimeUnit.MILLISECONDS));
        }
    }
}
