/*
 * Applies the result of a batched Google Tasks update that marks a task completed. On success the
 * local task row with the given id is deleted through TaskAccessor; a failed request changes
 * nothing locally.
 */
package de.welnenor.android.calendar.Tasks;

import android.content.Context;

import com.google.api.client.googleapis.batch.BatchCallback;
import com.google.api.client.http.HttpHeaders;
import com.google.api.services.tasks.model.Task;

public class BatchCallbackCompleteTask implements BatchCallback<Task, Void> {
    final String taskId;
    final Context context;
    final TaskAccessor taskAccessor;

    public BatchCallbackCompleteTask(Context context, TaskAccessor taskAccessor, String taskId) {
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
