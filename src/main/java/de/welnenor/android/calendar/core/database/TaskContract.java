/*
 * Stores tasks and task lists from a tasks server, plus tasks created or completed on the device,
 * in two SQLite tables, and reads them back as TaskEvent arrays for display or syncing. Every
 * public method opens its own database through CalendarDatabaseHelper and runs one or more of the
 * SQL constants declared here. The sync_status column carries the shared state: server refreshes
 * delete and rewrite only synced rows, local additions and completions set a nonzero status, and
 * the display queries hide locally completed rows. Readers fetch top-level tasks first, then
 * insert each parent's children right after it and renumber positions in list order.
 */
package de.welnenor.android.calendar.core.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;

import de.welnenor.android.calendar.core.events.TaskEvent;
import de.welnenor.android.calendar.core.events.TaskEventFromOtherMonth;
import de.welnenor.android.calendar.core.settings.CalendarSettings;
import de.welnenor.android.calendar.core.tasks.google.TaskAccessor;
import de.welnenor.android.calendar.core.utility.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Database access for tasks and task lists
 */

public class TaskContract {


    /**
     * Schema for both tables as one semicolon-separated script; each table is dropped before being
     * created, so running it wipes all stored tasks and lists. The provider default 'google' is
     * the same text as TASK_PROVIDER.GOOGLE, and parent_task_id links a child row to its parent's
     * task_id.
     */
    public static final String CREATE_TABLE =
            "DROP TABLE IF EXISTS task;" +
                    "CREATE TABLE task (" +
                    "task_id TEXT NOT NULL PRIMARY KEY UNIQUE," +
                    "parent_task_id TEXT," +
                    "sync_status INTEGER DEFAULT 0," +
                    "accountname TEXT NOT NULL," +
                    "tasklist_id TEXT NOT NULL," +
                    "title TEXT NOT NULL," +
                    "status TEXT NOT NULL," +
                    "position INTEGER NOT NULL," +
                    "due TIMESTAMP," +
                    "updated TIMESTAMP," +
                    "provider TEXT default 'google');" +


                    "CREATE INDEX task_sync_status ON task (sync_status);" +
                    "CREATE INDEX task_parent_task_id ON task (parent_task_id);" +
                    "CREATE INDEX task_due ON task (due);" +
                    "CREATE INDEX task_status ON task (status);" +
                    "CREATE INDEX task_accountname ON task (accountname);" +
                    "CREATE INDEX task_tasklist_id ON task (tasklist_id);" +
                    "CREATE INDEX task_provider ON task (provider);" +

                    "DROP TABLE IF EXISTS tasklist;" +
                    "CREATE TABLE tasklist (" +
                    "tasklist_id TEXT NOT NULL PRIMARY KEY UNIQUE," +
                    "accountname TEXT NOT NULL," +
                    "title TEXT NOT NULL," +
                    "updated TIMESTAMP," +
                    "provider TEXT default 'google');" +
                    "CREATE INDEX tasklist_accountname ON tasklist (accountname);" +
                    "CREATE INDEX tasklist_tasklist_id ON tasklist (tasklist_id);" +
                    "CREATE INDEX tasklist_provider ON tasklist (provider);";

    /*
    Sync status of a task row; rows with a sync status other than 0 are not yet synced with the server.

    sync status can be:
    0 - synced
    1 - new task, created locally
    2 - task completed locally
    */
    public static int SYNC_STATUS_SYNC_COMPLETED = 0;
    public static int SYNC_STATUS_NEW_TASK = 1;
    public static int SYNC_STATUS_COMPLETED_TASK = 2;

