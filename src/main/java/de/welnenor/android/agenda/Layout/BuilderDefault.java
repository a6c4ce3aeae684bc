/*
 * Turns one calendar event into the detail and state strings of a widget row and picks the layout
 * decorators for it. A caller first sets the event's state through the isNow, isToday, isTomorrow,
 * isAllDay and isCompleted setters, which return the builder for chaining. It then calls
 * buildEventDetails, buildEventState, hasBadge or build. buildEventDetails stores the event in
 * currentEvent, and the concatTimes helpers read that field to mark split events. The widget
 * settings decide which parts are hidden, whether times are shown on top and whether badges
 * appear.
 */
package de.welnenor.android.agenda.Layout;

import android.content.Context;

import de.welnenor.android.agenda.Constants;
import de.welnenor.android.agenda.Events.ContactsEvent;
import de.welnenor.android.agenda.Events.Event;
import de.welnenor.android.agenda.Events.SplitCalendarEventFirstPart;
import de.welnenor.android.agenda.Events.SplitCalendarEventLastPart;
import de.welnenor.android.agenda.Layout.Decorator.EventIsAllDayDecorator;
import de.welnenor.android.agenda.Layout.Decorator.EventIsCompletedDecorator;
import de.welnenor.android.agenda.Layout.Decorator.EventIsNowDecorator;
import de.welnenor.android.agenda.Layout.Decorator.EventIsTodayDecorator;
import de.welnenor.android.agenda.Layout.Decorator.EventIsTomorrowDecorator;
import de.welnenor.android.agenda.R;
import de.welnenor.android.agenda.Utility;
import de.welnenor.android.agenda.WidgetInstanceSettings;
import de.welnenor.android.agenda.WidgetSettings.LayoutProperties.EventHappen;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class BuilderDefault implements Builder {
    /**
     * Set through isAllDay(boolean) and independent of the event's own isAllDay(); it steers
     * buildEventDetails, buildEventState, hasBadge and build.
     */
    protected boolean isAllDay = false;
    protected boolean isCompleted = false;
    /**
     * Day relation of the event being built, Later by default; isNow, isToday and isTomorrow each
     * overwrite it, so only the last of those calls counts.
     */
    protected EventHappen eventHappens = EventHappen.Later;
    /**
     * Base layout identifier set by property(), which build() wraps in decorators.
     */
    protected LayoutSettingIdentifier element;
    WidgetInstanceSettings settings;
    /**
     * Event of the last buildEventDetails call; concatTimes reads it to choose the arrows for
     * split events, so it must be set before concatTimes runs.
     */
    Event currentEvent;
    String timeString = "Constant value";

    /**
     * Both badge flags default to true and are replaced from the settings when settings are given.
     */
    private boolean showBadgesNowAllDay = true;
    private boolean showBadgesSoon = true;

    /**
     * With null settings the field stays unset and both badge flags keep their default true.
     */
    public BuilderDefault(WidgetInstanceSettings settings) {
        if (settings != null) {
            this.settings = settings;

            showBadgesNowAllDay = settings.useBadge;
            showBadgesSoon = settings.useBadgeSoonUpcoming;
        }
    }

    /**
     * Builds the detail line in steps: a time part chosen by the day relation and the all-day
     * flags, the location after a bullet, a remaining-time prefix for running events, and a state
     * prefix for today's all-day events when badges are off, with prependCountdownTime applied
     * last. beginDate and endDate come from the first format argument, beginTime and endTime from
     * the second.
     */
    public String buildEventDetails(final Context context, final Event currentEvent, SimpleDateFormat simpleTimeFormat, SimpleDateFormat simpleDateFormat) {
        this.currentEvent = currentEvent;
        String timeString = "";

        String beginDate = simpleTimeFormat.format(currentEvent.getBegin());
        String endDate = simpleTimeFormat.format(currentEvent.getEnd());
        String beginTime = simpleDateFormat.format(currentEvent.getBegin());
        String endTime = simpleDateFormat.format(currentEvent.getEnd());

        // is now or allday
        if (eventHappens.now() || isAllDay) {
            // A running timed event over 24 hours shows both dates with times; a shorter one shows
            // the times, and the under-one-minute flag lets concatTimes print a single time when
            // both strings match.
            if (!currentEvent.isAllDay()) {
                if (Utility.isEventLongerThan24Hours(currentEvent.getBeginForSort(), currentEvent.getEnd())) {
                    timeString = concatMultipleDaysWithTime(beginDate, beginTime, endDate, endTime);
                } else {
                    timeString = concatTimes(beginTime, endTime, currentEvent.getEnd().getTime() - currentEvent.getBegin().getTime() < TimeUnit.MINUTES.toMillis(1));
                }
            } else {
                // A running all-day event shows the days left only when more than 24 hours remain
                // and the count is not hidden; otherwise the time part stays empty. Example:
                // millisToDays giving 3 yields the n-more-days string with "3", while 1 yields the
                // one-more-day string.
                if (Utility.isEventLongerThan24Hours(new Date(), currentEvent.getEnd()) && !settings.hideRemainingTimeCount) {
                    long daysTo = Utility.millisToDays(context,Utility.getDateDiff(new Date(), currentEvent.getEnd(), TimeUnit.MILLISECONDS));
                    if (daysTo > 1) {
                        timeString = context.getString(R.string.all_day_n_more_days, String.valueOf(daysTo));
                    } else {
                        timeString = context.getString(R.string.all_day_one_more_day);
                    }
                }
            }
        } else {
            // is today, tomorrow or completed
            if (eventHappens.today() || eventHappens.tomorrow() || isCompleted()) {
                if (currentEvent.isAllDay()) {
                    if (Utility.isEventLongerThan24Hours(currentEvent.getBeginForSort(), currentEvent.getEnd())) {
                        timeString = beginDate + " - " + endDate;
                    } else {
                        timeString = appendAllDayString(context, "");
                    }
                } else {
                    if (Utility.isEventLongerThan24Hours(currentEvent.getBeginForSort(), currentEvent.getEnd())) {
                        timeString = concatMultipleDaysWithTime(beginDate, beginTime, endDate, endTime);
                    } else {
                        timeString = concatTimes(beginTime, endTime, currentEvent.getEnd().getTime() - currentEvent.getBegin().getTime() < TimeUnit.MINUTES.toMillis(1));
                    }
                }
            } else if (eventHappens.later()) {
                // date is later
                if (currentEvent.isAllDay()) {
                    // A later all-day event over 24 hours shows "begin - end" plus the all-day
                    // label; a single day shows its end date plus the label.
                    if (Utility.isEventLongerThan24Hours(currentEvent.getBeginForSort(), currentEvent.getEnd())) {
                        timeString = beginDate + " - " + endDate;
                        timeString = appendAllDayString(context, timeString);
                    } else {
                        timeString = appendAllDayString(context, endDate);
                    }
                } else {
                    if (Utility.isEventLongerThan24Hours(currentEvent.getBeginForSort(), currentEvent.getEnd())) {
                        timeString = concatMultipleDaysWithTime(beginDate, beginTime, endDate, endTime);
                    } else {
                        // Later timed events under 24 hours put the begin date before the times;
                        // when concatTimes returns empty because times are shown on top, only the
                        // date remains.
                        String concat = concatTimes(beginTime, endTime);
                        if (!concat.isEmpty()) {
                            timeString = beginDate + "   •   " + concat;
                        } else {
                            timeString = beginDate;
                        }
                    }
                }
            }
        }

        // The location joins with a bullet only when a time part exists, so an empty time part
        // yields just the location.
        if (currentEvent.getLocation() != null && !currentEvent.getLocation().isEmpty()) {
            timeString += (!timeString.isEmpty() ? "   •   " : "") + currentEvent.getLocation();
        }

        // Running events get the time until their end in front, unless the remaining count is
        // hidden.
        if (eventHappens.now()) {
            if (!settings.hideRemainingTimeCount) {
                String remaining = Utility.millisToNextEvent(context, Utility.getDateDiff(new Date(), currentEvent.getEnd(), TimeUnit.MILLISECONDS, true), true, true);
                if (timeString.isEmpty()) {
                    timeString = context.getString(R.string.remaining_time, remaining);
                } else {
                    timeString = context.getString(R.string.remaining_time, remaining) + "   •   " + timeString;
                }
            }
        } else if(eventHappens.today()) {
            currentEvent.isAllDay();
        }

        // With the now/all-day badge off and no badge for this event, the text from
        // buildEventState is put in front of today's all-day events, without a bullet when the
        // time part is empty; an empty state leaves the string unchanged.
        if (!isShowBadgesNowAllDay() && !hasBadge(context, currentEvent)) {
            if (currentEvent.when().today() && currentEvent.isAllDay()) {
                if (timeString.isEmpty()) {
                    timeString = buildEventState(context, currentEvent);
                } else {
                    if (!buildEventState(context, currentEvent).isEmpty())
                        timeString = buildEventState(context, currentEvent) + "   •   " + timeString;
                }
            }
        }

        // allow prepend of countdown time
        return prependCountdownTime(context, currentEvent, timeString);
    }

    /**
     * Returns the string as given; it is the last step of buildEventDetails.
     */
    protected String prependCountdownTime(Context context, Event event, String timeString) {
        // subclasses may prepend a countdown
        return timeString;
    }

    /**
     * Adds the localized all-day label after a bullet, or alone when the string is empty; with
     * times shown on top the string is returned unchanged.
     */
    protected String appendAllDayString(Context context, String timeString) {
        if (settings.timeShowOnTop) {
            // time is shown on top, leave the string unchanged
        } else if (timeString.isEmpty()) {
            timeString = context.getString(R.string.general_allday);
        } else {
            timeString += "   •   " + context.getString(R.string.general_allday);
        }

        return timeString;
    }

    /**
     * Picks one state label by precedence: the all-day flag, then now, then today, then tomorrow,
     * and otherwise the distance from today's start to the event's sort begin. A today event gets
     * an "in ..." countdown only when hasBadge holds and soon counts are not hidden; otherwise it
     * gets an empty string.
     */
    public String buildEventState(final Context context, final Event event) {
        if (isAllDay) {
            if (settings.timeShowOnTop) {
                return "";
            } else {
                return context.getString(R.string.general_allday);
            }
        }

        // some event is happening right now
        if (eventHappens.now()) return context.getString(R.string.general_now);

        if (eventHappens.today()) {
            if (hasBadge(context, event)
                    && !settings.hideTimeCountForSoonUpcomingEvents) {
                long dateDiff = Utility.getDateDiff(new Date(), event.getBeginForSort(), TimeUnit
                        .MILLISECONDS, true);
                return context.getString(R.string.general_in_small) + " " + Utility.millisToNextEvent(context, dateDiff);
            }
            return "";
        }
        if (eventHappens.tomorrow()) {
            return context.getString(R.string.general_tomorrow);
        }

        long dateDiff = Utility.getDateDiff(Utility.getTodayDateWithNoTimeElapsed(), event.getBeginForSort(),
                TimeUnit.MILLISECONDS);
        return Utility.millisToNextEvent(context, dateDiff);

    }

    /**
     * Uses true for onlyDateOnTopIfNecessary.
     */
    protected String concatMultipleDaysWithTime(String beginDate, String beginTime, String endDate, String endTime) {
        return concatMultipleDaysWithTime(beginDate, beginTime, endDate, endTime, true);
    }

    /**
     * hideDateRange takes precedence and leaves only the times. With the flag set and times on
     * top, only the date range is returned. Otherwise the range is returned, followed by the times
     * after a bullet when concatTimes yields any, e.g. "B - E   •   10:00 - 11:00".
     */
    protected String concatMultipleDaysWithTime(String beginDate, String beginTime, String endDate, String endTime, boolean onlyDateOnTopIfNecessary) {
        if (settings.hideDateRange()) {
            return concatTimes(beginTime, endTime);
        }

        if (onlyDateOnTopIfNecessary && settings.timeShowOnTop) {
            return beginDate + " - " + endDate;
        } else {
            String times = concatTimes(beginTime, endTime);
            if (times.isEmpty()) {
                return beginDate + " - " + endDate;
            } else {
                return beginDate + " - " + endDate + "   •   " + times;
            }
        }
    }

    /**
     * Uses false for skipIfEqual and true for skipIfOnTop.
     */
    protected String concatTimes(String begin, String end) {
        return concatTimes(begin, end, false);
    }

    protected String concatTimes(String begin, String end, boolean skipIfEqual) {
        return concatTimes(begin, end, skipIfEqual, true);
    }

    /**
     * Joins begin and end with " - ", except for split events: the first part drops the end,
     * giving "10:00 ⇢", and the last part drops the begin, giving "⇢ 11:00". It returns empty when
     * skipIfOnTop is set and times are on top, and only begin when skipIfEqual is set and both
     * strings match, e.g. "10:00" for 10:00 and 10:00.
     */
    protected String concatTimes(String begin, String end, boolean skipIfEqual, boolean skipIfOnTop) {
        String separator = " - ";


        if (currentEvent instanceof SplitCalendarEventFirstPart) {
            separator = " ⇢";
            end = "";
        } else if (currentEvent instanceof SplitCalendarEventLastPart) {
            separator = "⇢ ";
            begin = "";
        }

        if (skipIfOnTop && settings.timeShowOnTop) {
            return "";
        }
        if (skipIfEqual && begin.equals(end)) return begin;
        return begin + separator + end;

    }

    /**
     * True for today events whose seconds-cleared sort begin lies within
     * EVENT_HAPPEN_SOON_TIME_IN_MINUTES minutes plus 10 seconds of now, as measured by
     * Utility.getDateDiff.
     */
    protected boolean eventIsSoon(Event event) {
        return
                eventHappens.today() &&
                        (
                                Utility.getDateDiff(new Date(), Utility.clearSeconds(event.getBeginForSort()), TimeUnit.MILLISECONDS) <
                                        TimeUnit.MINUTES.toMillis(Constants.EVENT_HAPPEN_SOON_TIME_IN_MINUTES) + 10000);
    }

    /**
     * All-day events get the localized label; others get both times from settings.timeFormat,
     * shown even when times are on top because skipIfOnTop is false. The split-event arrows follow
     * currentEvent, the event of the last buildEventDetails call, not the event passed here.
     */
    public String getTimeString(Context context, Event event) {
        if (event.isAllDay()) {
            return context.getString(R.string.general_allday);
        } else {
            return concatTimes(settings.timeFormat.format(event.getBegin()), settings.timeFormat.format(event.getEnd()), true, false);
        }
    }

    /**
     * Rules in order: contact events, both badge settings off and completed events never get a
     * badge. Running or all-day-today events follow the now/all-day setting unless times are on
     * top. Soon events follow the soon setting unless soon counts are hidden. The last case
     * requires a timed, not yet running today event within the soon window.
     */
    public boolean hasBadge(final Context context, final Event event) {
        if (event instanceof ContactsEvent) return false;
        if (!showBadgesNowAllDay && !showBadgesSoon) return false;
        if (isCompleted) return false;
        if ((isAllDay && eventHappens.today()) || eventHappens.now()) {
            return showBadgesNowAllDay && !settings.timeShowOnTop;
        } else if (eventIsSoon(event)) {
            return showBadgesSoon && !settings.hideTimeCountForSoonUpcomingEvents;
        } else
            return !event.isAllDay()
                    && !event.isInProgress()
                    && eventHappens.today()
                    && !settings.hideTimeCountForSoonUpcomingEvents
                    &&

                    Utility.getDateDiff(new Date(), Utility.clearSeconds(event.getBeginForSort()), TimeUnit.MILLISECONDS) <
                            TimeUnit.MINUTES.toMillis(Constants.EVENT_HAPPEN_SOON_TIME_IN_MINUTES) + 10000;
    }

    @Override
    public BuilderDefault isAllDay(boolean isAllDay) {
        if (isAllDay) {
            this.isAllDay = true;
        } else {
            this.isAllDay = false;
        }
        return this;
    }

    public Builder isCompleted(boolean b) {
        isCompleted = b;
        return this;
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    /**
     * Now, or the all-day flag together with Today, so all-day events on Today count as running.
     */
    public boolean isCurrentlyHappening() {
        return eventHappens == EventHappen.Now || (isAllDay && eventHappens.today());
    }

    /**
     * Passing false resets the relation to Later even if Today or Tomorrow was set before, so call
     * order matters.
     */
    public BuilderDefault isNow(boolean isNow) {
        if (isNow) {
            eventHappens = EventHappen.Now;
        } else {
            eventHappens = EventHappen.Later;
        }
        return this;
    }

    /**
     * Same as isCurrentlyHappening, so it is also true for all-day events on Today.
     */
    public boolean isNow() {
        return isCurrentlyHappening();
    }

    protected boolean isShowBadgesNowAllDay() {
        return showBadgesNowAllDay;
    }

    /**
     * As with isNow, false resets the relation to Later.
     */
    public BuilderDefault isToday(boolean isToday) {
        if (isToday) {
            eventHappens = EventHappen.Today;
        } else {
            eventHappens = EventHappen.Later;
        }
        return this;
    }

    /**
     * Excludes all-day Today events, which isCurrentlyHappening reports as running.
     */
    public boolean isToday() {
        return !isCurrentlyHappening() && eventHappens == EventHappen.Today;
    }

    /**
     * As with isNow, false resets the relation to Later.
     */
    public BuilderDefault isTomorrow(boolean isTomorrow) {
        if (isTomorrow) {
            eventHappens = EventHappen.Tomorrow;
        } else {
            eventHappens = EventHappen.Later;
        }
        return this;
    }

    public boolean isTomorrow() {
        return eventHappens == EventHappen.Tomorrow;
    }

    public BuilderDefault property(LayoutSettingIdentifier property) {
        this.element = property;
        return this;
    }

    /**
     * Wraps the base element first in the all-day decorator when flagged, then in at most one
     * state decorator chosen in the order completed, tomorrow, now, today; Later adds none.
     * Example: all-day on Today gives EventIsTodayDecorator(EventIsAllDayDecorator(element)).
     */
    public LayoutSettingIdentifier build() {
        LayoutSettingIdentifier erg = element;

        if (isAllDay) {
            erg = new EventIsAllDayDecorator(erg);
        }

        return (isCompleted) ? new EventIsCompletedDecorator(erg) : (eventHappens.tomorrow()) ? new EventIsTomorrowDecorator(erg) : (eventHappens.now()) ? new EventIsNowDecorator(erg) : (eventHappens.today()) ? new EventIsTodayDecorator(erg) : erg;

    }

    /**
     * Lets subclasses switch the now/all-day badge independently of the settings.
     */
    protected void setShowBadgesNowAllDay(boolean showBadgesNowAllDay) {
        this.showBadgesNowAllDay = showBadgesNowAllDay;
    }
}
