package de.welnenor.android.calendar.core.events;

public class TaskEventFromOtherMonth extends TaskEvent {

    public TaskEventFromOtherMonth(final String provider, final String taskId, final String parentTaskId, final String title, final int position, final String tasklistId, final String tasklistTitle, final String accountName, final int calendarColor, final int status, final String dueDateString) {
        super(provider, taskId, parentTaskId, title, position, tasklistId, tasklistTitle, accountName, calendarColor, status, dueDateString);
        // The super constructor has already applied the due date without forcing. This call forces
        // it, so a due date before today moves the task back to that day.
        setDueDate(dueDateString, true);
    }

    @Override
    protected boolean ignoreDueDateIfOverdue() {
        return false; // do not ignore due date even if overdue
    }

    /**
     * A task from another month is never shown as completed.
     */
    @Override
    public boolean isCompleted() {
        return false;
    }

    /**
     * super.when() uses the dates set by the forced due date.
     */
    @Override
    public EventHappen when() {
        // only tasks of today or tomorrow keep their own state, all others count as later
        if (isToday() || isTomorrow())
            return super.when();
        else
            return EventHappen.Later;

    }

}
