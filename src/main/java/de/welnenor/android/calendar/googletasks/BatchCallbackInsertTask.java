/*
 * Batch callback for a queued task insert. When the server creates the task, the local task with
 * taskId is deleted through the shared TaskAccessor. A failed response leaves the local task in
 * place.
 */
package de.welnenor.android.calendar.googletasks;

import android.content.Context;

import com.google.api.client.googleapis.batch.BatchCallback;
import com.google.api.client.http.HttpHeaders;

public class BatchCallbackInsertTask implements BatchCallback<com.google.api.services.tasks.model.Task, Void> {
    final Context context;
    final TaskAccessor taskAccessor;
    final String taskId;

    public BatchCallbackInsertTask(Context context, TaskAccessor taskAccessor, String taskId) {
        this.taskId = taskId;
        this.context = context;
        this.taskAccessor = taskAccessor;
    }

    @Override
    public void onFailure(Void result, HttpHeaders headers) {

    }

    @Override
    public void onSuccess(com.google.api.services.tasks.model.Task task, HttpHeaders headers) {
        // Runs during BatchRequest.execute, on the thread that called execute.
        taskAccessor.deleteLocalTask(taskId);
    }
}
