/*
 * Loader of a small events file into the calendar stand-in (DeviceCalendarProvider), for tests and the
 * app's start command. Not a library class. Format (UTF-8, one event per line):
 *
 *   # title, start, end, all-day, calendar, colour, location
 *   Team meeting, 2025-03-10 09:00, 2025-03-10 10:30, false, Work, #3F51B5, Room 1
 *   Trip, today+1, today+2, true, Private, #E91E63,
 *   "Lunch, with Ann", today 12:00, today 13:00, no, Private, #E91E63, "Cafe ""Blue"""
 *
 * - Fields are separated by commas and trimmed; a field in double quotes may hold commas, "" is a quote.
 * - start / end: a date, yyyy-MM-dd or today, today+N, today-N (days from today); timed events add
 *   " HH:mm" (device time zone). For all-day events both are dates and end is the last day (included).
 * - all-day: true/false (also yes/no, 1/0).
 * - calendar: its display name; a calendar of that name is used if the provider has one, else it is
 *   made with the colour of the line (#RRGGBB or #AARRGGBB); later lines of the same calendar may
 *   leave the colour empty.
 * - location may be empty or left out.
 * - Empty lines and lines starting with # are skipped.
 */
package de.welnenor.android.calendar.stubs.device;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.CalendarContract;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class EventsFile {

    private EventsFile() {
    }

    public static int load(ContentResolver resolver, File file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return load(resolver, reader);
        }
    }

    /** Inserts the events of the file; returns how many. A malformed line throws IllegalArgumentException naming it. */
    public static int load(ContentResolver resolver, Reader reader) throws IOException {
        BufferedReader lines = new BufferedReader(reader);
        Map<String, Long> calendars = new HashMap<>();
        int count = 0;
        int number = 0;
        for (String line; (line = lines.readLine()) != null; ) {
            number++;
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            try {
                List<String> fields = split(line);
                if (fields.size() < 6) {
                    throw new IllegalArgumentException("expected title, start, end, all-day, calendar, colour[, location]");
                }
                boolean allDay = bool(fields.get(3));
                String calendar = fields.get(4);
                String location = fields.size() > 6 && !fields.get(6).isEmpty() ? fields.get(6) : null;
                Long calendarId = calendars.get(calendar);
                if (calendarId == null) {
                    calendarId = find(resolver, calendar);
                    if (calendarId == null) {
                        calendarId = DeviceData.insertCalendar(resolver, calendar, Color.parseColor(fields.get(5)));
                    }
                    calendars.put(calendar, calendarId);
                }
                if (allDay) {
                    DeviceData.insertAllDayEvent(resolver, calendarId, fields.get(0), date(fields.get(1)), date(fields.get(2)), location);
                } else {
                    DeviceData.insertEvent(resolver, calendarId, fields.get(0), time(fields.get(1)), time(fields.get(2)), location);
                }
                count++;
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("events file line " + number + ": " + e.getMessage() + ": " + line, e);
            }
        }
        return count;
    }

    private static Long find(ContentResolver resolver, String name) {
        Cursor cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI, new String[]{CalendarContract.Calendars._ID},
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME + " = ?", new String[]{name}, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : null;
        } finally {
            cursor.close();
        }
    }

    static List<String> split(String line) {
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    field.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    field.append(c);
                }
            } else if (c == '"' && field.toString().trim().isEmpty()) {
                field.setLength(0);
                quoted = true;
            } else if (c == ',') {
                fields.add(field.toString().trim());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        if (quoted) {
            throw new IllegalArgumentException("unclosed quote");
        }
        fields.add(field.toString().trim());
        return fields;
    }

    private static boolean bool(String value) {
        switch (value.toLowerCase(Locale.ROOT)) {
            case "true": case "yes": case "1":
                return true;
            case "false": case "no": case "0":
                return false;
            default:
                throw new IllegalArgumentException("all-day must be true or false, not " + value);
        }
    }

    static LocalDate date(String value) {
        String text = value.trim().toLowerCase(Locale.ROOT);
        if (text.startsWith("today")) {
            String offset = text.substring(5).replace("+", "").trim();
            return LocalDate.now(ZoneId.systemDefault()).plusDays(offset.isEmpty() ? 0 : Long.parseLong(offset));
        }
        return LocalDate.parse(text);
    }

    static long time(String value) {
        String text = value.trim();
        int space = text.lastIndexOf(' ');
        if (space < 0) {
            throw new IllegalArgumentException("a timed event needs <date> HH:mm, not " + value);
        }
        return LocalDateTime.of(date(text.substring(0, space)), LocalTime.parse(text.substring(space + 1).trim()))
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }
}
