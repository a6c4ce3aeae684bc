/*
 * Helpers for tests and the start to fill the device stand-ins (DeviceCalendarProvider,
 * DeviceContactsProvider) through a ContentResolver, the way apps write to the platform providers:
 * calendars, timed / all-day / recurring events, contacts with a name and photo, and their birthday or
 * anniversary events. Not a library class.
 */
package de.welnenor.android.calendar.stubs.device;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public final class DeviceData {

    /** Account of the calendars made here (a local calendar, as CalendarContract.ACCOUNT_TYPE_LOCAL). */
    public static final String LOCAL_ACCOUNT = "local";

    private DeviceData() {
    }

    /** A visible local calendar with this name and colour (ARGB); returns its id. */
    public static long insertCalendar(ContentResolver resolver, String name, int color) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, LOCAL_ACCOUNT);
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        values.put(CalendarContract.Calendars.NAME, name);
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(CalendarContract.Calendars.CALENDAR_COLOR, color);
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, LOCAL_ACCOUNT);
        values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        values.put(CalendarContract.Calendars.VISIBLE, 1);
        values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        return ContentUris.parseId(resolver.insert(CalendarContract.Calendars.CONTENT_URI, values));
    }

    /** A timed event from begin to end (epoch millis) in the device time zone; location may be null. Returns its id. */
    public static long insertEvent(ContentResolver resolver, long calendarId, String title, long begin, long end, String location) {
        ContentValues values = event(calendarId, title, location);
        values.put(CalendarContract.Events.DTSTART, begin);
        values.put(CalendarContract.Events.DTEND, end);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        values.put(CalendarContract.Events.ALL_DAY, 0);
        return ContentUris.parseId(resolver.insert(CalendarContract.Events.CONTENT_URI, values));
    }

    /** An all-day event over the days first to last (both included). Returns its id. */
    public static long insertAllDayEvent(ContentResolver resolver, long calendarId, String title, LocalDate first, LocalDate last, String location) {
        ContentValues values = event(calendarId, title, location);
        values.put(CalendarContract.Events.DTSTART, first.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());
        values.put(CalendarContract.Events.DTEND, last.plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());
        values.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        values.put(CalendarContract.Events.ALL_DAY, 1);
        return ContentUris.parseId(resolver.insert(CalendarContract.Events.CONTENT_URI, values));
    }

    /** A recurring timed event: first occurrence at begin, each lasting durationMillis, repeating by rrule (e.g. "FREQ=WEEKLY;BYDAY=MO,WE"). */
    public static long insertRecurringEvent(ContentResolver resolver, long calendarId, String title, long begin, long durationMillis,
                                            String rrule, String location) {
        ContentValues values = event(calendarId, title, location);
        values.put(CalendarContract.Events.DTSTART, begin);
        values.put(CalendarContract.Events.DURATION, "P" + TimeUnit.MILLISECONDS.toSeconds(durationMillis) + "S");
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        values.put(CalendarContract.Events.ALL_DAY, 0);
        values.put(CalendarContract.Events.RRULE, rrule);
        return ContentUris.parseId(resolver.insert(CalendarContract.Events.CONTENT_URI, values));
    }

    private static ContentValues event(long calendarId, String title, String location) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.EVENT_LOCATION, location);
        values.put(CalendarContract.Events.SELF_ATTENDEE_STATUS, CalendarContract.Attendees.ATTENDEE_STATUS_NONE);
        return values;
    }

    /** A contact with this display name and, if photo is not null, this photo (image bytes, e.g. PNG). Returns the contact id. */
    public static long insertContact(ContentResolver resolver, String displayName, byte[] photo) {
        ContentValues raw = new ContentValues();
        raw.put(ContactsContract.RawContacts.ACCOUNT_NAME, LOCAL_ACCOUNT);
        raw.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "local");
        long id = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, raw));
        ContentValues name = new ContentValues();
        name.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        name.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        name.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName);
        resolver.insert(ContactsContract.Data.CONTENT_URI, name);
        if (photo != null) {
            ContentValues picture = new ContentValues();
            picture.put(ContactsContract.Data.RAW_CONTACT_ID, id);
            picture.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
            picture.put(ContactsContract.CommonDataKinds.Photo.PHOTO, photo);
            resolver.insert(ContactsContract.Data.CONTENT_URI, picture);
        }
        return id;
    }

    /**
     * An event of the contact: type Event.TYPE_BIRTHDAY, TYPE_ANNIVERSARY (or TYPE_OTHER / TYPE_CUSTOM with a
     * label), startDate as contacts keep it ("1990-05-17", or "--05-17" without a year). Returns the data id.
     */
    public static long insertContactEvent(ContentResolver resolver, long contactId, int type, String startDate, String label) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, contactId);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Event.START_DATE, startDate);
        values.put(ContactsContract.CommonDataKinds.Event.TYPE, type);
        values.put(ContactsContract.CommonDataKinds.Event.LABEL, label);
        return ContentUris.parseId(resolver.insert(ContactsContract.Data.CONTENT_URI, values));
    }
}
