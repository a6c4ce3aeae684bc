/*
 * Holds one calendar's id, display name, account name, color and a provider name derived from the
 * account, and exposes them through MultiSelectValue: the id as text is the key, the name the
 * value, the account the sub-value. The provider name is only filled in as a side effect of
 * setting the account name, and two instances are equal whenever their ids match, whatever their
 * other fields hold.
 */
package de.welnenor.android.calendar;

import de.welnenor.android.calendar.Settings.MultiSelectValue;

public class Calendar implements MultiSelectValue {
    private long calendarId;
    private String calendarName;
    private String accountName;
    /**
     * Stays "" unless an account name containing "@" has been set.
     */
    private String providerName = "";
    private int calendarColor = 0;

    /**
     * Without a color argument the color is 0.
     */
    public Calendar(long calendarId, String calendarName, String accountName) {
        setCalendarId(calendarId);
        setCalendarName(calendarName);
        setAccountName(accountName);
        setCalendarColor(0);
    }

    public Calendar(long calendarId, String calendarName, String accountName, int calendarColor) {
        setCalendarId(calendarId);
        setCalendarName(calendarName);
        setAccountName(accountName);
        setCalendarColor(calendarColor);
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

    public void setAccountName(String accountName) {
        this.accountName = accountName;
        if(accountName.contains("@"))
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

    public String getProviderName() {
        return providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    @Override
    public String getKey() {
        return String.valueOf(calendarId);
    }

    @Override
    public String getValue() {
        return calendarName;
    }

    @Override
    public String getSubValue() {
        return accountName;
    }

    @Override
    public Integer getColor() {
        return calendarColor;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof  Calendar) {
            Calendar c = (Calendar) o;
            if(getCalendarId() == c.getCalendarId())
                return true;
        }
        return false;
    }
}
