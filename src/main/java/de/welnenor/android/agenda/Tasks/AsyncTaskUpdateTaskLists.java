/*
 * Reloads the task lists of each given account from the Tasks service and stores them per account.
 * Accounts that still need the user's consent launch the permission screen from the activity and
 * are skipped, so the other accounts still get refreshed. The run reports OK to the callback even
 * then; the permission need is recorded only in the taskResult field.
 */
package de.welnenor.android.agenda.Tasks;

import android.app.Activity;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.TasksScopes;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;

import de.welnenor.android.agenda.Database.TaskContract;

import java.util.Collections;
import java.util.List;
import java.util.Set;

class AsyncTaskUpdateTaskLists extends AsyncTaskBase {
    /**
     * Stays TASK_RESULT_OK unless an account hit the consent case; onPostExecute reports the
     * returned TASK_RESULT, not this field.
     */
    int taskResult = TaskAccessor.TASK_RESULT_OK;
    final Activity activity;
    final Set<String> accountsForPermissionRequest;

    public AsyncTaskUpdateTaskLists(Activity activity, AsyncTaskCallback callback, Set<String> accountsForPermissionRequest) {
        super(activity, callback);
        this.activity = activity;
        this.accountsForPermissionRequest = accountsForPermissionRequest;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected TASK_RESULT doBackgroundTask() throws Exception {
        NetHttpTransport transport = new NetHttpTransport();
        GsonFactory jsonFactory = GsonFactory.getDefaultInstance();

        for (String account : accountsForPermissionRequest) {
            GoogleAccountCredential credential = GoogleAccountCredential
                    .usingOAuth2(activity, Collections.singleton(TasksScopes.TASKS))
                    .setSelectedAccountName(account);
            Tasks service = new com.google.api.services.tasks.Tasks.Builder(
                    transport, jsonFactory, credential)
                    .setApplicationName("YourCalendarWidget")
                    .build();
            TaskLists taskLists = null;

            // Only the consent exception is handled per account; any other error leaves the loop,
            // and the base class maps it to a failure for the whole run.
            try{
                taskLists = service.tasklists().list().execute();
            }catch(UserRecoverableAuthIOException e){
                activity.startActivityForResult(e.getIntent(), TaskAccessor.REQUEST_TASK_ACCESS);
                taskResult = TaskAccessor.TASK_RESULT_PERMISSION_NEEDED;
                continue;
            }

            // A null response skips only this account, unlike a thrown error.
            if(taskLists == null){
                continue;
            }

            List<TaskList> listsToFetch = taskLists.getItems();
            //Write found taskLists to database
            TaskContract.persistTaskLists(activity, listsToFetch, account);
        }
        return TASK_RESULT.OK;
    }

    @Override
    protected TASK_TYPE getTaskType() {
        return TASK_TYPE.SYNC_TASKLISTS;
    }
}
