/*
 * Orders a mixed list of events for display, mainly by sort start time, with fixed tie-breaks by
 * kind of event. When no month or day is selected, today's day caption and week divider are placed
 * above calendar events that have already begun. Tasks without a due date are grouped by list name
 * and then by position, ahead of calendar events. Events with equal start times are ordered by
 * kind, with all-day events first, and finally by title.
 */
package de.welnenor.android.calendar.core.calendar;

import de.welnenor.android.calendar.core.events.CalendarEvent;
import de.welnenor.android.calendar.core.events.ContactsEvent;
import de.welnenor.android.calendar.core.events.DayCaptionEvent;
import de.welnenor.android.calendar.core.events.Event;
import de.welnenor.android.calendar.core.events.TaskEvent;
import de.welnenor.android.calendar.core.events.WeekDividerEvent;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.Comparator;
import java.util.Date;

/**
 * Used for sorting through collections of events.
 */
public class CalendarSort implements Comparator<Event> {

    /**
     * Fixed when the comparator is built, so every comparison by one instance uses the same
     * moment; a reused instance keeps the old time.
     */
    final Date now = new Date();
    final long nowInMillis = now.getTime();

    /**
     * True when a month or day is selected, which turns off the ongoing-event rule below.
     */
    final boolean monthOrDayIsSelected;

    public CalendarSort(boolean monthOrDayIsSelected) {
        this.monthOrDayIsSelected = monthOrDayIsSelected;
    }

    @Override
    public int compare(Event e1, Event e2) {
        // Each rule is written for both argument orders, so compare(a, b) and compare(b, a) return
        // opposite signs.
        if (!monthOrDayIsSelected) {
            // Take care that currently ongoing events are on top. Only in "next events" mode though
            // If we have events: 14:00, 17:00 and currently it's 16:00
            // The Event 14:00 should be on top, since it was started before
            if (e1 instanceof DayCaptionEvent && e2 instanceof CalendarEvent && e2.getBegin().getTime() < nowInMillis && Utility.eventIsToday(e1, now)) {
                return -1;
            }
            if (e2 instanceof DayCaptionEvent && e1 instanceof CalendarEvent && e1.getBegin().getTime() < nowInMillis && Utility.eventIsToday(e2, now)) {
                return 1;
            }
            if (e1 instanceof WeekDividerEvent && e2 instanceof CalendarEvent && e2.getBegin().getTime() < nowInMillis && Utility.eventIsToday(e1, now)) {
                return -1;
            }
            if (e2 instanceof WeekDividerEvent && e1 instanceof CalendarEvent && e1.getBegin().getTime() < nowInMillis && Utility.eventIsToday(e2, now)) {
                return 1;
            }
        }
        // special case tasks without due date
        // we start by comparing the subtypes of the events
        if (e1 instanceof TaskEvent && e2 instanceof TaskEvent && !((TaskEvent) e1).isHasDueDate() && !((TaskEvent) e2).isHasDueDate()) {
            // List names are compared ignoring case, then positions by difference; positions 3 and
            // 7 in the same list give -4.
            int listNameComparison = String.CASE_INSENSITIVE_ORDER.compare(((TaskEvent) e1).getTasklistName(), ((TaskEvent) e2).getTasklistName());
            if (listNameComparison != 0) {
                return listNameComparison;
            }
            // the tasks are in the same list => position
            return ((TaskEvent) e1).getPosition() - ((TaskEvent) e2).getPosition();
        }
        // tasks without due dates are sorted before calendar events
        if (e1 instanceof TaskEvent && e2 instanceof CalendarEvent && !((TaskEvent) e1).isHasDueDate()) {
            // Such tasks come before any calendar event, whatever that event's time.
            return -1;
        }
        if (e2 instanceof TaskEvent && e1 instanceof CalendarEvent && !((TaskEvent) e2).isHasDueDate()) {
            return 1;
        }
        // normal compare
        int result = e1.getBeginForSort().compareTo(e2.getBeginForSort());
        if (result == 0) {
            // Tied tasks follow the same order as undated ones: list name, then position.
            if (e1 instanceof TaskEvent && e2 instanceof TaskEvent) {
                int listNameComparison = String.CASE_INSENSITIVE_ORDER.compare(((TaskEvent) e1).getTasklistName(), ((TaskEvent) e2).getTasklistName());
                if (listNameComparison != 0) {
                    return listNameComparison;
                }
                // the tasks are in the same list => position
                return ((TaskEvent) e1).getPosition() - ((TaskEvent) e2).getPosition();
            }
            if (e1 instanceof TaskEvent && e2 instanceof CalendarEvent) {
                return -1;
            }
            if (e2 instanceof TaskEvent && e1 instanceof CalendarEvent) {
                return 1;
            }
            // Contacts events sort among themselves by title and come before calendar events.
            if (e1 instanceof ContactsEvent && e2 instanceof ContactsEvent) {
                return e1.getTitle().compareTo(e2.getTitle());
            }
            if (e1 instanceof ContactsEvent && e2 instanceof CalendarEvent) {
                return -1;
            }
            if (e2 instanceof ContactsEvent && e1 instanceof CalendarEvent) {
                return 1;
            }
            if (e1 instanceof CalendarEvent && e2 instanceof CalendarEvent) {
                // At the same start, all-day calendar events come before timed ones.
                if (e1.isAllDay() && !e2.isAllDay()) {
                    return -1;
                }
                if (e2.isAllDay() && !e1.isAllDay()) {
                    return 1;
                }
            }
            // At the same start, a week divider comes before day captions and calendar events, and
            // a day caption comes before calendar events.
            if (e1 instanceof WeekDividerEvent && (e2 instanceof CalendarEvent || e2 instanceof DayCaptionEvent)) {
                return -1;
            }
            if (e2 instanceof WeekDividerEvent && (e1 instanceof CalendarEvent || e1 instanceof DayCaptionEvent)) {
                return 1;
            }
            if (e1 instanceof DayCaptionEvent && e2 instanceof CalendarEvent) {
                return -1;
            }
            if (e2 instanceof DayCaptionEvent && e1 instanceof CalendarEvent) {
                return 1;
            }
            // The last resort is case-sensitive title order, so "Zoo" sorts before "apple" at the
            // same start.
            return e1.getTitle().compareTo(e2.getTitle());
        }
        return result;
    }
}
