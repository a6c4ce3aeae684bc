/*
 * Batch callback for downloading one task list: the tasks in each successful response are stored
 * through TaskContract under the account name and task list id given to the constructor.
 */
package de.welnenor.android.calendar.core.tasks.google;

import android.content.Context;

import com.google.api.client.googleapis.batch.BatchCallback;
import com.google.api.client.http.HttpHeaders;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.Tasks;

import de.welnenor.android.calendar.core.database.TaskContract;

import java.util.List;

public class BatchCallbackSyncTaskData implements BatchCallback<Tasks, Void>
{

	final String tasklistId;
	final Context context;
	final String accountName;

	public BatchCallbackSyncTaskData(Context context, String accountName, String tasklistId)
	{
		this.tasklistId = tasklistId;
		this.accountName = accountName;
		this.context = context;
	}

	@Override
	public void onSuccess(Tasks tasks, HttpHeaders responseHeaders)
	{

		List<Task> taskItems = tasks.getItems();

		TaskContract.persistTasks(context, taskItems, accountName, tasklistId);

	}

	/**
	 * A failed request persists nothing, so the tasks stored earlier for this list remain as they
	 * were.
	 */
	@Override
	public void onFailure(Void googleJsonError, HttpHeaders responseHeaders)
	{
		// fail silently
	}
}
