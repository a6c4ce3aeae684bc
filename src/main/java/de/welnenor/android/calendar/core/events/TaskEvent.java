/*
 * Adapts a task from a task list into an all-day CalendarEvent. The public constructor first
 * places the task on today, from the start of the day to its last moment. It builds the title from
 * the task text with indentation by level, derives the id from the hash of the task id, and then
 * applies the due date string if one is given. That string is parsed with the Google API client
 * DateTime and converted with Utility.toUTCDate. Overdue dates are skipped through the overridable
 * ignoreDueDateIfOverdue hook, and dates earlier than the current begin are skipped unless the
 * caller asks otherwise.
 */
package de.welnenor.android.calendar.core.events;

import android.graphics.Bitmap;

import com.google.api.client.util.DateTime;

import de.welnenor.android.calendar.core.utility.Utility;

import java.util.Date;

public class TaskEvent extends CalendarEvent {

    /**
     * Stored here, not in CalendarEvent, because getBadge and setBadge are overridden to use this
     * field.
     */
    Bitmap badge = null;
    String taskId;
    /**
     * Indentation depth of the title; only setLevel rebuilds the title after it changes.
     */
    private int level = 0;
    private String accountName;
    private String parentTaskId;
    /**
     * Boxed, so getPosition throws NullPointerException on an object made by the protected
     * constructor, which leaves it null.
     */
    private Integer position;
    /**
     * Raw task text without padding or prefix; getRawTitle returns it, and getTitle returns the
     * built form.
     */
    String taskText = "";
    private String taskListId;
    private int syncStatus;
    private String taskListTitle;
    private boolean hasDueDate = false;
    private String provider;

    /**
     * Sets none of the dates, title, id or color that the public constructor fills in.
     */
    protected TaskEvent() {
    }

    public TaskEvent(String provider,
                     String taskId,
                     String parentTaskId,
                     String taskText,
                     int position,
                     String taskListId,
                     String taskListTitle,
                     String accountName,
                     int color,
                     int syncStatus,
                     String dueDate) {
        this.taskId = taskId;
        this.accountName = accountName;
        this.parentTaskId = parentTaskId;
        this.position = position;
        this.taskListId = taskListId;
        this.syncStatus = syncStatus;
        this.taskListTitle = taskListTitle;

        // Default placement for a task without a usable due date: the whole of today.
        Date now = Utility.getDateWithNoTimeElapsed(new Date());
        Date dueDateTime = Utility.getDateWithLastPossibleTime(now);
        // Must be assigned before buildTitle, which reads it. Level is still 0 at this point, so
        // the title gets no padding.
        this.taskText = taskText;
        setTitle(buildTitle());
        // Equal task ids always give equal event ids, but different ids can collide; a null taskId
        // throws here.
        setEventId(taskId.hashCode());
        setBegin(now);
        setEnd(dueDateTime);
        setLocation("");
        setAllDay(true);
        setOriginalStartDateInMillis(now.getTime());
        setOriginalEndDateInMillis(dueDateTime.getTime());
        setSourceCalendarColor(color);
        // Runs after setBegin because setDueDate compares the due date against the begin just set
        // to today.
        setDueDate(dueDate);
        setProvider(provider);
    }

    public void setDueDate(String dueDate) {
        setDueDate(dueDate, false);
    }

    public void setDueDate(String dueDate, boolean ignoreDueDateIfAfterBegin) {
        // A null or empty string leaves the task on today with hasDueDate still false.
        if (dueDate != null && !dueDate.isEmpty()) {
            DateTime dt = new DateTime(dueDate);
            Date dueDateTime = Utility.toUTCDate(new Date(dt.getValue()));

            // With the default hook, a due date earlier than
            // Utility.getTodayDateWithLastPossibleTime() is skipped entirely. For example, a task
            // due yesterday stays on today and keeps hasDueDate false.
            if (!ignoreDueDateIfOverdue() ||
                    dueDateTime.getTime() >= Utility.getTodayDateWithLastPossibleTime().getTime()) {
                setDueDate(dueDateTime, ignoreDueDateIfAfterBegin);
            }
        }
    }

    public void setDueDate(Date dueDate, boolean ignoreDueDateIfAfterBegin) {
        // True when dueDate is earlier than the current begin.
        boolean isdueDateAfterBegin = dueDate.getTime() < getBegin().getTime();
        // Set even when the dates below end up unchanged.
        setHasDueDate(true);
        // For example, with begin at the start of today, a due date three days ahead moves the
        // task to that day. A due date two days back leaves it on today unless
        // ignoreDueDateIfAfterBegin is true.
        if (!isdueDateAfterBegin || ignoreDueDateIfAfterBegin) {
            // Begin is cut to the start of the due day and end is derived from the new begin. The
            // original millisecond values are then copied from both, so all four agree.
            setBegin(Utility.getDateWithNoTimeElapsed(dueDate));
            setEnd(Utility.getDateWithLastPossibleTime(getBegin()));
            setOriginalStartDateInMillis(getBegin().getTime());
            setOriginalEndDateInMillis(getEnd().getTime());
        }
    }


    public String getTaskId() {
        return taskId;
    }

    @Override
    public Bitmap getBadge() {
        return badge;
    }

    @Override
    public void setBadge(Bitmap badge) {
        this.badge = badge;
    }

    @Override
    public String toString() {
        return getTitle() + " " + getBegin() + " - " + getEnd();
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getRawTitle() {
        return taskText;
    }

    @Override
    public String getTitle() {
        return super.getTitle();
    }

    /**
     * For level 2 this yields eight spaces, then the fixed glyph and a space, then taskText.
     */
    private String buildTitle() {
        String padding = "";
        for (int i = 0; i < level; i++) {
            padding += "    ";
        }
        return padding + "\u25a2 " + taskText;
    }

    public String getTaskListId() {
        return taskListId;
    }

    public void setTaskListId(String taskListId) {
        this.taskListId = taskListId;
    }

    public String getTasklistName() {
        return taskListTitle;
    }

    public void setTasklistName(String taskListTitle) {
        this.taskListTitle = taskListTitle;
    }

    public String getParentTaskId() {
        return parentTaskId;
    }

    public void setParentTaskId(String parentTaskId) {
        this.parentTaskId = parentTaskId;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Rebuilding the title here overwrites any title set directly through setTitle.
     */
    public void setLevel(int level) {
        this.level = level;
        setTitle(buildTitle());
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(int syncStatus) {
        this.syncStatus = syncStatus;
    }

    public boolean isHasDueDate() {
        return hasDueDate;
    }

    public void setHasDueDate(boolean hasDueDate) {
        this.hasDueDate = hasDueDate;
    }

    @Override
    public Object getAdditionalInfo(AdditionalInfo key, Object defaultValue) {
        // Always false for a task, whatever value is stored for this key.
        if (key == AdditionalInfo.IS_MULTIDAY_EVENT) {
            return false;
        }
        return super.getAdditionalInfo(key, defaultValue);
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    /**
     * Overridable hook; returning false lets setDueDate(String, boolean) accept due dates earlier
     * than today.
     */
    protected boolean ignoreDueDateIfOverdue() {
        return true;
    }
}
