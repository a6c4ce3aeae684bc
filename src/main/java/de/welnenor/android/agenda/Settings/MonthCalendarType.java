/*
 * Lists the three month calendar modes; toString gives each mode's lowercase string, e.g. "modern"
 * for Modern.
 */
package de.welnenor.android.agenda.Settings;

public enum MonthCalendarType {
    Off("off"),
    Modern("modern"),
    Classic("classic");

    private final String monthCalendarType;

    private MonthCalendarType(String name) {
        monthCalendarType = name;
    }

    @Override
    public String toString() {
        return monthCalendarType;
    }
}
