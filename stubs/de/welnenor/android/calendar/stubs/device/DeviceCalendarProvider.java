/*
 * Stand-in for the device's calendar provider (authority "com.android.calendar", CalendarContract), for
 * Robolectric: a test or the start registers it, e.g.
 *     Robolectric.setupContentProvider(DeviceCalendarProvider.class, CalendarContract.AUTHORITY);
 * In-memory SQLite. URIs: calendars[/#] and events[/#] (query, insert, update, delete) and
 * instances/when/<begin>/<end> (query). Instances are expanded from the events that overlap the range:
 * single events, all-day and multi-day ones, and recurring ones with a simple RRULE (FREQ=DAILY, WEEKLY
 * with BYDAY, MONTHLY on the start's day, YEARLY; INTERVAL, COUNT, UNTIL). Instance rows carry the event's
 * and its calendar's columns plus begin, end, startDay, endDay (Julian days), startMinute, endMinute, in
 * the device time zone (UTC for all-day events), as the platform computes them. Selection, selectionArgs
 * and sortOrder are passed to SQLite as given (instances sort by begin by default). As on the platform,
 * an event needs calendar_id, dtstart, dtend or duration, and eventTimezone (all-day events are set to
 * UTC and their times to UTC midnight). Calendars can be inserted by any caller (the platform asks for a
 * sync adapter). Each change notifies Events.CONTENT_URI, the URI the app observes (Robolectric passes a
 * notification only to observers of the same URI or a parent), and Calendars.CONTENT_URI for calendar rows.
 */
package de.welnenor.android.calendar.stubs.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps calendars and events in an in-memory SQLite database and fills the Instances table only on
 * demand. A query on instances/when calls expand, which writes a row for each occurrence that
 * overlaps the range, and then reads those rows through view_instances, which adds the event and
 * calendar columns. Every insert, update or delete goes through changed, which empties Instances
 * so the next range query expands afresh; expand also empties it when the device time zone has
 * changed. The public methods are synchronized, so they never interleave on the one database.
 */
public class DeviceCalendarProvider extends ContentProvider {

