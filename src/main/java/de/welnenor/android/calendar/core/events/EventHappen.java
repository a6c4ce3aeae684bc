/*
 * Sorts an event's timing relative to now into five states. Each state carries a property string,
 * which toString() returns. Each query method tests for a single state, except today().
 */
package de.welnenor.android.calendar.core.events;

/**
 * Represents the day when an event occurs in relation to now.
 */
public enum EventHappen
{
    Now("now"), Today("is_today"), Tomorrow("is_tomorrow"), Later("later"), Completed("completed");
    private final String property;

    EventHappen(final String property)
    {
        this.property = property;
    }

    public boolean isCompleted()
    {
        return this.equals(EventHappen.Completed);
    }

    public boolean later()
    {
        return this.equals(EventHappen.Later);
    }

    public boolean now()
    {
        return this.equals(EventHappen.Now);
    }

    @Override
    public String toString()
    {
        return property;
    }

    public boolean today()
    {
        // Now also counts as today, so a caller that tests today() also catches an event running
        // at this moment.
        return this.equals(EventHappen.Today) || this.now();
    }

    public boolean tomorrow()
    {
        return this.equals(EventHappen.Tomorrow);
    }
}
