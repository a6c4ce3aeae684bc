/*
 * Pairs the all-day flag with the property string that toString returns for each constant.
 */
package de.welnenor.android.calendar.WidgetSettings.LayoutProperties;

public enum EventIsAllDay {
    Yes("allday"),
    No("");

    private final String property;

    EventIsAllDay(String property) {
        this.property = property;
    }

    public String toString() {
        return this.property;
    }
}