    private static final int CALENDARS = 1, CALENDAR_ID = 2, EVENTS = 3, EVENT_ID = 4, INSTANCES_WHEN = 5;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "calendars/#", CALENDAR_ID);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events", EVENTS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events/#", EVENT_ID);
        MATCHER.addURI(CalendarContract.AUTHORITY, "instances/when/#/#", INSTANCES_WHEN);
    }

    private static final String[] EVENT_COLUMNS = {
            "calendar_id INTEGER NOT NULL", "title TEXT", "description TEXT", "eventLocation TEXT", "eventColor INTEGER",
            "eventColor_index TEXT", "displayColor INTEGER", "dtstart INTEGER", "dtend INTEGER", "duration TEXT",
            "eventTimezone TEXT", "eventEndTimezone TEXT", "allDay INTEGER NOT NULL DEFAULT 0", "rrule TEXT", "rdate TEXT",
            "exrule TEXT", "exdate TEXT", "hasAlarm INTEGER NOT NULL DEFAULT 0", "hasExtendedProperties INTEGER NOT NULL DEFAULT 0",
            "selfAttendeeStatus INTEGER NOT NULL DEFAULT 0", "availability INTEGER NOT NULL DEFAULT 0",
            "accessLevel INTEGER NOT NULL DEFAULT 0", "eventStatus INTEGER", "organizer TEXT", "isOrganizer INTEGER",
            "hasAttendeeData INTEGER NOT NULL DEFAULT 0", "guestsCanModify INTEGER NOT NULL DEFAULT 0",
            "guestsCanInviteOthers INTEGER NOT NULL DEFAULT 1", "guestsCanSeeGuests INTEGER NOT NULL DEFAULT 1",
            "original_id INTEGER", "original_sync_id TEXT", "originalInstanceTime INTEGER", "originalAllDay INTEGER",
            "lastDate INTEGER", "uid2445 TEXT", "customAppPackage TEXT", "customAppUri TEXT", "deleted INTEGER NOT NULL DEFAULT 0",
            "dirty INTEGER NOT NULL DEFAULT 0", "_sync_id TEXT"
    };
    private static final String[] CALENDAR_COLUMNS = {
            "account_name TEXT", "account_type TEXT", "name TEXT", "calendar_displayName TEXT", "calendar_color INTEGER",
            "calendar_color_index TEXT", "calendar_access_level INTEGER NOT NULL DEFAULT 700", "ownerAccount TEXT",
            "visible INTEGER NOT NULL DEFAULT 1", "sync_events INTEGER NOT NULL DEFAULT 1", "calendar_timezone TEXT",
            "isPrimary INTEGER", "canOrganizerRespond INTEGER NOT NULL DEFAULT 1", "canModifyTimeZone INTEGER NOT NULL DEFAULT 1",
            "maxReminders INTEGER NOT NULL DEFAULT 5", "allowedReminders TEXT", "allowedAvailability TEXT",
            "allowedAttendeeTypes TEXT", "calendar_location TEXT", "deleted INTEGER NOT NULL DEFAULT 0",
            "dirty INTEGER NOT NULL DEFAULT 0", "_sync_id TEXT"
    };
    /** Calendar columns that event and instance rows carry too. */
    private static final String[] JOINED_CALENDAR_COLUMNS = {
            "account_name", "account_type", "calendar_displayName", "calendar_color", "calendar_access_level",
            "ownerAccount", "visible", "sync_events", "calendar_timezone", "isPrimary", "canOrganizerRespond", "maxReminders"
    };

    private SQLiteOpenHelper helper;
    /** Time zone the cached instances were computed in. */
    private String instancesZone;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + String.join(", ", CALENDAR_COLUMNS) + ")");
                db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + String.join(", ", EVENT_COLUMNS) + ")");
                db.execSQL("CREATE TABLE Instances (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL, begin INTEGER NOT NULL, "
                        + "end INTEGER NOT NULL, startDay INTEGER, endDay INTEGER, startMinute INTEGER, endMinute INTEGER, UNIQUE (event_id, begin))");
                StringBuilder calendarColumns = new StringBuilder();
                for (String column : JOINED_CALENDAR_COLUMNS) {
                    calendarColumns.append(", Calendars.").append(column).append(" AS ").append(column);
                }
                db.execSQL("CREATE VIEW view_events AS SELECT Events.*" + calendarColumns
                        + " FROM Events JOIN Calendars ON Events.calendar_id = Calendars._id");
                StringBuilder eventColumns = new StringBuilder();
                for (String column : EVENT_COLUMNS) {
                    String name = column.substring(0, column.indexOf(' '));
                    eventColumns.append(", Events.").append(name).append(" AS ").append(name);
                }
                db.execSQL("CREATE VIEW view_instances AS SELECT Instances._id AS _id, Instances.event_id AS event_id, "
                        + "Instances.begin AS begin, Instances.end AS end, Instances.startDay AS startDay, Instances.endDay AS endDay, "
                        + "Instances.startMinute AS startMinute, Instances.endMinute AS endMinute" + eventColumns + calendarColumns
                        + " FROM Instances JOIN Events ON Instances.event_id = Events._id JOIN Calendars ON Events.calendar_id = Calendars._id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CALENDARS:
                return "vnd.android.cursor.dir/calendars";
            case CALENDAR_ID:
                return "vnd.android.cursor.item/calendar";
            case EVENTS:
                return "vnd.android.cursor.dir/event";
            case EVENT_ID:
                return "vnd.android.cursor.item/event";
            case INSTANCES_WHEN:
                return "vnd.android.cursor.dir/event-instance";
            default:
                return null;
        }
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getWritableDatabase();
        switch (MATCHER.match(uri)) {
            case CALENDARS:
                return db.query("Calendars", projection, selection, selectionArgs, null, null, sortOrder);
            case CALENDAR_ID:
                return db.query("Calendars", projection, withId(uri, selection), withIdArg(uri, selectionArgs), null, null, sortOrder);
            case EVENTS:
                return db.query("view_events", projection, selection, selectionArgs, null, null, sortOrder);
            case EVENT_ID:
                return db.query("view_events", projection, withId(uri, selection), withIdArg(uri, selectionArgs), null, null, sortOrder);
            case INSTANCES_WHEN:
                long begin = Long.parseLong(uri.getPathSegments().get(2));
                long end = Long.parseLong(uri.getPathSegments().get(3));
                expand(db, begin, end);
                String where = "begin <= ? AND end >= ?" + (selection == null || selection.isEmpty() ? "" : " AND (" + selection + ")");
                String[] args = prepend(selectionArgs, String.valueOf(end), String.valueOf(begin));
                return db.query("view_instances", projection, where, args, null, null, sortOrder == null ? "begin ASC" : sortOrder);
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues row = new ContentValues(values);
        long id;
        switch (MATCHER.match(uri)) {
            case CALENDARS:
                id = db.insertOrThrow("Calendars", null, row);
                changed(CalendarContract.Calendars.CONTENT_URI);
                return ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, id);
            case EVENTS:
                Long calendarId = row.getAsLong("calendar_id");
                if (calendarId == null || count(db, "Calendars", calendarId) == 0) {
                    throw new IllegalArgumentException("New events must specify an existing calendar id");
                }
                validateEvent(row);
                // The row is stored as given, with dirty at its default 0, unlike the platform,
                // which marks an event inserted by a caller that is not a sync adapter as dirty.
                id = db.insertOrThrow("Events", null, row);
                changed(null);
                return ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id);
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        switch (MATCHER.match(uri)) {
            case CALENDARS:
            case CALENDAR_ID:
                count = db.update("Calendars", values, table(uri, selection), tableArgs(uri, selectionArgs));
                changed(CalendarContract.Calendars.CONTENT_URI);
                break;
            case EVENTS:
            case EVENT_ID:
                if (values.containsKey("allDay") || values.containsKey("dtstart") || values.containsKey("dtend")) {
                    ContentValues fixed = new ContentValues(values);
                    if (Integer.valueOf(1).equals(fixed.getAsInteger("allDay"))) {
                        fixAllDay(fixed);
                    }
                    values = fixed;
                }
                // Unlike the platform, which sets dirty on an event changed by a caller that is
                // not a sync adapter, only the given values are written here.
                count = db.update("Events", values, table(uri, selection), tableArgs(uri, selectionArgs));
                changed(null);
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        return count;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        switch (MATCHER.match(uri)) {
            case CALENDARS:
            case CALENDAR_ID:
                Cursor ids = db.query("Calendars", new String[]{"_id"}, table(uri, selection), tableArgs(uri, selectionArgs), null, null, null);
                List<String> calendarIds = new ArrayList<>();
                while (ids.moveToNext()) {
                    calendarIds.add(ids.getString(0));
                }
                ids.close();
                for (String calendarId : calendarIds) {
                    db.delete("Events", "calendar_id = ?", new String[]{calendarId});
                }
                count = db.delete("Calendars", table(uri, selection), tableArgs(uri, selectionArgs));
                changed(CalendarContract.Calendars.CONTENT_URI);
                break;
            case EVENTS:
            case EVENT_ID:
                // Rows are always removed here. The platform, for a caller that is not a sync
                // adapter, instead marks an event that has a _sync_id as deleted and dirty and
                // keeps it until its sync adapter removes it.
                count = db.delete("Events", table(uri, selection), tableArgs(uri, selectionArgs));
                changed(null);
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        return count;
    }

    // ---- events and instances

    private static void validateEvent(ContentValues row) {
        if (row.getAsLong("dtstart") == null) {
            throw new IllegalArgumentException("DTSTART cannot be empty.");
        }
        if (row.getAsLong("dtend") == null && row.getAsString("duration") == null) {
            throw new IllegalArgumentException("DTEND and DURATION cannot both be null for an event.");
        }
        if (Integer.valueOf(1).equals(row.getAsInteger("allDay"))) {
            fixAllDay(row);
        } else if (row.getAsString("eventTimezone") == null) {
            throw new IllegalArgumentException("EVENT_TIMEZONE cannot be empty.");
        }
    }

    /** All-day events are kept in UTC, from midnight to midnight. */
    private static void fixAllDay(ContentValues row) {
        row.put("eventTimezone", "UTC");
        for (String column : new String[]{"dtstart", "dtend"}) {
            Long time = row.getAsLong(column);
            if (time != null) {
                row.put(column, time - Math.floorMod(time, TimeUnit.DAYS.toMillis(1)));
            }
        }
    }

    /** Adds the instances of every event that overlap [begin, end] (the table is a cache, cleared on each change). */
    private void expand(SQLiteDatabase db, long begin, long end) {
        if (!TimeZone.getDefault().getID().equals(instancesZone)) {
            db.execSQL("DELETE FROM Instances");
            instancesZone = TimeZone.getDefault().getID();
        }
        // Only rrule is read for repetition, so rdate, exrule and exdate have no effect here. An
        // exception event (one with original_id) also does not replace the occurrence it stands
        // for; both appear as instances. The platform, by contrast, adds RDATE times, drops EXDATE
        // times and drops the occurrences that exceptions replace.
        Cursor events = db.rawQuery("SELECT _id, dtstart, dtend, duration, allDay, rrule, eventTimezone FROM Events WHERE deleted = 0 AND dtstart <= ?",
                new String[]{String.valueOf(end)});
        try {
            while (events.moveToNext()) {
                long id = events.getLong(0);
                long start = events.getLong(1);
                boolean allDay = events.getInt(4) == 1;
                String rrule = events.getString(5);
                long length = !events.isNull(2) && (rrule == null || events.isNull(3)) ? events.getLong(2) - start : parseDuration(events.getString(3));
                ZoneId zone = allDay ? ZoneOffset.UTC : zone(events.getString(6));
                List<Long> starts = new ArrayList<>();
                if (rrule == null || rrule.isEmpty()) {
                    starts.add(start);
                } else {
                    starts = occurrences(start, zone, rrule, begin - length, end);
                }
                for (long instanceBegin : starts) {
                    long instanceEnd = instanceBegin + length;
                    if (instanceBegin <= end && instanceEnd >= begin) {
                        addInstance(db, id, instanceBegin, instanceEnd, allDay);
                    }
                }
            }
        } finally {
            events.close();
        }
    }

    private static void addInstance(SQLiteDatabase db, long eventId, long begin, long end, boolean allDay) {
        TimeZone zone = allDay ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault();
        int startDay = julianDay(begin, zone);
        int endDay = julianDay(end, zone);
        int startMinute = minuteOfDay(begin, zone);
        int endMinute = minuteOfDay(end, zone);
        // An end at midnight counts as 24:00 of the day before, as on the platform.
        if (endMinute == 0 && endDay > startDay) {
            endMinute = 24 * 60;
            endDay--;
        }
        db.execSQL("INSERT OR IGNORE INTO Instances (event_id, begin, end, startDay, endDay, startMinute, endMinute) VALUES (?, ?, ?, ?, ?, ?, ?)",
                new Object[]{eventId, begin, end, startDay, endDay, startMinute, endMinute});
    }

    private static int julianDay(long millis, TimeZone zone) {
        return (int) Math.floorDiv(millis + zone.getOffset(millis), TimeUnit.DAYS.toMillis(1)) + 2440588;
    }

    private static int minuteOfDay(long millis, TimeZone zone) {
        return (int) (Math.floorMod(millis + zone.getOffset(millis), TimeUnit.DAYS.toMillis(1)) / 60000);
    }

    private static ZoneId zone(String id) {
        try {
            return id == null ? ZoneId.systemDefault() : ZoneId.of(id);
        } catch (RuntimeException e) {
            return TimeZone.getTimeZone(id).toZoneId();
        }
    }

    private static final Pattern DURATION = Pattern.compile("([+-])?P(?:(\\d+)W)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?");

    /** RFC 2445 duration, e.g. P1D, PT1H30M, P3600S. */
    static long parseDuration(String duration) {
        Matcher m = duration == null ? null : DURATION.matcher(duration.trim().replaceFirst("^([+-]?)P(\\d+)S$", "$1PT$2S"));
        if (m == null || !m.matches()) {
            throw new IllegalArgumentException("Bad duration: " + duration);
        }
        long millis = TimeUnit.DAYS.toMillis(7 * number(m.group(2)) + number(m.group(3))) + TimeUnit.HOURS.toMillis(number(m.group(4)))
                + TimeUnit.MINUTES.toMillis(number(m.group(5))) + TimeUnit.SECONDS.toMillis(number(m.group(6)));
        return "-".equals(m.group(1)) ? -millis : millis;
    }

    private static long number(String group) {
        return group == null ? 0 : Long.parseLong(group);
    }

    /** Starts of the occurrences of a recurring event that begin in [from, to], in the event's zone. */
    static List<Long> occurrences(long dtstart, ZoneId zone, String rrule, long from, long to) {
        Map<String, String> rule = new HashMap<>();
        for (String part : rrule.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                rule.put(part.substring(0, eq).trim().toUpperCase(), part.substring(eq + 1).trim().toUpperCase());
            }
        }
        // Only FREQ, INTERVAL, COUNT, UNTIL and, for WEEKLY, BYDAY are read; other parts such as
        // BYMONTHDAY, BYMONTH or a BYDAY on MONTHLY are ignored. For example, MONTHLY;BYDAY=2TU
        // repeats on the start's day of the month here, where the platform would use the second
        // Tuesday.
        String freq = rule.get("FREQ");
        int interval = rule.containsKey("INTERVAL") ? Integer.parseInt(rule.get("INTERVAL")) : 1;
        long count = rule.containsKey("COUNT") ? Long.parseLong(rule.get("COUNT")) : Long.MAX_VALUE;
        long until = rule.containsKey("UNTIL") ? until(rule.get("UNTIL"), zone) : Long.MAX_VALUE;
        ZonedDateTime first = Instant.ofEpochMilli(dtstart).atZone(zone);
        List<DayOfWeek> byDay = new ArrayList<>();
        if ("WEEKLY".equals(freq) && rule.containsKey("BYDAY")) {
            for (String day : rule.get("BYDAY").split(",")) {
                for (DayOfWeek dow : DayOfWeek.values()) {
                    if (dow.name().startsWith(day.replaceAll("[^A-Z]", ""))) {
                        byDay.add(dow);
                    }
                }
            }
            byDay.sort(null);
        }
        if (byDay.isEmpty()) {
            byDay.add(first.getDayOfWeek());
        }
        List<Long> result = new ArrayList<>();
        long seen = 0;
        for (long n = 0; n < 100000; n++) {
            List<LocalDate> dates = new ArrayList<>();
            LocalDate day = first.toLocalDate();
            if ("DAILY".equals(freq)) {
                dates.add(day.plusDays(n * interval));
            } else if ("WEEKLY".equals(freq)) {
                LocalDate week = day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).plusWeeks(n * interval);
                for (DayOfWeek dow : byDay) {
                    dates.add(week.plusDays(dow.getValue() - 1));
                }
            } else if ("MONTHLY".equals(freq)) {
                YearMonth month = YearMonth.from(day).plusMonths(n * interval);
                if (month.isValidDay(day.getDayOfMonth())) {
                    dates.add(month.atDay(day.getDayOfMonth()));
                }
            } else if ("YEARLY".equals(freq)) {
                YearMonth month = YearMonth.of(day.getYear(), day.getMonth()).plusYears(n * interval);
                if (month.isValidDay(day.getDayOfMonth())) {
                    dates.add(month.atDay(day.getDayOfMonth()));
                }
            } else {
                // HOURLY, MINUTELY and SECONDLY rules end up here and throw, while the platform
                // expands them.
                throw new IllegalArgumentException("Unsupported RRULE " + rrule);
            }
            for (LocalDate date : dates) {
                long start = ZonedDateTime.of(date, first.toLocalTime(), zone).toInstant().toEpochMilli();
                if (start < dtstart) {
                    continue;
                }
                if (start > until || start > to || ++seen > count) {
                    return result;
                }
                if (start >= from) {
                    result.add(start);
                }
            }
        }
        return result;
    }

    /** UNTIL as a date (the whole day counts) or a UTC date-time. */
    private static long until(String value, ZoneId zone) {
        if (value.length() == 8) {
            return LocalDate.parse(value, DateTimeFormatter.BASIC_ISO_DATE).plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1;
        }
        return LocalDateTime.parse(value.replace("Z", ""), DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss"))
                .atZone(value.endsWith("Z") ? ZoneOffset.UTC : zone).toInstant().toEpochMilli();
    }

    // ---- helpers

    private void changed(Uri table) {
        helper.getWritableDatabase().execSQL("DELETE FROM Instances");
        if (getContext() == null) {
            return;
        }
        if (table != null) {
            getContext().getContentResolver().notifyChange(table, null);
        }
        getContext().getContentResolver().notifyChange(CalendarContract.Events.CONTENT_URI, null);
    }

    private static long count(SQLiteDatabase db, String table, long id) {
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + table + " WHERE _id = ?", new String[]{String.valueOf(id)});
        try {
            cursor.moveToFirst();
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    private static boolean hasId(Uri uri) {
        int match = MATCHER.match(uri);
        return match == CALENDAR_ID || match == EVENT_ID;
    }

    private static String table(Uri uri, String selection) {
        return hasId(uri) ? withId(uri, selection) : selection;
    }

    private static String[] tableArgs(Uri uri, String[] selectionArgs) {
        return hasId(uri) ? withIdArg(uri, selectionArgs) : selectionArgs;
    }

    private static String withId(Uri uri, String selection) {
        return "_id = ?" + (selection == null || selection.isEmpty() ? "" : " AND (" + selection + ")");
    }

    private static String[] withIdArg(Uri uri, String[] selectionArgs) {
        return prepend(selectionArgs, String.valueOf(ContentUris.parseId(uri)));
    }

    private static String[] prepend(String[] args, String... first) {
        String[] result = new String[first.length + (args == null ? 0 : args.length)];
        System.arraycopy(first, 0, result, 0, first.length);
        if (args != null) {
            System.arraycopy(args, 0, result, first.length, args.length);
        }
        return result;
    }
}
