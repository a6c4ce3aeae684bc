/*
 * Holds one task list's id, title and account and presents them to the multi-select settings
 * through MultiSelectValue. The id serves as the key, the title as the shown value and as
 * toString, and the account as the sub-value. No color is supplied, so getColor returns null.
 */
package de.welnenor.android.calendar.googletasks;

import de.welnenor.android.calendar.settings.MultiSelectValue;

public class TaskList implements MultiSelectValue {

    private String account;
    private String taskListId;
    private String title;

    public String getAccount() {
        return account;
    }

    @Override
    public Integer getColor() {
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

    public void setAccount(final String account) {
        this.account = account;
    }

    public void setTaskListId(final String taskListId) {
        this.taskListId = taskListId;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return title;
    }
}
