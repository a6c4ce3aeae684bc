/*
 * Value object for one calendar, identified by its numeric id, that also serves as an entry in a
 * multi-select setting. As an entry, the key is the id as text, the shown value is the calendar
 * name, the sub-value is the account name and the color is the calendar color. Setting the account
 * name also derives a provider name from it.
 */
package de.welnenor.android.agenda;

import android.graphics.Color;

import de.welnenor.android.agenda.Settings.MultiSelectValue;

public class Calendar implements MultiSelectValue {
    private long calendarId;
    private String calendarName;
    private String accountName;
    private String providerName = "";
    private int calendarColor = 0;

    /**
     * Without a color argument the calendar color defaults to transparent.
     */
    public Calendar(long calendarId, String calendarName, String accountName) {
        setCalendarId(calendarId);
        setCalendarName(calendarName);
        setAccountName(accountName);
        setCalendarColor(Color.TRANSPARENT);
    }

    public Calendar(long calendarId, String calendarName, String accountName, int color) {
        setCalendarId(calendarId);
        setCalendarName(calendarName);
        setAccountName(accountName);
        setCalendarColor(color);
    }

    /**
     * Two calendars are equal when their ids match, whatever their names, accounts or colors.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Calendar) {
            Calendar otherCalendar = (Calendar) obj;
            if (this.getCalendarId() == otherCalendar.getCalendarId()) {
                return true;
            }
        }
        return false;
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

    @Override
    public Integer getColor() {
        return getCalendarColor();
    }

    @Override
    public String getKey() {
        return String.valueOf(getCalendarId());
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
        if (accountName.contains("@"))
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
