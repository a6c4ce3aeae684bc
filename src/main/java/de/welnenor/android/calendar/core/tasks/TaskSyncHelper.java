package de.welnenor.android.calendar.core.tasks;

import android.content.Context;

import de.welnenor.android.calendar.core.database.TaskContract;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores data that a TaskSync implementation fetched from its server in the local task tables.
 */
public class TaskSyncHelper {

    /**
     * Replaces the stored task lists of the provider's account with the given ones.
     *
     * @param idKey    name of the id field in each JSON task list
     * @param titleKey name of the title field in each JSON task list
     */
    public static void persistTaskLists(Context context, TaskContract.TASK_PROVIDER provider, String accountName, String idKey, String titleKey, JSONArray taskLists) throws JSONException {
        // Lists removed on the server disappear locally, as the delete runs before the new rows are
        // stored.
        TaskContract.deleteTaskListsForAccount(context, accountName, provider);
        for (int i = 0; i < taskLists.length(); i++) {
            JSONObject taskList = taskLists.getJSONObject(i);
            TaskContract.persistTaskList(context, provider.toString(), accountName, taskList.getString(idKey), taskList.getString(titleKey));
        }
    }
}
