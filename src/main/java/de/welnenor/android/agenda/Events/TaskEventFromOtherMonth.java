/*
 * Variant of a task event whose constructor forces the range onto the due day, even when that day
 * is past. It never reports completion and classifies any day other than today or tomorrow as
 * Later.
 */
package de.welnenor.android.agenda.Events;

import de.welnenor.android.agenda.WidgetSettings.LayoutProperties.EventHappen;

public class TaskEventFromOtherMonth extends TaskEvent {

	public TaskEventFromOtherMonth(String taskId, String parentTaskId, String title, int position, String taskListId, String taskListTitle, String accountName, int tasksColor, int syncStatus,
	                               String dueDate) {
		super(taskId, parentTaskId, title, position, taskListId, taskListTitle, accountName, tasksColor, syncStatus, dueDate);

		// The superclass constructor skips past due dates, so this call with force set moves the
		// range there anyway.
		setDueDate(dueDate, true);

	}

	@Override
	public boolean isCompleted() {
		return false;
	}

	@Override
	public EventHappen when() {
		if (isToday() || isTomorrow()) {
			return super.when();
		} else {
			return EventHappen.Later;
		}
	}

}
