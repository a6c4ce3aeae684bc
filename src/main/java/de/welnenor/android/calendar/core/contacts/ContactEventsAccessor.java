/*
 * Reads dated contact entries, such as birthdays, from the device contacts, parses their free-form
 * dates and caches them in a lazily created singleton. getInstance stores the caller's context
 * before the first loadContactEvents, because the permission check and the content query both use
 * it. getEvents reloads the cache when it is empty. It then splits the span from the settings into
 * per-year DateRange pieces with splitRange. It emits one year-specific copy of each event for
 * every piece that contains that event's date moved into the piece's year.
 */
package de.welnenor.android.calendar.core.contacts;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import de.welnenor.android.calendar.core.events.ContactsEvent;
import de.welnenor.android.calendar.core.events.ContactsEventFromOtherMonth;
import de.welnenor.android.calendar.core.settings.CalendarSettings;
import de.welnenor.android.calendar.core.utility.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ContactEventsAccessor {

    /**
     * Created at most once and shared by all callers, but its context is replaced on every
     * getInstance call.
     */
    private static ContactEventsAccessor instance;

    /**
     * Cache of parsed contact events. It is replaced whole by loadContactEvents and never edited
     * in place. Dates stored without a year hold the year in which they were read.
     */
    List<ContactsEvent> events = new ArrayList<>();

    private Context context;

    private ContactEventsAccessor() {
    }

    public static ContactEventsAccessor getInstance(Context context) {
        boolean firstUse = false;

        if (instance == null) {
            firstUse = true;
            instance = new ContactEventsAccessor();

        }

        // Must come before loading, because loadContactEvents needs the context for the permission
        // check and the query.
        instance.setContext(context);

        // Only the first call loads here; later calls rely on getEvents to reload when the cache
        // is empty.
        if (firstUse) {
            instance.loadContactEvents();
        }

        return instance;

    }

    /**
     * Cuts the span into one piece per calendar year, clipping the first piece to start and the
     * last to end. For example, 2023-11-15 to 2025-02-10 gives 2023-11-15 to 2023-12-31
     * 23:59:59.999, all of 2024, and 2025-01-01 00:00 to 2025-02-10.
     */
    private List<DateRange> splitRange(Date start, Date end) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(start);
        int firstYear = calendar.get(Calendar.YEAR);

        calendar.setTime(end);
        int lastYear = calendar.get(Calendar.YEAR);

        int delta = lastYear - firstYear;

        int maxYears = 15;

        // An end year before the start year is logged and yields no pieces, so getEvents then
        // returns nothing.
        if (delta < 0) {
            Utility.logFirebaseEvent(context, "rangeIsNegative", "start is: " + start + " and end is: " + end);

            return new ArrayList<>();
        }

        // At most 16 pieces are built. For a span of 20 years, only firstYear through firstYear +
        // 15 are covered.
        int snapshotsRequired = Math.min(delta, maxYears);


        List<DateRange> snapshots = new ArrayList<>();

        // Both dates fall in one year, so the span itself is the single piece.
        if (snapshotsRequired == 0) {
            snapshots.add(new DateRange(start, end));
        } else {
            // The calendar still holds end or the previous piece's end here. Every field is
            // overwritten, so only the clamp below can carry over a date.
            for (int i = firstYear; i - firstYear <= snapshotsRequired; i++) {
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.MONTH, Calendar.JANUARY);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.set(Calendar.YEAR, i);
                // Takes effect only in the first year, when start lies after January 1.
                if (calendar.getTime().getTime() < start.getTime()) {
                    calendar.setTime(start);
                }
                Date monthStart = calendar.getTime();

                calendar.set(Calendar.MONTH, Calendar.DECEMBER);
                calendar.set(Calendar.DAY_OF_MONTH, 31);
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);
                calendar.set(Calendar.MILLISECOND, 999);
                calendar.set(Calendar.YEAR, i);
                // Takes effect only in the last year, when end lies before December 31.
                if (calendar.getTime().getTime() > end.getTime()) {
                    calendar.setTime(end);
                }
                Date monthEnd = calendar.getTime();
                snapshots.add(new DateRange(monthStart, monthEnd));

            }
        }


        return snapshots;
    }

    public Context getContext() {
        return context;
    }

    public List<ContactsEvent> getEvents(CalendarSettings calendarSettings) {

        // If either setting is off, the result is an empty list and the cache is not touched.
        if (!calendarSettings.getShowAllDayEvents() || !calendarSettings.getWidgetSettings().isContactEventsEnabled()) {
            return new ArrayList<>();
        }

        // An empty cache is reloaded on every call. This also picks up the contacts permission if
        // it is granted after the first load.
        if (events.size() == 0) {
            loadContactEvents();
        }

        if (events.size() == 0) {
            return new ArrayList<>();
        }

        Date startDate = new Date(calendarSettings.getStartDateInMillis());
        Date endDate = new Date(calendarSettings.getRelevantTimeframeInMillis());

        List<DateRange> ranges = splitRange(startDate, endDate);

        Calendar calendar = Calendar.getInstance();
        Date now = new Date();

        // One instant serves the whole pass, so every copy is judged against the same current
        // time.
        long nowMillis = now.getTime();
        List<ContactsEvent> eventsInRange = new ArrayList<>();

        for (ContactsEvent event : events) {

            for (DateRange range : ranges) {
                int currentYear = range.getYearOfRange();

                // The year is moved with a lenient Calendar, so a February 29 date placed in 2023
                // becomes March 1, 2023.
                Date original = event.getOriginalBirthdayDate();
                calendar.setTime(original);
                calendar.set(Calendar.YEAR, currentYear);

                Date current = Utility.getDateWithLastPossibleTime(calendar.getTime());

                // The test is inclusive at both ends. An event whose moved date falls in the
                // clipped-off part of the first or last year gets no copy for that piece.
                if (current.getTime() >= range.getStart().getTime()
                        && current.getTime() <= range.getEnd().getTime()) {

                    // The year handed to createContactEventForYear is the piece's start year, so
                    // an event matched in several pieces yields one copy per year.
                    calendar.setTime(range.getStart());
                    int originalYear = calendar.get(Calendar.YEAR);

                    Date eventDate = event.getBegin();

                    calendar.setTime(eventDate);
                    calendar.set(Calendar.YEAR, originalYear);

                    ContactsEvent copy = ContactsEvent.createContactEventForYear(context, calendarSettings.getWidgetSettings(), event, calendar.get(Calendar.YEAR));

                    copy.setSourceCalendarColor(calendarSettings.getWidgetSettings().getContactEventsSourceColor());

                    // While the widget is navigating, each copy is wrapped as an event from
                    // another month.
                    if (calendarSettings.getWidgetSettings().isNavigating()) {
                        copy = new ContactsEventFromOtherMonth(context, copy);
                    }

                    // Copies are kept unless Utility, given the settings and the shared instant,
                    // says to omit them.
                    if (!Utility.omitEventDueToCurrentTime(calendarSettings, copy, nowMillis)) {
                        eventsInRange.add(copy);
                    }

                }

            }


        }

        return eventsInRange;
    }

    /**
     * Clears the cache first, so a missing permission or a null cursor leaves it empty and
     * getEvents tries again on its next call.
     */
    public void loadContactEvents() {
        events = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Formats are tried in order and the first successful parse wins. parse may stop before
        // the end of the text, so abutting four-digit-year forms come before the yy forms. A
        // separated yy field reads a four-digit year as it stands, so those yy forms come first.
        // Forms with a year parse strictly. The patterns contain no spaces because spaces are
        // removed first.
        SimpleDateFormat dateFormats[] = new SimpleDateFormat[]{
                new SimpleDateFormat("yy-MM-dd"),
                new SimpleDateFormat("yyyy-MM-dd"),
                new SimpleDateFormat("yyyyMMdd"),
                new SimpleDateFormat("d.M.yyyy"),
                new SimpleDateFormat("d.MM.yyyy"),
                new SimpleDateFormat("dMMMyyyy"),
                new SimpleDateFormat("ddMMMyyyy"),
                new SimpleDateFormat("dMMMMyyyy"),
                new SimpleDateFormat("--MM-dd"),
                new SimpleDateFormat("yy.MM.dd"),
                new SimpleDateFormat("yyyy.MM.dd"),
                new SimpleDateFormat("yyMMdd"),
                new SimpleDateFormat("MMMMdd,yyyy"),
                new SimpleDateFormat("MMMdd,yyyy"),
                new SimpleDateFormat("MMMdd,yyyy"),
                new SimpleDateFormat("d.MMMMyyyy"),
                new SimpleDateFormat("dd/MMM/yyyy"),
                new SimpleDateFormat("MMMMdd"),
                new SimpleDateFormat("MMMM,dd"),
                new SimpleDateFormat("ddMMM"),
                new SimpleDateFormat("dMMMM"),
                new SimpleDateFormat("yy/MM/dd"),
                new SimpleDateFormat("MM-dd"),
                new SimpleDateFormat("MMdd"),
                new SimpleDateFormat("MM/dd"),
                new SimpleDateFormat("MM.dd"),
        };
        // Leniency depends only on whether the pattern text contains the letter y.
        for (SimpleDateFormat dateFormat : dateFormats) {
            dateFormat.setLenient(!dateFormat.toPattern().contains("y"));
        }

        List<ContactsEvent> resultList = new ArrayList<>();

        Uri uri = ContactsContract.Data.CONTENT_URI;
        String[] projection = new String[]{
                ContactsContract.Data.DISPLAY_NAME, // 0
                ContactsContract.Data.CONTACT_ID,// 1
                ContactsContract.Data.PHOTO_URI, // 2
                ContactsContract.CommonDataKinds.Event.START_DATE, // 3
                ContactsContract.Data.LOOKUP_KEY, // 4
                ContactsContract.CommonDataKinds.Event.TYPE, // 5
                ContactsContract.CommonDataKinds.Event.LABEL, // 6
        };

        // The mimetype is bound as a parameter, so only contact event rows are returned.
        String where = ContactsContract.Data.MIMETYPE + "= ?";
        String[] selectionArgs = new String[]{
                ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE,
        };

        Cursor cursor = context.getContentResolver().query(uri, projection, where, selectionArgs, null);

        if (cursor == null) {
            return;
        }
        int mNameIdx = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
        int mDateIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE);
        int contactIdIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.CONTACT_ID);
        int lookupKeyIdx = cursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY);
        int typeKeyIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE);
        int labelKeyIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.LABEL);

        Calendar cal = Calendar.getInstance();


        if (cursor.moveToFirst()) {
            do {
                String name = cursor.getString(mNameIdx);
                String dateString = cursor.getString(mDateIdx);

                // Spaces are stripped because none of the patterns contain spaces.
                dateString = dateString == null ? "" : dateString.replaceAll(" ", "");

                if (dateString.isEmpty()) {
                    // Advancing before continue is required. In a do-while, continue jumps to the
                    // isAfterLast test, so without it the same row would repeat forever.
                    cursor.moveToNext();
                    continue;
                }


                String contactId = cursor.getString(contactIdIdx);
                String lookupKey = cursor.getString(lookupKeyIdx);

                // A missing or non-numeric type falls back to birthday, because Integer.valueOf
                // throws on both.
                int type = ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY;
                try {
                    type = Integer.valueOf(cursor.getString(typeKeyIdx));
                } catch (Exception e) {
                    // fallback to birthday
                }

                String label = cursor.getString(labelKeyIdx);

                // The lookup URI combines the contact id with its lookup key. The photo URI is the
                // photo directory under the contact's id.
                Uri contactUri = ContactsContract.Contacts.getLookupUri(Long.valueOf(contactId), lookupKey);
                Uri contactPhotoUri = Uri.withAppendedPath(
                        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId)),
                        ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

                Date date = null;
                boolean includesYear = false;
                // Formats are tried in array order, and the first one that parses ends the loop.
                for (SimpleDateFormat dateFormat : dateFormats) {
                    try {
                        Date temp = dateFormat.parse(dateString);
                        cal.setTime(temp);
                        dateString = dateString.replaceAll(" ", "");
                        // The year counts as present only if its digits appear in the text. A
                        // yearless value such as --05-17 parses to 1970, which is absent, so the
                        // date is moved to the current year and includesYear stays false.
                        includesYear = dateString.contains(String.valueOf(cal.get(Calendar.YEAR)));
                        if (!includesYear) {
                            cal.setTime(new Date());
                            int currentYear = cal.get(Calendar.YEAR);

                            // use current year

                            cal.setTime(temp);
                            cal.set(Calendar.YEAR, currentYear);

                            temp = cal.getTime();
                        }
                        date = temp;
                        break; // break out of loop here
                    } catch (ParseException pe) {
                        // ignore it - next date format will be tried out
                    }
                }

                // Rows that no format can parse are skipped, advancing the cursor for the same
                // reason as above.
                if (date == null) {
                    cursor.moveToNext();
                    continue;
                }



                ContactsEvent eventItem = ContactsEvent.createContactEvent(context, type, label, contactUri, name, date, contactPhotoUri, includesYear);

                resultList.add(eventItem);
                cursor.moveToNext();
            } while (!cursor.isAfterLast());
        }
        events = resultList;
        cursor.close();

    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * One year's slice of a requested span. The year is read from start in the constructor and is
     * not updated by setStart.
     */
    private static class DateRange {

        private Date end;

        private int yearOfRange;

        private Date start;

        public DateRange(Date start, Date end) {
            super();

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(start);

            yearOfRange = calendar.get(Calendar.YEAR);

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
