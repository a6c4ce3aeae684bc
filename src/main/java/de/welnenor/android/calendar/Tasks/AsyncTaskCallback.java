/*
 * Receives the task type and result code when a background task finishes.
 */
package de.welnenor.android.calendar.Tasks;

public interface AsyncTaskCallback {
    void onTaskCompleted(AsyncTaskBase.TASK_TYPE taskType, AsyncTaskBase.TASK_RESULT result);
}
