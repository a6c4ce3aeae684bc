package de.welnenor.android.calendar.core.tasks.google;

import android.content.Context;

import com.google.api.client.googleapis.batch.BatchCallback;
import com.google.api.client.http.HttpHeaders;
import com.google.api.services.tasks.model.Task;

/**
 * When a batched insert succeeds, the local task is removed. The server copy is stored by the
 * download that follows in GoogleTaskSync.synchronize.
 */
public class BatchCallbackInsertTask implements BatchCallback<Task, Void>
{
    final String taskId;
    final Context context;
    final TaskAccessor taskAccessor;

    public BatchCallbackInsertTask(Context context, TaskAccessor taskAccessor, String taskId)
    {
        this.taskId = taskId;
        this.context = context;
        this.taskAccessor = taskAccessor;
    }

    @Override
    public void onSuccess(Task insertedTask, HttpHeaders responseHeaders)
    {
        taskAccessor.deleteLocalTask(taskId);
    }

    @Override
    public void onFailure(Void googleJsonError, HttpHeaders responseHeaders)
    {

    }
}
