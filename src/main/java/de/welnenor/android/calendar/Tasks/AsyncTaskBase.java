/*
 * Runs one operation on the task service off the UI thread and turns any exception into a
 * TASK_RESULT code. Back on the UI thread, it shows a toast for the failure codes and passes the
 * task type and result to an optional callback. Subclasses supply doBackgroundTask, which does the
 * work, and getTaskType, which picks the error suffix and tags the callback.
 */
package de.welnenor.android.calendar.Tasks;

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

    public enum TASK_RESULT {
        OK,
        NO_SYNC_REQUIRED,
        PERMISSION_REQUIRED,
        REQUEST_FAILED,
        REQUEST_FAILED_NO_INTERNET,
        REQUEST_FAILED_QUOTA_EXCEEDED;

        /**
         * Enum constants are single shared instances, so a context set here is seen by every
         * holder of that constant until the next finished task overwrites it.
         */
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
        SYNC_TASKLISTS
    }

    AsyncTaskCallback callback;
    Context context;

    public AsyncTaskBase(Context context, AsyncTaskCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Runs on the background thread; whatever it throws is mapped to a result code by
     * doInBackground instead of escaping.
     */
    protected abstract TASK_RESULT doBackgroundTask() throws Exception;

    @Override
    protected TASK_RESULT doInBackground(Object... arg0) {
        // UnknownHostException and GoogleJsonResponseException are IOException subtypes, so they
        // must be caught ahead of the IOException clause to get their own codes.
        try {
            return doBackgroundTask();
        } catch (UserRecoverableAuthIOException e) {
            // Only an Activity can start the consent screen for a result; from any other context
            // the need for permission is only reported.
            if (getContext() instanceof Activity)
                ((Activity) getContext()).startActivityForResult(e.getIntent(), TaskAccessor.REQUEST_TASK_ACCESS);
            return TASK_RESULT.PERMISSION_REQUIRED;
        } catch (UnknownHostException e) {
            return TASK_RESULT.REQUEST_FAILED_NO_INTERNET;
        } catch (GoogleJsonResponseException e) {
            // Every JSON error response from the API maps to this code, whatever its status.
            return TASK_RESULT.REQUEST_FAILED_QUOTA_EXCEEDED;
        } catch (IOException e) {
            TASK_RESULT result =  TASK_RESULT.REQUEST_FAILED;
            // Example: a message "Network is unreachable" lowercases to contain "network" and
            // gives REQUEST_FAILED_NO_INTERNET; a null message stays REQUEST_FAILED.
            if (e.getMessage() != null && e.getMessage().toLowerCase().contains("network"))
                result = TASK_RESULT.REQUEST_FAILED_NO_INTERNET;
            return result;
        } catch (Exception e) {
            return TASK_RESULT.REQUEST_FAILED;
        }
    }

    protected Context getContext() {
        return context;
    }

    protected abstract TASK_TYPE getTaskType();

    @Override
    protected void onPostExecute(TASK_RESULT result) {
        String additional_error_info = "";
        // Only complete and create tasks get a suffix, ": " plus the matching failure text; other
        // task types leave it empty.
        if (getTaskType() == TASK_TYPE.COMPLETE_TASK)
            additional_error_info = ": " + getContext().getString(R.string.general_task_error_update_failed);
        else if (getTaskType() == TASK_TYPE.CREATE_TASK)
            additional_error_info = ": " + getContext().getString(R.string.general_task_error_creation_failed);

        // OK, NO_SYNC_REQUIRED and PERMISSION_REQUIRED show no toast.
        if (result == TASK_RESULT.REQUEST_FAILED_QUOTA_EXCEEDED)
            Toast.makeText(getContext(), getContext().getString(R.string.general_task_error_quota_exceeded) + additional_error_info, Toast.LENGTH_LONG).show();
        else if (result == TASK_RESULT.REQUEST_FAILED_NO_INTERNET)
            Toast.makeText(getContext(), getContext().getString(R.string.general_task_error_no_internet) + additional_error_info, Toast.LENGTH_LONG).show();
        else if (result == TASK_RESULT.REQUEST_FAILED)
            Toast.makeText(getContext(), getContext().getString(R.string.general_task_request_failed) + additional_error_info, Toast.LENGTH_LONG).show();

        // Toasts appear even when there is no callback; the context is attached to the result only
        // when a callback will receive it.
        if (callback == null)
            return;
        result.setContext(getContext());
        callback.onTaskCompleted(getTaskType(), result);
    }

    @Override
    protected void onPreExecute() {

    }
}
