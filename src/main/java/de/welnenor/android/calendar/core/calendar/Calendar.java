/*
 * A calendar used as a multi-select value: getKey gives the numeric id as text, getValue the
 * calendar name and getSubValue the account name. Equality and hashing use only the id, so two
 * instances with the same id but different names or colors count as one entry in sets and maps.
 * Setting the account name also derives a provider name from the part of it that starts at '@'.
 */
package de.welnenor.android.calendar.core.calendar;

import de.welnenor.android.calendar.core.settings.MultiSelectValue;

public class Calendar implements MultiSelectValue{
    private long   calendarId;
    private String accountName;
    private String calendarName;
    private int calendarColor;
    private String providerName = "";

    /**
     * Color defaults to 0 in this form.
     */
    public Calendar(long calendarId, String calendarName, String accountName) {
        super();

        setCalendarId(calendarId);
        setCalendarName(calendarName);
        setAccountName(accountName);
        setCalendarColor(0);
    }

    public Calendar(long calendarId, String calendarName, String accountName, int color) {
        super();

        setCalendarId(calendarId);
        setCalendarName(calendarName);
        setAccountName(accountName);
        setCalendarColor(color);
    }

    /**
     * Only the id is compared; name, account, color and provider name are ignored.
     */
    public boolean equals(Object object) {
        if (!(object instanceof Calendar))
            return false;
        Calendar sc = (Calendar) object;
        if (getCalendarId() == sc.getCalendarId()) {
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int the same way Long.hashCode does, so it agrees with
        // equals.
        return (int) (calendarId ^ (calendarId >>> 32));
    }

    public String getAccountName() {
        return accountName;
    }

    public int getCalendarColor() {
        return calendarColor;
    }

    public long getCalendarId() {
        return calendarId;
    }

    public String getCalendarName() {
        return calendarName;
    }

    public Integer getColor() {
        return getCalendarColor();
    }

    @Override
    public String getKey() {
        return String.valueOf(calendarId);
    }

    public String getProviderName() {
        return providerName;
    }

    @Override
    public String getSubValue() {
        return getAccountName();
    }

    @Override
    public String getValue() {
        return getCalendarName();
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;

        if (!accountName.contains("@"))
            return;
        setProviderName(accountName.substring(accountName.indexOf("@"), accountName.length()));

    }

    public void setCalendarColor(int calendarColor) {
        this.calendarColor = calendarColor;
    }

    public void setCalendarId(long calendarId) {
        this.calendarId = calendarId;
    }

    public void setCalendarName(String calendarName) {
        this.calendarName = calendarName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }
}