    /**
     * Removes only rows with sync status 0, so tasks added or completed locally survive a server
     * refresh of that list.
     */
    public static final String DELETE_TASKS = "delete from task where tasklist_id=? and accountname=? and sync_status = " +
            SYNC_STATUS_SYNC_COMPLETED + ";";
    /**
     * sync_status is not in the column list, and insert or replace deletes the old row before
     * inserting, so a replaced row falls back to the column default 0 (synced).
     */
    public static final String UPSERT_TASK =
            "insert or replace into task (provider,task_id,parent_task_id,accountname,tasklist_id,title,status,position,updated,due) " +
                    "values (?,?,?,?,?,?,?,?,?,?);";
    /**
     * Like UPSERT_TASK, but a row that already exists keeps its sync status.
     */
    public static final String UPSERT_SERVER_TASK =
            "insert or replace into task (provider,task_id,parent_task_id,accountname,tasklist_id,title,status,position,updated,due,sync_status) " +
                    "values (?,?,?,?,?,?,?,?,?,?,coalesce((select sync_status from task where task_id=?)," + SYNC_STATUS_SYNC_COMPLETED + "));";
    /**
     * Bound parameters are provider, then account name.
     */
    public static final String DELETE_TASKLISTS =
            "delete from tasklist where provider=? and accountname=?;";
    public static final String UPSERT_TASKLIST =
            "insert or replace into tasklist (provider,tasklist_id,accountname,title,updated) " +
                    "values (?,?,?,?,?);";
    /**
     * Column order 0 to 3 is what getTaskLists reads by index.
     */
    public static final String GET_TASKLISTS_BY_ACCOUNT =
            "select tasklist_id,title,accountname,provider from tasklist where accountname = ? order by accountname, title;";

    /**
     * getTaskById reads index 0 as parent, 1 as account, 2 as list id and 3 as title.
     */
    public static final String GET_TASKS_BY_SOURCE_AND_TASK_ID =
            "select parent_task_id, accountname, tasklist_id,title from task where provider=? and task_id=? order by position;";
    /**
     * Cursor indices used by the readers: 0 task_id, 1 parent_task_id, 2 task title, 3 position, 4
     * list id, 5 list title, 6 account, 7 sync_status, 8 duedate, 9 provider. date(due) reduces
     * the timestamp to yyyy-MM-dd text, so it compares as text with the yyyy-MM-dd bounds built in
     * getEvents.
     */
    public static final String TASK_SELECTION_COLUMNS =
            "task_id,parent_task_id, task.title, position, tasklist.tasklist_id, tasklist.title, task.accountname, sync_status, date(due) as duedate, task.provider";
    /**
     * Only top-level rows of one list, and sync_status <= 1 keeps synced and locally new tasks
     * while hiding those completed locally (2).
     */
    public static final String GET_TASKS_BY_TASKLIST_ID =
            "select " + TASK_SELECTION_COLUMNS + "  from task, tasklist where task.parent_task_id is null and task.tasklist_id=? and task.tasklist_id= tasklist.tasklist_id and sync_status <= " + SYNC_STATUS_NEW_TASK + " order by position;";
    public static final String GET_TASKS =
            "select " + TASK_SELECTION_COLUMNS + " from task, tasklist where task.parent_task_id is null and task.tasklist_id= tasklist.tasklist_id and sync_status <= " + SYNC_STATUS_NEW_TASK + " order by position;";


    /**
     * Spliced in place of "order by", so the query gains two more parameters after any existing
     * ones. Undated tasks pass through the "or duedate is null" branch.
     */
    public static final String REPLACEMENT_FOR_ORDER_BY_FOR_TASK_DUE_FILTER = "and ((duedate >= ? and duedate <= ?) or duedate is null) order by";
    /**
     * Same range test without the null branch, so tasks with no due date drop out.
     */
    public static final String REPLACEMENT_FOR_ORDER_BY_FOR_TASK_DUE_FILTER_NAVIGATION = "and ((duedate >= ? and duedate <= ?)) order by";
    /**
     * Example: GET_TASKS ends "sync_status <= 1 order by position;" and becomes "sync_status <= 1
     * and ((duedate >= ? and duedate <= ?) or duedate is null) order by position;".
     */
    public static final String GET_TASKS_WITH_WHERE = GET_TASKS.replace("order by", REPLACEMENT_FOR_ORDER_BY_FOR_TASK_DUE_FILTER);
    public static final String GET_TASKS_BY_TASKLIST_ID_WITH_WHERE = GET_TASKS_BY_TASKLIST_ID.replace("order by", REPLACEMENT_FOR_ORDER_BY_FOR_TASK_DUE_FILTER);
    public static final String GET_TASKS_FOR_NAVIGATION = GET_TASKS.replace("order by", REPLACEMENT_FOR_ORDER_BY_FOR_TASK_DUE_FILTER_NAVIGATION);
    public static final String GET_TASKS_BY_TASKLIST_ID_FOR_NAVIGATION = GET_TASKS_BY_TASKLIST_ID.replace("order by", REPLACEMENT_FOR_ORDER_BY_FOR_TASK_DUE_FILTER_NAVIGATION);

