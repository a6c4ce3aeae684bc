/*
 * Handles the server reply for one queued insert of a locally created task. Success deletes the
 * local placeholder under its local id, since the server now holds the task; failure leaves the
 * placeholder untouched.
 */
package de.welnenor.android.agenda.Tasks;

import android.content.Context;

import com.google.api.client.googleapis.batch.BatchCallback;
import com.google.api.client.http.HttpHeaders;

public class BatchCallbackInsertTask implements BatchCallback<com.google.api.services.tasks.model.Task, Void> {
    final String taskId;
    final Context context;
    final TaskAccessor taskAccessor;

    public BatchCallbackInsertTask(Context context, TaskAccessor taskAccessor, String taskId){
        this.taskId = taskId;
        this.context = context;
        this.taskAccessor = taskAccessor;
    }

    @Override
    public void onFailure(Void aVoid, HttpHeaders httpHeaders) {

    }

    @Override
    public void onSuccess(com.google.api.services.tasks.model.Task task, HttpHeaders httpHeaders) {
        taskAccessor.deleteLocalTask(this.taskId);
    }
}
