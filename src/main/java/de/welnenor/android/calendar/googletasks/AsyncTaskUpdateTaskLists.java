/*
 * Fetches and stores the task lists of each account in the given set through the Google Tasks API.
 * An account needing user consent has its consent intent started from the activity. That also sets
 * the taskResult field to TaskAccessor.TASK_RESULT_PERMISSION_NEEDED, and the loop moves on to the
 * next account. If the loop completes, the task returns OK to the base class.
 */
package de.welnenor.android.calendar.googletasks;

import android.app.Activity;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.TasksScopes;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;

import de.welnenor.android.calendar.database.TaskContract;

import java.util.Collections;
import java.util.List;
import java.util.Set;

class AsyncTaskUpdateTaskLists extends AsyncTaskBase {
    final Activity activity;
    final Set<String> accountsForPermissionRequest;
    /**
     * Separate from the returned TASK_RESULT. It starts as TaskAccessor.TASK_RESULT_OK and becomes
     * permission-needed once any account requires consent; it is never reset.
     */
    int taskResult = TaskAccessor.TASK_RESULT_OK;

    public AsyncTaskUpdateTaskLists(Activity activity, AsyncTaskCallback callback, Set<String> accountsForPermissionRequest) {
        // The activity is also the base class context, so AsyncTaskBase's toasts and auth handling
        // use it.
        super(activity, callback);
        this.activity = activity;
        this.accountsForPermissionRequest = accountsForPermissionRequest;
    }

    @Override
    protected TASK_RESULT doBackgroundTask() throws Exception {
        HttpTransport transport = new NetHttpTransport();
        JsonFactory jsonFactory = GsonFactory.getDefaultInstance();

        // An exception other than UserRecoverableAuthIOException ends the loop and is classified
        // by AsyncTaskBase. Lists for the accounts already processed stay stored.
        for (String accountName : accountsForPermissionRequest) {
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                    activity, Collections.singleton(TasksScopes.TASKS));
            credential.setSelectedAccountName(accountName);
            Tasks taskService = new Tasks.Builder(transport, jsonFactory, credential).setApplicationName("YourCalendarWidget").build();
            TaskLists taskLists;
            try {
                taskLists = taskService.tasklists().list().execute();
                if (taskLists == null) {
                    // A null response skips only this account.
                    continue;
                }
            } catch (UserRecoverableAuthIOException e) {
                // The outcome of the consent screen returns to the activity under
                // TaskAccessor.REQUEST_TASK_ACCESS.
                activity.startActivityForResult(
                        e.getIntent(), TaskAccessor.REQUEST_TASK_ACCESS);
                taskResult = TaskAccessor.TASK_RESULT_PERMISSION_NEEDED;
                continue;
            }
            List<TaskList> items = taskLists.getItems();
            TaskContract.persistTaskLists(activity, items, accountName);
        }
        return TASK_RESULT.OK;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected AsyncTaskBase.TASK_TYPE getTaskType() {
        return AsyncTaskBase.TASK_TYPE.SYNC_TASKLISTS;
    }
}