    public static final String DELETE_TASK =
            "delete from task where task_id=? and tasklist_id=? and accountname=?;";
    /**
     * Has no where clause, so it shifts every task in every list by one; the new task then takes
     * position 0 at the top.
     */
    public static final String TASK_INCREASE_POSITION =
            "update task set position = position + 1";
    /**
     * A plain insert, so a task_id that already exists makes the statement fail instead of
     * replacing the row.
     */
    public static final String INSERT_LOCAL_TASK = "insert into task (task_id, accountname,tasklist_id,title, due, sync_status,position,status,provider) " +
            "values (?,?,?,?,?,?,?,?,?);";
    /**
     * Returns both locally new (1) and locally completed (2) rows, child rows included, grouped by
     * account.
     */
    public static final String GET_UNSYNCED_TASKS = "select " + TASK_SELECTION_COLUMNS + " from task, tasklist where task.tasklist_id = tasklist.tasklist_id and sync_status != " + SYNC_STATUS_SYNC_COMPLETED + " order by task.accountname;";
    public static final String DELETE_LOCAL_TASK = "delete from task where task_id=?;";

    /**
     * Children must share the parent's list; the same sync filter as the top-level queries
     * applies.
     */
    public static final String GET_CHILD_TASKS = "select " + TASK_SELECTION_COLUMNS + "  from task, tasklist where parent_task_id=? and task.tasklist_id=? and task.tasklist_id = tasklist.tasklist_id and sync_status <= " + SYNC_STATUS_NEW_TASK + " order by position;";

    public static final String EXTRA_TASK_PROVIDER = "de.welnenor.android.calendar.core.database.taskProvider";

    /**
     * Status 2 hides the task from the display queries, which use sync_status <= 1, but keeps it
     * in GET_UNSYNCED_TASKS.
     */
    public static final String MARK_TASK_AS_COMPLETED = "update task set sync_status = " +SYNC_STATUS_COMPLETED_TASK + " where provider=? and task_id=?;";

    /**
     * toString returns the short text that is stored in and matched against the provider columns.
     */
    public enum TASK_PROVIDER {
        GOOGLE("google"),
        MICROSOFT("microsoft"),
        YOUR_CALENDAR_WIDGET("ycw"),
        YOUR_CALENDAR_WIDGET_OFFLINE("ycw-offline");

        String provider;

        TASK_PROVIDER(String provider) {
            this.provider = provider;
        }

        @Override
        public String toString() {
            return this.provider;
        }
    }

    /**
     * SQLiteDatabase.execSQL runs one statement per call, so the script is split on semicolons.
     * String.split drops the empty piece after the final semicolon. A semicolon inside a string
     * literal would break this split.
     */
    public static void createTable(SQLiteDatabase db) {
        for (String sql : CREATE_TABLE.split(";")) {
            db.execSQL(sql);
        }
    }


    /**
     * Replaces the synced rows of one list with a server snapshot. It is synchronized on the class
     * so two refreshes cannot interleave their delete and upserts.
     */
    public static synchronized void persistTasks(Context context, List<Task> tasks, String accountname, String tasklist) {
        SQLiteDatabase db = null;
        db = new CalendarDatabaseHelper(context).getWritableDatabase();

        // Deleting first removes synced tasks that are missing from the new snapshot; local rows
        // are not deleted.
        db.execSQL(DELETE_TASKS, new String[]{tasklist, accountname});
        // A null list leaves the list without synced rows and closes the database.
        if (tasks == null) {
            db.close();
            return;
        }
        for (Task t : tasks) {

            String parent = t.getParent();
            // An empty parent becomes null so the row counts as top-level, since the list queries
            // test parent_task_id is null.
            if (parent != null && parent.isEmpty()) {
                parent = null;
            }


            // The position passes through Integer.valueOf and back to text, so it is bound as a
            // plain decimal number.
            String positionString = String.valueOf(Integer.valueOf(t.getPosition()));

            String updatedString = getDateString(t.getUpdated());
            String dueString = getDateString(t.getDue());

            // The task id is bound twice: once as task_id and again as the last parameter, for the
            // coalesce subquery that keeps an existing row's sync_status. Example: a task marked
            // completed locally stays at 2 and hidden after the server copy is written.
            db.execSQL(UPSERT_SERVER_TASK, new String[]{
                    TaskContract.TASK_PROVIDER.GOOGLE.toString(),
                    t.getId(),
                    parent,
                    accountname,
                    tasklist,
                    t.getTitle(),
                    t.getStatus(),
                    positionString,
                    updatedString,
                    dueString,
                    t.getId()
            });
        }
        db.close();
    }


