/*
 * Holds one event's timing state, an EventHappen value plus all-day and completed flags, set
 * through chained setters. It turns that state into a decorated layout identifier and into the
 * detail, state and time strings of a widget row. The today, tomorrow and now setters all write
 * the same when field, so the last one called wins, and passing false resets it to Later.
 * buildEventDetails stores its event in currentEvent before calling concatTimes, which reads that
 * field to draw split-event arrows. Pieces of text are joined with a bullet separator, and
 * settings such as time-on-top, hidden date range and hidden countdowns suppress individual parts.
 */
package de.welnenor.android.calendar.core.layout.builder;

import android.content.Context;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.WidgetInstanceSettings;
import de.welnenor.android.calendar.core.events.ContactsEvent;
import de.welnenor.android.calendar.core.events.Event;
import de.welnenor.android.calendar.core.events.EventHappen;
import de.welnenor.android.calendar.core.events.SplitCalendarEventFirstPart;
import de.welnenor.android.calendar.core.events.SplitCalendarEventLastPart;
import de.welnenor.android.calendar.core.settings.identifier.LayoutSettingIdentifier;
import de.welnenor.android.calendar.core.settings.identifier.decorator.EventIsAllDayDecorator;
import de.welnenor.android.calendar.core.settings.identifier.decorator.EventIsCompletedDecorator;
import de.welnenor.android.calendar.core.settings.identifier.decorator.EventIsNowDecorator;
import de.welnenor.android.calendar.core.settings.identifier.decorator.EventIsTodayDecorator;
import de.welnenor.android.calendar.core.settings.identifier.decorator.EventIsTomorrowDecorator;
import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.core.utility.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class BuilderDefault implements Builder {

    protected LayoutSettingIdentifier element;
    protected boolean isAllDay = false;
    protected boolean isCompleted = false;
    String timeString = "Constant value";
    private EventHappen when = EventHappen.Later;
    WidgetInstanceSettings settings;
    /**
     * Both badge flags default to true and are replaced by the widget settings in the constructor
     * when settings are given.
     */
    private boolean showBadgesNowAllDay = true;
    private boolean showBadgesSoon = true;
    /**
     * Set at the start of buildEventDetails. concatTimes checks its type, not the event passed to
     * it, to choose split-event arrows.
     */
    Event currentEvent;

    public BuilderDefault(WidgetInstanceSettings settings) {
        if (settings != null) {
            this.settings = settings;
            this.showBadgesNowAllDay = settings.isUseBadge();
            this.showBadgesSoon = settings.isUseBadgeSoonUpcoming();
        }
    }
    /**
     * When time is shown on top, details are returned unchanged. Otherwise the all-day label
     * becomes the whole text for empty input, or is appended after a bullet: a date D becomes D, a
     * bullet, then the all-day text.
     */
    protected String appendAllDayString(Context context, String eventDetails) {
        if (settings.isTimeShowOnTop())
            return eventDetails;
        else {
            if (eventDetails.isEmpty())
                eventDetails = Utility.getAllDayText(context, settings.getAppWidgetId());
            else
                eventDetails += "   •   " + Utility.getAllDayText(context, settings.getAppWidgetId());
        }
        return eventDetails;
    }

    /**
     * Wraps the base element in decorators. All-day is applied first, then at most one of
     * completed, tomorrow, now or today, in that priority, so a completed event never gets a
     * timing decorator. Example: all-day with when Today gives
     * EventIsTodayDecorator(EventIsAllDayDecorator(element)).
     */
    @Override
    public LayoutSettingIdentifier build() {
        LayoutSettingIdentifier element = this.element;
        if (isAllDay) {
            element = new EventIsAllDayDecorator(element);
        }
        if (isCompleted) {
            element = new EventIsCompletedDecorator(element);
        } else if (when.tomorrow()) {
            element = new EventIsTomorrowDecorator(element);
        } else if (when.now()) {
            element = new EventIsNowDecorator(element);
        } else if (when.today()) {
            element = new EventIsTodayDecorator(element);
        }
        return element;
    }

    @Override
    public String buildEventDetails(Context context, Event event, SimpleDateFormat dateFormat, SimpleDateFormat timeFormat) {

        // Must be stored before any concatTimes call below, since concatTimes reads it.
        currentEvent = event;
        String begin = dateFormat.format(event.getBegin());
        String end = dateFormat.format(event.getEnd());
        String beginTime = timeFormat.format(event.getBegin());
        String endTime = timeFormat.format(event.getEnd());
        String eventDetails;

        // Running events and builders flagged all-day take this branch. Timed events show times or
        // a multi-day range; all-day events show how many days remain.
        if (when.now() || isAllDay) {
            if (!event.isAllDay()) {
                // For short events, the third concatTimes argument is true when the event lasts
                // under one minute, so matching begin and end strings collapse to just the begin
                // time.
                if (Utility.isEventLongerThan24Hours(event.getBeginForSort(), event.getEnd())) {
                    eventDetails = concatMultipleDaysWithTime(begin, beginTime, end, endTime);
                }
                else
                    eventDetails = concatTimes(beginTime, endTime, event.getEnd().getTime() - event.getBegin().getTime() < TimeUnit.MINUTES.toMillis(1));
            }
            else {
                // Days are counted from now to the event end. A count above one picks the plural
                // string with the number, e.g. 3 gives the n-more-days text with "3"; a count of
                // one or less picks the one-more-day text.
                if (Utility.isEventLongerThan24Hours(new Date(), event.getEnd()) && !settings.isHideRemainingTimeCount()) {
                    long days = Utility.millisToDays(context, Utility.getDateDiff(new Date(), event.getEnd(), TimeUnit.MILLISECONDS));
                    if (days > 1)
                        eventDetails = context.getString(R.string.all_day_n_more_days, String.valueOf(days));
                    else
                        eventDetails = context.getString(R.string.all_day_one_more_day);
                } else {
                    eventDetails = "";
                }
            }
        } else {
            // Today, tomorrow and completed events. Single-day all-day events get only the all-day
            // label, multi-day all-day events get a bare date range, and timed events get times or
            // a multi-day range.
            if (when.today() || when.tomorrow() || isCompleted()) {
                if (event.isAllDay()) {
                    if (Utility.isEventLongerThan24Hours(event.getBeginForSort(), event.getEnd()))
                        eventDetails = begin + " - " + end;
                    else
                        eventDetails = appendAllDayString(context,"");
                } else {

                    if (Utility.isEventLongerThan24Hours(event.getBeginForSort(), event.getEnd()))
                        eventDetails = concatMultipleDaysWithTime(begin, beginTime, end, endTime);
                    else
                        eventDetails = concatTimes(beginTime, endTime, event.getEnd().getTime() - event.getBegin().getTime() < TimeUnit.MINUTES.toMillis(1));

                }
            } else if (when.later()) {
                // Later all-day events show either a date range or just the end date, each
                // followed by the all-day label through appendAllDayString.
                if (event.isAllDay()) {
                    if (Utility.isEventLongerThan24Hours(event.getBeginForSort(), event.getEnd())) {
                        eventDetails = appendAllDayString(context, begin + " - " + end);
                    }
                    else {
                        eventDetails = appendAllDayString(context, end);
                    }
                }
                else {
                    if (Utility.isEventLongerThan24Hours(event.getBeginForSort(), event.getEnd()))
                        eventDetails = concatMultipleDaysWithTime(begin, beginTime, end, endTime);
                    else {
                        eventDetails = concatTimes(beginTime, endTime);
                        // Without a selected day, the begin date is put in front of later timed
                        // events. If time-on-top made concatTimes return empty, only the date
                        // remains.
                        if (!settings.hasSelectedDay()) {
                            if (eventDetails.isEmpty())
                                eventDetails = begin;
                            else
                                eventDetails = begin + "   •   " + eventDetails;
                        }
                    }
                }
            } else
                eventDetails = "";
        }
        // Append event location
        if (event.getLocation() != null && !event.getLocation().isEmpty())
            eventDetails = eventDetails + (!eventDetails.isEmpty() ? "   •   " : "") + event.getLocation();

        // From now on only "NOW" events
        if (when.now()) {
            // For running events, the time left until the end is placed before the times and
            // location.
            if (!settings.isHideRemainingTimeCount()) {
                String timeLeft = Utility.millisToNextEvent(context, Utility.getDateDiff(new Date(), event.getEnd(), TimeUnit.MILLISECONDS, true), true, true);
                if (eventDetails.isEmpty())
                    eventDetails = context.getString(R.string.remaining_time, timeLeft);
                else
                    eventDetails = context.getString(R.string.remaining_time, timeLeft) + "   •   " + eventDetails;
            }
        }

        // When now/all-day badges are turned off and no badge shows, today's all-day events get
        // their state text placed at the front of the details instead.
        if (!isShowBadgesNowAllDay() && !hasBadge(context, event) && event.when().today() && event.isAllDay()){
            if (eventDetails.isEmpty()) {
                eventDetails = buildEventState(context, event);
            }
            else if (!buildEventState(context, event).isEmpty())
                eventDetails = buildEventState(context, event) + "   •   " + eventDetails;
        }
        // The countdown is added last, so it ends up at the very front of the text.
        eventDetails = prependCountdownTime(context, event, eventDetails);

        return eventDetails;
    }

    /**
     * Adds "in <time>" before the details in two cases: today's timed events when the time-count
     * setting is on, and today or tomorrow timed events when a day is selected. All-day events
     * never get it.
     */
    protected String prependCountdownTime(Context context, Event event, String eventDetails) {
        boolean showCountdownTimeInPlaceOfEvent = false;
        if (settings.hasSelectedDay())
            if (when.tomorrow() || when.today())
                showCountdownTimeInPlaceOfEvent = true;
        if ((!settings.isShowTimeCountForTodaysEvents() && !showCountdownTimeInPlaceOfEvent))
            return eventDetails;
        if ((!when.today() && !showCountdownTimeInPlaceOfEvent)) {
            return eventDetails;
        } else if (event.isAllDay())
            return eventDetails;
        else {
            // Soon means the event begins no later than now plus
            // EVENT_HAPPEN_SOON_TIME_IN_MINUTES. Soon events are skipped unless they are
            // tomorrow's.
            boolean eventIsSoon = event.getBegin().getTime() <= (new Date().getTime() + TimeUnit.MINUTES.toMillis(Constants.EVENT_HAPPEN_SOON_TIME_IN_MINUTES) );
            if (eventIsSoon && !when.tomorrow())
                return eventDetails;
            else {
                String timeLeft = Utility.millisToNextEvent(
                        context,
                        Utility.getDateDiff(new Date(), event.getBeginForSort(), TimeUnit.MILLISECONDS, true));
                if (eventDetails.isEmpty())
                    eventDetails = context.getString(R.string.general_in_small) + " " + timeLeft;
                else
                    eventDetails = context.getString(R.string.general_in_small) + " " + timeLeft + "   •   " + eventDetails;
            }
        }
        return eventDetails;
    }

    /**
     * Picks the state label by priority: all-day, then now, today and tomorrow. Any other event
     * shows the distance from the start of today to its begin.
     */
    public String buildEventState(Context context, Event event) {
        if (isAllDay) {
            if (settings.isTimeShowOnTop())
                return "";
            else
                return Utility.getAllDayText(context, settings.getAppWidgetId());
        } else if (when.now())
            return context.getString(R.string.general_now);
        else if (when.today()) {
            // Today's events get an "in <time>" label only while they have a badge and soon
            // countdowns are not hidden.
            if (hasBadge(context, event) && !settings.isHideTimeCountForSoonUpcomingEvents()) {
                long dateDiff = Utility.getDateDiff(new Date(), event.getBeginForSort(), TimeUnit.MILLISECONDS, true);
                String timeLeft = Utility.millisToNextEvent(context, dateDiff);
                return context.getString(R.string.general_in_small) + " " + timeLeft;
            } else
                return "";
        } else if (when.tomorrow()) {
            if (settings.hasSelectedDay()) return "";
            return context.getString(R.string.general_tomorrow);
        } else {
            return Utility.millisToNextEvent(context, Utility.getDateDiff(Utility.getTodayDateWithNoTimeElapsed(), event.getBeginForSort(), TimeUnit.MILLISECONDS));
        }
    }
    protected String concatMultipleDaysWithTime(String begin, String beginTime, String end, String endTime) {
        return concatMultipleDaysWithTime(begin,beginTime,end,endTime,true);
    }

    /**
     * With a hidden date range, only the times remain. With time-on-top (when allowed), only the
     * dates remain. Otherwise the result is "begin - end", a bullet, then the times, and the
     * bullet and times are dropped when concatTimes returns empty.
     */
    protected String concatMultipleDaysWithTime(String begin, String beginTime, String end, String endTime, boolean timeShouldBeOnTop) {
        String event;
        if (settings.hideDateRange())
            return concatTimes(beginTime, endTime);
        if (timeShouldBeOnTop && settings.isTimeShowOnTop())
            event = begin + " - " + end;
        else {
            String time = concatTimes(beginTime, endTime);
            if (time.isEmpty())
                event = begin + " - " + end;
            else
                event = begin + " - " + end + "   •   " + time;
        }
        return event;
    }

    protected String concatTimes(String beginTime, String endTime) {
        return concatTimes(beginTime, endTime, false);
    }

    protected String concatTimes(String beginTime, String endTime, boolean onlyBeginAsLong) {
        return concatTimes(beginTime, endTime, onlyBeginAsLong, true);
    }
    /**
     * Split events show a single side with an arrow: the first part gives begin plus " ⇢", the
     * last part gives "⇢ " plus end. Time-on-top returns empty unless allowTimeOnTop is false.
     * With onlyBeginAsLong, equal strings collapse, e.g. "10:00" and "10:00" give "10:00" rather
     * than "10:00 - 10:00".
     */
    protected String concatTimes(String beginTime, String endTime, boolean onlyBeginAsLong, boolean allowTimeOnTop) {
        String symbol = " - ";
        if (currentEvent instanceof SplitCalendarEventFirstPart) {
            symbol = " ⇢";
            endTime = "";
        } else if (currentEvent instanceof SplitCalendarEventLastPart) {
            symbol = "⇢ ";
            beginTime = "";
        }
        if (allowTimeOnTop && settings.isTimeShowOnTop())
            return "";
        if (onlyBeginAsLong && beginTime.equals(endTime))
            return beginTime;
        return beginTime + symbol + endTime;
    }

    public EventHappen getEventHappens() {
        return when;
    }

    @Override
    public String getTimeString(Context context, Event event) {
        if (event.isAllDay())
            return Utility.getAllDayText(context, settings.getAppWidgetId());
        // Uses the widget's own time format rather than the formats given to buildEventDetails. It
        // passes allowTimeOnTop as false, so this string is produced even when time-on-top empties
        // the details.
        return concatTimes(settings.getTimeFormat().format(event.getBegin()),settings.getTimeFormat().format(event.getEnd()),true, false);
    }

    /**
     * Decides in order. Contacts, both badge settings off, or completed events give false. Running
     * events and today's all-day events follow the now/all-day setting. Soon events follow the
     * soon setting unless soon countdowns are hidden. Otherwise a timed, not-in-progress event
     * today qualifies when its begin, with seconds cleared, lies within the soon window plus ten
     * seconds.
     */
    @Override
    public boolean hasBadge(Context context, Event event) {
        if (event instanceof ContactsEvent)
            return false;
        if (!showBadgesNowAllDay && !showBadgesSoon)
            return false;
        if (isCompleted)
            return false;
        if ((isAllDay && when.today()) || when.now()) {
            if (showBadgesNowAllDay)
                return true;
            else
                return false;
        }
        if (Utility.eventIsSoon(event))
            return showBadgesSoon && ! settings.isHideTimeCountForSoonUpcomingEvents();
        return ! event.isAllDay() &&
                ! event.isInProgress() &&
                ! settings.isHideTimeCountForSoonUpcomingEvents() &&
                when.today() &&
                Utility.getDateDiff(new Date(), Utility.clearSeconds(event.getBeginForSort()), TimeUnit.MILLISECONDS) < TimeUnit.MINUTES.toMillis(Constants.EVENT_HAPPEN_SOON_TIME_IN_MINUTES) + 10000 /* only 10 seconds delay*/;
    }

    public BuilderDefault isAllDay(boolean isAllDay) {
        if (isAllDay)
            this.isAllDay = true;
        else
            this.isAllDay = false;
        return this;
    }

    public Builder isCompleted(boolean completed) {
        isCompleted = completed;
        return this;
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    @Override
    public boolean isCurrentlyHappening() {
        return (when == EventHappen.Now || (isAllDay && when.today()));
    }

    /**
     * Shares the when field with the today and tomorrow setters. Passing false sets Later, erasing
     * whichever state was set before.
     */
    public BuilderDefault isNow(boolean now) {
        if (now)
            this.when = EventHappen.Now;
        else
            this.when = EventHappen.Later;
        return this;
    }

    /**
     * Also true for all-day events today, not only when the when field is Now.
     */
    @Override
    public boolean isNow() {
        return isCurrentlyHappening();
    }

    protected boolean isShowBadgesNowAllDay() {
        return showBadgesNowAllDay;
    }

    public BuilderDefault isToday(boolean today) {
        if (today)
            this.when = EventHappen.Today;
        else
            this.when = EventHappen.Later;
        return this;
    }

    /**
     * All-day events today count as happening now, so they are excluded here even though their
     * when field is Today.
     */
    public boolean isToday() {
        return when == EventHappen.Today && !isCurrentlyHappening();
    }

    public BuilderDefault isTomorrow(boolean tomorrow) {
        if (tomorrow)
            this.when = EventHappen.Tomorrow;
        else
            this.when = EventHappen.Later;
        return this;
    }

    public boolean isTomorrow() {
        return when == EventHappen.Tomorrow;
    }

    public BuilderDefault property(LayoutSettingIdentifier element) {
        this.element = element;
        return this;
    }

    /**
     * Sets any EventHappen directly, unlike the boolean setters, which can only choose one value
     * or Later.
     */
    public void setEventHappens(EventHappen when) {
        this.when = when;
    }

    protected void setShowBadgesNowAllDay(boolean showBadgesNowAllDay) {
        this.showBadgesNowAllDay = showBadgesNowAllDay;
    }
}
