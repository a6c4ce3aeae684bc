/*
 * Flags whether an event is all-day; toString yields "allday" for Yes and an empty string for No.
 */
package de.welnenor.android.agenda.WidgetSettings.LayoutProperties;

public enum EventIsAllDay {
    Yes("allday"),
    No("");

    private final String property;

    EventIsAllDay(String s) {
        property = s;
    }

    @Override
    public String toString() {
        return property;
    }
}
