/*
 * Plain holder for one task's account, task list id, task id, parent task id and title, written
 * through setters and read back through getters with no further logic. STATUS_COMPLETED gives the
 * status text for a finished task.
 */
package de.welnenor.android.calendar.googletasks;

public class Task {

    public static String STATUS_COMPLETED = "completed";

    private String account;
    private String parentTaskId;
    private String taskId;
    private String taskListId;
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

    public void setAccount(final String account) {
        this.account = account;
    }

    public void setParentTaskId(final String parentTaskId) {
        this.parentTaskId = parentTaskId;
    }

    public void setTaskId(final String taskId) {
        this.taskId = taskId;
    }

    public void setTaskListId(final String taskListId) {
        this.taskListId = taskListId;
    }

    public void setTitle(final String title) {
        this.title = title;
    }
}
