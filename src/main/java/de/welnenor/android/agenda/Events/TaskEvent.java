/*
 * Models a task as an all-day calendar event. The event sits on today until a due date moves it.
 * The constructor stores the task metadata, spans the event from the start of today to the last
 * moment of today, and then applies the due date. The string setDueDate parses an RFC 3339
 * timestamp and hands the Date to the overload that shifts the one-day range. getTitle adds
 * indentation by level and a leading symbol; getRawTitle returns the stored title unchanged.
 */
package de.welnenor.android.agenda.Events;

import android.graphics.Bitmap;
import android.os.Build;

import com.google.api.client.util.DateTime;

import de.welnenor.android.agenda.Constants;
import de.welnenor.android.agenda.Utility;

import java.util.Date;

public class TaskEvent extends CalendarEvent {
	Bitmap badge = null;

	private String taskListId;
	private String taskListTitle;
	private String accountName;
	String taskId;
	private String parentTaskId;
	private Integer position;
	private int syncStatus;
	/**
	 * Number of indentation steps getTitle prepends, four spaces each.
	 */
	private int level = 0;
	/**
	 * Becomes true on any call to setDueDate(Date, boolean), even when the begin date is left
	 * where it is.
	 */
	private boolean hasDueDate = false;

	protected TaskEvent(){}

	public TaskEvent(String taskId, String parentId, String title, int position, String taskListId, String taskListTitle, String accountName, int tasksColor, int syncStatus,
			String dueDate) {
		this.taskId = taskId;
		this.accountName = accountName;
		this.parentTaskId = parentId;
		this.position = position;
		this.taskListId = taskListId;
		this.syncStatus = syncStatus;
		this.taskListTitle = taskListTitle;

		// prepare start date and end date
		Date now = new Date();
		// The event covers exactly one calendar day, and the original start and end millis mirror
		// begin and end.
		Date startDate = Utility.getDateWithNoTimeElapsed(now);

		Date endDate = Utility.getDateWithLastPossibleTime(startDate);

		setTitle(title);
		setEventId(Constants.TASK_EVENT_ID);
		setBegin(startDate);
		setEnd(endDate);
		setLocation("");
		setAllDay(true);
		setOriginalStartDateInMillis(startDate.getTime());
		setOriginalEndDateInMillis(endDate.getTime());
		setSourceCalendarColor(tasksColor);
		// A null or empty due date leaves the event on today. A due date earlier than today also
		// leaves it on today, because no update is forced here.
		setDueDate(dueDate);
	}

	
	
	
	
	public String getAccountName() {
		return accountName;
	}

	@Override
	public Object getAdditionalInfo(AdditionalInfo type, Object defaultValue) {
		// A task always spans a single day, so it never reports itself as multi-day.
		if(type == AdditionalInfo.IS_MULTIDAY_EVENT){
			return false;
		}
		return super.getAdditionalInfo(type, defaultValue);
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


	
	/**
	 * @return	The title of the task without any indenting 
	 */
	public String getRawTitle(){
		// Calls the superclass title directly, which skips the indentation and symbol that the
		// overridden getTitle adds.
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

		String symbol = "\u25fb";

		// The symbol character depends on whether the platform API level is below 21.
		if (Build.VERSION.SDK_INT < 21) {
			symbol = "\u25fb";
		} else {
			symbol = "\u25a2";
		}

		String indention = "";
		// Level 2 yields eight spaces before the symbol.
		for (int i = 0; i < level; i++) {
			indention = indention + "    ";
		}

		return indention + symbol + " " + super.getTitle();
	}

	public boolean isHasDueDate() {
		return hasDueDate;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}
	
	@Override
	public void setBadge(Bitmap badge) {
		this.badge = badge;		
	}

	/**
	 * This method sets the due date for the task event.
	 */
	public void setDueDate(String timeStampRFC339) {
		setDueDate(timeStampRFC339, false);
	}

	public void setDueDate(String timeStampRFC339, boolean forceUpdate) {
		// set the date only if one is given
		if (timeStampRFC339 == null || timeStampRFC339.isEmpty()) {
			return;
		}

		// convert given date string to Date objects, so that we have day, month
		// and year
		// TODO: in here we don't consider the time, only the dates are important

		DateTime dateTimeDue = new DateTime(timeStampRFC339);
		// DateTime.getValue gives milliseconds since the epoch, so the time of day is kept until
		// the Date overload truncates it.
		Date dueDate = new Date(dateTimeDue.getValue());
		setDueDate(dueDate, forceUpdate);


	}

	public void setDueDate(Date date, boolean forceUpdate) {

		// True when the due date lies before the current begin. If begin is today at 00:00 and the
		// task was due yesterday, the range stays on today unless forceUpdate is set. A due date
		// later today gives false, and begin moves to the start of that same day.
		boolean dayBMonthBYear = date.getTime() < getBegin().getTime();
		setHasDueDate(true);
		
		if (!dayBMonthBYear || forceUpdate) {

			setBegin(Utility.getDateWithNoTimeElapsed(date));
			// End is recomputed from the new begin, so the range again covers exactly that one
			// day.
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

	public void setPosition(int position) {
		this.position = position;
	}

	public void setSyncStatus(int syncStatus) {
		this.syncStatus = syncStatus;
	}


	public void setTaskListId(String taskListId) {
		this.taskListId = taskListId;
	}

	public void setTasklistName(String taskListTitle) {
		this.taskListTitle = taskListTitle;

	}

	@Override
	public String toString() {
		return getTitle() + " " + getBegin() + " - " + getEnd();
	}

}
