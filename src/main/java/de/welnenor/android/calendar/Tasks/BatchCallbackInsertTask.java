/*
 * Applies the result of a batched Google Tasks insert of a locally created task. After the server
 * accepts it, the local row with the given local id is deleted through TaskAccessor; a failure
 * leaves the row in place.
 */
package de.welnenor.android.calendar.Tasks;

import android.content.Context;

import com.google.api.client.googleapis.batch.BatchCallback;
import com.google.api.client.http.HttpHeaders;
import com.google.api.services.tasks.model.Task;

public class BatchCallbackInsertTask implements BatchCallback<Task, Void> {
    final String taskId;
    final Context context;
    final TaskAccessor taskAccessor;

    public BatchCallbackInsertTask(Context context, TaskAccessor taskAccessor, String taskId) {
        this.taskId = taskId;
        this.context = context;
        this.taskAccessor = taskAccessor;
    }

    @Override
    public void onSuccess(Task task, HttpHeaders responseHeaders) {
        taskAccessor.deleteLocalTask(taskId);
    }

    @Override
    public void onFailure(Void nothing, HttpHeaders responseHeaders) {
    }
}
