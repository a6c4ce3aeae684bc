/*
 * Labels when an event happens relative to now, and each constant carries a property string that
 * toString returns. The predicates compare against a single constant, except today(), which also
 * accepts Now.
 */
package de.welnenor.android.calendar.WidgetSettings.LayoutProperties;

public enum EventHappen {
    Now("now"),
    Today("is_today"),
    Tomorrow("is_tomorrow"),
    Later("later"),
    Completed("completed");


    private final String property;

    EventHappen(String s) {
        this.property = s;
    }

    public boolean isCompleted() {
        return equals(Completed);
    }

    public boolean later() {
        return equals(Later);
    }

    public boolean now() {
        return equals(Now);
    }

    @Override
    public String toString() {
        return property;
    }

    /**
     * Now counts as today too, so an event in progress passes both now() and today().
     */
    public boolean today() {
        return equals(EventHappen.Today) || now();
    }

    public boolean tomorrow() {
        return equals(Tomorrow);
    }
}
