package de.welnenor.android.calendar.core.tasks.google;

/**
 * Receives the outcome of an AsyncTaskBase subclass on the main thread.
 */
public interface AsyncTaskCallback
{

	/**
	 * Task is guaranteed to be completed, although {@link de.welnenor.android.calendar.core.tasks.google.AsyncTaskBase.TASK_RESULT} may contain an error.
	 * This method is called from onPostExecute within the main thread.
	 *
	 */
	void onTaskCompleted(AsyncTaskBase.TASK_TYPE type, AsyncTaskBase.TASK_RESULT taskRes);
	

}
