/*
 * Shared skeleton for background requests: a subclass supplies the work in doBackgroundTask and
 * names itself through getTaskType. doInBackground runs the work off the main thread and turns any
 * thrown exception into a TASK_RESULT. onPostExecute then shows an error toast for failure results
 * and hands the type and result to the optional callback. The stored context is used for string
 * lookups and, when it is an Activity, for launching the permission screen.
 */
package de.welnenor.android.agenda.Tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;

import de.welnenor.android.agenda.R;

import java.io.IOException;
import java.net.UnknownHostException;

public abstract class AsyncTaskBase extends AsyncTask<Object, Void, AsyncTaskBase.TASK_RESULT> {
    AsyncTaskCallback callback;
    Context context;

    public AsyncTaskBase(Context context, AsyncTaskCallback callback){
        this.context = context;
        this.callback = callback;
    }

    protected Context getContext(){
        return context;
    }

    @Override
    protected void onPreExecute() {

    }

    abstract protected TASK_RESULT doBackgroundTask() throws Exception;
    abstract protected TASK_TYPE getTaskType();

    @Override
    protected TASK_RESULT doInBackground(Object... voids) {
        // Catch order matters: the auth-recovery, unknown-host and JSON-response exceptions are
        // all IOException subclasses, so they must be caught before the general IOException
        // branch, or they would be reported as plain failures.
        try {
            return doBackgroundTask();
        }catch (UserRecoverableAuthIOException e) {
            if(getContext() instanceof Activity){
                ((Activity)getContext()).startActivityForResult(e.getIntent(), TaskAccessor.REQUEST_TASK_ACCESS);
            }
            return TASK_RESULT.PERMISSION_REQUIRED;
        } catch (UnknownHostException e){
            return TASK_RESULT.REQUEST_FAILED_NO_INTERNET;
        } catch (GoogleJsonResponseException e) {
            return TASK_RESULT.REQUEST_FAILED_QUOTA_EXCEEDED;
        }catch (IOException e) {
            TASK_RESULT result = TASK_RESULT.REQUEST_FAILED;
            // Other IO errors are classified by message text: a message containing "Network"
            // lowercases to a match and gives NO_INTERNET, while a null message stays
            // REQUEST_FAILED.
            if(e.getMessage() != null && e.getMessage().toLowerCase().contains("network")){
                result = TASK_RESULT.REQUEST_FAILED_NO_INTERNET;
            }
            return result;
        }catch(Exception e){
            return TASK_RESULT.REQUEST_FAILED;
        }
    }

    protected void onPostExecute(TASK_RESULT result) {
        // This text is appended after the error message, e.g. a completion that failed without
        // internet shows the no-internet text followed by ": " and the update-failed text.
        String additionalPrefix = "";
        if(getTaskType() == TASK_TYPE.COMPLETE_TASK){
            additionalPrefix = ": " + getContext().getString(R.string.general_task_error_update_failed);
        }else if(getTaskType() == TASK_TYPE.CREATE_TASK){
            additionalPrefix = ": " + getContext().getString(R.string.general_task_error_creation_failed);
        }

        // OK, NO_SYNC_REQUIRED and PERMISSION_REQUIRED show no toast.
        if (result == TASK_RESULT.REQUEST_FAILED_QUOTA_EXCEEDED) {
            Toast.makeText(getContext(), getContext().getString(R.string.general_task_error_quota_exceeded) + additionalPrefix, Toast.LENGTH_LONG).show();
        } else if (result == TASK_RESULT.REQUEST_FAILED_NO_INTERNET) {
            Toast.makeText(getContext(), getContext().getString(R.string.general_task_error_no_internet) + additionalPrefix, Toast.LENGTH_LONG).show();
        } else if (result == TASK_RESULT.REQUEST_FAILED) {
            Toast.makeText(getContext(), getContext().getString(R.string.general_task_request_failed) + additionalPrefix, Toast.LENGTH_LONG).show();
        }

        if(callback == null)
            return;
        callback.onTaskCompleted(getTaskType(), result);
    }

    public enum TASK_RESULT {
        OK,
        NO_SYNC_REQUIRED,
        PERMISSION_REQUIRED,
        REQUEST_FAILED,
        REQUEST_FAILED_NO_INTERNET,
        REQUEST_FAILED_QUOTA_EXCEEDED //quota exceeded. Just try again some other time.
    }

    public enum TASK_TYPE {
        SYNC_TASK_DATA,
        COMPLETE_TASK,
        CREATE_TASK,
        SYNC_TASKLISTS,
    }
}
