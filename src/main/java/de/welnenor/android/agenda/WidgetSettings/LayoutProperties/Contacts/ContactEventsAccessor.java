/*
 * Reads event rows from the device contacts, parses their free-form date text into ContactsEvent
 * objects and caches them, then on request repeats each one in every calendar year of the widget's
 * visible timeframe. getInstance creates the shared instance and fills the cache once. getEvents
 * reloads when the cache is empty, splits the timeframe into yearly ranges with splitRange, and
 * keeps each event whose date in a range's year falls inside that range. The context from the
 * latest getInstance or setContext call is used for the permission check, the query and event
 * creation.
 */
package de.welnenor.android.agenda.WidgetSettings.LayoutProperties.Contacts;

import android.Manifest.permission;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;

import de.welnenor.android.agenda.Events.ContactsEvent;
import de.welnenor.android.agenda.Events.ContactsEventFromOtherMonth;
import de.welnenor.android.agenda.Settings.CalendarSettings;
import de.welnenor.android.agenda.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ContactEventsAccessor {
    /**
     * Shared instance held in a static field, created by the first getInstance call.
     */
    private static ContactEventsAccessor instance;
    private Context context;
    /**
     * Cache filled by loadContactEvents; an empty list means nothing was found, the permission is
     * missing or no load has run, and it makes getEvents try again.
     */
    List<ContactsEvent> events = new ArrayList<ContactsEvent>();

    private ContactEventsAccessor() {

    }

    /**
     * Creates the instance and loads contacts on the first call only; later calls just swap in the
     * new context, so contact changes reach the cache only through a reload.
     */
    public static ContactEventsAccessor getInstance(Context context) {
        boolean loadEvents = false;
        if (instance == null) {
            instance = new ContactEventsAccessor();
            loadEvents = true;
        }
        // The context must be in place before the first load, because loadContactEvents needs it
        // for the permission check and the content resolver.
        instance.setContext(context);
        if (loadEvents) {
            instance.loadContactEvents();
        }
        return instance;
    }

    /**
     * Cuts start to end into one range per calendar year, each clamped to the overall bounds. For
     * example, a start in mid-November of year Y and an end in early February of Y+2 give count 2
     * and three ranges: mid-November to the last instant of Y, all of Y+1, and the start of Y+2 up
     * to the February end.
     */
    private List<DateRange> splitRange(Date start, Date end) {
        List<DateRange> ranges = new ArrayList<>();

        Calendar cal = Calendar.getInstance();
        cal.setTime(start);
        int startYear = cal.get(Calendar.YEAR);
        cal.setTime(end);
        int endYear = cal.get(Calendar.YEAR);
        int count = endYear - startYear;

        // An end in an earlier year than start is logged through Utility.logFirebaseEvent and
        // yields an empty list, so getEvents returns nothing.
        if (count < 0) {
            Utility.logFirebaseEvent(context, "rangeIsNegative", "start is: " + start + " and end is: " + end);
            return ranges;
        }

        // Gives at most 16 ranges, for years startYear to startYear+15; with a longer timeframe,
        // later years are not covered.
        count = Math.min(count, 15); // limit the number of yearly ranges

        // Within one year the range is the given bounds unchanged.
        if (count == 0) { // same year, no split needed
            ranges.add(new DateRange(start, end));
            return ranges;
        }

        // cal still holds an earlier date at this point, so every date and time field is reset
        // before the year is applied.
        for (int i = 0; i <= count; i++) {
            // start of year
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.MONTH, Calendar.JANUARY);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.set(Calendar.YEAR, startYear + i);
            // Only the first year's January start can lie before start, so the first range begins
            // at start.
            if (cal.getTime().getTime() < start.getTime()) {
                cal.setTime(start);
            }
            final Date rangeStart = cal.getTime();

            // end of year
            cal.set(Calendar.MONTH, Calendar.DECEMBER);
            // Milliseconds are set to the maximum so the range end is the last instant of the year.
            cal.set(Calendar.DAY_OF_MONTH, 31);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 999);
            cal.set(Calendar.YEAR, startYear + i);
            // Only the final year's December end can lie after end and gets clamped to it; when
            // the 15-year cap applied, the last range ends on December 31 instead.
            if (cal.getTime().getTime() > end.getTime()) {
                cal.setTime(end);
            }
            final Date rangeEnd = cal.getTime();

            ranges.add(new DateRange(rangeStart, rangeEnd));

        }
        return ranges;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns a fresh empty list when all-day events or contact events are switched off, or when
     * no contact events can be loaded.
     */
    public List<ContactsEvent> getEvents(CalendarSettings settings) {
        if (!settings.getShowAllDayEvents() || !settings.getWidgetSettings().contactEventsEnabled) {
            // only load contact events if we want to show them
            return new ArrayList<>();
        }

        // An empty cache triggers one reload per call, which picks up a permission granted after
        // the first load.
        if (events.size() == 0) {
            loadContactEvents();
        }
        if (events.size() == 0) {
            return new ArrayList<>();
        }

        Date start = new Date(settings.getStartDateInMillis());
        Date end = new Date(settings.getRelevantTimeframeInMillis());

        List<DateRange> ranges = splitRange(start, end);
        Calendar cal = Calendar.getInstance();
        long now = new Date().getTime();
        List<ContactsEvent> result = new ArrayList<>();
        for (ContactsEvent e : events) {
            for (DateRange r : ranges) {
                // Moves the cached birthday into the range's year and compares the time
                // Utility.getDateWithLastPossibleTime gives for that day with the range bounds, so
                // one contact can appear once per yearly range.
                int year = r.getYearOfRange();
                cal.setTime(e.getOriginalBirthdayDate());
                cal.set(Calendar.YEAR, year);
                long date = Utility.getDateWithLastPossibleTime(cal.getTime()).getTime();
                if (date < r.getStart().getTime() || date > r.getEnd().getTime()) {
                    continue;
                }

                // set real date year according to source range
                cal.setTime(r.getStart());
                int year2 = cal.get(Calendar.YEAR);
                cal.setTime(e.getBegin());
                cal.set(Calendar.YEAR, year2);

                ContactsEvent event = ContactsEvent.createContactEventForYear(context, settings.getWidgetSettings(), e, cal.get(Calendar.YEAR));
                event.setSourceCalendarColor(settings.getWidgetSettings().contactEventsSourceColor);

                ContactsEvent eventToUse = event;
                // While navigating, each event is wrapped in ContactsEventFromOtherMonth.
                if (settings.getWidgetSettings().isNavigating()) {
                    eventToUse = new ContactsEventFromOtherMonth(context, event);
                }

                // Utility.omitEventDueToCurrentTime gets the cached event e and the current time;
                // only events it does not omit are returned.
                if (!Utility.omitEventDueToCurrentTime(settings, e, now)) {
                    result.add(eventToUse);
                }
            }
        }
        return result;
    }

    /**
     * Replaces the cache with every contact event row whose date parses, or with an empty list
     * when READ_CONTACTS is not granted or the query returns no cursor.
     */
    public void loadContactEvents() {
        events = new ArrayList<>();

        int permissionCheck = ContextCompat.checkSelfPermission(context, permission.READ_CONTACTS);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Tried in order, and the first pattern that parses wins, so reordering changes results.
        // A separated yy field reads a four-digit year as it stands, so those yy forms come before
        // their yyyy forms. Forms with a year parse strictly.
        // These formats use the default locale, so month names must be in the device language.
        final SimpleDateFormat[] allowedDateFormats = {
                new SimpleDateFormat("yy-MM-dd")
                , new SimpleDateFormat("yyyy-MM-dd")
                , new SimpleDateFormat("yyyyMMdd")
                , new SimpleDateFormat("d.M.yyyy")
                , new SimpleDateFormat("d.MM.yyyy")
                , new SimpleDateFormat("dMMMyyyy")
                , new SimpleDateFormat("ddMMMyyyy")
                , new SimpleDateFormat("dMMMMyyyy")
                , new SimpleDateFormat("--MM-dd")
                , new SimpleDateFormat("yy.MM.dd")
                , new SimpleDateFormat("yyyy.MM.dd")
                , new SimpleDateFormat("yyMMdd")
                , new SimpleDateFormat("MMMMdd,yyyy")
                , new SimpleDateFormat("MMMdd,yyyy")
                , new SimpleDateFormat("MMMdd,yyyy")
                , new SimpleDateFormat("d.MMMMyyyy")
                , new SimpleDateFormat("dd/MMM/yyyy")
                , new SimpleDateFormat("MMMMdd")
                , new SimpleDateFormat("MMMM,dd")
                , new SimpleDateFormat("ddMMM")
                , new SimpleDateFormat("dMMMM")
                , new SimpleDateFormat("yy/MM/dd")
                , new SimpleDateFormat("MM-dd")
                , new SimpleDateFormat("MMdd")
                , new SimpleDateFormat("MM/dd")
                , new SimpleDateFormat("MM.dd")

        };
        // Only patterns without a y stay lenient, so an out-of-range month or day in them rolls
        // over into the next month or year instead of failing the parse.
        for (SimpleDateFormat allowedFormat : allowedDateFormats) {
            allowedFormat.setLenient(!allowedFormat.toPattern().contains("y"));
        }

        List<ContactsEvent> _events = new ArrayList<>();
        Uri uri = ContactsContract.Data.CONTENT_URI;

        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Event.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Event.CONTACT_ID,
                ContactsContract.CommonDataKinds.Event.PHOTO_URI,
                ContactsContract.CommonDataKinds.Event.START_DATE,
                ContactsContract.CommonDataKinds.Event.LOOKUP_KEY,
                ContactsContract.CommonDataKinds.Event.TYPE,
                ContactsContract.CommonDataKinds.Event.LABEL
        };

        // Selects only rows of the contact event MIME type from the Data table, passing that type
        // as a bound argument.
        String selection = ContactsContract.Data.MIMETYPE + "= ?";
        String[] selectionArgs = new String[]{
                ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE
        };

        Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
        if (cursor == null) {
            return;
        }

        int nameC = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.DISPLAY_NAME);
        int eventDateC = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE);
        int contactIdC = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.CONTACT_ID);
        int lookupKeyC = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.LOOKUP_KEY);
        int typeC = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE);
        int labelC = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.LABEL);

        Calendar cal = Calendar.getInstance();
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                String contactName = cursor.getString(nameC);
                // Spaces are removed before matching, which is why the patterns carry none; text
                // in the form "MMM dd, yyyy" becomes "MMMdd,yyyy" and can match that pattern.
                String eventDate = cursor.getString(eventDateC)
                        .replaceAll(" ", "");

                // Each skip path calls moveToNext itself before continue; without it the loop
                // would read the same row forever.
                if (eventDate.isEmpty()) {
                    cursor.moveToNext();
                    continue;
                }

                String contactId = cursor.getString(contactIdC);
                String lookupKey = cursor.getString(lookupKeyC);
                // Falls back to 3 when the TYPE column is null or not a number.
                int type = 3;
                try {
                    type = Integer.valueOf(cursor.getString(typeC));
                } catch (Exception e) {
                    // keep default type
                }
                String label = cursor.getString(labelC);

                // The lookup URI comes from contact id and lookup key; the photo URI is built from
                // the contact id under the contacts photo directory.
                Uri contactLookUpUri = ContactsContract.Contacts.getLookupUri(Long.valueOf(contactId), lookupKey);
                Uri contactPhotoUri = Uri.withAppendedPath(ContentUris.withAppendedId(
                        ContactsContract.Contacts.CONTENT_URI,
                        Long.parseLong(contactId)), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                Date date = null;
                boolean hasYear = false;
                // The first pattern that parses ends the search; a row that matches none leaves
                // date null and is skipped below.
                for (SimpleDateFormat allowedFormat : allowedDateFormats) {
                    try {
                        date = allowedFormat.parse(eventDate);
                        cal.setTime(date);
                        // A date counts as yearless when the digits of its parsed year do not
                        // appear in the text, such as the 1970 that SimpleDateFormat fills in for
                        // patterns without a year. Such dates move to the current year, and
                        // hasYear stays false.
                        if (!eventDate.contains(String.valueOf(cal.get(Calendar.YEAR)))) {
                            // no year given, use the current one
                            cal.setTime(new Date());
                            int yearOfToday = cal.get(Calendar.YEAR);

                            cal.setTime(date);
                            cal.set(Calendar.YEAR, yearOfToday);
                            date = cal.getTime();
                        } else {
                            hasYear = true;
                        }
                        break;
                    } catch (ParseException x) {
                        // no match
                    }
                }

                if (date == null) {
                    cursor.moveToNext();
                    continue;
                }

                ContactsEvent e = ContactsEvent.createContactEvent(context, type, label, contactLookUpUri, contactName, date, contactPhotoUri, hasYear);
                _events.add(e);
                cursor.moveToNext();
            }
        }
        // The new list is assigned only after the whole cursor pass has finished.
        events = _events;
        cursor.close();
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * One yearly slice of the timeframe; yearOfRange is read from the start passed to the
     * constructor and is not updated by setStart.
     */
    private static class DateRange {
        private Date end;
        private Date start;
        private int yearOfRange;

        public DateRange(Date start, Date end) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(start);
            yearOfRange = cal.get(Calendar.YEAR);

            setStart(start);
            setEnd(end);
        }

        public Date getEnd() {
            return end;
        }

        public Date getStart() {
            return start;
        }

        public int getYearOfRange() {
            return yearOfRange;
        }

        public void setEnd(Date end) {
            this.end = end;
        }

        public void setStart(Date start) {
            this.start = start;
        }
    }
}
