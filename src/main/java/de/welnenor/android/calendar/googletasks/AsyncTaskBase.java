/*
 * Base class for background Google Tasks requests. Subclasses supply the work in doBackgroundTask
 * and name it with getTaskType. This class runs that work off the main thread and turns any thrown
 * exception into a TASK_RESULT. Back on the main thread, it shows a toast for failures and then
 * hands the type and result to the optional callback. A recoverable authorization failure launches
 * the consent intent when the context is an Activity.
 */
package de.welnenor.android.calendar.googletasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;

import de.welnenor.android.calendar.R;

import java.io.IOException;
import java.net.UnknownHostException;

public abstract class AsyncTaskBase extends AsyncTask<Object, Void, AsyncTaskBase.TASK_RESULT> {
    AsyncTaskCallback callback;
    Context context;

    public AsyncTaskBase(Context context, AsyncTaskCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Runs on the background thread; anything it throws is classified by doInBackground.
     */
    protected abstract TASK_RESULT doBackgroundTask() throws Exception;

    /**
     * The order of the catch clauses matters. UserRecoverableAuthIOException, UnknownHostException
     * and GoogleJsonResponseException all extend IOException, so they must come before the general
     * IOException clause.
     */
    @Override
    protected TASK_RESULT doInBackground(Object[] params) {
        try {
            return doBackgroundTask();
        } catch (UserRecoverableAuthIOException e) {
            // Only an Activity can start an intent for a result; with any other context the result
            // is still PERMISSION_REQUIRED but no prompt appears.
            if (getContext() instanceof Activity) {
                ((Activity) getContext()).startActivityForResult(
                        e.getIntent(), TaskAccessor.REQUEST_TASK_ACCESS);
            }
            return TASK_RESULT.PERMISSION_REQUIRED;
        } catch (UnknownHostException e) {
            return TASK_RESULT.REQUEST_FAILED_NO_INTERNET;
        } catch (GoogleJsonResponseException e) {
            // Every JSON error response from the API, whatever its status, is reported as quota
            // exceeded.
            return TASK_RESULT.REQUEST_FAILED_QUOTA_EXCEEDED;
        } catch (IOException e) {
            TASK_RESULT taskResult = TASK_RESULT.REQUEST_FAILED;
            // For example, a message "Network is unreachable" lowercases to contain "network" and
            // gives REQUEST_FAILED_NO_INTERNET; a null message stays REQUEST_FAILED.
            if (e.getMessage() != null && e.getMessage().toLowerCase().contains("network")) {
                taskResult = TASK_RESULT.REQUEST_FAILED_NO_INTERNET;
            }
            return taskResult;
        } catch (Exception e) {
            return TASK_RESULT.REQUEST_FAILED;
        }
    }

    protected Context getContext() {
        return context;
    }

    protected abstract AsyncTaskBase.TASK_TYPE getTaskType();

    @Override
    protected void onPostExecute(TASK_RESULT taskResult) {
        // Suffix that names the failed action. For example, quota exceeded on COMPLETE_TASK gives
        // the quota text, then ": " and the update-failed text. The two sync types get no suffix.
        String end = "";
        if (getTaskType() == TASK_TYPE.COMPLETE_TASK) {
            end = ": " + getContext().getString(R.string.general_task_error_update_failed);
        } else if (getTaskType() == TASK_TYPE.CREATE_TASK) {
            end += ": " + getContext().getString(R.string.general_task_error_creation_failed);
        }
        // OK, NO_SYNC_REQUIRED and PERMISSION_REQUIRED show no toast.
        if (taskResult == TASK_RESULT.REQUEST_FAILED_QUOTA_EXCEEDED) {
            Toast.makeText(getContext(), getContext().getString(R.string.general_task_error_quota_exceeded) + end, Toast.LENGTH_LONG).show();
        } else if (taskResult == TASK_RESULT.REQUEST_FAILED_NO_INTERNET) {
            Toast.makeText(getContext(), getContext().getString(R.string.general_task_error_no_internet) + end, Toast.LENGTH_LONG).show();
        } else if (taskResult == TASK_RESULT.REQUEST_FAILED) {
            Toast.makeText(getContext(), getContext().getString(R.string.general_task_request_failed) + end, Toast.LENGTH_LONG).show();
        }

        if (callback == null) {
            return;
        }
        // Enum constants are single shared instances, so this context is overwritten by whichever
        // task last finished with the same result.
        taskResult.setContext(getContext());
        callback.onTaskCompleted(getTaskType(), taskResult);
    }

    @Override
    protected void onPreExecute() {

    }

    /**
     * Outcome of a task; the constants also carry a mutable context.
     */
    public enum TASK_RESULT {
        OK,
        NO_SYNC_REQUIRED,
        PERMISSION_REQUIRED,
        REQUEST_FAILED,
        REQUEST_FAILED_NO_INTERNET,
        REQUEST_FAILED_QUOTA_EXCEEDED,
        ;

        private Context context;

        public Context getContext() {
            return context;
        }

        public void setContext(Context context) {
            this.context = context;
        }
    }

    public enum TASK_TYPE {
        SYNC_TASK_DATA,
        COMPLETE_TASK,
        CREATE_TASK,
        SYNC_TASKLISTS,
    }
}
