/*
 * Batch callback for completing one task: when the server accepts the completion, the local task
 * with the stored id is removed through TaskAccessor. On failure nothing is changed, so the local
 * copy stays.
 */
package de.welnenor.android.calendar.core.tasks.google;

import android.content.Context;

import com.google.api.client.googleapis.batch.BatchCallback;
import com.google.api.client.http.HttpHeaders;
import com.google.api.services.tasks.model.Task;

public class BatchCallbackCompleteTask implements BatchCallback<Task, Void>
{
    final String taskId;
    final Context context;
    final TaskAccessor taskAccessor;

    public BatchCallbackCompleteTask(Context context, TaskAccessor taskAccessor, String taskId)
    {
        this.taskId = taskId;
        this.context = context;
        this.taskAccessor = taskAccessor;
    }

    @Override
    public void onSuccess(Task completedTask, HttpHeaders responseHeaders)
    {
        taskAccessor.deleteLocalTask(taskId);
    }

    @Override
    public void onFailure(Void googleJsonError, HttpHeaders responseHeaders)
    {

    }
}
