/*
 * Computes side-by-side column layout for calendar events whose time spans overlap. evaluate is
 * the entry point: toCollisionResults calls getMaxNumberOfParallelEvents(input, event) for each
 * event. That call gathers the events colliding with it via hasCollision and passes the group to
 * getMaxNumberOfParallelEventsFor, which finds the busiest instant and a 1-based column position.
 * updateEventLength then widens each result to match its predecessor in array order. Every search
 * works on a sorted copy made by sortList, so caller arrays keep their order, and the only shared
 * state is the all-day flag read by hasCollision.
 */
package de.welnenor.android.agenda;

import de.welnenor.android.agenda.Events.CalendarEvent;
import de.welnenor.android.agenda.Events.Event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CollisionDetection {

    /**
     * Off by default; when true, hasCollision reports no overlap whenever either event is all-day.
     */
    private boolean ignoreAllDayEventCollisions = false;

    /**
     * Probes each event's begin instant, collects the other events running at that instant, and
     * keeps the first largest set; the count excludes the probed event itself. The target's sorted
     * index is then shifted by length. A target over 119 minutes moves left once per earlier event
     * shorter than both the threshold and the target; otherwise it moves right once per later
     * event over the threshold. Example: a 3-hour target at index 2, behind 30- and 60-minute
     * events, ends at index 0 and is returned as position 1.
     */
    private ParallelEventsResult getMaxNumberOfParallelEventsFor(Event[] input, Event targetEvent) {
        int position = 0;
        List<Event> sortedInput = new ArrayList<Event>();
        for (Event i : input) {
            sortedInput.add(i);
        }
        sortList(sortedInput);

        List<Event> parallelEvents = new ArrayList<Event>();

        // search for events that are parallel to the current event
        int numberParallelEventsMax = 0;
        List<Event> maxParallel = new ArrayList<Event>();
        for (int outer = 0; outer < sortedInput.size(); outer++) {
            long time = sortedInput.get(outer).getBegin().getTime();
            parallelEvents.clear();

            for (int inner = 0; inner < sortedInput.size(); inner++) {
                // Comparing ids rather than references also skips any other entry that shares the
                // probed event's id.
                if (sortedInput.get(outer).getEventId() != sortedInput.get(inner).getEventId() && isMatching(time, sortedInput.get(inner))) {
                    parallelEvents.add(sortedInput.get(inner));
                }
            }

            if (parallelEvents.size() > numberParallelEventsMax) {
                maxParallel.clear();
                maxParallel.addAll(parallelEvents);

                numberParallelEventsMax = parallelEvents.size();
            }
        }

        // determine the position of the calendarevent that is checked
        position = sortedInput.indexOf(targetEvent);
        long targetEventLengthInMillis = targetEvent.getEnd().getTime() - targetEvent.getBegin().getTime();
        long thresholdMillis = TimeUnit.MINUTES.toMillis(119);
        boolean targetCalendarEventLengthHigherThanThreshold = (targetEventLengthInMillis > thresholdMillis);

        // the position is reevaluated depending on whether the current
        // calendarevent is longer than the threshold

        if (targetCalendarEventLengthHigherThanThreshold) {
            // Index 0 cannot move further left, so the backward scan is skipped.
            if (!(position <= 0)) {
                for (int i = position - 1; i >= 0; i--) {
                    long currentEventLengthInMillis = sortedInput.get(i).getEnd().getTime() - sortedInput.get(i).getBegin().getTime();
                    boolean currentCalendarEventLengthHigherThanThreshold = currentEventLengthInMillis < thresholdMillis;

                    if (currentCalendarEventLengthHigherThanThreshold && (targetEventLengthInMillis > currentEventLengthInMillis)) {
                        position--;
                    }
                }
            }
        } else {
            for (Event currentCalendarEvent : sortedInput) {
                // position grows inside this loop, so each later event is compared against the
                // already shifted value.
                if (position < sortedInput.indexOf(currentCalendarEvent)) {
                    long currentEventLengthInMillis = currentCalendarEvent.getEnd().getTime() - currentCalendarEvent.getBegin().getTime();
                    boolean currentCalendarEventLengthHigherThanThreshold = currentEventLengthInMillis > thresholdMillis;
                    if (currentCalendarEventLengthHigherThanThreshold) {
                        position++;
                    }
                }
            }
        }
        // Pre-increment turns the zero-based index into the 1-based position callers expect.
        ParallelEventsResult result = new ParallelEventsResult(++position, numberParallelEventsMax, maxParallel);

        return result;
    }

    /**
     * Half-open interval: an event ending exactly at queryTime does not match, so back-to-back
     * events are not parallel.
     */
    private boolean isMatching(long queryTime, Event event) {
        return (event.getBegin().getTime() <= queryTime && queryTime < event.getEnd().getTime());
    }

    /**
     * Peak number of events running at once, counting the probed event itself; it returns 1 even
     * for an empty array. Example: 9–11, 10–12 and 10:30–11:30 give 3, found at 10:30.
     */
    public int getMaxNumberOfParallelEvents(Event[] input) {
        List<Event> sortedInput = new ArrayList<Event>();
        for (Event event : input) {
            sortedInput.add(event);
        }
        sortList(sortedInput);

        int result = 1;
        for (int i = 0; i < sortedInput.size(); i++) {
            int collisions = 1;
            long time = sortedInput.get(i).getBegin().getTime();

            for (int j = 0; j < sortedInput.size(); j++) {
                if (sortedInput.get(i).getEventId() != sortedInput.get(j).getEventId() && isMatching(time, sortedInput.get(j))) {
                    collisions++;
                }
            }
            result = Math.max(result, collisions);
        }
        return result;
    }

    /**
     * Collects the events overlapping checkEvent in sorted order, and position records how many of
     * them sort before it. With no overlap it returns position 1, zero parallel events and an
     * empty list. Otherwise checkEvent joins its colliding events and only that group is passed to
     * getMaxNumberOfParallelEventsFor.
     */
    public ParallelEventsResult getMaxNumberOfParallelEvents(Event[] input, Event checkEvent) {
        List<Event> sortedInput = new ArrayList<Event>();
        for (Event event : input) {
            sortedInput.add(event);
        }
        sortList(sortedInput);

        // events colliding with the checked event
        List<Event> collidingEvents = new ArrayList<Event>();
        int position = 0;
        int collisionCount = 0;
        for (int i = 0; i < sortedInput.size(); i++) {
            if (sortedInput.get(i).getEventId() == checkEvent.getEventId()) {
                // Matched by id, so checkEvent's own entry is neither counted nor tested; on the
                // non-empty path the delegate recomputes position itself.
                position = collisionCount;
            } else if (hasCollision(checkEvent, sortedInput.get(i))) {
                collidingEvents.add(sortedInput.get(i));
                collisionCount++;
            }
        }

        if (collidingEvents.size() == 0) {
            return new ParallelEventsResult(++position, 0, Collections.<Event>emptyList());
        }

        collidingEvents.add(checkEvent);
        return getMaxNumberOfParallelEventsFor(collidingEvents.toArray(new Event[0]), checkEvent);
    }

    /**
     * Orders by begin ascending, then by end descending so longer events come first, then by event
     * id descending.
     */
    private void sortList(List<Event> input) {
        // sort input list :
        // for identical start dates, longer events are on the left side
        Collections.sort(input, new Comparator<Event>() {
            @Override
            public int compare(Event arg1, Event arg0) {
                int result = 0;

                result = Long.compare(arg1.getBegin().getTime(), arg0.getBegin().getTime());

                if (result == 0)
                    result = Long.compare(arg0.getEnd().getTime(), arg1.getEnd().getTime());

                if (result == 0)
                    result = arg0.getEventId() - arg1.getEventId();

                return result;
            }
        });
    }

    /**
     * Counts events with a different id that overlap checkEvent; sorting does not affect the
     * count.
     */
    public int getNumberOfCollisions(Event[] input, Event checkEvent) {
        int result = 0;

        List<Event> sortedInput = new ArrayList<Event>();
        for (Event event : input) {
            sortedInput.add(event);
        }

        sortList(sortedInput);

        for (int i = 0; i < sortedInput.size(); i++) {

            if (sortedInput.get(i).getEventId() != checkEvent.getEventId() && hasCollision(sortedInput.get(i), checkEvent)) {
                result++;
            }
        }
        return result;
    }

    /**
     * Only two CalendarEvent instances can collide; any other type gives false. Overlap needs the
     * later start to fall strictly before the earlier end, so 10:00–11:00 and 11:00–12:00 do not
     * collide; with equal begins the argument order does not matter.
     */
    public boolean hasCollision(Event rowEvent, Event eventCheckedForCollision) {
        boolean result = false;
        if (rowEvent instanceof CalendarEvent && eventCheckedForCollision instanceof CalendarEvent) {
            // With ignoring off the first operand is true; with it on, both events must be timed.
            if (!ignoreAllDayEventCollisions || !rowEvent.isAllDay() && !eventCheckedForCollision.isAllDay()) {
                // for each date, check if there are other dates that happen
                // between start/end
                Event inner = rowEvent;
                Event outer = eventCheckedForCollision;
                if (inner.getBegin().getTime() > outer.getBegin().getTime()) {
                    inner = eventCheckedForCollision;
                    outer = rowEvent;
                }

                // inner is the earlier starting event
                // outer is the later starting event
                // check if inner ends after outer starts
                if (outer.getBegin().getTime() < inner.getEnd().getTime()) {
                    result = true;
                }
            }
        }
        return result;
    }


    /**
     * Step order matters: updateEventLength reads the columns and positions that
     * toCollisionResults writes. Results stay in input order.
     */
    public CollisionResult[] evaluate(Event[] input) {
        CollisionResult[] results = toCollisionResults(input);
        updateEventLength(results);
        return results;
    }

    /**
     * Each event triggers its own sort and nested scans, so work rises steeply with the input
     * size.
     */
    private CollisionResult[] toCollisionResults(Event[] input) {
        CollisionResult[] results = new CollisionResult[input.length];

        for (int i = 0; i < input.length; i++) {
            results[i] = new CollisionDetectionResult();
            results[i].setEvent(input[i]);

            ParallelEventsResult result = getMaxNumberOfParallelEvents(input, input[i]);
            // The +1 adds the event's own column to the other events counted at the busiest
            // instant.
            results[i].setRequiredColumns(result.getNoOfParallelHappeningEvents() + 1);
            results[i].setPosition(result.getEventStartPosition());
            results[i].setCollisionList(result.getMaxCollisions());
        }
        return results;
    }

    /**
     * Walks results in array order and compares each with its predecessor. When this one needs
     * fewer columns, it adopts the predecessor's count, and its length becomes the widened span
     * divided by its old span, using integer division. Example: old columns 2 at position 2 give 1
     * unit; with a predecessor at 3 columns and length 1, the new length is (3 - 2 + 1) / 1 = 2.
     */
    protected void updateEventLength(CollisionResult[] intermediate) {
        CollisionResult currentResult;
        for (int i = 0; i < intermediate.length; i++) {
            currentResult = intermediate[i];
            // Prints up to the first five title characters, plus position, columns and length, to
            // standard output.
            System.out.println(currentResult.getEvent().getTitle().substring(0, (currentResult.getEvent().getTitle().length() < 5 ? currentResult.getEvent().getTitle().length() : 5)) + "   " + currentResult.getPosition() + " / "
                    + currentResult.getRequiredColumns() + "   " + currentResult.getLength());
            if (i > 0) {
                if (intermediate[i].getRequiredColumns() < intermediate[i - 1].getRequiredColumns()) {
                    // compute how many columns this event spans
                    int units = intermediate[i].getRequiredColumns() - intermediate[i].getPosition() + 1;

                    int newRequiredColumns = intermediate[i - 1].getRequiredColumns();
                    intermediate[i].setRequiredColumns(newRequiredColumns);

                    // update positon
                    if (intermediate[i - 1].getLength() > 1 && intermediate[i - 1].getPosition() < intermediate[i].getPosition()) {
                        intermediate[i].setPosition(intermediate[i].getPosition() + intermediate[i - 1].getLength() - 1);
                    }

                    int newLengthForThisEvent = (intermediate[i].getRequiredColumns() - intermediate[i].getPosition() + 1) / units;
                    intermediate[i].setLength(newLengthForThisEvent);

                    System.out.println("UPDATE " + intermediate[i].getPosition() + " / "
                            + newRequiredColumns + "    " + newLengthForThisEvent);
                }

            }
        }
    }

    public boolean isIgnoreAllDayEventCollisions() {
        return ignoreAllDayEventCollisions;
    }

    public void setIgnoreAllDayEventCollisions(boolean ignoreAllDayEventCollisions) {
        this.ignoreAllDayEventCollisions = ignoreAllDayEventCollisions;
    }

    /**
     * Holder for one layout query: the 1-based start column, the count of other events at the
     * busiest instant, and the events present then.
     */
    static class ParallelEventsResult {
        private int eventStartPosition = 0;
        private List<Event> maxCollisions;
        private int noOfParallelHappeningEvents = 0;

        public ParallelEventsResult(int eventStartPosition, int noOfParallelHappeningEvents, List<Event> maxCollisions) {
            setEventStartPosition(eventStartPosition);
            setNoOfParallelHappeningEvents(noOfParallelHappeningEvents);
            setMaxCollisions(maxCollisions);
        }

        public int getEventStartPosition() {
            return eventStartPosition;
        }

        public List<Event> getMaxCollisions() {
            return maxCollisions;
        }

        public int getNoOfParallelHappeningEvents() {
            return noOfParallelHappeningEvents;
        }

        public void setEventStartPosition(int eventStartPosition) {
            this.eventStartPosition = eventStartPosition;
        }

        public void setMaxCollisions(List<Event> maxCollisions) {
            this.maxCollisions = maxCollisions;
        }

        public void setNoOfParallelHappeningEvents(int noOfParallelHappeningEvents) {
            this.noOfParallelHappeningEvents = noOfParallelHappeningEvents;
        }

    }

    /**
     * Per-event layout record: getPosition is the column where the event starts,
     * getRequiredColumns the grid width, and getLength the columns it spans after
     * updateEventLength.
     */
    public interface CollisionResult {
        public int collision();

        public List<Event> getCollisionList();


        public Event getEvent();

        public int getLength();

        public int getPosition();

        // number of columns that are
        // required to plot this event
        public int getRequiredColumns();

        public void setCollision(int collision);

        public void setCollisionList(List<Event> maxParallelEventFor);

        public void setEvent(Event calendarEvent);

        public void setLength(int length);

        public void setPosition(int position);

        public void setRequiredColumns(int requiredColumns);

    }


}
