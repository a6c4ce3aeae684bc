/*
 * Builds the ordered list of items a calendar widget displays: calendar provider instances,
 * contact and task events, week dividers, day dividers, empty-day placeholders and status items.
 * getEvents is the entry point. It checks the permission, then reads timed and all-day instances
 * through getCalendarEventsFromDB, getEventCursor and toEvents, or uses preview events instead,
 * and prepends contact and task events. It adds the divider and placeholder items, sorts with
 * CalendarSort, then merge prunes redundant or past items and caps the count. Last, it adds
 * placeholder and changelog items, applies transformers, collapses duplicates and sets per-item
 * flags. The only instance state is the Context, and the helpers mutate the passed list and its
 * Event objects in place.
 */
package de.welnenor.android.calendar.core.calendar;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import androidx.core.content.ContextCompat;

import de.welnenor.android.calendar.core.AppConfigurationProvider;
import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.WidgetInstanceSettings;
import de.welnenor.android.calendar.core.changelog.Changelog;
import de.welnenor.android.calendar.core.contacts.ContactEventsAccessor;
import de.welnenor.android.calendar.core.events.AbstractEvent;
import de.welnenor.android.calendar.core.events.CalendarEvent;
import de.welnenor.android.calendar.core.events.CalendarEventFromOtherMonth;
import de.welnenor.android.calendar.core.events.ChangelogEvent;
import de.welnenor.android.calendar.core.events.ContactsEvent;
import de.welnenor.android.calendar.core.events.DayCaptionEvent;
import de.welnenor.android.calendar.core.events.EmptyDayPlaceholderEvent;
import de.welnenor.android.calendar.core.events.Event;
import de.welnenor.android.calendar.core.events.SecondItemPlaceholderEvent;
import de.welnenor.android.calendar.core.events.TaskEvent;
import de.welnenor.android.calendar.core.events.WeekDividerEvent;
import de.welnenor.android.calendar.core.settings.CalendarSettings;
import de.welnenor.android.calendar.core.settings.CalendarSettingsGeneral;
import de.welnenor.android.calendar.core.tasks.google.TaskAccessor;
import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.core.utility.EventFilter;
import de.welnenor.android.calendar.core.utility.EventTransformer;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class CalendarAccessor {

    /**
     * Used for content resolver queries, the READ_CALENDAR check and string resources;
     * getAvailableCalendars uses its own context parameter instead of this field.
     */
    Context context;

    public CalendarAccessor(Context context) {
        this.context = context;
    }

    /**
     * Removes redundant week dividers, day captions and empty day placeholders as well as past events
     * and limits to the max events count configured
     */
    public static ArrayList<Event> merge(List<Event> allEvents, CalendarSettings calendarSettings) {
        // Counted down once per CalendarEvent kept, and the loop breaks when it reaches zero, so
        // at most this many CalendarEvents survive. With a limit of 3, the third kept
        // CalendarEvent brings it to 0 and stops the loop. With a limit of 0 or less, one
        // CalendarEvent is still added before the break. Tasks, dividers, captions and
        // placeholders never count.
        int maxNumberOfEvents = calendarSettings.getMaxNumberOfEvents();
        ArrayList<Event> filteredEvents = new ArrayList<>();
        //Get rid of trailing weeks
        while (allEvents.size() > 0 && allEvents.get(allEvents.size() - 1) instanceof WeekDividerEvent)
            allEvents.remove(allEvents.size() - 1);
        // Number of CalendarEvents kept since the most recent week divider; it becomes that
        // divider's title when the next divider or the end of the list is reached.
        int numberOfEventsPerCategory = 0;
        //Last week divider event
        Event lastWeekDividerEvent = null;
        //Last event was week divider
        boolean lastWasWeekDivider = false;
        // True when the previous examined item was an indented task (level above 0); it is reset
        // by every other item, including level-0 tasks, week dividers, placeholders and captions.
        boolean lastWasTask = false;
        for (int i = 0, size = allEvents.size(); i < size; i++) {
            Event event = allEvents.get(i);
            boolean isTaskEvent = event instanceof TaskEvent;
            // An indented task keeps its level only if the item directly before it in the sorted
            // input was an indented task, or is its parent or a sibling (see isChildTask).
            // Otherwise it is flattened to level 0, so a subtask never appears indented under an
            // unrelated item. The previous item is taken from allEvents, so it may be an item that
            // is later dropped.
            if (isTaskEvent && ((TaskEvent) event).getLevel() > 0) {
                Event previousEvent = i > 0 ? allEvents.get(i - 1) : null;
                boolean isChildTask = previousEvent instanceof TaskEvent && isChildTask((TaskEvent) event, (TaskEvent) previousEvent);
                if (!lastWasTask && !isChildTask) {
                    ((TaskEvent) event).setLevel(0);
                }
                lastWasTask = true;
            } else {
                lastWasTask = false;
            }
            boolean isWeekDividerEvent = event instanceof WeekDividerEvent;
            if (isWeekDividerEvent) {
                //Set title of last week divider to number of events in this week
                if (numberOfEventsPerCategory > 0 && lastWeekDividerEvent != null) {
                    lastWeekDividerEvent.setTitle(String.valueOf(numberOfEventsPerCategory));
                }
                lastWasTask = false;
                //Set last week divider event, if we have a new one, we can set the count of events
                lastWeekDividerEvent = event;
            }
            boolean omit = false;
            //Empty day placeholder is not needed if a calendar event is on the same day
            if (event instanceof EmptyDayPlaceholderEvent) {
                //Check next calendar event
                if ((i + 1) < size && allEvents.get(i + 1) instanceof CalendarEvent) {
                    Event nextEvent = allEvents.get(i + 1);
                    if (Utility.datesAreOnSameDay(event.getBegin(), nextEvent.getBegin()) ||
                            event.getBegin().getTime() > nextEvent.getBegin().getTime()) {
                        omit = true;
                    }
                }
                //Check previous calendar event
                if (i > 0) {
                    Event previousEvent = allEvents.get(i - 1);
                    if (previousEvent instanceof CalendarEvent) {
                        if (Utility.datesAreOnSameDay(event.getBegin(), previousEvent.getBegin())) {
                            omit = true;
                        } else if ((Utility.datesAreOnSameDay(event.getBegin(), new Date())) && event.getBegin().getTime() < previousEvent.getEnd().getTime()) {
                            omit = true;
                        }
                    }
                }
                lastWasTask = false;
            }
            //If dayCaptionEvent has no following events, omit it
            boolean isDayCaptionEvent = event instanceof DayCaptionEvent;
            // A day caption survives only when it is followed directly by a CalendarEvent or an
            // empty-day placeholder; a caption in last position or before any other item type is
            // dropped.
            if (isDayCaptionEvent) {
                if (i == allEvents.size() - 1) {
                    omit = true;
                } else if (i + 1 < allEvents.size() && !(allEvents.get(i + 1) instanceof CalendarEvent)
                        && !(allEvents.get(i + 1) instanceof EmptyDayPlaceholderEvent)) {
                    omit = true;
                }
                lastWasTask = false;
            }
            if (omit) {
                continue;
            }
            //Get rid of multiple week dividers
            if (lastWasWeekDivider && isWeekDividerEvent) {
                //Remove delisted week divider from feed
                filteredEvents.remove(filteredEvents.size() - 1);
                //Just add the new week divider
                filteredEvents.add(event);
                //New category now
                numberOfEventsPerCategory = 0;
            } else {
                //Past events are skipped, except day captions and tasks
                if (event.getEnd().getTime() < calendarSettings.getStartDateInMillis() && !isDayCaptionEvent && !isTaskEvent) {
                    continue;
                }
                filteredEvents.add(event);
                //Count number of events per week to set the title of the week divider event
                if (isWeekDividerEvent) {
                    //New category now
                    numberOfEventsPerCategory = 0;
                } else if (event instanceof CalendarEvent) {
                    numberOfEventsPerCategory++;
                }
                if (event instanceof CalendarEvent) {
                    maxNumberOfEvents--;
                    if (maxNumberOfEvents <= 0)
                        break;
                }
            }
            // Not reached for omitted or past items because of the continue statements above; it
            // always reflects the last item added to the result.
            lastWasWeekDivider = isWeekDividerEvent;
        }
        // The final divider receives the count of the last week even when it is zero, because the
        // loop only sets titles when a following divider is met.
        if (lastWeekDividerEvent != null) {
            lastWeekDividerEvent.setTitle(String.valueOf(numberOfEventsPerCategory));
        }
        return filteredEvents;
    }

    /**
     * Returns true when the current task's parent id equals the previous task's id (a direct
     * child) or when both tasks have the same parent id (siblings). A null id never matches, so
     * top-level tasks are never treated as children.
     */
    private static boolean isChildTask(TaskEvent currentTask, TaskEvent previousTask) {
        if ((currentTask.getParentTaskId() != null && previousTask.getTaskId() != null && currentTask
                .getParentTaskId().equals(previousTask.getTaskId()))) {
            return true;
        } else
            return currentTask.getParentTaskId() != null && previousTask.getParentTaskId() != null
                    && currentTask.getParentTaskId().equals(previousTask.getParentTaskId());
    }

    /**
     * Returns an empty list when READ_CALENDAR is not granted or the query yields no cursor.
     * Columns are read by their position in the projection: 0 id, 1 account name, 2 display name,
     * 4 color. The owner account at position 3 is queried but not read.
     */
    public List<Calendar> getAvailableCalendars(Context context) {
        String projection[] = {
                CalendarContract.Calendars._ID, CalendarContract.Calendars.ACCOUNT_NAME,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                CalendarContract.Calendars.OWNER_ACCOUNT, CalendarContract.Calendars.CALENDAR_COLOR
        };
        ContentResolver contentResolver = context.getContentResolver();
        Uri calendars = CalendarContract.Calendars.CONTENT_URI;
        List<Calendar> availableCalendars = new ArrayList<>();
        if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR)) {
            Cursor managedCursor = contentResolver.query(calendars, projection, null, null, null);
            if (managedCursor != null) {
                try {
                    // The standard moveToFirst and isAfterLast and moveToNext walk visits every
                    // row once. The finally block closes the cursor even if reading a column
                    // throws.
                    if (managedCursor.moveToFirst()) {
                        while (managedCursor.isAfterLast() == false) {
                            long calID = managedCursor.getLong(0);
                            String displayName = managedCursor.getString(2);
                            String accountName = managedCursor.getString(1);
                            int color = managedCursor.getInt(4);
                            availableCalendars.add(new Calendar(calID, displayName, accountName, color));
                            managedCursor.moveToNext();
                        }
                    }
                } finally {
                    managedCursor.close();
                }
                // Orders calendars case-insensitively by the concatenation of provider name,
                // calendar name and account name, so calendars are grouped by provider first in
                // the pick list.
                Collections.sort(availableCalendars, new Comparator<Calendar>() {
                    @Override
                    public int compare(Calendar calendar, Calendar calendar2) {
                        String calendarIdentifier1 = calendar.getProviderName() + calendar.getCalendarName() + calendar.getAccountName();
                        String calendarIdentifier2 = calendar2.getProviderName() + calendar2.getCalendarName() + calendar2.getAccountName();
                        return calendarIdentifier1.toLowerCase().compareTo(calendarIdentifier2.toLowerCase());
                    }
                });
            }
        }
        return availableCalendars;
    }

    /**
     * Fixed calendar id 1, used by getEventCursor only when no calendars are available and none
     * are configured.
     */
    public Long getDefaultCalendar() {
        return 1L;
    }

    public ArrayList<Date> getDaysWithEvents(CalendarSettings calendarSettings) {
        ArrayList<Date> daysWithEvents = new ArrayList<Date>();
        java.util.Calendar.getInstance().getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
        return daysWithEvents;
    }

    /**
     * Same READ_CALENDAR check as in getAvailableCalendars, but against the stored context.
     */
    private boolean hasPermission() {
        return PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR);
    }

    /**
     * Queries the provider's instances view, which expands recurring events into one row per
     * occurrence within the begin and end millis appended to the URI path. The caller owns the
     * returned cursor, which may be null. For all-day rows, both bounds are shifted by the default
     * zone's raw offset, which excludes daylight saving. In UTC+1 that is 3,600,000 ms later.
     */
    private Cursor getEventCursor(CalendarSettings calendarSettings, boolean allDay) {
        Uri.Builder builder = Uri.parse("content://com.android.calendar/instances/when").buildUpon();
        long startDateInMillis = calendarSettings.getStartDateInMillis() + (allDay ? TimeZone.getDefault().getRawOffset() : 0);
        long endDateInMillis = calendarSettings.getRelevantTimeframeInMillis() + (allDay ? TimeZone.getDefault().getRawOffset() : 0);
        String calendar_ids = calendarSettings.getCommaSeparatedCalendarIds();

        // An empty id list means no calendars were chosen, so the ids of all readable calendars
        // are joined, for example ids 3 and 7 give "3 , 7". If none exist the default id 1 is
        // used, so the in() clause is never left empty.
        if (calendar_ids.isEmpty()) {
            //No calendars selected, get all
            List<Calendar> calendars = getAvailableCalendars(context);
            if (calendars != null && calendars.size() > 0) {
                for (Calendar calendar : calendars) {
                    if (calendar_ids.isEmpty()) {
                        calendar_ids = String.valueOf(calendar.getCalendarId());
                    } else {
                        calendar_ids += " , " + calendar.getCalendarId();
                    }
                }
            } else {
                //No calendars found, last resort
                calendar_ids = String.valueOf(getDefaultCalendar());
            }
        }
        // The column order is relied on by toEvents, which reads by index: 0 title, 1 begin, 2
        // end, 3 allDay, 4 eventLocation, 5 event_id, 6 calendar_color, 7 hasAlarm, 8 eventColor,
        // 9 selfAttendeeStatus, 10 rrule, 11 description. Reordering this array breaks that
        // mapping.
        String[] projection = new String[]{"title", "begin", "end", "allDay", "eventLocation", "event_id", "calendar_color",
                "hasAlarm", "eventColor", "selfAttendeeStatus", "rrule", "description"};
        // Built by string concatenation, for example "calendar_id in(3 , 7) and
        // selfAttendeeStatus!= 2 AND (allDay=0)". The value 2 is CalendarContract's declined
        // attendee status, so declined invitations are excluded unless the setting asks for them.
        String where = "calendar_id" + " in(" + calendar_ids + ")";
        if (!calendarSettings.getShowDeclinedEvents()) {
            where += " and selfAttendeeStatus" + "!= " + 2;
        }
        where += " AND (allDay=" + (allDay ? 1 : 0) + ")";
        //All day events are queried from the start of the previous day
        ContentUris.appendId(builder, allDay
                ? Utility.getDateWithNoTimeElapsed(new Date(startDateInMillis - TimeUnit.DAYS.toMillis(1L))).getTime()
                : startDateInMillis);
        // The end bound is not moved back a day like the begin bound, so the all-day window is
        // widened only at its start.
        ContentUris.appendId(builder, endDateInMillis);
        return context.getContentResolver().query(builder.build(), projection, where, null,
                "startDay ASC,allDay DESC,startDay ASC, startMinute ASC");
    }

    /**
     * Timed instances are read first and all-day instances are appended afterwards. Each query
     * applies the event limit separately, so the combined list can exceed it until merge caps it.
     * A null cursor makes toEvents return a no-appointments item unless that is hidden.
     */
    private ArrayList<Event> getCalendarEventsFromDB(CalendarSettings calendarSettings) {
        //Get cursor
        Cursor cursor = getEventCursor(calendarSettings, false);
        ArrayList<Event> calendarEvents;
        try {
            calendarEvents = toEvents(calendarSettings, cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (calendarSettings.getShowAllDayEvents()) {
            Cursor allDaycursor = getEventCursor(calendarSettings, true);
            try {
                calendarEvents.addAll(toEvents(calendarSettings, allDaycursor));
            } finally {
                if (allDaycursor != null) {
                    allDaycursor.close();
                }
            }
        }
        return calendarEvents;
    }

    /**
     * Case-insensitive title match against every configured filter, returning true on the first
     * ExactMatch equality or Contains substring hit. For example, a Contains filter "lunch"
     * removes "Team Lunch". An empty filter list removes nothing.
     */
    private boolean filterEvent(String eventTitle, CalendarSettings calendarSettings) {
        for (EventFilter eventFilter : calendarSettings.getEventFilter()) {
            if (eventFilter.getFilterType() == EventFilter.FilterType.ExactMatch && eventTitle.toLowerCase().equals(eventFilter.getFilter().toLowerCase())) {
                return true;
            } else if (eventFilter.getFilterType() == EventFilter.FilterType.Contains && eventTitle.toLowerCase().contains(eventFilter.getFilter().toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts cursor rows into CalendarEvent objects in cursor order, applying the visibility,
     * filter, recurrence and splitting rules. Reading stops once the configured number of source
     * rows has been accepted.
     */
    private ArrayList<Event> toEvents(CalendarSettings calendarSettings, Cursor cursor) {
        //Result
        ArrayList<Event> calendarEvents = new ArrayList<Event>();
        CalendarSettingsGeneral.PresentationMode showWeeks = calendarSettings.getShowWeeks();

        long startDateInMillis = calendarSettings.getStartDateInMillis();
        long endDateInMillis = calendarSettings.getRelevantTimeframeInMillis();

        //if we got no cursor, just return empty event
        if (cursor == null) {
            //Empty event
            if (!calendarSettings.getHideNoEvents()) {
                long timeInMillis = calendarSettings.getStartDateInMillis();
                //No appointments event
                calendarEvents.add(AbstractEvent.createNoAppointmentsEvent(new Date(timeInMillis)));
            }
            return calendarEvents;
        }
        final int EVENT_TITLE_COLUMN = 0;
        final int EVENT_BEGIN_MILLIS_COLUMN = 1;
        final int EVENT_END_MILLIS_COLUMN = 2;
        final int EVENT_ALL_DAY_COLUMN = 3;

        //Now
        java.util.Calendar now = java.util.Calendar.getInstance();
        now.setTime(new Date());
        //Add grace period of five seconds
        long nowWithGracePeriod = new Date().getTime() + 5000L;

        //Start of the timeframe
        Date minTime = new Date(startDateInMillis);
        // Used to get rid of multiple appearances of the same recurring event (annual birthdays for example)
        List<Integer> recurringEvents = new ArrayList<Integer>();
        // True when the month calendar's selected day is today and week navigation is off;
        // together with isMonthCalendarInTodaysMonth it decides between CalendarEvent and
        // CalendarEventFromOtherMonth below.
        boolean isMonthCalendarInMonthViewTodaysEvents = false;
        if (calendarSettings.getWidgetSettings().getMonthCalendarSelectedDay() != null
                && Utility.datesAreOnSameDay(new Date(), calendarSettings.getWidgetSettings().getMonthCalendarSelectedDay())
                && !calendarSettings
                .getWidgetSettings().isWeekNavigation()) {
            isMonthCalendarInMonthViewTodaysEvents = true;
        }
        int maxNumberOfEvents = calendarSettings.getMaxNumberOfEvents();
        //Extract relevant information from cursor
        if (cursor.moveToFirst()) {
            boolean allDay;
            String title;
            long startDate;
            long endDate;
            int eventId = 0;
            int eventColor = 0;
            Boolean hasAlarm = null;
            String location;
            String description;
            int attendeeStatus;
            String rrule;
            // The cursor is advanced explicitly in every branch, and each continue is preceded by
            // moveToNext; a new skip path without it would re-read the same row forever.
            for (int numberOfAddedCalendarEvents = 0; !cursor.isAfterLast(); ) {
                // The allDay column is read as text: "0" means a timed event and any other value
                // means all-day.
                allDay = cursor.getString(EVENT_ALL_DAY_COLUMN).equals("0") ? false : true;
                if (calendarSettings.getShowAllDayEvents() || !allDay) {
                    startDate = cursor.getLong(EVENT_BEGIN_MILLIS_COLUMN);
                    Date beginDate = new Date(startDate);
                    endDate = cursor.getLong(EVENT_END_MILLIS_COLUMN);
                    Date endTime = new Date(endDate);
                    title = cursor.getString(EVENT_TITLE_COLUMN);
                    if (title == null)
                        title = "";
                    //Should we display the event?
                    boolean showEvent = true;
                    //If the end of this event is equal to the start, we also don't display it
                    if (calendarSettings.getStartDateInMillis() == endTime.getTime()) {
                        showEvent = false;
                    }
                    if (showEvent) {
                        location = cursor.getString(4);

                        eventId = cursor.getInt(5);
                        int calColor = cursor.getInt(6);
                        hasAlarm = cursor.getInt(7) == 1 ? true : false;
                        // The per-event color is stored as text and parsed to an int; without it
                        // the calendar's color is used, so each row gets its own color and none is
                        // carried over from the previous row.
                        if (cursor.getString(8) != null)
                            eventColor = Integer.valueOf(cursor.getString(8));
                        else
                            eventColor = calColor;

                        attendeeStatus = cursor.getInt(9);
                        rrule = cursor.getString(10);
                        description = cursor.getString(11);

                        CalendarEvent calendarEvent = null;

                        //Event ended before the start of the timeframe
                        boolean eventEndedBeforeStart = minTime.getTime() > endTime.getTime();
                        //Recurring event? Only add one instance
                        if (calendarSettings.getWidgetSettings().isShowOnlyNextOccurrence()
                                && !calendarSettings.getWidgetSettings().isNavigating()
                                && rrule != null && !rrule.isEmpty()) {
                            if (recurringEvents.contains(eventId)) {
                                cursor.moveToNext();
                                //Don't add the same recurring event twice
                                continue;
                            } else {
                                recurringEvents.add(eventId);
                            }
                        }

                        //If we should hide the event location, overwrite it
                        if (!calendarSettings.getWidgetSettings().isShowEventLocation()) {
                            location = "";
                        }

                        // The filter sees the raw title, before the attendee status prefix below
                        // is added, so a filter does not need to match a prefix such as
                        // "[INVITED]".
                        if (filterEvent(title, calendarSettings)) {
                            //This event should be filtered
                            cursor.moveToNext();
                            continue;
                        }

                        // The prefix is the localized status string in upper case inside brackets.
                        // If the invited string is "Invited", "Standup" becomes "[INVITED]
                        // Standup". Other statuses leave the title unchanged.
                        if (calendarSettings.isShowAttendeeStatus()) {
                            if (attendeeStatus == CalendarContract.Attendees.ATTENDEE_STATUS_INVITED) {
                                title = "[" + (context.getString(R.string.general_event_attendee_status_invited).toUpperCase()) + "] " + title;
                            } else if (attendeeStatus == CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED) {
                                title = "[" + (context.getString(R.string.general_event_attendee_status_declined).toUpperCase()) + "] " + title;
                            } else if (attendeeStatus == CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE) {
                                title = "[" + (context.getString(R.string.general_event_attendee_status_tentative).toUpperCase()) + "] " + title;
                            }
                        }

                        if (calendarSettings.getWidgetSettings().isMonthCalendarInTodaysMonth() || isMonthCalendarInMonthViewTodaysEvents) {
                            calendarEvent = new CalendarEvent(eventId, beginDate, endTime, title, location, allDay,
                                    eventColor, eventEndedBeforeStart, hasAlarm);
                        } else {
                            calendarEvent = new CalendarEventFromOtherMonth(eventId, beginDate, endTime, title, location, allDay,
                                    eventColor, false, hasAlarm);
                        }
                        if (description != null)
                            calendarEvent.setDescription(description);
                        calendarEvent.setAttendeeStatus(attendeeStatus);

                        // For all-day rows the stored UTC time is shifted to local time. In month
                        // view for today's month, a row whose adjustment fails is dropped rather
                        // than shown on a wrong day, and an all-day event already over by the
                        // grace-adjusted now is also dropped.
                        if (allDay) {
                            //Besides milliseconds in UTC, all day events also contain the timezone shift, so we need to remove that part
                            if (!Utility.adjustTimeFromAllDayEventDependentOnTimezone(calendarEvent, minTime)
                                    && calendarSettings.getWidgetSettings().isMonthCalendarInTodaysMonth()) {
                                // in month preview. Do not show event at the wrong day
                                cursor.moveToNext();
                                continue;
                            }
                            //Only include event if it lies in the future or now
                            if (Utility.omitEventDueToCurrentTime(calendarSettings, calendarEvent, nowWithGracePeriod)) {
                                cursor.moveToNext();
                                continue;
                            }
                        }
                        // Counts accepted source rows, not displayed parts; one row split into
                        // several days still counts once toward the event limit.
                        numberOfAddedCalendarEvents++;

                        //Move the begin of events that ended before the timeframe by one second
                        if (eventEndedBeforeStart) {
                            java.util.Calendar calendar = java.util.Calendar.getInstance();
                            calendar.setTime(calendarEvent.getBegin());
                            calendar.add(java.util.Calendar.SECOND, 1);
                            calendarEvent.setBegin(calendar.getTime());
                        }

                        //Get events spanning multiple days or weeks
                        CalendarEvent[] moreEvents;

                        // Day splitting applies to every presentation mode whose name contains the
                        // name of DAYS, as well as whenever a single day is selected, whatever the
                        // mode.
                        if (showWeeks.toString().contains(CalendarSettingsGeneral.PresentationMode.DAYS.toString()) || calendarSettings.getWidgetSettings().hasSelectedDay()) {
                            //Day mode, split events into multiple days
                            moreEvents = null;
                            if (calendarSettings.getSplitMultiDayEvents()) {
                                moreEvents = Utility.splitEventInMultipleEvents(calendarEvent,
                                        calendarSettings.isHidePastDaysOfSplittedMultiDayEvents(), calendarSettings.getHideMultiDayEventCount());
                            }
                            if (moreEvents != null && moreEvents.length > 0) {
                                for (CalendarEvent newCalendarEvent : moreEvents) {
                                    // A part is kept only if it begins before the timeframe end
                                    // and is not over according to the grace-adjusted now.
                                    if (newCalendarEvent.getBegin().getTime() < endDateInMillis
                                            && !Utility.omitEventDueToCurrentTime(calendarSettings, newCalendarEvent, nowWithGracePeriod)) {
                                        //Only add day of an event that is within our timeframe
                                        calendarEvents.add(newCalendarEvent);
                                    }
                                    if (numberOfAddedCalendarEvents == maxNumberOfEvents) {
                                        break;
                                    }
                                }
                                //The parts replace the original event
                                calendarEvent = null;
                            }
                        } else if (showWeeks == CalendarSettingsGeneral.PresentationMode.WEEKS) {
                            //Week mode, split events into multiple weeks
                            moreEvents = null;
                            if (calendarSettings.getSplitMultiDayEvents()) {
                                // In week mode, an event is split only when it spans more than one
                                // week relative to the configured first weekday; shorter events
                                // stay whole.
                                int eventDurationInWeeks = Utility.getEventDurationInWeeks(calendarEvent.getBegin(), calendarEvent.getEnd(), calendarSettings.getFirstDayOfWeek());
                                if (eventDurationInWeeks > 1) {
                                    moreEvents = Utility.splitEventInMultipleEventsForWeek(calendarSettings, calendarEvent, eventDurationInWeeks, calendarSettings.getHideMultiDayEventCount());
                                }
                            }
                            if (moreEvents != null && moreEvents.length > 0) {
                                for (Event moreEvent : moreEvents) {
                                    //Add all other parts of this event
                                    calendarEvents.add(moreEvent);
                                    if (numberOfAddedCalendarEvents == maxNumberOfEvents) {
                                        //Break out of outer loop too
                                        break;
                                    }
                                }
                                //The parts replace the original event
                                calendarEvent = null;
                            }
                        }
                        // Only unsplit events reach this point, so only they get the multi-day
                        // flag here; split parts come from the Utility split methods.
                        if (calendarEvent != null) {
                            calendarEvents.add(calendarEvent);
                            calendarEvent.setAdditionalInfo(Event.AdditionalInfo.IS_MULTIDAY_EVENT, Utility.isMultiDayEvent(calendarEvent));
                        }
                        if (numberOfAddedCalendarEvents == maxNumberOfEvents) {
                            //Don't add more than x events
                            break;
                        }
                        cursor.moveToNext();
                    } else {
                        cursor.moveToNext();
                    }
                } else {
                    cursor.moveToNext();
                }
            }
        }
        // The cursor is closed here as well as in the callers' finally blocks.
        cursor.close();
        return calendarEvents;
    }

    public Event[] getEvents(CalendarSettings settings) {
        // Entry point without the promotion item.
        return getEvents(settings, false);
    }

    public Event[] getEvents(CalendarSettings calendarSettings, boolean enableOffer) {
        // Without calendar permission, a real widget gets an empty array rather than a
        // no-appointments item; preview widgets continue because they use mock data.
        if (!hasPermission() && !Utility.isPreviewWidget(calendarSettings.getAppWidgetId()))
            return new CalendarEvent[0];

        //Storage for all events
        List<Event> allEvents;
        //Show week mode
        CalendarSettingsGeneral.PresentationMode showWeeks = calendarSettings.getShowWeeks();
        //week divider events
        ArrayList<Event> weekDividers = new ArrayList<>();
        //Week view counts empty dayPlaceholder events as week events
        ArrayList<Event> emptyDayPlaceholders = new ArrayList<>();
        if (calendarSettings.getShowWeekEvents() && (!calendarSettings.getWidgetSettings().hasSelectedDay() || calendarSettings.getWidgetSettings().isWeekNavigation())) {
            // Produces timeframe days divided by 7, plus 2, dividers from the start date. With 30
            // days that is 30/7 = 4 by integer division, plus 2, which is 6 dividers. Surplus
            // dividers are pruned later by merge and removeTrailingWeekEvents.
            weekDividers = Utility.getWeekDividerEvents(calendarSettings.getFirstDayOfWeek(), (calendarSettings.getRelevantTimeframeInDays() / 7) + 2, new Date(calendarSettings.getStartDateInMillis()));
        }
        //Get empty events for days without events in agenda view
        if (calendarSettings.getShowAgendaDaysWithoutEvents() && (showWeeks == CalendarSettingsGeneral.PresentationMode.DAYS
                || showWeeks == CalendarSettingsGeneral.PresentationMode.DAYS_SINGLE_LINE
                || showWeeks == CalendarSettingsGeneral.PresentationMode.INLINE_AGENDA_SINGLE_LINE
                || showWeeks == CalendarSettingsGeneral.PresentationMode.INLINE_AGENDA)) {
            emptyDayPlaceholders = Utility.getEmptyAgendaDayPlaceholderEvents(context, calendarSettings);
        }
        /**
         * Storage for calendar events
         */
        List<Event> calendarEvents;
        //Preview generation
        if (Utility.isPreviewWidget(calendarSettings.getAppWidgetId())) {
            //Mock data for previews
            calendarEvents = AppConfigurationProvider.get().getPreviewEvents(context, calendarSettings.getAppWidgetId());
            //Update multiday status
            for (Event event : calendarEvents) {
                event.setAdditionalInfo(Event.AdditionalInfo.IS_MULTIDAY_EVENT, Utility.isMultiDayEvent(event));
            }
        } else {
            //Normal app execution
            calendarEvents = getCalendarEventsFromDB(calendarSettings);
            if (calendarSettings.isContactEventsEnabled()) {
                // Contacts and then tasks are inserted at the front, so tasks precede contacts,
                // which precede provider events. Collections.sort is stable, so items that
                // CalendarSort ranks as equal keep this order.
                calendarEvents.addAll(0, ContactEventsAccessor.getInstance(context).getEvents(calendarSettings));
            }
            if (calendarSettings.isTasksEnabled()) {
                Set<String> taskLists = calendarSettings.getWidgetSettings().getTasksLists();
                calendarEvents.addAll(0, new TaskAccessor(context).getEvents(calendarSettings, taskLists));
            }
        }
        // With no events and no agenda days to fill, the method returns early. The result is an
        // empty array when the no-events item is hidden, otherwise a single no-appointments item.
        if (calendarEvents.size() == 0 && (!calendarSettings.getWidgetSettings().isAgendaDisplayMode() || !calendarSettings.getWidgetSettings().isShowAgendaDaysWithoutEvents())) {
            //Empty event
            if (calendarSettings.getHideNoEvents()) {
                return new CalendarEvent[0];
            } else {
                //No appointments event
                return new Event[]{AbstractEvent.createNoAppointmentsEvent(new Date(calendarSettings.getStartDateInMillis()))};
            }
        }
        // allEvents is the same list object as calendarEvents, so the additions below also change
        // calendarEvents.
        allEvents = calendarEvents;
        //Add week separator events
        allEvents.addAll(weekDividers);
        allEvents.addAll(emptyDayPlaceholders);
        //Add day divider events for inline agenda
        if (showWeeks == CalendarSettingsGeneral.PresentationMode.INLINE_AGENDA || showWeeks == CalendarSettingsGeneral.PresentationMode.INLINE_AGENDA_SINGLE_LINE) {
            allEvents.addAll(Utility.getDayDividerEvents(calendarSettings));
        }
        //Sort allEvents before merge!

        Collections.sort(allEvents, new CalendarSort(calendarSettings.getWidgetSettings().isNavigating()));
        //Remove redundant entries, limit events
        allEvents = merge(allEvents, calendarSettings);
        //Add promotion event?
        if (enableOffer && !Utility.isPreviewWidget(calendarSettings.getAppWidgetId())) {
            // Called after merge, so anything it adds is outside merge's limit and pruning.
            Utility.createPromotionEvent(context, calendarSettings.getAppWidgetId(), allEvents);
        }
        //Get rid of trailing weeks
        removeTrailingWeekEvents(allEvents);
        if (allEvents.size() == 0) {
            //Empty event
            if (calendarSettings.getHideNoEvents()) {
                return new CalendarEvent[0];
            } else {
                //No appointments event
                return new Event[]{AbstractEvent.createNoAppointmentsEvent(new Date(calendarSettings.getStartDateInMillis()))};
            }
        }
        //Provide a placeholder if the last event is neither later nor tomorrow
        if (allEvents.size() > 0 && !allEvents.get(allEvents.size() - 1).when().later() && !allEvents.get(allEvents.size() - 1).when().tomorrow()) {
            allEvents.add(new SecondItemPlaceholderEvent(allEvents.get(allEvents.size() - 1)));
        }
        Changelog changelog = new Changelog(context);
        if (!changelog.hasChangelogBeenSeen() && !Utility.isPreviewWidget(calendarSettings.getAppWidgetId())) {
            // The changelog item goes first, ahead of all events, until the changelog has been
            // seen; preview widgets never show it.
            allEvents.add(0, new ChangelogEvent());
        }
        //Transform events on user request
        if (calendarSettings.getWidgetSettings().hasEventTransformer()) {
            // Every transformer is applied to every item in list order, including dividers,
            // placeholders and the changelog item.
            for (Event event : allEvents) {
                for (EventTransformer et : calendarSettings.getWidgetSettings().getsEventTransformer()) {
                    event.apply(et);
                }
            }
        }
        if (calendarSettings.getWidgetSettings().isDetectDuplicateEvents()) {
            removeDuplicates(allEvents);
        }
        // The array is sized here because nothing below changes the list length, so toArray fills
        // this exact array.
        int length = allEvents.size();
        Event[] results = new Event[length];
        if (calendarSettings.getWidgetSettings().isInlineAgendaDisplayMode() || calendarSettings.getWidgetSettings().isInlineAgendaSingleLineDisplayMode()) {
            setSameDayInformationForInlineAgenda(calendarSettings, allEvents);
        } else {
            setSameDayInformation(calendarSettings, allEvents);
        }
        //Obfuscate non day caption event in free version
        if (!calendarSettings.getWidgetSettings().isProVersion() && calendarSettings.getWidgetSettings().isNavigating() && Utility.isInstalledSince(context, calendarSettings.getWidgetSettings(), Constants.TEST_PHASE_IN_DAYS)) {
            obfuscateEventTitle(allEvents, calendarSettings);
        }

        results = allEvents.toArray(results);
        return results;
    }

    /**
     * Collapses repeated events that are directly adjacent in the sorted list. Each event not yet
     * marked, other than a task, is compared with the following items. The scan continues while
     * they are duplicates or, for a contact event, while they are all-day events on the same day.
     * Duplicates other than tasks are flagged and queued for removal, and the first event counts
     * them.
     */
    private void removeDuplicates(List<Event> events) {
        List<Integer> deleteIndexes = new ArrayList<>();
        boolean isDuplicateEvent = false;
        int numberOfDuplicateEvent = 0;
        int i = 0;

        // Stops at the second-to-last index, so the last item is never used as the reference
        // event.
        while (i < (events.size() - 1)) {
            Event event1 = events.get(i);

            if (!(event1 instanceof TaskEvent) && !(Boolean) event1.getAdditionalInfo(Event.AdditionalInfo.REMOVE_DUE_TO_DUPLICATE, false)) {
                int j = (i + 1);
                if (j >= events.size()) {
                    break;
                }
                Event event2 = events.get(j);
                boolean isContactEvent1 = event1 instanceof ContactsEvent;
                boolean isBirthdayEvent1 = isContactEvent1 && event2.isAllDay() && Utility.eventsAreOnSameDay(event1, event2);

                isDuplicateEvent = isDuplicate(event1, event2);

                // A non-contact event stops at the first non-duplicate, so only runs of adjacent
                // duplicates collapse. A contact event scans past same-day all-day items so that a
                // matching birthday entry further down is also caught.
                while (isDuplicateEvent || isBirthdayEvent1 == true) {
                    if (isDuplicateEvent && !(event2 instanceof TaskEvent)) {
                        event2.setAdditionalInfo(Event.AdditionalInfo.REMOVE_DUE_TO_DUPLICATE, true);
                        deleteIndexes.add(j);
                        numberOfDuplicateEvent = (Integer) event1.getAdditionalInfo(Event.AdditionalInfo.NUMBER_OF_DUPLICATES, 0);
                        numberOfDuplicateEvent++;
                        event1.setAdditionalInfo(Event.AdditionalInfo.NUMBER_OF_DUPLICATES, numberOfDuplicateEvent);
                    }
                    j++;

                    if (j < events.size()) {
                        event2 = events.get(j);
                        isBirthdayEvent1 = isContactEvent1 && event2.isAllDay() && Utility.eventsAreOnSameDay(event1, event2);
                        isDuplicateEvent = isDuplicate(event1, event2);
                    } else {
                        break;
                    }
                }
                //mark all duplicate event
                if (!isContactEvent1 && (Integer) event1.getAdditionalInfo(Event.AdditionalInfo.NUMBER_OF_DUPLICATES, 0) >= 1) {
                    String title = event1.getTitle();
                    title = title + "'";
                    event1.setTitle(title);
                }
            }

            i = i + 1;
        }
        // Indexes are removed from highest to lowest so that each removal leaves the positions of
        // the indexes still to be removed unchanged.
        Collections.sort(deleteIndexes);
        for (int index = (deleteIndexes.size() - 1); index >= 0; index--) {
            events.remove(deleteIndexes.get(index).intValue());
        }
    }

    /**
     * Two events are duplicates when their titles, begin millis and end millis are all equal;
     * contact events compare their title without the age, so the same birthday with different age
     * texts still matches.
     */
    private static boolean isDuplicate(Event event1, Event event2) {
        String title1 = event1 instanceof ContactsEvent ? ((ContactsEvent) event1).getTitleWithoutAge() : event1.getTitle();
        String title2 = event2 instanceof ContactsEvent ? ((ContactsEvent) event2).getTitleWithoutAge() : event2.getTitle();
        return title1.equals(title2) && event1.getBegin().getTime() == event2.getBegin().getTime() && event1.getEnd().getTime() == event2.getEnd().getTime();
    }

    /**
     * Obfuscates title of all but the first 5 event titles as this is a free version
     */
    private void obfuscateEventTitle(List<Event> events, CalendarSettings calendarSettings) {
        int eventCount = 0;
        for (Event event : events) {
            if (event instanceof CalendarEvent) {
                if (event.getEventId() != Constants.PROMOTION_EVENT_ID) {
                    if (eventCount < 5) {
                        eventCount++;
                        continue;
                    } else {
                        event.setTitle("⚿ " + context.getString(R.string.preference_pro_version_only_summary) + " ⚿");
                        event.setEventId(Constants.PROMOTION_EVENT_ID);
                    }
                }
            }
        }
    }

    /**
     * In inline agenda modes, a CalendarEvent is flagged as same-day when the item directly before
     * it is also a CalendarEvent. Any other item, such as a day divider, resets the flag, so the
     * first event after each divider gets false.
     */
    private void setSameDayInformationForInlineAgenda(CalendarSettings calendarSettings, List<Event> events) {
        if (calendarSettings.getWidgetSettings().isInlineAgendaDisplayMode() || calendarSettings.getWidgetSettings().isInlineAgendaSingleLineDisplayMode()) {
            boolean previousEvent = false;
            for (int i = 0; i < events.size(); i++) {
                Event event = events.get(i);
                if (event instanceof CalendarEvent) {
                    event.setAdditionalInfo(Event.AdditionalInfo.PREVIOUS_EVENT_IS_ON_SAME_DAY, previousEvent);
                    previousEvent = true;
                } else
                    previousEvent = false;
            }
        }
    }

    /**
     * Sets the same-day flag for every item by comparing its sort begin with the previous item's.
     * When multi-day events are not split and the previous item is today, both only need to begin
     * by the end of today. For example, 09:00 and 15:00 today give true. Otherwise both must fall
     * on the same calendar day.
     */
    private void setSameDayInformation(CalendarSettings calendarSettings, List<Event> events) {
        WidgetInstanceSettings widgetSettings = calendarSettings.getWidgetSettings();
        // End of today, used as the cut-off for the today rule.
        long endOfCurrentDay = Utility.getTodayDateWithLastPossibleTime().getTime();
        //No event
        Boolean previousEvent = false;
        for (int i = 0; i < events.size(); i++) {
            Event event = events.get(i);
            //Initialize flag with false
            event.setAdditionalInfo(Event.AdditionalInfo.PREVIOUS_EVENT_IS_ON_SAME_DAY, previousEvent);
            if (i > 0) {
                //If the previous event is today, both only have to begin before the end of the current day
                if (!widgetSettings.isSplitMultiDayEvents()) {
                    if (Utility.eventIsToday(events.get(i - 1).when())) {
                        if (event != null && events.get(i - 1) != null) {
                            boolean sameDay = event.getBeginForSort().getTime() <= endOfCurrentDay
                                    && events.get(i - 1).getBeginForSort().getTime() <= endOfCurrentDay;
                            event.setAdditionalInfo(Event.AdditionalInfo.PREVIOUS_EVENT_IS_ON_SAME_DAY, sameDay);
                        }
                        // Skips the first-element handling, which only applies at index 0 and so
                        // is never needed here.
                        continue;
                    }
                }

                if (event != null && events.get(i - 1) != null) {
                    boolean sameDay = Utility.datesAreOnSameDay(event.getBeginForSort(),
                            events.get(i - 1).getBeginForSort());
                    event.setAdditionalInfo(Event.AdditionalInfo.PREVIOUS_EVENT_IS_ON_SAME_DAY, sameDay);
                }
            }
            // The first item is marked as first element only when it is a CalendarEvent; a leading
            // changelog or divider item leaves no item with this flag.
            if (i == 0 && event instanceof CalendarEvent) {
                event.setAdditionalInfo(Event.AdditionalInfo.PREVIOUS_EVENT_IS_ON_SAME_DAY, previousEvent);
                event.setAdditionalInfo(Event.AdditionalInfo.IS_FIRST_ELEMENT, true);
            }
        }
    }

    /**
     * Repeated because merge can leave a divider last after it stops at the event limit.
     */
    private void removeTrailingWeekEvents(List<Event> allEvents) {
        while (allEvents.size() > 0 && allEvents.get(allEvents.size() - 1) instanceof WeekDividerEvent) {
            allEvents.remove(allEvents.size() - 1);
        }
    }


}
