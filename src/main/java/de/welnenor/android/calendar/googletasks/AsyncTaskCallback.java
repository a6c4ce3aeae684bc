/*
 * Notified by AsyncTaskBase.onPostExecute with the finished task's type and result.
 */
package de.welnenor.android.calendar.googletasks;

public interface AsyncTaskCallback {
    void onTaskCompleted(AsyncTaskBase.TASK_TYPE task_type, AsyncTaskBase.TASK_RESULT taskResult);
}
