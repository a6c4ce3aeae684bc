/*
 * Classifies when an event happens; toString gives each constant's property string, and each
 * predicate tests one constant, except today, which also accepts Now.
 */
package de.welnenor.android.agenda.WidgetSettings.LayoutProperties;

public enum EventHappen {
    Now("now"),
    Today("is_today"),
    Tomorrow("is_tomorrow"),
    Later("later"),
    Completed("completed");

    private final String property;

    EventHappen(String s) {
        property = s;
    }

    public boolean isCompleted() {
        return this.equals(Completed);
    }

    public boolean later() {
        return this.equals(Later);
    }

    public boolean now() {
        return this.equals(Now);
    }

    @Override
    public String toString() {
        return property;
    }

    public boolean today() {
        return this.equals(Today) || now();
    }

    public boolean tomorrow() {
        return this.equals(Tomorrow);
    }

}
