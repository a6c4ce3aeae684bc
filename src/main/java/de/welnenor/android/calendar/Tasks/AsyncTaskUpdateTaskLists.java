/*
 * Refreshes the stored task lists for a given set of accounts, run from an Activity that can show
 * the Google account consent screen. For each account it lists the task lists through the Google
 * Tasks API and persists them. When the user must first grant access, it starts the consent intent
 * with REQUEST_TASK_ACCESS, so the result returns to that Activity, and then continues with the
 * next account.
 */
package de.welnenor.android.calendar.Tasks;

import android.app.Activity;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.TaskLists;

import de.welnenor.android.calendar.Database.TaskContract;

import java.util.Collections;
import java.util.List;
import java.util.Set;

class AsyncTaskUpdateTaskLists extends AsyncTaskBase {
    /**
     * Becomes TASK_RESULT_PERMISSION_NEEDED once any account needs consent, and is not reset to OK
     * within a run.
     */
    int taskResult = TaskAccessor.TASK_RESULT_OK;
    final Set<String> accountsForPermissionRequest;
    final Activity activity;

    public AsyncTaskUpdateTaskLists(Activity activity, AsyncTaskCallback asyncTaskCallback, Set<String> accountsForPermissionRequest) {
        super(activity, asyncTaskCallback);
        this.activity = activity;
        this.accountsForPermissionRequest = accountsForPermissionRequest;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected TASK_RESULT doBackgroundTask() throws Exception {
        //sync internet to local
        HttpTransport transport = new NetHttpTransport();
        com.google.api.client.json.JsonFactory jsonFactory = GsonFactory.getDefaultInstance();

        for (String accountName : accountsForPermissionRequest) {
            //authorize
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(activity, Collections.singleton("https://www.googleapis.com/auth/tasks")).setSelectedAccountName(accountName);
            Tasks.Builder builder = new Tasks.Builder(transport, jsonFactory, credential).setApplicationName(TaskAccessor.APPNAME);

            //get task lists
            try {
                final Tasks.Tasklists.List request = builder.build().tasklists().list();
                TaskLists tasklists = request.execute();
                // A null response skips only this account.
                if (tasklists == null)
                    continue;
                List<com.google.api.services.tasks.model.TaskList> items = tasklists.getItems();
                TaskContract.persistTaskLists(activity, items, accountName);
            } catch (UserRecoverableAuthIOException e) {
                activity.startActivityForResult(e.getIntent(), TaskAccessor.REQUEST_TASK_ACCESS);
                taskResult = TaskAccessor.TASK_RESULT_PERMISSION_NEEDED;
            }
        }

        // OK is returned even when consent was requested; that case is recorded only in
        // taskResult.
        return TASK_RESULT.OK;
    }

    @Override
    protected TASK_TYPE getTaskType() {
        return TASK_TYPE.SYNC_TASKLISTS;
    }
}