    /**
     * Same delete as the first step of persistTasks, so local unsynced rows of the list remain.
     */
    public static synchronized void deleteTasks(Context context, String accountname, String tasklist) {
        SQLiteDatabase db = new CalendarDatabaseHelper(context).getWritableDatabase();
        db.execSQL(DELETE_TASKS, new String[]{tasklist, accountname});
        db.close();
    }

    /**
     * A null or empty list returns before the delete, so the stored lists are kept rather than
     * cleared.
     */
    public static void persistTaskLists(Context context, String provider, List<TaskList> tasklists, String accountname) {
        if (tasklists == null || tasklists.isEmpty()) return;
        SQLiteDatabase db = new CalendarDatabaseHelper(context).getWritableDatabase();
        db.execSQL(DELETE_TASKLISTS, new String[]{provider, accountname});
        for (TaskList tl : tasklists) {
            db.execSQL(UPSERT_TASKLIST, new String[]{provider, tl.getId(), accountname, tl.getTitle(), getDateString(tl.getUpdated())});
        }
        db.close();
    }


    /**
     * Removes the list rows only; task rows of those lists are not touched.
     */
    public static void deleteTaskListsForAccount(Context context, final String taskAccountName, TASK_PROVIDER provider) {
        SQLiteDatabase db = new CalendarDatabaseHelper(context).getWritableDatabase();
        db.execSQL(DELETE_TASKLISTS, new String[]{provider.toString(), taskAccountName});
    }

    /**
     * Upserts one list with a null updated time; the cast picks the DateTime overload of
     * getDateString.
     */
    public static void persistTaskList(Context context, String provider, String accountname, String id, String title) {
        SQLiteDatabase db = new CalendarDatabaseHelper(context).getWritableDatabase();
        db.execSQL(UPSERT_TASKLIST, new String[]{provider, id, accountname, title, getDateString((DateTime) null)});
        db.close();
    }

    /**
     * Null stays null, so the column is stored as SQL NULL.
     */
    private static String getDateString(DateTime dateTime) {
        return dateTime != null ? dateTime.toString() : null;
    }

    /**
     * The Tasks client gives its dates as RFC 3339 text already, the form DateTime.toString
     * yields; a null date stays null.
     */
    private static String getDateString(String dateTime) {
        return dateTime;
    }


    /**
     * Reads one list's top-level tasks and their children for the widget. When not navigating, the
     * lower bound 1970-01-01 lets any earlier due date through, and the upper bound is the end of
     * the relevant timeframe. Example: navigating from 2-based start 0 millis gives beginning
     * "1970-01-01" either way, while a later start date gives that day's yyyy-MM-dd.
     */
    public static TaskEvent[] getEvents(Context context, String tasklist, CalendarSettings settings) {

        settings.getAppWidgetId();

        SQLiteDatabase db = null;
        db = new CalendarDatabaseHelper(context).getReadableDatabase();
        Cursor c = null;

        // The pattern matches the text produced by SQLite date(), so the range test compares like
        // with like.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        String end = sdf.format(new Date(settings.getRelevantTimeframeInMillis()));
        String beginning = settings.getWidgetSettings().isNavigating() ? sdf.format(new Date(settings.getStartDateInMillis())) : "1970-01-01";

        // Today counts as selected only when a day is selected and it falls on the current date.
        boolean todaySelected = settings.getWidgetSettings().hasSelectedDay() && Utility.datesAreOnSameDay(new Date(), settings.getWidgetSettings().getSelectedDay());
        // Takes the navigation query only when building the list, not month indicators, while
        // navigating away from today.
        if (!settings.isForMonthIndicators() && settings.getWidgetSettings().isNavigating() && !todaySelected) {
            // while navigating, tasks without a due date are not included, otherwise there would be duplicates
            c = db.rawQuery(GET_TASKS_BY_TASKLIST_ID_FOR_NAVIGATION, new String[]{String.valueOf(tasklist), beginning, end});
        } else {
            String query = GET_TASKS_BY_TASKLIST_ID_WITH_WHERE;
            // When only dated tasks are wanted, dropping " or duedate is null" turns the filter
            // into the same form as the navigation filter.
            c = db.rawQuery(settings.isTasksShowOnlyTasksWithDueDate() ? query.replace(" or duedate is null", "") : query, new String[]{String.valueOf(tasklist), beginning, end});
        }
        // The helper closes both the cursor and the database.
        return getEvents(db, c, settings);
    }

