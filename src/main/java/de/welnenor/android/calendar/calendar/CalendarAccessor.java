/*
 * Builds the list of items a calendar widget shows, drawing on the Android calendar provider and,
 * when enabled, contact events and tasks, then sorts, trims and annotates that list. getEvents is
 * the entry point. It checks calendar permission, collects week dividers and empty-day
 * placeholders, and loads events, either preview samples or provider rows read through
 * getEventCursor and toEvents. It then sorts everything with a type-aware comparator and passes
 * the result to merge, which drops surplus dividers, captions and placeholders and caps the number
 * of calendar events. Last, it adds placeholder, changelog and promotion items, removes duplicates
 * and sets same-day flags. The only shared state is the context field.
 */
package de.welnenor.android.calendar.calendar;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import androidx.core.content.ContextCompat;

import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.WidgetInstanceSettings;
import de.welnenor.android.calendar.changelog.Changelog;
import de.welnenor.android.calendar.contacts.ContactEventsAccessor;
import de.welnenor.android.calendar.events.AbstractEvent;
import de.welnenor.android.calendar.events.CalendarEvent;
import de.welnenor.android.calendar.events.CalendarEventFromOtherMonth;
import de.welnenor.android.calendar.events.ChangelogEvent;
import de.welnenor.android.calendar.events.ContactsEvent;
import de.welnenor.android.calendar.events.DayCaptionEvent;
import de.welnenor.android.calendar.events.EmptyDayPlaceholderEvent;
import de.welnenor.android.calendar.events.Event;
import de.welnenor.android.calendar.events.SecondItemPlaceholderEvent;
import de.welnenor.android.calendar.events.TaskEvent;
import de.welnenor.android.calendar.events.WeekDividerEvent;
import de.welnenor.android.calendar.googletasks.TaskAccessor;
import de.welnenor.android.calendar.settings.CalendarSettings;
import de.welnenor.android.calendar.settings.CalendarSettingsGeneral;
import de.welnenor.android.calendar.settings.CalendarSettingsGeneral.PresentationMode;
import de.welnenor.android.calendar.utility.Constants;
import de.welnenor.android.calendar.utility.EventFilter;
import de.welnenor.android.calendar.utility.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class CalendarAccessor {
    /**
     * Used for the content resolver, string resources and permission checks; getAvailableCalendars
     * takes its own context argument instead.
     */
    Context context;

    public CalendarAccessor(Context context) {
        this.context = context;
    }

    /**
     * Returns true when the title matches any configured filter, ignoring case: ExactMatch needs
     * the whole title, Contains needs a substring (filter "lunch" matches "Team Lunch"). A null
     * title is never filtered, and filters of any other type are ignored.
     */
    private boolean filterEvent(String title, CalendarSettings calendarSettings) {
        if (title == null) {
            return false;
        }
        for (EventFilter eventFilter : calendarSettings.getEventFilter()) {
            if (eventFilter.getFilterType() == EventFilter.FilterType.ExactMatch) {
                if (title.toLowerCase().equals(eventFilter.getFilter().toLowerCase())) {
                    return true;
                }
            } else if (eventFilter.getFilterType() == EventFilter.FilterType.Contains) {
                if (title.toLowerCase().contains(eventFilter.getFilter().toLowerCase())) {
                    return true;
                }
            }
        }

        return false;
    }

    private ArrayList<Event> getCalendarEventsFromDB(CalendarSettings calendarSettings) {
        // Timed instances come first and all-day instances are appended after them; the order does
        // not matter because getEvents sorts the combined list later.
        ArrayList<Event> eventsFromDB = toEvents(calendarSettings, getEventCursor(calendarSettings, false));
        if (calendarSettings.getShowAllDayEvents()) {
            // all-day events are queried separately
            eventsFromDB.addAll(toEvents(calendarSettings, getEventCursor(calendarSettings, true)));
        }
        return eventsFromDB;
    }

    private Cursor getEventCursor(CalendarSettings calendarSettings, boolean allDay) {
        // The instances/when URI expands recurring events into one row per occurrence inside the
        // begin and end bounds appended below.
        Uri.Builder builder = Uri.parse("content://com.android.calendar/instances/when").buildUpon();

        // For all-day rows both bounds move by the default zone's raw offset, without daylight
        // saving; in UTC+1 each bound grows by 3600000 ms. CalendarContract stores all-day events
        // at UTC day boundaries.
        long startMillis = calendarSettings.getStartDateInMillis() + (allDay ? TimeZone.getDefault().getRawOffset() : 0);
        long endMillis = calendarSettings.getRelevantTimeframeInMillis() + (allDay ? TimeZone.getDefault().getRawOffset() : 0);

        final ContentResolver cr = this.context.getContentResolver();
        String calendars = calendarSettings.getCommaSeparatedCalendarIds();
        // With no calendars configured, every available calendar id is joined for the IN clause,
        // for example ids 3 and 7 give "3 , 7". If none are returned, which includes the
        // no-permission case, id 1 from getDefaultCalendar is used.
        if (calendars.isEmpty()) {
            List<Calendar> availableCalendars = getAvailableCalendars(this.context);
            if (availableCalendars != null && availableCalendars.size() > 0) {
                for (Calendar calendar : availableCalendars) {
                    if (calendars.isEmpty()) {
                        calendars = String.valueOf(calendar.getCalendarId());
                    } else {
                        calendars += " , " + calendar.getCalendarId();
                    }
                }
            } else {
                calendars = String.valueOf(getDefaultCalendar());
            }
        }

        String[] filterValues = null;
        // toEvents reads these columns by position 0 to 10, so any change to this order must be
        // mirrored there.
        String[] projection = new String[]{"title", "begin", "end", "allDay", "eventLocation", "event_id", "calendar_color", "hasAlarm", "eventColor", "selfAttendeeStatus", "rrule"};

        String filterQuery = "calendar_id in(" + calendars + ")";
        // Status 2 is CalendarContract's declined attendee status, so declined instances are
        // excluded unless they should be shown.
        if (!calendarSettings.getShowDeclinedEvents()) {
            filterQuery = filterQuery + " and selfAttendeeStatus!= 2";
        }
        // Limits each query to one allDay value, so the timed query and the all-day query never
        // return the same row twice.
        filterQuery = filterQuery + " AND (" + CalendarContract.Events.ALL_DAY + "=" + (allDay ? 1 : 0) + ")";

        // The URI needs begin and then end appended as path segments in this order. Results are
        // sorted by start day and start minute, with all-day rows first on each day.
        ContentUris.appendId(builder, startMillis);
        ContentUris.appendId(builder, endMillis);

        // Put it all together
        return cr.query(builder.build(), projection, filterQuery, filterValues, "startDay ASC,allDay DESC,startDay ASC, startMinute ASC");
    }

    /**
     * Only READ_CALENDAR is checked here; contacts and tasks are fetched without a check in this
     * method.
     */
    private boolean hasPermission() {
        return ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when the first task's parent is the second task, or when both tasks share the same
     * parent id (siblings). A null id on either side never matches.
     */
    private static boolean isChildTask(TaskEvent firstTask, TaskEvent secondTask) {
        if (firstTask.getParentTaskId() != null && secondTask.getTaskId() != null && firstTask.getParentTaskId().equals(secondTask.getTaskId())) {
            return true;
        } else {
            if (firstTask.getParentTaskId() != null && secondTask.getParentTaskId() != null && firstTask.getParentTaskId().equals(secondTask.getParentTaskId())) {
                return true;
            }

            return false;
        }
    }

    /**
     * Walks the sorted list once and copies kept items to a new list. It flattens orphaned
     * indented tasks, drops unneeded placeholders, captions and dividers, skips items that ended
     * before the start date, and stops once the maximum number of calendar events is reached. It
     * also mutates the input by removing trailing dividers and by setting task levels and divider
     * titles.
     */
    public static ArrayList<Event> merge(ArrayList<Event> events, CalendarSettings calendarSettings) {
        int maxEvents = calendarSettings.getMaxNumberOfEvents();
        int countEvent = 0;
        boolean previousElementIsWeekEvent = false;
        boolean previousElementIsInClass = false;
        ArrayList<Event> eventsOut = new ArrayList<Event>();
        WeekDividerEvent lastWeekDividerEvent = null;
        int countUpcomingElementsInWeek = 0;

        // Trailing dividers are removed up front so that eventCount excludes them and no final
        // divider is left with nothing under it.
        while (events.size() > 0 && events.get(events.size() - 1) instanceof WeekDividerEvent) {
            events.remove(events.size() - 1);
        }

        int eventCount = events.size();
        // always adhere to max events
        for (int i = 0; i < eventCount; i++) {
            Event e = events.get(i);
            boolean isInClass = false;

            if (e instanceof TaskEvent) {
                TaskEvent taskEvent = (TaskEvent) e;
                // An indented task is only kept indented when the item before it is its parent or
                // a sibling, or was itself indented. Otherwise it is flattened to level 0. An
                // indented task in first position has no item before it and is flattened.
                if (taskEvent.getLevel() > 0) {
                    isInClass = true;
                    boolean parentExists = false;
                    // The neighbour is taken from the input list, so it can be an item that was
                    // itself skipped from the output.
                    Event previousEvent = i > 0 ? events.get(i - 1) : null;
                    if (previousEvent instanceof TaskEvent) {
                        parentExists = isChildTask(taskEvent, (TaskEvent) previousEvent);
                    }
                    // The level is kept when the previous input item was an indented task, even
                    // one not output, or is this task's parent or sibling.
                    if (!previousElementIsInClass && !parentExists) {
                        taskEvent.setLevel(0);
                    }

                }
            }

            // A new divider closes the previous week: the previous divider's title becomes the
            // count of calendar events output since it, but only when that count is above zero.
            if (e instanceof WeekDividerEvent) {
                // set label for upcoming week count
                if (countUpcomingElementsInWeek > 0 && null != lastWeekDividerEvent) {
                    lastWeekDividerEvent.setTitle(String.valueOf(countUpcomingElementsInWeek));
                }

                lastWeekDividerEvent = (WeekDividerEvent) e;
                countUpcomingElementsInWeek = 0;
            }

            // omit empty day placeholders that are not next to a calendar event of the same day
            if (e instanceof EmptyDayPlaceholderEvent) {
                // Besides a same-day neighbour, the placeholder is also kept when the next
                // calendar event begins before it, or when the placeholder is today and begins
                // before the previous calendar event ends. A skipped placeholder also clears the
                // indentation carry-over.
                if (i + 1 < eventCount && events.get(i + 1) instanceof CalendarEvent && (Utility.datesAreOnSameDay(e.getBegin(), events.get(i + 1).getBegin()) || e.getBegin().getTime() > events.get(i + 1).getBegin().getTime())) {
                    // do nothing
                } else if (i > 0 && events.get(i - 1) instanceof CalendarEvent && (Utility.datesAreOnSameDay(e.getBegin(), events.get(i - 1).getBegin()) || (Utility.datesAreOnSameDay(e.getBegin(), new Date()) && e.getBegin().getTime() < events.get(i - 1).getEnd().getTime()))) {
                    // do nothing
                } else {
                    previousElementIsInClass = false;
                    continue;
                }
            }

            // omit day captions that are not followed by a calendar event or an empty day placeholder
            if (e instanceof DayCaptionEvent) {
                // The first test uses events.size(), which equals eventCount because the input
                // list is not changed inside the loop.
                if (i == events.size() - 1 || (i + 1 < eventCount && (!(events.get(i + 1) instanceof CalendarEvent)) && !(events.get(i + 1) instanceof EmptyDayPlaceholderEvent))) {
                    previousElementIsInClass = false;
                    continue;
                }
            }

            // when displaying multiple weeks omit empty week dividers (e.g. there are no more displayed events this week)
            if (previousElementIsWeekEvent && e instanceof WeekDividerEvent) {
                eventsOut.remove(eventsOut.size() - 1);
                eventsOut.add(e);
                countUpcomingElementsInWeek = 0;
            } else {
                // The end time is tested, not the begin, so an event still running at the start
                // date is kept. With a start of 08:00, an event ending at 07:30 is dropped, and
                // placeholders and dividers are subject to the same test.
                long eventIsInFuture = e.getEnd().getTime();

                if (eventIsInFuture < calendarSettings.getStartDateInMillis() && !(e instanceof DayCaptionEvent) && !(e instanceof TaskEvent)) {
                    // skip event that has already passed
                } else {
                    previousElementIsWeekEvent = e instanceof WeekDividerEvent;
                    eventsOut.add(e);

                    if (e instanceof WeekDividerEvent) {
                        countUpcomingElementsInWeek = 0;
                    } else if (e instanceof CalendarEvent) {
                        countUpcomingElementsInWeek++;
                    }

                    // The count and the break use output items only, so events skipped above as
                    // past items never use up the limit.
                    if (e instanceof CalendarEvent) {
                        countEvent++;
                        if (countEvent >= maxEvents) {
                            break;
                        }
                    }
                }
            }

            // Skipped past events also reach this line, so an indented past task still lets the
            // next indented task keep its level.
            previousElementIsInClass = isInClass;
        }

        // The last divider always gets a title, even "0", unlike the in-loop update, which only
        // sets counts above zero.
        if (lastWeekDividerEvent != null) {
            lastWeekDividerEvent.setTitle(String.valueOf(countUpcomingElementsInWeek));
        }

        return eventsOut;
    }

    /**
     * The first five calendar events keep their titles. Each later one gets the pro-only resource
     * text as its title and the promotion id, so 8 calendar events leave 3 replaced. Non-calendar
     * items are ignored.
     */
    private void obfuscateEventTitle(ArrayList<Event> events, CalendarSettings calendarSettings) {
        int countEvent = 0;
        for (Event event : events) {
            if (!(event instanceof CalendarEvent)) {
                continue;
            }

            // Items already carrying the promotion id are neither counted nor changed.
            if (event.getEventId() == Constants.PROMOTION_EVENT_ID) {
                continue;
            }

            if (countEvent < 5) {
                countEvent++;
                continue;
            }

            event.setTitle("⚿ " + context.getString(R.string.preference_pro_version_only_summary) + " ⚿");
            event.setEventId(Constants.PROMOTION_EVENT_ID);
        }
    }

    /**
     * Compares neighbours only, so the list must already be sorted. Equal title, begin and end
     * mark the earlier item for deletion, and the later one carries a running count. For three
     * equal items A, B, C: B gets 1 and C gets 2, indices 0 and 1 are deleted, and C survives
     * titled with a trailing " '".
     */
    private void removeDuplicates(final List<Event> events) {
        List<Integer> duplicateIndicesToDelete = new ArrayList<Integer>();
        for (int i = 0; i < events.size() - 1; i++) {
            Event currentEvent = events.get(i);
            Event nextEvent = events.get(i + 1);

            if (currentEvent.getTitle() != null && currentEvent.getBegin() != null && nextEvent.getBegin() != null && currentEvent.getEnd() != null && nextEvent.getEnd() != null && currentEvent.getTitle().equals(nextEvent.getTitle()) && currentEvent.getBegin().getTime() == nextEvent.getBegin().getTime() && currentEvent.getEnd().getTime() == nextEvent.getEnd().getTime()) {
                duplicateIndicesToDelete.add(i);
                nextEvent.setAdditionalInfo(Event.AdditionalInfo.NUMBER_OF_DUPLICATES, ((int) currentEvent.getAdditionalInfo(Event.AdditionalInfo.NUMBER_OF_DUPLICATES, 0) + 1));
            }
        }

        // Deletes from the highest index down so that earlier indices stay valid. After a removal,
        // indexToDelete + 1 can point at a later survivor whose count is already reset, which is
        // why a run gets only one suffix.
        for (int i = duplicateIndicesToDelete.size(); i > 0; i--) {
            int indexToDelete = duplicateIndicesToDelete.get(i - 1);

            Event duplicateEvent = events.get(indexToDelete + 1);
            if ((int) duplicateEvent.getAdditionalInfo(Event.AdditionalInfo.NUMBER_OF_DUPLICATES, 0) > 0) {
                duplicateEvent.setTitle(duplicateEvent.getTitle() + " '");
                duplicateEvent.setAdditionalInfo(Event.AdditionalInfo.NUMBER_OF_DUPLICATES, 0);
            }

            events.remove(indexToDelete);
        }
    }

    /**
     * Called after the promotion item is appended, because merge can still leave dividers at the
     * end once its own filtering is done.
     */
    private void removeTrailingWeekEvents(ArrayList<Event> events) {
        while (events.size() > 0 && events.get(events.size() - 1) instanceof WeekDividerEvent) {
            events.remove(events.size() - 1);
        }
    }

    /**
     * Sets PREVIOUS_EVENT_IS_ON_SAME_DAY for each item in list order, using getBeginForSort. The
     * first item, when it is a calendar event, is also marked IS_FIRST_ELEMENT and never counts as
     * same-day.
     */
    private void setSameDayInformation(CalendarSettings calendarSettings, ArrayList<Event> events) {
        final WidgetInstanceSettings widgetSettings = calendarSettings.getWidgetSettings();
        long todayTimePlus59Minutes = Utility.getTodayDateWithLastPossibleTime().getTime();
        // Never reassigned, so every item starts at false before the checks below.
        Boolean isOnSameDay = false;
        for (int i = 0; i < events.size(); i++) {
            Event currentElement = events.get(i);
            currentElement.setAdditionalInfo(Event.AdditionalInfo.PREVIOUS_EVENT_IS_ON_SAME_DAY, isOnSameDay);

            // Without multi-day splitting, when the previous item is today, both items begin by
            // the end of today counts as same-day. For example, an event running since yesterday
            // followed by one at 15:00 today gives true.
            if (i > 0 && (!widgetSettings.splitMultiDayEvents && Utility.eventIsToday(events.get(i - 1).when()))) {
                if (currentElement != null && events.get(i - 1) != null) {
                    boolean bothUntilEndOfToday = currentElement.getBeginForSort().getTime() <= todayTimePlus59Minutes && events.get(i - 1).getBeginForSort().getTime() <= todayTimePlus59Minutes;
                    currentElement.setAdditionalInfo(Event.AdditionalInfo.PREVIOUS_EVENT_IS_ON_SAME_DAY, bothUntilEndOfToday);
                }
            } else if (i > 0 && (currentElement != null && events.get(i - 1) != null && Utility.datesAreOnSameDay(currentElement.getBeginForSort(), events.get(i - 1).getBeginForSort()))) {
                currentElement.setAdditionalInfo(Event.AdditionalInfo.PREVIOUS_EVENT_IS_ON_SAME_DAY, true);
            }

            if (i == 0 && currentElement instanceof CalendarEvent) {
                currentElement.setAdditionalInfo(Event.AdditionalInfo.PREVIOUS_EVENT_IS_ON_SAME_DAY, false);
                currentElement.setAdditionalInfo(Event.AdditionalInfo.IS_FIRST_ELEMENT, true);
            }
        }
    }

    /**
     * Only runs in the two inline agenda modes. There, a calendar event is flagged same-day when
     * the item right before it is also a calendar event, and any other item resets the chain:
     * [divider, A, B] gives A false and B true.
     */
    private void setSameDayInformationForInlineAgenda(CalendarSettings calendarSettings, ArrayList<Event> events) {
        if (!calendarSettings.getWidgetSettings().isInlineAgendaDisplayMode() && !calendarSettings.getWidgetSettings().isInlineAgendaSingleLineDisplayMode()) {
            return;
        }

        boolean isOnSameDay = false;

        for (int i = 0; i < events.size(); i++) {
            Event currentElement = events.get(i);

            if (currentElement instanceof CalendarEvent) {
                currentElement.setAdditionalInfo(Event.AdditionalInfo.PREVIOUS_EVENT_IS_ON_SAME_DAY, isOnSameDay);
                isOnSameDay = true;
            } else {
                isOnSameDay = false;
            }
        }
    }

    /**
     * Turns provider rows into CalendarEvent items, splitting multi-day events where the
     * presentation mode asks for it and stopping after maxNumberOfEvents accepted rows. A null
     * cursor yields either nothing or a single no-appointments item dated at the start date.
     */
    private ArrayList<Event> toEvents(CalendarSettings calendarSettings, Cursor eventCursor) {
        ArrayList<Event> calendarEvents = new ArrayList<Event>();

        final CalendarSettingsGeneral.PresentationMode showWeeks = calendarSettings.getShowWeeks();
        final long selectedTime = calendarSettings.getStartDateInMillis();
        final long relevantTimeframeInMills = calendarSettings.getRelevantTimeframeInMillis();
        if (null == eventCursor) {
            if (!calendarSettings.getHideNoEvents()) {
                Date noEventsDate = new Date(calendarSettings.getStartDateInMillis());
                Event noEvent = AbstractEvent.createNoAppointmentsEvent(noEventsDate);
                calendarEvents.add(noEvent);
            }

            return calendarEvents;
        }

        java.util.Calendar currentDay = java.util.Calendar.getInstance();
        currentDay.setTime(new Date());
        // Used with the current-time omission rule below, five seconds ahead of now.
        long currentTime = new Date().getTime() + 5000;
        Date todayAtBeginning = new Date(selectedTime);
        List<Integer> eventIdsToFilterOut = new ArrayList<Integer>();
        // True only when the month calendar's selected day is today and the widget is not in week
        // navigation.
        boolean isMonthCalendarForTodaysMonth = calendarSettings.getWidgetSettings().monthCalendarSelectedDay != null && Utility.datesAreOnSameDay(new Date(), calendarSettings.getWidgetSettings().monthCalendarSelectedDay) && !calendarSettings.getWidgetSettings().isWeekNavigation();
        int maxNumberOfEvents = calendarSettings.getMaxNumberOfEvents();
        int countEvents = 0;
        if (eventCursor.moveToFirst()) {
            // Every path that continues must call moveToNext first, otherwise the loop would read
            // the same row forever.
            while (!eventCursor.isAfterLast()) {
                String allDay = eventCursor.getString(3);

                // Any value other than "0", including a non-numeric string, is treated as all-day.
                Boolean isAllDay = !allDay.equals("0");

                if (isAllDay && !calendarSettings.getShowAllDayEvents()) {
                    eventCursor.moveToNext();
                    continue;
                }

                Date timeBegin = new Date(eventCursor.getLong(1));
                Date timeEnd = new Date(eventCursor.getLong(2));

                String title = eventCursor.getString(0);
                String location = eventCursor.getString(4);
                int eventId = eventCursor.getInt(5);
                int eventColor = eventCursor.getInt(6);
                boolean hasAlarm = eventCursor.getInt(7) == 1 ? true : false;
                // A per-event colour, stored as a decimal string, overrides the calendar colour
                // read from column 6 when it is present.
                if (eventCursor.getString(8) != null) {
                    eventColor = Integer.valueOf(eventCursor.getString(8));
                }
                int attendeeStatus = eventCursor.getInt(9);
                String rrule = eventCursor.getString(10);

                // handle missed events
                boolean eventDidStartMoreThanADayAgo = selectedTime > timeEnd.getTime();
                // When only the next occurrence is wanted and the widget is not navigating, the
                // first row of each recurring event_id is kept and later rows are skipped. Rows
                // arrive by ascending start day, so the first row is the earliest occurrence.
                if (calendarSettings.getWidgetSettings().showOnlyNextOccurrence && !calendarSettings.getWidgetSettings().isNavigating() && rrule != null && !rrule.isEmpty()) {
                    if (eventIdsToFilterOut.contains(eventId)) {
                        // we already have the next occurrence of this event
                        eventCursor.moveToNext();
                        continue;
                    } else {
                        eventIdsToFilterOut.add(eventId);
                    }
                }

                boolean showEventLocation = calendarSettings.getWidgetSettings().showEventLocation;
                if (!showEventLocation) {
                    location = "";
                }

                // The filter runs on the raw title, before any attendee-status prefix is added.
                if (filterEvent(title, calendarSettings)) {
                    eventCursor.moveToNext();
                    continue;
                }

                if (calendarSettings.isShowAttendeeStatus()) {
                    // Codes 3, 2 and 4 are CalendarContract's invited, declined and tentative
                    // statuses; each adds an upper-cased bracketed label from the resources in
                    // front of the title.
                    if (attendeeStatus == 3) { // invited
                        String invitedText = "[" + context.getString(R.string.general_event_attendee_status_invited).toUpperCase() + "] ";
                        title = invitedText + title;
                    } else if (attendeeStatus == 2) { // declined
                        String declinedText = "[" + context.getString(R.string.general_event_attendee_status_declined).toUpperCase() + "] ";
                        title = declinedText + title;
                    } else if (attendeeStatus == 4) { // tentative
                        String tentativeText = "[" + context.getString(R.string.general_event_attendee_status_tentative).toUpperCase() + "] ";
                        title = tentativeText + title;
                    }
                }

                CalendarEvent calendarEvent;
                // The other-month variant is used unless either check places the view in today's
                // month, and it always receives false for the ended-before-start flag.
                if (!calendarSettings.getWidgetSettings().isMonthCalendarInTodaysMonth() && !isMonthCalendarForTodaysMonth) {
                    calendarEvent = new CalendarEventFromOtherMonth(eventId, timeBegin, timeEnd, title, location, isAllDay.booleanValue(), eventColor, false, hasAlarm);
                } else {
                    calendarEvent = new CalendarEvent(eventId, timeBegin, timeEnd, title, location, isAllDay.booleanValue(), eventColor, eventDidStartMoreThanADayAgo, hasAlarm);
                }
                calendarEvent.setAttendeeStatus(attendeeStatus);

                if (isAllDay) {
                    // All-day rows can be dropped here, either by the timezone adjustment in
                    // today's month or by the current-time rule. Both checks run before
                    // countEvents is raised, so dropped rows do not count.
                    if (!Utility.adjustTimeFromAllDayEventDependentOnTimezone(calendarEvent, todayAtBeginning) && calendarSettings.getWidgetSettings().isMonthCalendarInTodaysMonth()) {
                        eventCursor.moveToNext();
                        continue;
                    }
                    if (Utility.omitEventDueToCurrentTime(calendarSettings, calendarEvent, currentTime)) {
                        eventCursor.moveToNext();
                        continue;
                    }
                }
                // Counts accepted source rows, not split pieces; one long event split into five
                // pieces still counts as one.
                countEvents++;

                if (eventDidStartMoreThanADayAgo) {
                    // move the begin of events that ended before the start date by one second
                    java.util.Calendar cal = java.util.Calendar.getInstance();
                    cal.setTime(calendarEvent.getBegin());
                    cal.add(java.util.Calendar.SECOND, 1);
                    // Done before splitting, so splitting sees the shifted begin.
                    calendarEvent.setBegin(cal.getTime());
                }

                // get split multi-day events when we're displaying days.
                CalendarEvent[] splittedEvents = null;
                // The mode is matched by string containment, so every mode whose toString contains
                // DAYS's toString takes this branch, as does any widget with a selected day.
                if (showWeeks.toString().contains(PresentationMode.DAYS.toString()) || calendarSettings.getWidgetSettings().hasSelectedDay()) {
                    if (calendarSettings.getSplitMultiDayEvents()) {
                        splittedEvents = Utility.splitEventInMultipleEvents(calendarEvent, calendarSettings.isHidePastDaysOfSplittedMultiDayEvents(), calendarSettings.getHideMultiDayEventCount());
                    }

                    if (splittedEvents != null && splittedEvents.length > 0) {
                        for (int i = 0; i < splittedEvents.length; i++) {
                            // limit multi-day events to relevant timeframe
                            if (splittedEvents[i].getBegin().getTime() >= relevantTimeframeInMills) {

                            } else if (!Utility.omitEventDueToCurrentTime(calendarSettings, splittedEvents[i], currentTime)) {
                                calendarEvents.add(splittedEvents[i]);
                            }

                            // countEvents does not change inside this loop. When this row brought
                            // it to the maximum, only the first piece is examined, and the outer
                            // check below then ends reading.
                            if (countEvents == maxNumberOfEvents) {
                                break;
                            }
                        }
                    }
                } else if (showWeeks == PresentationMode.WEEKS) {
                    if (calendarSettings.getSplitMultiDayEvents()) {
                        // In week mode an event is split only when it spans more than one week;
                        // otherwise splittedEvents stays null and the event is added whole below.
                        int weeksEventLastsFor = Utility.getEventDurationInWeeks(calendarEvent.getBegin(), calendarEvent.getEnd(), calendarSettings.getFirstDayOfWeek());
                        if (weeksEventLastsFor > 1) {
                            splittedEvents = Utility.splitEventInMultipleEventsForWeek(calendarSettings, calendarEvent, weeksEventLastsFor, calendarSettings.getHideMultiDayEventCount());
                        }
                    }


                    if (splittedEvents != null && splittedEvents.length > 0) {
                        for (int i = 0; i < splittedEvents.length; i++) {
                            calendarEvents.add(splittedEvents[i]);

                            if (countEvents == maxNumberOfEvents) {
                                break;
                            }
                        }
                    }
                }

                // Only unsplit events get the multi-day flag here; split pieces are added without
                // it.
                if (splittedEvents == null || splittedEvents.length == 0) {
                    calendarEvents.add(calendarEvent);
                    calendarEvent.setAdditionalInfo(Event.AdditionalInfo.IS_MULTIDAY_EVENT, Utility.isMultiDayEvent(calendarEvent));
                }

                if (countEvents == maxNumberOfEvents) {
                    // limit number of fetched events skip others
                    break;
                }

                eventCursor.moveToNext();
            }
        }

        // Reached both after the break and when the rows run out; the early null-cursor return
        // needs no close.
        eventCursor.close();
        return calendarEvents;
    }

    /**
     * Returns an empty list without READ_CALENDAR or when the query returns nothing. Rows are read
     * by position: 0 id, 1 account, 2 display name, 4 colour. The result is sorted
     * case-insensitively on provider, calendar and account names joined together.
     */
    public List<Calendar> getAvailableCalendars(final Context context) {
        String[] COLS = {CalendarContract.Calendars._ID, CalendarContract.Calendars.ACCOUNT_NAME, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                CalendarContract.Calendars.OWNER_ACCOUNT, CalendarContract.Calendars.CALENDAR_COLOR};

        final ContentResolver cr = context.getContentResolver();

        Uri uri = CalendarContract.Calendars.CONTENT_URI;

        List<Calendar> result = new ArrayList<Calendar>();

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return result;
        }

        Cursor cursor = cr.query(uri, COLS, null, null, null);
        if (null == cursor) {
            return result;
        }
        if (!cursor.moveToFirst()) {
            cursor.close();
            return result;
        }

        while (!cursor.isAfterLast()) {
            long calendarId = cursor.getLong(0);
            String displayName = cursor.getString(2); // CalendarContract.Calendars.CALENDAR_DISPLAY_NAME
            String accountName = cursor.getString(1);
            int eventColor = cursor.getInt(4);
            result.add(new Calendar(calendarId, displayName, accountName, eventColor));
            cursor.moveToNext();
        }
        cursor.close();

        Collections.sort(result, new Comparator<Calendar>() {
            @Override
            public int compare(final Calendar object1, final Calendar object2) {
                return ((object1.getProviderName() + object1.getCalendarName() + object1.getAccountName()).toLowerCase()).compareTo((object2.getProviderName() + object2.getCalendarName() + object2.getAccountName()).toLowerCase());
            }
        });

        return result;
    }

    /**
     * Returns a new, empty list for any settings.
     */
    public ArrayList<Date> getDaysWithEvents(CalendarSettings calendarSettings) {
        java.util.Calendar maxCalcal = java.util.Calendar.getInstance();
        int lastDayOfCurrentMonth = maxCalcal.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);

        return new ArrayList<Date>();
    }

    /**
     * Returns calendar id 1, which getEventCursor uses as the fallback when no calendars are
     * available.
     */
    public Long getDefaultCalendar() {
        long default_calendar_id = 1;

        return default_calendar_id;
    }

    public Event[] getEvents(CalendarSettings calendarSettings) {
        return getEvents(calendarSettings, false);
    }

    /**
     * Without READ_CALENDAR, only preview widgets get content; every other widget gets an empty
     * array.
     */
    public Event[] getEvents(CalendarSettings calendarSettings, boolean isMonthCalendar) {
        boolean hasPermission = hasPermission();
        if (!hasPermission && !Utility.isPreviewWidget(calendarSettings.getAppWidgetId())) {
            final Event[] calendarEventsArr = new CalendarEvent[0];

            return calendarEventsArr;
        }

        final PresentationMode showWeeks = calendarSettings.getShowWeeks();

        ArrayList<Event> eventsFromDB;

        // get week divider events first
        ArrayList<Event> weekDividerEvents = new ArrayList<Event>();
        ArrayList<Event> weekDividerEventsForEmptyDays = new ArrayList<Event>();
        // Dividers are built when week events are on and there is either no selected day or week
        // navigation. The count is timeframe days / 7 + 2 weeks, so 30 days gives 4 + 2 = 6 weeks.
        if (calendarSettings.getShowWeekEvents() && (!calendarSettings.getWidgetSettings().hasSelectedDay() || calendarSettings.getWidgetSettings().isWeekNavigation())) {
            int addTwoWeeks = 2; // add two more weeks because we could start day in the middle of the week
            int weekDivisor = 7;
            weekDividerEvents = Utility.getWeekDividerEvents(calendarSettings.getFirstDayOfWeek(), (calendarSettings.getRelevantTimeframeInDays() / weekDivisor) + addTwoWeeks, new Date(calendarSettings.getStartDateInMillis()));
        }

        // set EmptyDayPlaceholderEvents for empty agenda days
        if (calendarSettings.getShowAgendaDaysWithoutEvents() && (showWeeks == PresentationMode.DAYS || showWeeks == PresentationMode.DAYS_SINGLE_LINE || showWeeks == PresentationMode.INLINE_AGENDA_SINGLE_LINE || showWeeks == PresentationMode.INLINE_AGENDA)) {
            weekDividerEventsForEmptyDays = Utility.getEmptyAgendaDayPlaceholderEvents(context, calendarSettings);
        }

        // get events themselves
        if (Utility.isPreviewWidget(calendarSettings.getAppWidgetId())) {
            eventsFromDB = Utility.loadPreviewEvents(context, calendarSettings.getAppWidgetId());
            for (Event event : eventsFromDB) {
                event.setAdditionalInfo(Event.AdditionalInfo.IS_MULTIDAY_EVENT, Utility.isMultiDayEvent(event));
            }
        } else {
            eventsFromDB = getCalendarEventsFromDB(calendarSettings);

            WidgetInstanceSettings widgetInstanceSettings = calendarSettings.getWidgetSettings();

            if (widgetInstanceSettings.contactEventsEnabled) {
                List<Event> contactEvents = ContactEventsAccessor.getInstance(context).getEvents(calendarSettings);
                // Contacts and tasks are inserted at the front; their place does not matter
                // because the list is sorted below.
                eventsFromDB.addAll(0, contactEvents);
            }

            if (widgetInstanceSettings.tasksEnabled) {
                Set<String> taskLists = widgetInstanceSettings.tasksLists;
                TaskAccessor taskAccessor = new TaskAccessor(context);
                List<Event> tasks = taskAccessor.getEvents(calendarSettings, taskLists);
                eventsFromDB.addAll(0, tasks);
            }
        }

        // This check runs before dividers and placeholders are added, so a period with only
        // dividers still yields the empty result or the no-appointments item.
        if (eventsFromDB.size() == 0) {
            if (calendarSettings.getHideNoEvents()) {
                final Event[] calendarEventsArr = new CalendarEvent[0];

                return calendarEventsArr;
            } else {
                Date noEventsDate = new Date(calendarSettings.getStartDateInMillis());
                Event[] noAppointmentsEvents = {AbstractEvent.createNoAppointmentsEvent(noEventsDate)};

                return noAppointmentsEvents;
            }
        } else {
            eventsFromDB.addAll(weekDividerEvents);
            eventsFromDB.addAll(weekDividerEventsForEmptyDays);

            if (showWeeks == PresentationMode.INLINE_AGENDA || showWeeks == PresentationMode.INLINE_AGENDA_SINGLE_LINE) {
                // Inline agenda modes also get per-day dividers, which take part in the sort and
                // in merge.
                eventsFromDB.addAll(Utility.getDayDividerEvents(calendarSettings));
            }
        }

        Date now = new Date();
        long nowInMillis = now.getTime();
        final boolean monthOrDayIsSelected = calendarSettings.getWidgetSettings().isNavigating();
        // Ordering rules, in order of precedence. When not navigating, today's captions and
        // dividers go ahead of calendar events that already began. Tasks without a due date go
        // first: by list name ignoring case, then by position. Everything else sorts by sort
        // begin.
        Comparator<Event> comparator = new Comparator<Event>() {
            public int compare(Event left, Event right) {
                if (!monthOrDayIsSelected) {

                    if (left instanceof DayCaptionEvent && (right instanceof CalendarEvent && right.getBegin().getTime() < nowInMillis) && Utility.eventIsToday(left, now)) {
                        return -1;
                    } else if (right instanceof DayCaptionEvent && (left instanceof CalendarEvent && left.getBegin().getTime() < nowInMillis) && Utility.eventIsToday(right, now)) {
                        return 1;
                    } else if (left instanceof WeekDividerEvent && (right instanceof CalendarEvent && right.getBegin().getTime() < nowInMillis) && Utility.eventIsToday(left, now)) {
                        return -1;
                    } else if (right instanceof WeekDividerEvent && (left instanceof CalendarEvent && left.getBegin().getTime() < nowInMillis) && Utility.eventIsToday(right, now)) {
                        return 1;
                    }
                }

                if (left instanceof TaskEvent && right instanceof TaskEvent && !((TaskEvent) left).isHasDueDate() && !((TaskEvent) right).isHasDueDate()) {
                    TaskEvent taskEventLeft = (TaskEvent) left;
                    TaskEvent taskEventRight = (TaskEvent) right;
                    int compResult = String.CASE_INSENSITIVE_ORDER.compare(taskEventLeft.getTasklistName(), taskEventRight.getTasklistName());
                    if (compResult == 0) {
                        // same tasklist
                        int leftTaskPosition = taskEventLeft.getPosition();
                        int rightTaskPosition = taskEventRight.getPosition();
                        return leftTaskPosition - rightTaskPosition;

                    } else {
                        return compResult;
                    }
                } else if (left instanceof TaskEvent && right instanceof CalendarEvent && !((TaskEvent) left).isHasDueDate()) {
                    return -1;
                } else if (right instanceof TaskEvent && left instanceof CalendarEvent && !((TaskEvent) right).isHasDueDate()) {
                    return 1;
                }

                // Ties on begin are broken by type: tasks by list and position, tasks and contacts
                // before calendar events, all-day before timed, dividers before events and
                // captions, captions before events, and finally by title.
                int result = left.getBeginForSort().compareTo(right.getBeginForSort());

                if (result == 0) {
                    if (left instanceof TaskEvent && right instanceof TaskEvent) {
                        TaskEvent taskEventLeft = (TaskEvent) left;
                        TaskEvent taskEventRight = (TaskEvent) right;
                        int compResult = String.CASE_INSENSITIVE_ORDER.compare(taskEventLeft.getTasklistName(), taskEventRight.getTasklistName());
                        if (compResult != 0) {
                            return compResult;
                        }
                        // same tasklist
                        return taskEventLeft.getPosition() - taskEventRight.getPosition();
                    }

                    if (left instanceof TaskEvent && right instanceof CalendarEvent) {
                        return -1;
                    }

                    if (right instanceof TaskEvent && left instanceof CalendarEvent) {
                        return 1;
                    }

                    if (left instanceof ContactsEvent && right instanceof CalendarEvent) {
                        return -1;
                    }

                    if (right instanceof ContactsEvent && left instanceof CalendarEvent) {
                        return 1;
                    }

                    if (left instanceof CalendarEvent && right instanceof CalendarEvent) {
                        if (left.isAllDay() && !right.isAllDay()) {
                            return -1;
                        } else if (right.isAllDay() && !left.isAllDay()) {
                            return 1;
                        }
                    }

                    if (left instanceof WeekDividerEvent && (right instanceof CalendarEvent || right instanceof DayCaptionEvent)) {
                        return -1;
                    }

                    if (right instanceof WeekDividerEvent && (left instanceof CalendarEvent || left instanceof DayCaptionEvent)) {
                        return 1;
                    }

                    if (left instanceof DayCaptionEvent && right instanceof CalendarEvent) {
                        return -1;
                    }

                    if (right instanceof DayCaptionEvent && left instanceof CalendarEvent) {
                        return 1;
                    }

                    return left.getTitle().compareTo(right.getTitle());
                }

                return result;
            }
        };

        // merge, removeDuplicates and the same-day flags all look only at neighbours, so they
        // depend on this order.
        Collections.sort(eventsFromDB, comparator);

        ArrayList<Event> events = merge(eventsFromDB, calendarSettings);

        // Append promotion event
        if (isMonthCalendar && !Utility.isPreviewWidget(calendarSettings.getAppWidgetId())) {
            // The promotion item is only added for non-preview month calendars.
            Utility.createPromotionEvent(context, calendarSettings.getAppWidgetId(), events);
        }

        // Runs after the promotion item is appended, so it only trims dividers that are still
        // last.
        removeTrailingWeekEvents(events);

        // merge can drop every item, for example when all events have passed, so the no-events
        // fallback is repeated here.
        if (events.size() == 0) {
            if (calendarSettings.getHideNoEvents()) {
                final Event[] calendarEventsArr = new CalendarEvent[0];

                return calendarEventsArr;

            } else {
                Date noEventsDate = new Date(calendarSettings.getStartDateInMillis());
                Event[] noAppointmentsEvents = {AbstractEvent.createNoAppointmentsEvent(noEventsDate)};

                return noAppointmentsEvents;
            }
        }

        // No placeholder is added when the last item reports later or tomorrow; otherwise one is
        // built from the last item and appended.
        boolean omitSecondItemPlaceholderEvent = events.size() > 0 && (events.get(events.size() - 1).when().later() || events.get(events.size() - 1).when().tomorrow());
        if (!omitSecondItemPlaceholderEvent) {
            // add a placeholder item after the last event
            events.add(new SecondItemPlaceholderEvent(events.get(events.size() - 1)));
        }

        boolean changelogSeen = (new Changelog(context)).hasChangelogBeenSeen();
        if (!changelogSeen && !Utility.isPreviewWidget(calendarSettings.getAppWidgetId())) {
            // Placed first so that the changelog notice is the top item.
            events.add(0, new ChangelogEvent());
        }

        // Runs on the full list, so the placeholder and changelog items are compared too. It is
        // skipped while navigating.
        if (!calendarSettings.getWidgetSettings().isNavigating() && calendarSettings.getWidgetSettings().isDetectDuplicateEvents()) {
            removeDuplicates(events);
        }

        Event[] eventArray = new Event[events.size()];

        // The inline agenda modes use the simpler neighbour rule; every other mode uses the
        // day-based rule.
        if (calendarSettings.getWidgetSettings().isInlineAgendaDisplayMode() || calendarSettings.getWidgetSettings().isInlineAgendaSingleLineDisplayMode()) {
            setSameDayInformationForInlineAgenda(calendarSettings, events);
        } else {
            setSameDayInformation(calendarSettings, events);
        }

        WidgetInstanceSettings widgetInstanceSettings = calendarSettings.getWidgetSettings();
        boolean isPro = widgetInstanceSettings.isProVersion;
        // Only non-pro widgets that are navigating and installed for longer than the test phase
        // get titles after the fifth calendar event replaced. This runs last, after the same-day
        // flags.
        if (!isPro && calendarSettings.getWidgetSettings().isNavigating() && Utility.isInstalledSince(context, calendarSettings.getWidgetSettings(), Constants.TEST_PHASE_IN_DAYS)) {
            obfuscateEventTitle(events, calendarSettings);
        }

        return events.toArray(eventArray);
    }

}
