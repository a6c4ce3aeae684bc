/*
 * Runs a task request off the main thread and turns its outcome into a TASK_RESULT. doInBackground
 * calls the subclass's doBackgroundTask and maps each exception type to a result constant.
 * onPostExecute then runs on the main thread, shows a toast built from that result and the task
 * type, and hands the result to the callback. Error details and the context are stored on the enum
 * constants themselves, so every task that returns the same constant shares them.
 */
package de.welnenor.android.calendar.core.tasks.google;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;

import de.welnenor.android.calendar.core.R;

import java.net.UnknownHostException;

/**
 * Base for task requests. Subclasses do the network work in doBackgroundTask, and this class maps
 * any exception to a TASK_RESULT and shows a toast for every result except OK and
 * OK_DISABLE_TOAST.
 */
public abstract class AsyncTaskBase extends AsyncTask<Object, Void, AsyncTaskBase.TASK_RESULT>
{
    AsyncTaskCallback callback;
    Context context;

    public enum TASK_TYPE
    {SYNC_TASK_DATA, COMPLETE_TASK, CREATE_TASK, SYNC_TASKLISTS}

    /**
     * Each constant starts with a detail text that doInBackground may replace or extend; OK and
     * REQUEST_FAILED start empty, which onPostExecute treats as having no details.
     */
    public enum TASK_RESULT
    {
        OK(""), OK_DISABLE_TOAST("Ok, disable toast"), NO_SYNC_REQUIRED("No sync required"),
        PERMISSION_REQUIRED("Permission required"), REQUEST_FAILED(""),
        REQUEST_FAILED_NO_INTERNET("No internet"), REQUEST_FAILED_QUOTA_EXCEEDED("Quota exceeded");

        private String errorDetails;
        private Context context;

        TASK_RESULT(String errorDetails)
        {
            this.errorDetails = errorDetails;
        }

        public Context getContext()
        {
            return context;
        }

        public String getErrorDetails()
        {
            return errorDetails;
        }

        public void setContext(Context context)
        {
            this.context = context;
        }

        public void setErrorDetails(String errorDetails)
        {
            this.errorDetails = errorDetails;
        }
    }


    public AsyncTaskBase(Context context, AsyncTaskCallback callback)
    {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute()
    {


    }


    /**
     * Method to be called from within doInBackground(Object...)
     */
    protected abstract TASK_RESULT doBackgroundTask() throws Exception;

    @Override
    protected TASK_RESULT doInBackground(Object... params)
    {
        TASK_RESULT result;

        try
        {
            return doBackgroundTask();
        } catch (UserRecoverableAuthIOException e)
        {
            // The consent screen can only be started when the context is an Activity; with any
            // other context only the result is set.
            if (getContext() instanceof Activity)
                ((Activity) getContext()).startActivityForResult(
                        e.getIntent(), TaskAccessor.REQUEST_TASK_ACCESS);

            result = TASK_RESULT.PERMISSION_REQUIRED;
            // When the constant still holds its initial text, the message "Need access" gives the
            // details "Permission required: Need access".
            if (e.getMessage() != null && !e.getMessage().isEmpty())
                result.setErrorDetails(result.getErrorDetails() + ": " + e.getMessage());

        } catch (UnknownHostException e)
        {
            result = TASK_RESULT.REQUEST_FAILED_NO_INTERNET;
        } catch (GoogleJsonResponseException e)
        {
            // Every JSON error response from the Google API lands here, whatever its status code.
            result = TASK_RESULT.REQUEST_FAILED_QUOTA_EXCEEDED;
        } catch (Exception e)
        {
            result = TASK_RESULT.REQUEST_FAILED;

            if (e.getMessage() != null)
            {
                // Case is ignored, so a message such as "Network is unreachable" becomes
                // REQUEST_FAILED_NO_INTERNET; any other message becomes the details.
                if (e.getMessage().toLowerCase().contains("network"))
                    result = TASK_RESULT.REQUEST_FAILED_NO_INTERNET;
                else
                    result.setErrorDetails(e.getMessage());
            }

            // Reached with empty details, for example REQUEST_FAILED after an exception with no
            // message; the default NO_INTERNET text is not empty, so that case skips it. The
            // innermost cause's message is then used if it has one.
            if (result.getErrorDetails() == null || result.getErrorDetails().isEmpty())
            {
                Throwable cause = getCause(e);
                if (cause.getMessage() != null && !cause.getMessage().isEmpty())
                    result.setErrorDetails(cause.getMessage());
            }
        }

        return result;
    }


    /**
     * Follows getCause links to the innermost throwable: for e wrapping a, which wraps b, it
     * returns b, and for e with no cause it returns e. The loop also stops when a throwable names
     * itself as its cause.
     */
    Throwable getCause(Throwable e)
    {
        Throwable cause = null;
        Throwable result = e;

        while (null != (cause = result.getCause()) && (result != cause))
        {
            result = cause;
        }
        return result;
    }


    protected abstract TASK_TYPE getTaskType();


    /**
     * This method can be used for toasts etc.
     *
     * @return the context passed to the constructor
     */
    protected Context getContext()
    {
        return context;
    }

    @Override
    protected void onPostExecute(TASK_RESULT taskRes)
    {
        // Suffix for the toasts, set only for completing and creating tasks; syncs get no suffix.
        String actionDescription = "";
        if (getTaskType() == TASK_TYPE.COMPLETE_TASK)
            actionDescription = ": " + getContext().getString(R.string.general_task_error_update_failed);
        else if (getTaskType() == TASK_TYPE.CREATE_TASK)
            actionDescription = ": " + getContext().getString(R.string.general_task_error_creation_failed);

        if (taskRes == TASK_RESULT.REQUEST_FAILED_QUOTA_EXCEEDED)
        {
            Toast.makeText(getContext(),
                    getContext().getString(R.string.general_task_error_quota_exceeded) +
                            actionDescription,
                    Toast.LENGTH_LONG).show();
        } else if (taskRes == TASK_RESULT.REQUEST_FAILED_NO_INTERNET)
        {
            Toast.makeText(getContext(),
                    getContext().getString(R.string.general_task_error_no_internet) +
                            actionDescription,
                    Toast.LENGTH_LONG).show();
        } else if (taskRes != TASK_RESULT.OK && taskRes != TASK_RESULT.OK_DISABLE_TOAST)
        {
            // Reached by NO_SYNC_REQUIRED, PERMISSION_REQUIRED and REQUEST_FAILED. Details are
            // appended only when non-empty, so "Connection reset" gives the request-failed text
            // plus ": Connection reset".
            String errorDetails = "";
            if (taskRes.getErrorDetails() != null && !taskRes.getErrorDetails().isEmpty())
                errorDetails = ": " + taskRes.getErrorDetails();

            Toast.makeText(getContext(),
                    getContext().getString(R.string.general_task_request_failed) +
                            errorDetails +
                            actionDescription,
                    Toast.LENGTH_LONG).show();
        }

        if (callback == null)
            return;
        else
        {
            // The context is stored on the shared constant before the callback, so the receiver
            // can read it from taskRes.
            taskRes.setContext(getContext());
            callback.onTaskCompleted(getTaskType(), taskRes);
        }

    }
}