    /**
     * Same selection as getEvents across all lists, so the bound parameters are only the two
     * dates.
     */
    public static TaskEvent[] getAllEvents(Context context, CalendarSettings settings) {
        SQLiteDatabase db = null;
        db = new CalendarDatabaseHelper(context).getReadableDatabase();
        Cursor c = null;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        String end = sdf.format(new Date(settings.getRelevantTimeframeInMillis()));
        String beginning = settings.getWidgetSettings().isNavigating() ? sdf.format(new Date(settings.getStartDateInMillis())) : "1970-01-01";


        boolean todaySelected = settings.getWidgetSettings().hasSelectedDay() && Utility.datesAreOnSameDay(new Date(), settings.getWidgetSettings().getSelectedDay());
        if (!settings.isForMonthIndicators() && settings.getWidgetSettings().isNavigating() && !todaySelected) {
            // while navigating, tasks without a due date are not included, otherwise there would be duplicates
            c = db.rawQuery(GET_TASKS_FOR_NAVIGATION, new String[]{beginning, end});
        } else {
            String query = GET_TASKS_WITH_WHERE;
            c = db.rawQuery(settings.isTasksShowOnlyTasksWithDueDate() ? query.replace(" or duedate is null", "") : query, new String[]{beginning, end});
        }
        return getEvents(db, c, settings);

    }

