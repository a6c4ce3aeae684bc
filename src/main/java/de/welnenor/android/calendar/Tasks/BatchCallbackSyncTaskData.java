/*
 * Handles one batched task-list response during the download sync. A batch response carries no
 * context of its own, so each request gets its own instance holding the account and tasklist id.
 * On success the returned tasks are stored through TaskContract under those values; a failure
 * stores nothing.
 */
package de.welnenor.android.calendar.Tasks;

import android.content.Context;

import com.google.api.client.googleapis.batch.BatchCallback;
import com.google.api.client.http.HttpHeaders;
import com.google.api.services.tasks.model.Tasks;

import de.welnenor.android.calendar.Database.TaskContract;

import java.util.List;

public class BatchCallbackSyncTaskData implements BatchCallback<Tasks, Void> {
    final String tasklistId, accountName;
    final Context context;

    public BatchCallbackSyncTaskData(Context context, String accountName, String tasklistId) {
        this.tasklistId = tasklistId;
        this.accountName = accountName;
        this.context = context;
    }

    @Override
    public void onSuccess(Tasks tasks, HttpHeaders responseHeaders) {
        List<com.google.api.services.tasks.model.Task> taskItems = tasks.getItems();
        TaskContract.persistTasks(context, taskItems, accountName, tasklistId);
    }

    @Override
    public void onFailure(Void nothing, HttpHeaders responseHeaders) {
    }
}
