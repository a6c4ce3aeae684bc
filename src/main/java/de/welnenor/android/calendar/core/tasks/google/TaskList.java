/*
 * Describes one task list and adapts it to MultiSelectValue. The list id serves as the key, the
 * title as the shown value and the account as the sub value.
 */
package de.welnenor.android.calendar.core.tasks.google;

import de.welnenor.android.calendar.core.settings.MultiSelectValue;

public class TaskList implements MultiSelectValue {

	private String taskListId;
	private String account;
	private String title;
	private String provider;

	public String getAccount() {
		return account;
	}

	@Override
	public Integer getColor() {
		// A task list carries no color, so callers of getColor always get null here.
		return null;
	}

	@Override
	public String getKey() {
		return taskListId;
	}

	@Override
	public String getSubValue() {
		return account;
	}

	/**
	 * Provider is stored and returned only, and plays no part in the MultiSelectValue methods.
	 */
	public String getProvider() {
		return provider;
	}

	public String getTaskListId() {
		return taskListId;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public String getValue() {
		return title;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public void setTaskListId(String taskListId) {
		this.taskListId = taskListId;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String toString() {
		// Returns the title, the same text as getValue, so default string rendering matches it.
		return title;
	}

}
