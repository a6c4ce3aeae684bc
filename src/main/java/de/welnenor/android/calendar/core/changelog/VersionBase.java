/*
 * Gives subclasses a helper that turns a day, month and year into a Date for their version titles.
 */
package de.welnenor.android.calendar.core.changelog;

import java.util.Calendar;
import java.util.Date;

/**
 * Base of the app's versions, giving them the release date for their title.
 */
public abstract class VersionBase implements Version {

    /**
     * The date of the given day; month is zero-based as in Calendar.MONTH (0 is January).
     */
    protected Date getDate(int day, int month, int year) {
        // Starts from the current moment in the default time zone and replaces only the date
        // fields, so the time of day in the returned Date is the current one.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        return calendar.getTime();
    }
}
