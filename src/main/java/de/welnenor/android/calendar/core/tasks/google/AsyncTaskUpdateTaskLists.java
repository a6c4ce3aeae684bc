/*
 * Fetches the Google task lists of each account in the given set and stores them through
 * TaskContract under that account name. Each account gets its own OAuth2 credential limited to the
 * Tasks scope, while all requests share the HTTP transport and JSON factory. A missing permission
 * starts the consent screen on the activity, and the loop moves on to the next account. Other
 * exceptions leave the loop and are mapped by AsyncTaskBase.
 */
package de.welnenor.android.calendar.core.tasks.google;

import android.app.Activity;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.tasks.TasksScopes;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;

import de.welnenor.android.calendar.core.database.TaskContract;

import java.util.Collections;
import java.util.List;
import java.util.Set;

class AsyncTaskUpdateTaskLists extends AsyncTaskBase
{
    int taskResult;
    final Activity activity;
    final Set<String> accountsForPermissionRequest;

    public AsyncTaskUpdateTaskLists(Activity activity,
                                    AsyncTaskCallback callback,
                                    Set<String> accountsForPermissionRequest)
    {

        // Passing the activity as the context lets AsyncTaskBase start the consent screen for
        // exceptions that escape doBackgroundTask.
        super(activity, callback);
        taskResult = TaskAccessor.TASK_RESULT_OK;

        this.activity = activity;
        this.accountsForPermissionRequest = accountsForPermissionRequest;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

    }


    @Override
    protected TASK_RESULT doBackgroundTask() throws Exception
    {
        HttpTransport httpTransport = new NetHttpTransport();
        JsonFactory jsonFactory = GsonFactory.getDefaultInstance();

        // An empty set sends no request, and the task returns OK.
        for (String accountName : accountsForPermissionRequest)
        {
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2
                    (activity, Collections.singleton(TasksScopes.TASKS));
            credential.setSelectedAccountName(accountName);

            com.google.api.services.tasks.Tasks service =
                    new com.google.api.services.tasks.Tasks.Builder(
                            httpTransport, jsonFactory, credential)
                            .setApplicationName("YourCalendarWidget")
                            .build();

            try
            {
                TaskLists taskLists = service.tasklists().list().execute();

                // A null response skips the account, so its stored lists are left untouched.
                if (taskLists == null) {
                    continue;
                }
                List<TaskList> items = taskLists.getItems();

                // Persist task lists
                TaskContract.persistTaskLists(activity, TaskContract.TASK_PROVIDER.GOOGLE.toString(), items, accountName);

            } catch (UserRecoverableAuthIOException e)
            {
                // The exception is handled here, so the loop goes on and the task still returns
                // OK; only taskResult records that permission is needed.
                activity.startActivityForResult(
                        e.getIntent(), TaskAccessor.REQUEST_TASK_ACCESS);
                taskResult = TaskAccessor.TASK_RESULT_PERMISSION_NEEDED;
            }
        }
        return AsyncTaskBase.TASK_RESULT.OK;
    }

    @Override
    protected TASK_TYPE getTaskType()
    {
        return TASK_TYPE.SYNC_TASKLISTS;
    }
}
