/*
 * Holds the shared state of a calendar entry (times, title, location, colour, alarm flag, extra
 * info map, widget view and badge) and derives its timing status from the current clock.
 * Constructors and setters fill the fields. isInProgress, isToday and isTomorrow compare
 * beginForSort and end against now, and when() combines them into one EventHappen value. setBegin
 * also overwrites beginForSort, so a separate sort date must be set after the begin date. The
 * today and tomorrow checks reuse one Calendar field, and each call overwrites it.
 */
package de.welnenor.android.calendar.core.events;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import de.welnenor.android.calendar.core.utility.EventTransformer;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractEvent implements Event {

    boolean allDay;
    String description;
    Date begin;
    /**
     * Date used for sorting and for the today, tomorrow and in-progress checks; setBegin resets it
     * to begin.
     */
    Date beginForSort;
    Date end;
    int eventId;
    String location;
    String title;
    int sourceCalendarColor;
    boolean isCompleted = false;
    boolean hasAlarm = false;
    /**
     * Scratch calendar shared by isTomorrow and isToday(Date); each call sets its time before
     * using it.
     */
    Calendar calendar = Calendar.getInstance();
    /**
     * Begin and end in milliseconds as recorded when the event was built, kept apart from begin
     * and end, which setters can change later; zero until set.
     */
    long originalEndDateInMillis = 0;
    long originalStartDateInMillis = 0;
    Bitmap badge = null;
    RemoteViews remoteViews=null;
    private Map<AdditionalInfo, Object> additionalInfo = new HashMap<Event.AdditionalInfo, Object>();
    /**
     * Starts at CalendarContract's ATTENDEE_STATUS_NONE until setAttendeeStatus is called.
     */
    private int attendeeStatus=CalendarContract.Attendees.ATTENDEE_STATUS_NONE;

    public AbstractEvent() {
    }

    /**
     * Fills the fields through the setters, so a null title or location becomes an empty string,
     * then records begin and end in milliseconds as the original times; end must be non-null here
     * or getEnd().getTime() throws.
     */
    public AbstractEvent(int eventId, Date begin, Date end, String title, String location, boolean allDay, int sourceCalendarColor) {
        super();
        setEventId(eventId);
        setBegin(begin);
        setEnd(end);
        setTitle(title);
        setLocation(location);
        setAllDay(allDay);
        setSourceCalendarColor(sourceCalendarColor);
        setOriginalStartDateInMillis(getBegin().getTime());
        setOriginalEndDateInMillis(getEnd().getTime());

    }

    public static Event createNoAppointmentsEvent(Date date) {
        return new NoEventsPlaceholderEvent(date);
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Drops spaces before line breaks, collapses runs of three or more newlines to one blank line,
     * removes carriage returns and trims; for example "a \n\n\nb\r" becomes "a\n\nb".
     */
    public void setDescription(String description) {
        this.description = description
                .replaceAll(" \n", "\n")
                .replaceAll("\n\n+", "\n\n")
                .replaceAll("\r", "")
                .trim();
    }

    @Override
    public void setAdditionalInfo(Event.AdditionalInfo info, Object value) {
        additionalInfo.put(info, value);
    }

    /**
     * A key that is absent or mapped to null yields defaultValue.
     */
    @Override
    public Object getAdditionalInfo(Event.AdditionalInfo info, Object defaultValue) {
        if (additionalInfo.get(info) == null)
            return defaultValue;
        return additionalInfo.get(info);
    }

    @Override
    public void setHasAlarm(boolean hasAlarm) {
        this.hasAlarm = hasAlarm;
    }

    /**
     * True only when end lies strictly before the current time.
     */
    @Override
    public boolean isCompleted() {
        // if an event without an end date exists this must not fail
        if (getEnd() == null)
            return false;

        return getEnd().getTime() < new Date().getTime();
    }

    @Override
    public boolean hasAlarm() {
        return hasAlarm;
    }

    /**
     * Both bounds go through Utility.clearSeconds before the strict after/before comparison, so a
     * current time equal to either bound counts as not in progress.
     */
    @Override
    public boolean isInProgress() {
        Date now = new Date();
        return now.after(Utility.clearSeconds(getBeginForSort()))
                && now.before(Utility.clearSeconds(getEnd()));
    }

    /**
     * Counts an event as today when its sort date falls on today or when it is running now, which
     * covers entries that began on an earlier day.
     */
    protected boolean isToday() {
        return isToday(getBeginForSort()) || isInProgress();
    }

    /**
     * Checks run in a fixed order: running now gives Now even for an event that began on an
     * earlier day; otherwise a start today gives Completed if the end (seconds cleared) is at or
     * before now, else Today; a start tomorrow gives Tomorrow; anything else is Completed once
     * ended and Later otherwise. Example: starts today at 08:00, ends 10:00, now 11:00 gives
     * Completed.
     */
    @Override
    public EventHappen when() {

        if (isInProgress()) {
            return EventHappen.Now;

        }

        //if today
        if (isToday(getBeginForSort())) {
            //if finished today
            if (Utility.clearSeconds(getEnd()).getTime() <= new Date().getTime())
                return EventHappen.Completed;
            return EventHappen.Today;
        } else if (isTomorrow()) // if tomorrow
            return EventHappen.Tomorrow;

        // if already finished
        if (Utility.clearSeconds(getEnd()).getTime() <= new Date().getTime())
            return EventHappen.Completed;

        return EventHappen.Later;

    }

    /**
     * Moves the sort date back one day and asks whether that day is today; reads the beginForSort
     * field directly rather than through getBeginForSort.
     */
    public boolean isTomorrow() {
        calendar.setTime(beginForSort);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return isToday(calendar.getTime());
    }

    /**
     * Zeroes the seconds on the shared calendar and lets DateUtils.isToday compare that calendar
     * day with today's.
     */
    protected boolean isToday(Date date) {
        calendar.setTime(date);
        calendar.set(Calendar.SECOND, 0);
        return DateUtils.isToday(calendar.getTimeInMillis());
    }

    /**
     * First passes the hex form of the stored int through Utility.parseColor into
     * Color.parseColor. If that throws and the decimal form has a single digit, the digit is
     * repeated six times, so 5 becomes "#555555". Otherwise an IllegalArgumentException carries
     * the first error's message, the last attempted string and the raw value.
     */
    @Override
    public int getSourceCalendarColor() {
        String colorHex = " ";

        try {
            colorHex = Utility.parseColor(Integer.toHexString(this.sourceCalendarColor));
            return Color.parseColor(colorHex);
        } catch (Exception e1) {
            try {
                String col = String.valueOf(this.sourceCalendarColor);
                if (col.length() == 1) {
                    colorHex = "#"
                            + col
                            + col
                            + col
                            + col
                            + col
                            + col;
                    return Color.parseColor(colorHex);
                }
            } catch (Exception e2) {
                try {
                    String col = String.valueOf(this.sourceCalendarColor);
                    if (col.length() == 5) {
                        colorHex = "#"
                                + col + "0";
                        return Color.parseColor(colorHex);
                    }
                } catch (Exception e3) {
                    throw new IllegalArgumentException(e1.getMessage() + " (Color: "
                            + colorHex + " / " + sourceCalendarColor + ")");
                }
            }

            throw new IllegalArgumentException(e1.getMessage() + " (Color: "
                    + colorHex + " / " + sourceCalendarColor + ")");
        }
    }

    @Override
    public void setSourceCalendarColor(int sourceCalendarColor) {
        this.sourceCalendarColor = sourceCalendarColor;
    }

    @Override
    public Date getBegin() {
        return begin;
    }

    /**
     * Also resets beginForSort to the same date, discarding any earlier sort date.
     */
    @Override
    public void setBegin(Date begin) {
        this.begin = begin;
        this.beginForSort = begin;
    }

    @Override
    public Date getBeginForSort() {
        return beginForSort;
    }

    @Override
    public void setBeginForSort(Date beginForSort) {
        this.beginForSort = beginForSort;
    }

    @Override
    public Date getEnd() {
        return end;
    }

    @Override
    public void setEnd(Date end) {
        this.end = end;
    }

    /**
     * Returns an empty string instead of null, including when no title was ever set.
     */
    @Override
    public String getTitle() {
        return title == null ? "" : this.title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title == null ? "" : title;
    }

    /**
     * Can be null for an event built by the no-argument constructor whose location was never set.
     */
    @Override
    public String getLocation() {
        return location;
    }

    @Override
    public void setLocation(String location) {
        this.location = location == null ? "" : location;
    }

    @Override
    public int getEventId() {
        return eventId;
    }

    @Override
    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    @Override
    public boolean isAllDay() {
        return allDay;
    }

    @Override
    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    @Override
    public long getOriginalEndDateInMillis() {
        return originalEndDateInMillis;
    }

    /**
     * Protected so subclasses can record their own original times after setting begin and end.
     */
    protected void setOriginalEndDateInMillis(long originalEndDateInMillis) {
        this.originalEndDateInMillis = originalEndDateInMillis;
    }

    @Override
    public long getOriginalStartDateInMillis() {
        return originalStartDateInMillis;
    }

    protected void setOriginalStartDateInMillis(long originalStartDateInMillis) {
        this.originalStartDateInMillis = originalStartDateInMillis;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public RemoteViews getRemoteView() {
        return remoteViews;
    }

    @Override
    public void setRemoteView(RemoteViews remoteViews) {
        this.remoteViews=remoteViews;

    }

    @Override
    public Bitmap getBadge() {
        return badge;
    }

    @Override
    public void setBadge(Bitmap badge) {
        this.badge=badge;

    }

    public int getAttendeeStatus() {
        return attendeeStatus;
    }

    public void setAttendeeStatus(int attendeeStatus) {
        this.attendeeStatus = attendeeStatus;
    }

    /**
     * Only the title passes through the transformer; description and location stay unchanged.
     */
    @Override
    public void apply(EventTransformer transformer) {
        setTitle(transformer.transform(getTitle()));
    }
}
