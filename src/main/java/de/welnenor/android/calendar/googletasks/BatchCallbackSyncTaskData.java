/*
 * Receives the result of one task-list request in a Google API batch and stores the returned tasks
 * in the local database through TaskContract, tagged with the account and list id given at
 * construction. A failed request changes nothing in stored data.
 */
package de.welnenor.android.calendar.googletasks;

import android.content.Context;

import com.google.api.client.googleapis.batch.BatchCallback;
import com.google.api.client.http.HttpHeaders;
import com.google.api.services.tasks.model.Tasks;

import de.welnenor.android.calendar.database.TaskContract;

import java.util.List;

public class BatchCallbackSyncTaskData
		implements BatchCallback<Tasks, Void> {

	final String tasklistId;
	final String accountName;
	final Context context;

	public BatchCallbackSyncTaskData(Context context, String accountAme, String taskListId) {
		this.tasklistId = taskListId;
		this.accountName = accountAme;
		this.context = context;
	}

	@Override
	public void onFailure(Void error, HttpHeaders responseHeaders) {
		// failed requests are ignored
	}

	@Override
	public void onSuccess(Tasks tasks, HttpHeaders responseHeaders) {
		final List<com.google.api.services.tasks.model.Task> items = tasks.getItems();
		TaskContract.persistTasks(context, items, accountName, tasklistId);
	}
}
