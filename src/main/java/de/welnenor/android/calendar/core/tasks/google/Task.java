/*
 * Holds one task as plain mutable data: the id of its list and of itself, the owning account, a
 * parent task id and a title. Values are set and read through setters and getters with no checks,
 * so any field never set stays null.
 */
package de.welnenor.android.calendar.core.tasks.google;

public class Task {

	public static String STATUS_COMPLETED = "completed";

	private String taskListId;
	private String taskId;
	private String account;
	/**
	 * Id of the task this one sits under; null unless a setter call stored one.
	 */
	private String parentTaskId;
	private String title;

	public String getAccount() {
		return account;
	}

	public String getParentTaskId() {
		return parentTaskId;
	}

	public String getTaskId() {
		return taskId;
	}

	public String getTaskListId() {
		return taskListId;
	}

	public String getTitle() {
		return title;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public void setParentTaskId(String parentTaskId) {
		this.parentTaskId = parentTaskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public void setTaskListId(String taskListId) {
		this.taskListId = taskListId;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
