/*
 * Turns a task into an all-day calendar entry. The constructor first places it on today, from
 * midnight to the day's last possible time, and setDueDate may then move it to the due day. By
 * default a parsed due date before the end of today is dropped, so overdue tasks stay on today.
 * getTitle adds an indent per nesting level and a checkbox glyph to the stored title; getRawTitle
 * returns the plain title.
 */
package de.welnenor.android.calendar.events;

import android.graphics.Bitmap;
import android.os.Build;

import com.google.api.client.util.DateTime;

import de.welnenor.android.calendar.utility.Constants;
import de.welnenor.android.calendar.utility.Utility;

import java.util.Date;

public class TaskEvent extends CalendarEvent {
    /**
     * getBadge and setBadge are overridden to use this field, so the badge is kept here and not in
     * the base class.
     */
    Bitmap badge = null;
    private String parentTaskId;
    /**
     * Nesting depth; each level adds four spaces before the checkbox in getTitle.
     */
    private int level = 0;
    String taskId;
    private boolean hasDueDate = false;
    /**
     * Boxed, so getPosition throws NullPointerException on an object built with the protected
     * constructor until setPosition is called.
     */
    private Integer position;
    private String taskListId;
    private String taskListTitle;
    private String accountName;
    private int syncStatus;

    protected TaskEvent() {

    }

    public TaskEvent(final String taskId, final String parentTaskId, final String title, final int position, final String tasklistId, final String tasklistTitle, final String accountName, final int calendarColor, final int status, final String dueDateString) {

        this.taskId = taskId;
        this.accountName = accountName;
        this.parentTaskId = parentTaskId;
        this.position = position;
        this.taskListId = tasklistId;
        this.syncStatus = status;
        this.taskListTitle = tasklistTitle;

        // Midnight today and its last possible time form the one-day span the task keeps when no
        // due date applies.
        Date today = Utility.getDateWithNoTimeElapsed(new Date());
        Date todayWithMaxTime = Utility.getDateWithLastPossibleTime(today);

        setTitle(title);
        setEventId(Constants.TASK_EVENT_ID);
        setBegin(today);
        setEnd(todayWithMaxTime);
        setLocation("");
        setAllDay(true);
        setOriginalStartDateInMillis(today.getTime());
        setOriginalEndDateInMillis(todayWithMaxTime.getTime());
        setSourceCalendarColor(calendarColor);
        // Must run last, because setDueDate compares against the begin set above. For example, a
        // due date tomorrow lies after today's midnight, so the task moves to tomorrow.
        setDueDate(dueDateString);
    }

    public String getAccountName() {
        return accountName;
    }

    @Override
    public Object getAdditionalInfo(final AdditionalInfo info, final Object defaultValue) {
        // Tasks always report single-day, whatever the base class holds for this key.
        if (info == AdditionalInfo.IS_MULTIDAY_EVENT)
            return false;
        else
            return super.getAdditionalInfo(info, defaultValue);
    }

    @Override
    public Bitmap getBadge() {
        return badge;
    }

    public int getLevel() {
        return level;
    }

    public String getParentTaskId() {
        return parentTaskId;
    }

    public int getPosition() {
        return position;
    }

    public String getRawTitle() {
        return super.getTitle();
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getTaskListId() {
        return taskListId;
    }

    public String getTasklistName() {
        return taskListTitle;
    }

    @Override
    public String getTitle() {
        String check;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            check = "\u25FB";
        else
            check = "\u25A2";

        String indent = "";
        for (int i = 0; i < level; i++) {
            indent += "    ";
        }
        // For example, level 2 and the title Buy milk give eight spaces, the checkbox, a space and
        // Buy milk.
        return indent + check + " " + super.getTitle();
    }

    /**
     * A subclass can return false so that due dates in the past are kept.
     */
    protected boolean ignoreDueDateIfOverdue() {
        return true;
    }

    public boolean isHasDueDate() {
        return hasDueDate;
    }

    public void setAccountName(final String accountName)
    {
        this.accountName = accountName;
    }

    @Override
    public void setBadge(Bitmap badge) {
        this.badge = badge;
    }

    public void setDueDate(String dueDateString) {
        setDueDate(dueDateString, false);
    }

    public void setDueDate(String dueDateString, boolean forced) {
        // A null or empty string leaves both the task's day and hasDueDate unchanged.
        if (dueDateString == null || dueDateString.isEmpty())
            return;

        DateTime dueDateInit = new DateTime(dueDateString);
        Date dueDate = Utility.toUTCDate(new Date(dueDateInit.getValue()));

        if (ignoreDueDateIfOverdue()) {
            // Any due date before the end of today, including one earlier today, is skipped, so
            // hasDueDate stays false.
            if (dueDate.getTime() < Utility.getTodayDateWithLastPossibleTime().getTime())
                return;
        }

        setDueDate(dueDate, forced);
    }

    public void setDueDate(final Date dueDate, final boolean forced) {
        // Compared with the begin as it is before any change. A due date before begin moves the
        // task only when forced is true, but hasDueDate is set either way.
        boolean shouldAdjustDates = dueDate.getTime() >= getBegin().getTime();
        setHasDueDate(true);

        if (shouldAdjustDates || forced) {
            setBegin(Utility.getDateWithNoTimeElapsed(dueDate));
            setEnd(Utility.getDateWithLastPossibleTime(getBegin()));
            setOriginalStartDateInMillis(getBegin().getTime());
            setOriginalEndDateInMillis(getEnd().getTime());
        }
    }

    public void setHasDueDate(boolean hasDueDate) {
        this.hasDueDate = hasDueDate;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setParentTaskId(String parentTaskId) {
        this.parentTaskId = parentTaskId;
    }

    public void setPosition(final int position) {
        this.position = position;
    }

    public void setSyncStatus(final int status)
    {
        this.syncStatus = status;
    }

    public void setTaskListId(String taskListId) {
        this.taskListId = taskListId;
    }

    public void setTasklistName(final String taskListTitle) {
        this.taskListTitle = taskListTitle;
    }

    @Override
    public String toString() {

        return getTitle() + " " + getBegin() + " - " + getEnd();

    }


}