    /**
     * Maps top-level rows to events, then adds children and assigns positions. A null settings, as
     * from getUnsyncedTasks, gives color 0 and plain TaskEvent objects.
     */
    private static TaskEvent[] getEvents(SQLiteDatabase db, Cursor c, CalendarSettings settings) {
        boolean isNavigating = false;
        int color = 0;
        if (settings != null) {
            isNavigating = settings.getWidgetSettings().isNavigating();
            color = settings.getWidgetSettings().getTasksSourceColor();
        }
        List<TaskEvent> tasklistEvents = new ArrayList<>();
        try {
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    // Rows become TaskEventFromOtherMonth while navigating or when building month
                    // indicators.
                    if (!isNavigating && (settings == null || !settings.isForMonthIndicators())) {
                        tasklistEvents.add(new TaskEvent(c.getString(9), c.getString(0), c.getString(1), c.getString(2), c.getInt(3), c.getString(4), c.getString(5), c.getString(6), color, c.getInt(7), c.getString(8)));
                    } else {
                        tasklistEvents.add(new TaskEventFromOtherMonth(c.getString(9), c.getString(0), c.getString(1), c.getString(2), c.getInt(3), c.getString(4), c.getString(5), c.getString(6), color, c.getInt(7), c.getString(8)));
                    }
                    c.moveToNext();

                }
            }
        } finally {
            if (c != null) c.close();
        }

        // now add all child tasks to current parent tasks
        for (int i = tasklistEvents.size() - 1; i >= 0; i--) {
            // The loop walks backwards so inserting children after index i does not shift the
            // parents still to be visited, and inserted children are never treated as parents.
            // Example: [A, B] gives [A, B, B1] and then [A, A1, B, B1].
            TaskEvent parentTask = tasklistEvents.get(i);
            tasklistEvents.addAll(i + 1, getChildTasks(db, settings, parentTask, 0));
        }
        // Closed only after the child queries, which reuse this database.
        db.close();

        TaskEvent[] array = tasklistEvents.toArray(new TaskEvent[tasklistEvents.size()]);
        for (int i = 0; i < array.length; i++) {
            // Positions are renumbered 0 to n-1 in the final display order, replacing the stored
            // position values.
            array[i].setPosition(i);
        }

        return array;


    }

    /**
     * Returns the direct children of one task with level set to the caller's level plus one.
     * getEvents passes 0, so children get level 1.
     */
    private static List<TaskEvent> getChildTasks(SQLiteDatabase db, CalendarSettings settings, TaskEvent event, int level) {
        List<TaskEvent> tasklistEvents = new ArrayList<>();
        // Parameters are the parent's task id, then its list id.
        Cursor c = db.rawQuery(GET_CHILD_TASKS, new String[]{event.getTaskId(), event.getTaskListId()});
        level++;
        try {
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    // Children take the parent's color instead of a color from settings.
                    TaskEvent e = new TaskEvent(c.getString(9), c.getString(0), c.getString(1), c.getString(2), c.getInt(3), c.getString(4), c.getString(5), c.getString(6), event.getSourceCalendarColor(), c.getInt(7), c.getString(8));
                    // due date of parent tasks has precedence
                    if (event.isHasDueDate() && !e.isHasDueDate()) {
                        // An undated child takes the parent's begin as its due date; a child with
                        // its own due date keeps it.
                        e.setDueDate(event.getBegin(), true);
                    }
                    e.setLevel(level);
                    tasklistEvents.add(e);
                    c.moveToNext();
                }
            }
        } finally {
            if (c != null) c.close();
        }

        // currently only one level is supported
        return tasklistEvents;

    }


    /**
     * Collects the stored lists of each selected account in account order, each account's lists
     * sorted by title. An empty account list yields an empty result.
     */
    public static List<de.welnenor.android.calendar.core.tasks.google.TaskList> getTaskLists(Context context, List<String> selectedTaskAccounts) {
        SQLiteDatabase db = new CalendarDatabaseHelper(context).getReadableDatabase();
        Cursor c = null;
        List<de.welnenor.android.calendar.core.tasks.google.TaskList> sources = new ArrayList<>();
        for (String accountname : selectedTaskAccounts) {
            try {
                c = db.rawQuery(GET_TASKLISTS_BY_ACCOUNT, new String[]{String.valueOf(accountname)});
                if (c.moveToFirst()) {
                    while (!c.isAfterLast()) {
                        de.welnenor.android.calendar.core.tasks.google.TaskList t = new de.welnenor.android.calendar.core.tasks.google.TaskList();
                        t.setTaskListId(c.getString(0));
                        t.setTitle(c.getString(1));
                        t.setAccount(c.getString(2));
                        t.setProvider(c.getString(3));

                        sources.add(t);
                        c.moveToNext();
                    }
                }
            } finally {
                if (c != null) c.close();
            }

        }
        db.close();
        return sources;
    }

    /**
     * Returns null when no row matches. Only the first row is used, and fields the query does not
     * fetch are filled with fixed values: empty list title, position 0, color 0, sync status 0, no
     * due date.
     */
    public static TaskEvent getTaskById(Context context, String provider, String taskid) {
        SQLiteDatabase db = new CalendarDatabaseHelper(context).getReadableDatabase();
        Cursor c = null;
        TaskEvent t = null;
        try {
            c = db.rawQuery(GET_TASKS_BY_SOURCE_AND_TASK_ID, new String[]{provider,taskid});
            if (c.moveToFirst()) {
                t = new TaskEvent(provider, taskid, c.getString(0), c.getString(3), 0, c.getString(2),"",c.getString(1), 0, 0, null);
                c.moveToNext();
            }
        } finally {
            if (c != null) c.close();
        }
        db.close();

        return t;
    }

    /**
     * Matches on id, list and account, whatever the row's sync status.
     */
    public static void deleteTask(Context context, TaskEvent e) {
        SQLiteDatabase db = new CalendarDatabaseHelper(context).getWritableDatabase();
        db.execSQL(DELETE_TASK,
                new String[]{e.getTaskId(), e.getTaskListId(), e.getAccountName()});
        db.close();
    }

    /**
     * Stores a task just created on the server as synced (status 0) at position 0, after shifting
     * every other task down. A null task changes nothing.
     */
    public static void addTask(Context context, Task t, String accountname, String tasklist) {

        if (t == null) return;

        SQLiteDatabase db = new CalendarDatabaseHelper(context).getWritableDatabase();

        // increase position every stored task
        db.execSQL(TASK_INCREASE_POSITION);

        db.execSQL(UPSERT_TASK, new String[]{
                TaskContract.TASK_PROVIDER.GOOGLE.toString(),
                t.getId(),
                null,
                accountname,
                tasklist,
                t.getTitle(),
                t.getStatus(),
                String.valueOf(0),
                getDateString(t.getUpdated()),
                getDateString(t.getDue())
        });
        db.close();

    }

    /**
     * Same position shift and insert as the other addTask, but with a fixed status text "status",
     * empty updated text and the due date formatted by Utility.taskDateToString.
     */
    public static void addTask(Context context, String provider, String accountname, String tasklist, String taskid, String taskTitle,Date dueDate) {


        SQLiteDatabase db = new CalendarDatabaseHelper(context).getWritableDatabase();

        // increase position every stored task
        db.execSQL(TASK_INCREASE_POSITION);

        db.execSQL(UPSERT_TASK, new String[]{
                provider,
                taskid,
                null,
                accountname,
                tasklist,
                taskTitle,
                "status",
                String.valueOf(0),
                "",
                dueDate == null ? null : Utility.taskDateToString(dueDate)
        });
        db.close();

    }

    /**
     * Uses the Google provider text.
     */
    public static String addLocalTask(Context context, String taskTitle, Date dueDate, String accountName, String tasklist) {
        return addLocalTask(context, TaskContract.TASK_PROVIDER.GOOGLE.toString(), taskTitle, dueDate, accountName, tasklist);
    }

    /**
     * The id is the local prefix plus a random UUID, and it is returned so the caller can track
     * the row until it is synced. java.sql.Date.toString gives yyyy-MM-dd for the due column. The
     * row is inserted with status 1 (new), position 0 and empty status text.
     */
    public static String addLocalTask(Context context, String provider, String taskTitle, Date dueDate, String accountName, String tasklist) {
        String taskid = TaskAccessor.LOCAL_TASK_TASK_ID_PREFIX + UUID.randomUUID().toString();
        SQLiteDatabase db = new CalendarDatabaseHelper(context).getWritableDatabase();
        // increase position every stored task
        db.execSQL(TASK_INCREASE_POSITION);

        java.sql.Date due = null;
        if (dueDate != null) {
            due = new java.sql.Date(dueDate.getTime());
        }

        db.execSQL(INSERT_LOCAL_TASK, new String[]{taskid, accountName, tasklist, taskTitle, due != null ? due.toString() : null, String.valueOf(SYNC_STATUS_NEW_TASK), String.valueOf(0), "", provider});

        db.close();
        return taskid;
    }
    /**
     * Returns the id that was passed in, whether or not a row matched.
     */
    public static String markTaskCompletedLocally(Context context, String provider, String taskid) {
        SQLiteDatabase db = new CalendarDatabaseHelper(context).getWritableDatabase();

        db.execSQL(MARK_TASK_AS_COMPLETED, new String[]{provider,taskid});

        db.close();
        return taskid;
    }

    /**
     * Deletes by id alone, in any list and with any sync status.
     */
    public static void deleteLocalTask(Context context, String taskId) {
        SQLiteDatabase db = new CalendarDatabaseHelper(context).getWritableDatabase();

        db.execSQL(DELETE_LOCAL_TASK, new String[]{taskId});
        db.close();

    }

    /**
     * Passing null settings makes the helper skip the widget settings and build plain TaskEvent
     * objects.
     */
    public static TaskEvent[] getUnsyncedTasks(Context context) {
        SQLiteDatabase db = null;
        db = new CalendarDatabaseHelper(context).getReadableDatabase();
        Cursor c =  db.rawQuery(GET_UNSYNCED_TASKS, new String[]{});

        return getEvents(db, c, null);
    }
}
