/*
 * Builds the ordered list of items an agenda widget shows. It reads calendar instances from the
 * Android calendar provider, can add contact events and tasks, and adds week dividers, empty-day
 * placeholders and, in the inline agenda modes, day dividers. getEvents drives the flow: it checks
 * the calendar permission, gathers items (or preview items for a preview widget), sorts them with
 * a type-aware comparator and filters them through merge, then adds a trailing placeholder,
 * same-day flags and possibly replaced titles. Provider access goes through
 * getCalendarEventsFromDB, which runs getEventCursor once for timed and once for all-day instances
 * and converts each cursor with toEvents. The only shared state is the Context, and merge is
 * static, working on the list and settings passed in.
 */
package de.welnenor.android.agenda;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.content.ContextCompat;

import de.welnenor.android.agenda.Events.AbstractEvent;
import de.welnenor.android.agenda.Events.CalendarEvent;
import de.welnenor.android.agenda.Events.CalendarEventFromOtherMonth;
import de.welnenor.android.agenda.Events.ContactsEvent;
import de.welnenor.android.agenda.Events.DayCaptionEvent;
import de.welnenor.android.agenda.Events.EmptyDayPlaceholderEvent;
import de.welnenor.android.agenda.Events.Event;
import de.welnenor.android.agenda.Events.SecondItemPlaceholderEvent;
import de.welnenor.android.agenda.Events.TaskEvent;
import de.welnenor.android.agenda.Events.WeekDividerEvent;
import de.welnenor.android.agenda.Settings.CalendarSettings;
import de.welnenor.android.agenda.Settings.CalendarSettingsGeneral.PresentationMode;
import de.welnenor.android.agenda.Tasks.TaskAccessor;
import de.welnenor.android.agenda.WidgetSettings.LayoutProperties.Contacts.ContactEventsAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class CalendarAccessor {
    /**
     * Every instance method reaches the content resolver, string resources and permission checks
     * through this context.
     */
    Context context;

    public CalendarAccessor(Context context) {
        this.context = context;
    }

    /**
     * Only the calendar read permission is checked here. getEvents returns an empty array early
     * when it is missing, except for preview widgets, which take their items from
     * loadPreviewEvents instead of the provider.
     */
    private boolean hasPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runs one query over the instances table for either timed or all-day instances, from the
     * settings' start date to the end of the relevant timeframe. The returned cursor may be null
     * and must be closed by the caller, which toEvents does.
     */
    private Cursor getEventCursor(CalendarSettings settings, boolean allDay){
        Uri.Builder builder = Uri.parse("content://com.android.calendar/instances/when").buildUpon();
        // All-day instances are stored with UTC day boundaries, so their window is shifted by the
        // zone offset in effect at the start date. At UTC+1 the offset is 3,600,000 ms, and a window starting at local
        // midnight becomes UTC midnight of the same date.
        long offset = allDay ? TimeZone.getDefault().getOffset(settings.getStartDateInMillis()) : 0;
        long startTime = settings.getStartDateInMillis() + offset;
        long endTime = settings.getRelevantTimeframeInMillis() + offset;

        // With no calendars chosen, every available calendar is joined into text such as "3 , 7 ,
        // 12". When none is available, including when the permission is missing
        // (getAvailableCalendars then returns an empty list), the single id from
        // getDefaultCalendar is used, so the IN clause is never empty.
        String calendarIds = settings.getCommaSeparatedCalendarIds();
        if (calendarIds.isEmpty()) {
            List<Calendar> calendars = getAvailableCalendars(this.context);
            if (calendars != null && calendars.size() > 0) {
                for (Calendar calendar : calendars) {
                    if (calendarIds.isEmpty()) {
                        calendarIds = String.valueOf(calendar.getCalendarId());
                    } else {
                        calendarIds += " , " + calendar.getCalendarId();
                    }
                }
            } else {
                calendarIds = String.valueOf(getDefaultCalendar());
            }
        }

        // toEvents reads these columns by position, 0 for title up to 9 for attendee status, so
        // adding or reordering entries here must be mirrored there.
        String[] projection = new String[]{CalendarContract.Instances.TITLE
                , CalendarContract.Instances.BEGIN
                , CalendarContract.Instances.END
                , CalendarContract.Instances.ALL_DAY
                , CalendarContract.Instances.EVENT_LOCATION
                , CalendarContract.Instances.EVENT_ID
                , CalendarContract.Instances.CALENDAR_COLOR
                // Expected order: title, begin, end, allday, event location, eventid, calendarcolor
                , CalendarContract.Instances.HAS_ALARM
                , CalendarContract.Events.EVENT_COLOR
                , CalendarContract.Instances.SELF_ATTENDEE_STATUS
        };

        // Example: ids "3 , 7", declined events hidden, timed query, giving "calendar_id in(3 , 7)
        // and selfAttendeeStatus!= <declined constant> AND (allDay=0)". The allDay clause keeps
        // the two queries of getCalendarEventsFromDB from returning the same instance.
        String selection = "calendar_id in(" + calendarIds + ")";
        if (!settings.getShowDeclinedEvents()) {
            selection += " and selfAttendeeStatus!= "+ CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED;
        }
        selection += " AND (allDay="+ (allDay ? 1 : 0) +")";

        // The instances/when URI takes the window as two trailing path segments in epoch
        // milliseconds, start first, then end.
        ContentUris.appendId(builder, startTime);
        ContentUris.appendId(builder, endTime);

        ContentResolver cr = context.getContentResolver();
        // Rows are sorted by start day, then all-day first, then start minute. getEvents re-sorts
        // everything, but this order still decides which rows toEvents reaches before its
        // maxNumberOfEvents cap stops reading.
        @SuppressLint("MissingPermission") Cursor cursor = cr.query(builder.build(),
                projection,
                selection,
                null,
                CalendarContract.Instances.START_DAY + " ASC,allDay DESC," + CalendarContract.Instances.START_DAY + " ASC, "+ CalendarContract.Instances.START_MINUTE + " ASC");

        return cursor;
    }

    /**
     * Returns true when the child's parent id equals the other task's own id (direct parent), or
     * when both carry the same non-null parent id (siblings). Example: child parent "A" and other
     * id "A" gives true. Child parent "A" and other parent "A" also gives true. A child with a
     * null parent always gives false.
     */
    private static boolean isChildTask(TaskEvent potentialChild, TaskEvent potentialParent) {
        String taskParent = potentialChild.getParentTaskId();
        String otherParent = potentialParent.getParentTaskId();

        if ((taskParent != null) && (potentialParent.getTaskId() != null)) {
            if (taskParent.equals(potentialParent.getTaskId())) {
                return true;
            }
        }

        if ((taskParent != null) && (otherParent != null)) {
            return taskParent.equals(otherParent);
        }
        return false;
    }

    /**
     * Timed instances come first and all-day ones are appended only when enabled. Each toEvents
     * call applies the maxNumberOfEvents cap to its own query, not to the combined list, so merge
     * and getEvents' sort handle the final count and order.
     */
    private ArrayList<Event> getCalendarEventsFromDB(CalendarSettings settings) {
        Cursor cursor= getEventCursor(settings,false);
        ArrayList<Event> events = toEvents(settings, cursor);
        if(settings.getShowAllDayEvents()){
            cursor = getEventCursor(settings,true);
            events.addAll(toEvents(settings, cursor));
        }
        return events;
    }

    /**
     * Filters the sorted event list: drops unneeded dividers, captions and placeholders as well as
     * events that ended before the start date, and stops after the maximum number of calendar events.
     * Each week divider gets the number of calendar events of its week as title.
     */
    public static ArrayList<Event> merge(ArrayList<Event> events, CalendarSettings settings) {
        // Holds the maximum event count from the settings. The loop stops once that many
        // CalendarEvents have been kept.
        int numberOfMonthsToShow = settings.getMaxNumberOfEvents();

        // eventCount counts the CalendarEvents kept since the last kept divider and becomes that
        // divider's title. calendarEventCount counts every kept CalendarEvent for the cap.
        int eventCount = 0;
        int calendarEventCount = 0;
        // Output list. The input list is also changed: trailing dividers are removed from it, and
        // task levels and divider titles are set on its items.
        ArrayList<Event> new_events = new ArrayList<>();

        // Remove WeekDividerEvent if it´s at the end of the list
        while (events.size() > 0 && events.get(events.size()-1) instanceof WeekDividerEvent){
            events.remove(events.size()-1);
        }

        int listSize = events.size();

        boolean lastElementWasWeekDivider = false;
        WeekDividerEvent weekDividerEvent = null;
        boolean isTaskinTaskGroup =  false;
        // Items are visited in sort order and dropped with continue. Example for titles: [divider
        // W1, A, B, divider W2, C] gives W1 the title "2" when W2 is reached, and W2 the title "1"
        // after the loop.
        for(int i = 0; i< listSize; i++){
            // A subtask keeps its level only if it follows its parent, a sibling or another subtask
            if(events.get(i) instanceof TaskEvent){
                TaskEvent taskEvent = (TaskEvent)(events.get(i));
                // Example: P (level 0), S1 (level 1, parent P), S2 (level 1, parent P). S1 keeps
                // its level as P's child, and S2 keeps it because the group flag is already set. A
                // level-1 task right after an unrelated calendar event is flattened to level 0.
                // The flag follows input order, including items dropped later.
                if(taskEvent.getLevel()>0){ // we have subtasks
                    boolean isSubTask = false;
                    Event potentialMasterTask = i > 0 ? events.get(i - 1) : null;
                    if (potentialMasterTask instanceof TaskEvent)
                        isSubTask = isChildTask(taskEvent, (TaskEvent) potentialMasterTask);
                    if(!isTaskinTaskGroup && !isSubTask)
                        taskEvent.setLevel(0);

                    isTaskinTaskGroup = true;
                } else
                    isTaskinTaskGroup = false;
            } else
                isTaskinTaskGroup = false;
            if(events.get(i) instanceof WeekDividerEvent){
                // The eventCount > 0 guard leaves the previous divider's title untouched when its
                // week kept no CalendarEvents.
                if (eventCount > 0 && weekDividerEvent!=null){
                    // Set eventcount of the previous week as its divider's title
                    weekDividerEvent.setTitle(String.valueOf(eventCount));
                }
                weekDividerEvent = (WeekDividerEvent)events.get(i);
            }

            // Show empty TodayEvent placeholder if no event exists
            if(events.get(i) instanceof EmptyDayPlaceholderEvent){
                if ((i+1)<listSize && (events.get(i+1) instanceof CalendarEvent)
                        && (Utility.datesAreOnSameDay(events.get(i).getBegin(), events.get(i + 1).getBegin())
                            || events.get(i).getBegin().getTime() > events.get(i + 1).getBegin().getTime())
                ) {
                    // Next element is a CalendarEvent on the same day or earlier
                    // -> no DayPlaceholder neccessary
                    continue;
                }
                // Example for the second case: a placeholder for today beginning at 01:00 after a
                // CalendarEvent that runs until 02:00 is dropped even though that event began the
                // day before.
                if(i>0 && (events.get(i-1) instanceof CalendarEvent)
                        && (Utility.datesAreOnSameDay(events.get(i).getBegin(), events.get(i - 1).getBegin())
                                ||
                                (Utility.datesAreOnSameDay(events.get(i).getBegin(), new Date()) && events.get(i).getBegin().getTime() < events.get(i - 1).getEnd().getTime())
                        )
                ) {
                    // Last element is a CalendarEvent on the same day or
                    // the placeholder is today and begins before the previous event ends
                    // -> no DayPlaceholder neccessary
                    continue;
                }

            }

            // Remove DayCaptionEvent if it´s the last event
            // or not followed by a CalendarEvent or an EmptyDayPlaceholderEvent
            if(events.get(i) instanceof DayCaptionEvent) {
                // Both checks look at the next item of the input, before any filtering, not at the
                // next item that is kept.
                if (i == listSize - 1)
                    continue;
                if ((i +1 < listSize) && !(events.get(i + 1) instanceof CalendarEvent) && !(events.get(i + 1) instanceof EmptyDayPlaceholderEvent))
                    continue;
            }


            // Remove WeekDividerEvent if it´s directly followed by another WeekDividerEvent
            if (lastElementWasWeekDivider && events.get(i) instanceof WeekDividerEvent){
                new_events.remove(new_events.size()-1);

                new_events.add(events.get(i));
                eventCount = 0;
            } else {
                // Drops items that ended before the start date. Captions and tasks are kept
                // whatever their end. Example: start date today 00:00 and an event ending
                // yesterday 23:00 means the event is skipped.
                if(events.get(i).getEnd().getTime() < settings.getStartDateInMillis()
                        && !(events.get(i) instanceof DayCaptionEvent)
                        && !(events.get(i) instanceof TaskEvent)
                    )
                    continue;


                new_events.add(events.get(i));
                if(events.get(i) instanceof WeekDividerEvent) {
                    eventCount = 0;
                } else if (events.get(i) instanceof CalendarEvent) // Only Calendar Events
                    eventCount++;

                if (events.get(i) instanceof CalendarEvent){

                    // Increments first, then compares. With a cap of 5 the fifth kept
                    // CalendarEvent is added and the loop stops. With a cap of 0 or less the first
                    // one is kept and the loop stops at once.
                    if (++calendarEventCount >= numberOfMonthsToShow)
                        break;
                }
            }
            lastElementWasWeekDivider = events.get(i) instanceof WeekDividerEvent;
        }
        // The last divider visited gets its count here even when it is zero, because no later
        // divider would set it.
        if (weekDividerEvent != null) {
            weekDividerEvent.setTitle(String.valueOf(eventCount));
        }
        return new_events;
    }

    /**
     * Sets PREVIOUS_EVENT_IS_ON_SAME_DAY on every item, and IS_FIRST_ELEMENT only when the list
     * starts with a CalendarEvent. previousEvenHasSameBeginTime is never reassigned, so each item
     * starts at false and the first item keeps false.
     */
    private void setSameDayInformation(CalendarSettings settings, ArrayList<Event> events) {
        WidgetInstanceSettings widgetSettings = settings.getWidgetSettings();
        Boolean previousEvenHasSameBeginTime = false;
        Date nowDate = Utility.getTodayDateWithLastPossibleTime();
        Long nowTime = nowDate.getTime();
        for (int i = 0; i < events.size(); i++) {
            Event currentEvent = (Event) events.get(i);
            currentEvent.setAdditionalInfo(Event.AdditionalInfo.PREVIOUS_EVENT_IS_ON_SAME_DAY, previousEvenHasSameBeginTime);

            if (i > 0) {
                // In this case both sort begins must lie at or before nowTime, which comes from
                // Utility.getTodayDateWithLastPossibleTime rather than the current clock.
                if (!widgetSettings.splitMultiDayEvents && Utility.eventIsToday(events.get(i - 1).when())) {
                    // Previous event is today: both count as same day if they begin by the end of today
                    if ((currentEvent != null
                            && events.get(i - 1) != null)) {
                        boolean singleEventIsTodayLongerTime = currentEvent.getBeginForSort().getTime() <= nowTime
                                && events.get(i - 1).getBeginForSort().getTime() <= nowTime;

                        currentEvent.setAdditionalInfo(Event.AdditionalInfo.PREVIOUS_EVENT_IS_ON_SAME_DAY, singleEventIsTodayLongerTime);
                    }
                } else if ((currentEvent != null
                        && events.get(i - 1) != null)) {
                    // Otherwise this is a plain calendar-day comparison of the two sort begins.
                    // Example: 23:30 and 00:10 the next day give false.
                    boolean singleEventIsLongerTime = Utility.datesAreOnSameDay(currentEvent.getBeginForSort(), events.get(i - 1).getBeginForSort());
                    currentEvent.setAdditionalInfo(Event.AdditionalInfo.PREVIOUS_EVENT_IS_ON_SAME_DAY, singleEventIsLongerTime);
                }
            }

            if (i == 0) {
                // Init
                if (currentEvent instanceof CalendarEvent) {
                    currentEvent.setAdditionalInfo(Event.AdditionalInfo.PREVIOUS_EVENT_IS_ON_SAME_DAY, previousEvenHasSameBeginTime);
                    currentEvent.setAdditionalInfo(Event.AdditionalInfo.IS_FIRST_ELEMENT, true);
                }
            }
        }
    }

    /**
     * Only the first CalendarEvent after any other item type gets false, and following
     * CalendarEvents get true. Example: [divider, A, B, divider, C] gives A false, B true, C
     * false. Non-CalendarEvent items are left unchanged.
     */
    private void setSameDayInformationForInlineAgenda(CalendarSettings settings, ArrayList<Event> events) {
        if (!settings.getWidgetSettings().isInlineAgendaDisplayMode() &&
                !settings.getWidgetSettings().isInlineAgendaSingleLineDisplayMode()
        )
            return;
        Boolean previousEvenHasSameBeginTime = false;
        for (int i = 0; i < events.size(); i++) {
            Event currentEvent = (Event) events.get(i);
            if (!(currentEvent instanceof CalendarEvent)) {
                previousEvenHasSameBeginTime = false;
            } else {
                currentEvent.setAdditionalInfo(Event.AdditionalInfo.PREVIOUS_EVENT_IS_ON_SAME_DAY, previousEvenHasSameBeginTime);
                previousEvenHasSameBeginTime = true;
            }
        }
    }

    /**
     * Turns one cursor into events. It filters rows, prefixes attendee labels, chooses the event
     * class, may split multi-day events into day or week pieces, and stops once maxNumberOfEvents
     * rows are accepted. A null cursor yields the no-appointments event unless that is hidden.
     * Otherwise the cursor is closed before returning, even when it is empty.
     */
    private ArrayList<Event> toEvents(CalendarSettings settings, Cursor cursor) {
        ArrayList<Event> events = new ArrayList<Event>();

        PresentationMode showWeeks = settings.getShowWeeks();
        Long currentTimeInMillis = settings.getStartDateInMillis();
        long periodEnd = settings.getRelevantTimeframeInMillis();

        if (cursor == null) {
            if (!settings.getHideNoEvents())
                events.add(AbstractEvent.createNoAppointmentsEvent());

            return events;
        }
        java.util.Calendar calendarInst = java.util.Calendar.getInstance();
        java.util.Date dateNow = new Date();
        calendarInst.setTime(dateNow);
        // timeNow is the wall clock plus five seconds, and is the time omitEventDueToCurrentTime
        // is given for each event and piece.
        long timeNow = dateNow.getTime() + 5000; // +5 sec

        // currentDate is the configured start date, not the clock. eventIsPast and the all-day
        // adjustment compare against it.
        Date currentDate = new Date(currentTimeInMillis);
        boolean dateIsNow = false;
        // dateIsNow is true only when the month calendar has a selected day that is today.
        // Together with isMonthCalendarInTodaysMonth it picks the event class below.
        if(settings.getWidgetSettings().monthCalendarSelectedDay!=null)
            dateIsNow = Utility.datesAreOnSameDay(new Date(), settings.getWidgetSettings().monthCalendarSelectedDay);
        int maxNumberOfEvents = settings.getMaxNumberOfEvents();

        int eventCounter = 0;

        if (cursor.moveToFirst()) {

            while (cursor.isAfterLast() == false) {
                // Column 3 is allDay, and any text other than "0" counts as all-day.
                Boolean isAllDay = !cursor.getString(3).equals("0");

                // Exclude allday events
                if (isAllDay && settings.getShowAllDayEvents() == false) {
                    cursor.moveToNext();
                    continue;
                }
                Date eventBeginn = new Date(cursor.getLong(1));
                Date eventEnd = new Date(cursor.getLong(2));
                String title = cursor.getString(0);
                String location = cursor.getString(4);
                int eventId = cursor.getInt(5);
                int defaultEventColor = cursor.getInt(6);
                // Column 8 is the event's own colour. When present, it replaces the calendar
                // colour from column 6 and is parsed from its string form.
                int columnMainEventColorHash = 8;
                int attendeeStatus = cursor.getInt(9);
                Boolean hasAlarm = cursor.getInt(7) == 1;

                int eventColor = defaultEventColor;
                String mainEventColorHex = cursor.getString(columnMainEventColorHash);
                if (mainEventColorHex!= null)
                    eventColor = Integer.valueOf(mainEventColorHex);

                // Example: start date today 00:00 and an event that ended yesterday 22:00 means
                // the event is past, and its begin is shifted below.
                boolean eventIsPast = currentDate.getTime() > eventEnd.getTime();

                if (!settings.getWidgetSettings().showEventLocation)
                    location = "";
                // Example: an invited event "Review" becomes "[LABEL] Review", where LABEL is the
                // uppercased localized resource string. Other statuses leave the title as it is.
                if (settings.isShowAttendeeStatus()){

                    // ATTENDEE_STATUS_INVITED
                    if (attendeeStatus == CalendarContract.Attendees.ATTENDEE_STATUS_INVITED){
                        title = "[" + context.getString(R.string.general_event_attendee_status_invited).toUpperCase() + "] "+ title;

                    } else if(attendeeStatus == CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED){
                        title = "[" + context.getString(R.string.general_event_attendee_status_declined).toUpperCase() + "] "+ title;

                    } else if(attendeeStatus == CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE){
                        title = "[" + context.getString(R.string.general_event_attendee_status_tentative).toUpperCase() + "] "+ title;

                    }
                }

                CalendarEvent newEvent;
                // Events from another month are always built with the past flag false, whatever
                // eventIsPast says.
                if (!settings.getWidgetSettings().isMonthCalendarInTodaysMonth() && !dateIsNow) {
                    // Event of a month other than the current one
                    newEvent = new CalendarEventFromOtherMonth(eventId, eventBeginn, eventEnd, title, location, isAllDay, eventColor, false, hasAlarm);
                } else { // Default
                    newEvent = new CalendarEvent(eventId, eventBeginn, eventEnd, title, location, isAllDay, eventColor, eventIsPast, hasAlarm);
                }
                newEvent.setAttendeeStatus(attendeeStatus);

                // A false result from the timezone adjustment skips the row only when
                // isMonthCalendarInTodaysMonth. All-day rows can also be dropped by the
                // current-time rule, after the adjustment.
                if (isAllDay) {
                    if (Utility.adjustTimeFromAllDayEventDependentOnTimezone(newEvent, currentDate) == false) {
                        // Allday event doesn´t have to be shown on selected (Week-)Day
                        if (settings.getWidgetSettings().isMonthCalendarInTodaysMonth()) {
                            cursor.moveToNext();
                            continue;
                        }
                    }
                    if (Utility.omitEventDueToCurrentTime(settings, newEvent, timeNow)) {
                        cursor.moveToNext();
                        continue;
                    }
                }

                // Counts accepted rows, not the pieces a split produces. The cap at the end of the
                // loop uses this count.
                eventCounter++;

                if (eventIsPast) {
                    // Event ends before the start date: move its begin by one second
                    java.util.Calendar beginCalendar = java.util.Calendar.getInstance();
                    beginCalendar.setTime(newEvent.getBegin());
                    beginCalendar.add(java.util.Calendar.SECOND, 1);
                    newEvent.setBegin(beginCalendar.getTime());
                }

                CalendarEvent[] resultingEvents = null;
                // Day splitting applies when the mode's string contains that of DAYS or a day is
                // selected, and week splitting applies only in WEEKS mode otherwise. Clearing
                // newEvent after the pieces keeps the unsplit original from being added as well.
                if (showWeeks.toString().contains(PresentationMode.DAYS.toString()) || settings.getWidgetSettings().hasSelectedDay()) {


                    if (settings.getSplitMultiDayEvents()) {
                        resultingEvents =
                                Utility.splitEventInMultipleEvents(newEvent, settings.isHidePastDaysOfSplittedMultiDayEvents(), settings.getHideMultiDayEventCount());
                    }

                    if (resultingEvents != null && resultingEvents.length > 0) {
                        for (int i = 0; i < resultingEvents.length; i++) {
                            // Pieces beginning at or after periodEnd, or omitted for the current
                            // time, are left out. Every other piece is added.
                            if (resultingEvents[i].getBegin().getTime()  < periodEnd &&
                                    !Utility.omitEventDueToCurrentTime(settings, resultingEvents[i], timeNow)) {
                                // Don´t add events outside of the requested range
                                events.add(resultingEvents[i]);
                            }

                            // For the row that brings eventCounter to the cap, only its first
                            // piece is considered before the loop exits.
                            if (eventCounter == maxNumberOfEvents) {
                                newEvent = null;
                                break;
                            }
                            newEvent = null; // avoid duplicates
                        }
                    }
                } else if (showWeeks == PresentationMode.WEEKS) {

                    if (settings.getSplitMultiDayEvents()) {
                        // Only a week count above 1 splits the event. With 1 or less, newEvent
                        // stays whole and is added further down.
                        long weeks = Utility.getEventDurationInWeeks(newEvent.getBegin(), newEvent.getEnd(), settings.getFirstDayOfWeek());
                        if (weeks > 1) {
                            resultingEvents = Utility.splitEventInMultipleEventsForWeek(settings, newEvent, (int) weeks, settings.getHideMultiDayEventCount());
                        }
                    }
                    if (resultingEvents != null && resultingEvents.length > 0) {
                        for (int i = 0; i < resultingEvents.length; i++) {
                            // Unlike day pieces, week pieces are added without the periodEnd or
                            // current-time checks.
                            events.add(resultingEvents[i]);
                            if (eventCounter == maxNumberOfEvents) {
                                newEvent = null;
                                break;
                            }
                            newEvent = null; // avoid duplicates
                        }
                    }
                }
                // Reached when no split happened or the split gave no pieces. Only whole events
                // get IS_MULTIDAY_EVENT here.
                if (newEvent != null) {
                    // Don´t need the input event to be splitted
                    events.add(newEvent);
                    newEvent.setAdditionalInfo(Event.AdditionalInfo.IS_MULTIDAY_EVENT, Utility.isMultiDayEvent(newEvent));
                }

                if (eventCounter == maxNumberOfEvents)
                    break;
                cursor.moveToNext();
            }
        }
        cursor.close();
        return events;
    }

    /**
     * Returns an empty list without the read permission or when the query returns null. Otherwise
     * it returns every row of the calendars table, with column 1 (account name) passed in as
     * providerName and column 2 (display name) as calendarName.
     */
    public List<Calendar> getAvailableCalendars(Context context) {

        String[] projection = new String[]{
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.ACCOUNT_NAME,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                CalendarContract.Calendars.OWNER_ACCOUNT,
                CalendarContract.Calendars.CALENDAR_COLOR
        };

        Uri calendars;
        calendars = CalendarContract.Calendars.CONTENT_URI;

        ContentResolver contentResolver = context.getContentResolver();

        List<Calendar> calendarList = new ArrayList();

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return calendarList;
        }

        Cursor managedCursor = contentResolver.query(calendars, projection, null, null, null);

        if (managedCursor == null) {
            return calendarList;
        }

       if (managedCursor.moveToFirst()) {
           long calendarId;
           String calendarName;
           String providerName;
           int calendarColor;
            Calendar newCalendar;
            while (managedCursor.isAfterLast() == false) {
                calendarId = (Long)managedCursor.getLong(0);
                calendarName  = managedCursor.getString(2);
                providerName  = managedCursor.getString(1);
                calendarColor = managedCursor.getInt(4);
                newCalendar = new Calendar(calendarId,calendarName,providerName, calendarColor);
                calendarList.add(newCalendar);
                managedCursor.moveToNext();
            }
        }

        managedCursor.close();
        // Orders by the lowercased concatenation of getProviderName, getCalendarName and
        // getAccountName, so "Work" and "work" sort alike.
        Collections.sort(calendarList, new Comparator<Calendar>(){

            @Override
            public int compare(Calendar p1, Calendar p2) {
                String account1 = p1.getProviderName() + p1.getCalendarName() + p1.getAccountName();
                String account2 = p2.getProviderName() + p2.getCalendarName() + p2.getAccountName();

                return account1.toLowerCase().compareTo(account2.toLowerCase());
            }

        });
        return calendarList;
    }
    /**
     * Not implemented yet: always returns an empty list.
     */
    public ArrayList<Date> getDaysWithEvents(CalendarSettings settings){
        int dayCount = java.util.Calendar.getInstance().getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
        ArrayList<Date> eventDays = new ArrayList<>();

        return eventDays;
    }

    /**
     * Fixed id 1, used by getEventCursor when no calendar is available.
     */
    public Long getDefaultCalendar() {
        return 1L;
    }

    /**
     * Same as the two-argument form with no promotion event.
     */
    public Event[] getEvents(CalendarSettings settings) {
        return getEvents(settings, false);
    }

    /**
     * Returns an empty array, or only the no-appointments event, when nothing is left either right
     * after gathering or after merge. Otherwise every item has passed sort, merge and the flag
     * setters.
     */
    public Event[] getEvents(CalendarSettings settings, boolean withPromotionEvent) {
        if (!hasPermission() && !Utility.isPreviewWidget(settings.getAppWidgetId())) {
            return new CalendarEvent[0];
        }
        PresentationMode showWeeks = settings.getShowWeeks();
        ArrayList<Event> eventList;
        ArrayList<Event> weekDividerEventList = new ArrayList<>();
        ArrayList<Event> todayPlaceholderEventList = new ArrayList<>();
        ArrayList<Event> tasks;

        // Example: a 30-day timeframe gives 30 / 7 + 2 = 4 + 2 = 6 dividers from the start date
        // (integer division). merge drops those not needed.
        if(settings.getShowWeekEvents())
            weekDividerEventList = Utility.getWeekDividerEvents(settings.getFirstDayOfWeek(), (settings.getRelevantTimeframeInDays() / 7) + 2,  new Date(settings.getStartDateInMillis()));

        if(settings.getShowAgendaDaysWithoutEvents()) {
            // Placeholders are built only for the four day-based modes listed. Other modes get
            // none even when the setting is on.
            if (showWeeks == PresentationMode.DAYS || showWeeks == PresentationMode.DAYS_SINGLE_LINE || showWeeks == PresentationMode.INLINE_AGENDA_SINGLE_LINE || showWeeks == PresentationMode.INLINE_AGENDA)
                todayPlaceholderEventList = Utility.getEmptyAgendaDayPlaceholderEvents(context, settings);
        }


        if (Utility.isPreviewWidget(settings.getAppWidgetId())) {
            eventList = Utility.loadPreviewEvents(context, settings.getAppWidgetId());
            for (Event ev : eventList) {
                ev.setAdditionalInfo(Event.AdditionalInfo.IS_MULTIDAY_EVENT, Utility.isMultiDayEvent(ev));
            }
        } else {
            eventList = getCalendarEventsFromDB(settings);

            if (settings.getWidgetSettings().contactEventsEnabled) {
                ArrayList<Event> contactEventList = ContactEventsAccessor.getInstance(context).getEvents(settings);
                // Contacts and then tasks are inserted at the front. Collections.sort is stable,
                // so this order decides ties where the comparator returns zero.
                eventList.addAll(0, contactEventList);
            }

            if (settings.getWidgetSettings().tasksEnabled) {
                Set<String> taskLists = settings.getWidgetSettings().tasksLists;

                tasks = new TaskAccessor(context).getEvents(settings, taskLists);
                eventList.addAll(0, tasks);
            }
        }

        // This check runs before dividers and placeholders are added, so those items alone never
        // produce a list.
        if (eventList.size() == 0) {
            if (settings.getHideNoEvents())
                return new CalendarEvent[0];
            else
                return new Event[]{AbstractEvent.createNoAppointmentsEvent()};
        }

        eventList.addAll(weekDividerEventList);
        eventList.addAll(todayPlaceholderEventList);

        if(showWeeks == PresentationMode.INLINE_AGENDA || showWeeks == PresentationMode.INLINE_AGENDA_SINGLE_LINE) {
            eventList.addAll(Utility.getDayDividerEvents(settings));
        }

        Date today = new Date();
        long now = today.getTime();
        final boolean isForSelectedDay = settings.getWidgetSettings().isNavigating();
        // Rules apply in order and the first one that decides wins. isForSelectedDay comes from
        // isNavigating and turns off the today rules.
        Collections.sort(eventList, new Comparator<Event>() {

            @Override
            public int compare(Event o1, Event o2) {

                // Example: now 10:00 and a CalendarEvent that began at 08:00 today. Today's
                // caption or divider is placed before it whatever the two begin times are.
                if (isForSelectedDay == false) {
                    // "normal" display mode: today's caption/divider goes before today's already started events
                    if (o1 instanceof DayCaptionEvent && o2 instanceof CalendarEvent) {
                        if (o2.getBegin().getTime() < now
                                && Utility.eventIsToday(o1, today)
                        ) {
                            return -1;
                        }
                    }
                    if (o2 instanceof DayCaptionEvent && o1 instanceof CalendarEvent) {
                        if (o1.getBegin().getTime() < now
                                && Utility.eventIsToday(o2, today)
                        ) {
                            return 1;
                        }
                    }
                    if (o1 instanceof WeekDividerEvent && o2 instanceof CalendarEvent) {
                        if (o2.getBegin().getTime() < now
                                && Utility.eventIsToday(o1, today)
                        ) {
                            return -1;
                        }
                    }
                    if (o2 instanceof WeekDividerEvent && o1 instanceof CalendarEvent) {
                        if (o1.getBegin().getTime() < now
                                && Utility.eventIsToday(o2, today)
                        ) {
                            return 1;
                        }
                    }
                }

                // Task without due date: should be sorted by list + position
                if ((o1 instanceof TaskEvent) && (o2 instanceof TaskEvent) &&
                        ((TaskEvent) o1).isHasDueDate() == false &&
                        ((TaskEvent) o2).isHasDueDate() == false) {

                    // First level: "their" tasklist should be in alphabetical order
                    //              (and tasks of this list should be below)
                    int listCompare = String.CASE_INSENSITIVE_ORDER.compare(((TaskEvent) o1).getTasklistName(), ((TaskEvent) o2).getTasklistName());
                    if (listCompare != 0)
                        return listCompare;

                    // Within a tasklist a "position" determines the ordering of the items.
                    return ((TaskEvent) o1).getPosition() - ((TaskEvent) o2).getPosition();
                }


                // Undated tasks go before every CalendarEvent regardless of time. Against other
                // types they fall through to the begin comparison.
                if (o1 instanceof TaskEvent && ((TaskEvent) o1).isHasDueDate() == false && o2 instanceof CalendarEvent)
                    return -1; // Task without due date goes before a regular calendar Event
                if (o2 instanceof TaskEvent && ((TaskEvent) o2).isHasDueDate() == false && o1 instanceof CalendarEvent)
                    return 1;

                // Main key: getBeginForSort, ascending.
                int comparisionResult = o1.getBeginForSort().compareTo(o2.getBeginForSort());
                if (comparisionResult != 0) {
                    return comparisionResult;
                }


                if (o1 instanceof TaskEvent && o2 instanceof TaskEvent) {
                    // Same begin: order tasks by tasklist and position
                    int listCompare = String.CASE_INSENSITIVE_ORDER.compare(((TaskEvent) o1).getTasklistName(), ((TaskEvent) o2).getTasklistName());
                    if (listCompare != 0)
                        return listCompare;

                    return ((TaskEvent) o1).getPosition() - ((TaskEvent) o2).getPosition();
                }


                // At equal sort begins the order is task, then contacts event, then calendar
                // event. Within calendar events, all-day comes before timed.
                if (o1 instanceof TaskEvent && o2 instanceof CalendarEvent)
                    return -1; // Task goes before a regular calendar Event with the same begin
                if (o2 instanceof TaskEvent && o1 instanceof CalendarEvent)
                    return 1;


                if (o1 instanceof ContactsEvent && o2 instanceof CalendarEvent)
                    return -1;
                if (o2 instanceof ContactsEvent && o1 instanceof CalendarEvent)
                    return 1;


                if (o1 instanceof CalendarEvent && o2 instanceof CalendarEvent) {
                    if (o1.isAllDay() && !o2.isAllDay()) {
                        return -1;
                    } else if (o2.isAllDay() && !o1.isAllDay()) {
                        return 1;
                    }
                }
                // Also at equal begins, dividers come before calendar events and captions,
                // captions come before calendar events, and the title settles any remaining tie.
                if (o1 instanceof WeekDividerEvent && (o2 instanceof CalendarEvent || o2 instanceof DayCaptionEvent)) {
                    return -1;
                }
                if (o2 instanceof WeekDividerEvent && (o1 instanceof CalendarEvent || o1 instanceof DayCaptionEvent)) {
                    return 1;
                }

                if (o1 instanceof DayCaptionEvent && o2 instanceof CalendarEvent) {
                    return -1;
                }
                if (o2 instanceof DayCaptionEvent && o1 instanceof CalendarEvent) {
                    return 1;
                }
                return o1.getTitle().compareTo(o2.getTitle());
            }

        });

        // merge decides by neighbouring items, so it must run on the sorted list.
        eventList = merge(eventList, settings);

        // Runs after merge, so merge's cap and divider counts don't include anything added here.
        if (withPromotionEvent && !Utility.isPreviewWidget(settings.getAppWidgetId())) {
            Utility.createPromotionEvent(context, settings.getAppWidgetId(), eventList);
        }

        // Remove WeekDividerEvent if it´s at the end of the list
        removeTrailingWeekEvents(eventList);

        if (eventList.size() == 0) {
            if (settings.getHideNoEvents())
                return new CalendarEvent[0];
            else
                return new Event[]{AbstractEvent.createNoAppointmentsEvent()};
        }


        // The placeholder is built from the last item and is added only when that item is neither
        // later nor tomorrow according to when().
        boolean addSecondItemPlaceholder = eventList.size() > 0 && ! eventList.get(eventList.size() -1).when().later() && ! eventList.get(eventList.size() -1).when().tomorrow();

        if (addSecondItemPlaceholder) {
            eventList.add(new SecondItemPlaceholderEvent(eventList.get(eventList.size() -1)));

        }

        // Sized after the placeholder is appended. Nothing after this changes the list size, so
        // toArray fills this array.
        Event[] result = new Event[eventList.size()];

        if(settings.getWidgetSettings().isInlineAgendaDisplayMode() || settings.getWidgetSettings().isInlineAgendaSingleLineDisplayMode()) {
            setSameDayInformationForInlineAgenda(settings, eventList);
        } else {
            setSameDayInformation(settings, eventList);
        }

        // Title replacement applies only to non-pro users who are navigating, when
        // isInstalledSince reports true for the test phase.
        if(!settings.getWidgetSettings().isProVersion && settings.getWidgetSettings().isNavigating() && Utility.isInstalledSince(context, settings.getWidgetSettings(), Constants.TEST_PHASE_IN_DAYS)) {
            // Non-pro user navigating after the test phase
            obfuscateEventTitle(eventList, settings);
        }


        return eventList.toArray(result);
    }

    /**
     * Keeps the first 5 CalendarEvent titles when a day is selected, otherwise 10, and gives every
     * later CalendarEvent the pro-only text between ⚿ signs. The promotion event is neither
     * counted nor changed. Example: 12 CalendarEvents and no selected day means the 11th and 12th
     * get the text.
     */
    private void obfuscateEventTitle(ArrayList<Event> events, CalendarSettings settings) {
        int numberOfEventsToShow;
        if(settings.getWidgetSettings().hasSelectedDay())
            numberOfEventsToShow = 5;
        else
            numberOfEventsToShow = 10;

        int shownEvents = 0;
        for (Event item : events) {
            if(item instanceof CalendarEvent && item.getEventId() != Constants.PROMOTION_EVENT_ID) {
                if(shownEvents>=numberOfEventsToShow) {
                    CalendarEvent event = (CalendarEvent)(item);
                    event.setTitle("⚿ " + context.getString(R.string.preference_pro_version_only_summary) + " ⚿");
                } else {
                    shownEvents++;
                }
            }
        }
    }

    /**
     * Same trimming as at the start of merge, applied here to the final list after the promotion
     * step.
     */
    private void removeTrailingWeekEvents(ArrayList<Event> events) {
        while (events.size() > 0 && events.get(events.size() -1) instanceof WeekDividerEvent){
            events.remove(events.size()-1);
        }
    }
}
