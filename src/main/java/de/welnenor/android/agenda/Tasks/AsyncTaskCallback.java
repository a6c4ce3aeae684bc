package de.welnenor.android.agenda.Tasks;

//Interface, which can be implemented to get callbacks about task execution.
public interface AsyncTaskCallback {
    /**
     * Called from onPostExecute on the main thread, with the job's type and its mapped result.
     */
    public void onTaskCompleted(AsyncTaskBase.TASK_TYPE task_type, AsyncTaskBase.TASK_RESULT result);
}
