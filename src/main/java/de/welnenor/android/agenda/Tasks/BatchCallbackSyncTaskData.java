/*
 * Receives one batched Google Tasks response and writes its items into the local task store for
 * the account and task list given at construction. Failures are ignored, so a failed request in
 * the batch persists and reports nothing.
 */
package de.welnenor.android.agenda.Tasks;

import android.content.Context;

import com.google.api.client.googleapis.batch.BatchCallback;
import com.google.api.client.http.HttpHeaders;
import com.google.api.services.tasks.model.Tasks;

import de.welnenor.android.agenda.Database.TaskContract;

import java.util.List;

public class BatchCallbackSyncTaskData
        implements BatchCallback<Tasks, Void> {

    /**
     * These identify where the fetched tasks belong and are passed unchanged to persistTasks.
     */
    final String tasklistId;
    final String accountName;
    final Context context;

    public BatchCallbackSyncTaskData(Context context, String accountName, String tasklistId) {
        this.tasklistId = tasklistId;
        this.accountName = accountName;
        this.context = context;
    }

    @Override
    public void onSuccess(Tasks t, HttpHeaders responseHeaders) {
        List<com.google.api.services.tasks.model.Task> tasks = t.getItems();
        TaskContract.persistTasks(context, tasks, accountName, tasklistId);
    }

    @Override
    public void onFailure(Void aVoid, HttpHeaders responseHeaders) {

    }
}
