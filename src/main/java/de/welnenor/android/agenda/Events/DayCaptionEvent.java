/*
 * A dated caption entry built from the AbstractEvent fields; toString names its sort date, and
 * when() turns Completed into Later while leaving every other classification unchanged.
 */
package de.welnenor.android.agenda.Events;

import de.welnenor.android.agenda.WidgetSettings.LayoutProperties.EventHappen;

import java.util.Date;

public class DayCaptionEvent extends AbstractEvent {
    public DayCaptionEvent(int eventId, Date begin, Date end, String title, String location, boolean allDay, int sourceCalendarColor) {
        super(eventId, begin, end, title, location, allDay, sourceCalendarColor);
    }

    @Override
    public String toString() {
        return "Day caption event for " + getBeginForSort();
    }

    @Override
    public EventHappen when() {
        EventHappen eventHappen = super.when();
        // A past caption reports Later instead of Completed; any other result passes through.
        return eventHappen == EventHappen.Completed ? EventHappen.Later : eventHappen;
    }
}
