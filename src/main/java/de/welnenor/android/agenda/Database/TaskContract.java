/*
 * Keeps a local SQLite copy of task lists and tasks that have been fetched for each account, and
 * turns it back into ordered TaskEvent arrays for the agenda. Server data comes in through
 * persistTasks, persistTaskLists and addTask. Local changes are flagged with a sync_status (new =
 * 1, completed = 2), and getUnsyncedTasks reads them back. The read methods build date-filtered
 * queries by splicing a due-date clause in front of "order by". The private getEvents then places
 * each top-level task's children directly after it and numbers the final positions. Every method
 * opens its own database through CalendarDatabaseHelper and closes it before returning.
 */
package de.welnenor.android.agenda.Database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.model.Task;

import de.welnenor.android.agenda.Events.TaskEvent;
import de.welnenor.android.agenda.Events.TaskEventFromOtherMonth;
import de.welnenor.android.agenda.Settings.CalendarSettings;
import de.welnenor.android.agenda.Tasks.TaskAccessor;
import de.welnenor.android.agenda.Tasks.TaskList;
import de.welnenor.android.agenda.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class TaskContract {

	/**
	 * Spliced into a query in place of its "order by". The two placeholders take yyyy-MM-dd
	 * bounds, which compare correctly as text against duedate. Tasks without a due date still pass
	 * this filter.
	 */
	public static final String REPLACEMENT_FOR_ORDER_BY_FOR_TASK_DUE_FILTER = "and ((duedate >= ? and duedate <= ?) or duedate is null) order by";
	/**
	 * Same as the filter above, but undated tasks are dropped, so browsing another period shows
	 * only tasks due inside it.
	 */
	public static final String REPLACEMENT_FOR_ORDER_BY_FOR_TASK_DUE_FILTER_NAVIGATION = "and ((duedate >= ? and duedate <= ?)) order by";
	/**
	 * Column order 0 to 8 here is the order in which getEvents and getChildTasks read cursor
	 * indices. date(due) reduces the stored timestamp to yyyy-MM-dd so it can be compared with the
	 * string bounds.
	 */
	public static final String TASK_SELECTION_COLUMNS = "task_id,parent_task_id, task.title, position, tasklist.tasklist_id, tasklist.title, task.accountname, sync_status, date(due) as duedate";

	/**
	 * createTable splits this on ';', so no statement inside may contain a semicolon of its own.
	 * The DROP statements make every creation a full wipe of both tables.
	 */
	public static final String CREATE_TABLE = ""
			+ "DROP TABLE IF EXISTS task;"
			+ "CREATE TABLE task (task_id\tTEXT NOT NULL PRIMARY KEY UNIQUE,"
			+ "parent_task_id\tTEXT,"
			+ "sync_status INTEGER DEFAULT 0,"
			+ "accountname\tTEXT NOT NULL,"
			+ "tasklist_id\tTEXT NOT NULL,"
			+ "title\tTEXT NOT NULL,"
			+ "status\tTEXT NOT NULL,"
			+ "position INTEGER NOT NULL,"
			+ "due TIMESTAMP,"
			+ "updated TIMESTAMP,"
			+ "etag TEXT,"
			+ "kind TEXT,"
			+ "selfLink TEXT"
			+ ");"
			+ "CREATE INDEX task_sync_status ON task (sync_status);"
			+ "CREATE INDEX task_parent_task_id ON task (parent_task_id);"
			+ "CREATE INDEX task_due ON task (due);"
			+ "CREATE INDEX task_status ON task (status);"
			+ "CREATE INDEX task_accountname ON task (accountname);"
			+ "CREATE INDEX task_tasklist_id ON task (tasklist_id);"

			+ "DROP TABLE IF EXISTS tasklist;"
			+ "CREATE TABLE tasklist (tasklist_id\tTEXT NOT NULL PRIMARY KEY UNIQUE,"
			+ "accountname\tTEXT NOT NULL,"
			+ "title\tTEXT NOT NULL,"
			+ "kind TEXT,"
			+ "selfLink TEXT,"
			+ "updated TIMESTAMP"
			+ ");"
			+ "CREATE INDEX tasklist_accountname ON tasklist (accountname);"
			+ "CREATE INDEX tasklist_tasklist_ide ON tasklist (tasklist_id);"
			;

	/**
	 * ?1 is used again inside coalesce. When a row with the same task_id is replaced, it keeps its
	 * local sync_status; a task not seen before gets 0 (synced).
	 */
	public static final String UPSERT_TASK = "insert or replace into task (task_id, parent_task_id, accountname,tasklist_id,title,status,position,updated, due,etag,kind,selfLink,sync_status) values (?,?,?,?,?,?,?,?,?,?,?,?,coalesce((select sync_status from task where task_id=?1), 0));";
	public static final String UPSERT_TASKLIST = "insert or replace into tasklist (tasklist_id,accountname,title,kind,selfLink,updated) values (?,?,?,?,?,?);";
	/**
	 * Has no WHERE clause, so every task in every list moves down by one. The inserted task then
	 * takes position 0 and sorts first.
	 */
	public static final String TASK_INCREASE_POSITION = "update task set position = position + 1";
	public static final String INSERT_LOCAL_TASK = "insert into task (task_id, accountname,tasklist_id,title, due, sync_status,position,status) values (?,?,?,?,?,?,?,?);";

	/**
	 * These values are written into the SQL strings below when the class initialises. Reassigning
	 * them later would not change those queries.
	 */
	public static int SYNC_STATUS_SYNC_COMPLETED = 0;
	public static int SYNC_STATUS_NEW_TASK = 1;
	public static int SYNC_STATUS_COMPLETED_TASK = 2;

	public static final String MARK_TASK_AS_COMPLETED = "update task set sync_status = " + SYNC_STATUS_COMPLETED_TASK + " where task_id=?;";
	public static final String GET_UNSYNCED_TASKS = "select " + TASK_SELECTION_COLUMNS + " from task, tasklist where task.tasklist_id = tasklist.tasklist_id and sync_status != "
			+SYNC_STATUS_SYNC_COMPLETED+" order by task.accountname;";
	/**
	 * Only synced rows (status 0) are removed, so locally created or locally completed tasks
	 * survive a refresh from the server.
	 */
	public static final String DELETE_TASKS = "delete from task where tasklist_id=? and accountname=? and sync_status = "+SYNC_STATUS_SYNC_COMPLETED+";";
	public static final String DELETE_LOCAL_TASK = "delete from task where task_id=?;";
	public static final String DELETE_TASKLISTS = "delete from tasklist where accountname=?;";
	public static final String DELETE_TASK = "delete from task where task_id=? and tasklist_id=? and accountname=?;";
	public static final String GET_TASKLISTS_BY_ACCOUNT = "select tasklist_id,title,accountname from tasklist where accountname = ? order by accountname, title;";
	public static final String GET_TASKS_BY_TASK_ID = "select parent_task_id, accountname, tasklist_id,title from task where task_id=? order by position;";
	/**
	 * sync_status <= 1 keeps synced and locally new tasks but hides tasks marked completed locally
	 * (2). "order by" occurs once here, which the replace calls below depend on.
	 */
	public static final String GET_TASKS = "select " + TASK_SELECTION_COLUMNS + " from task, tasklist where task.parent_task_id is null and task.tasklist_id= tasklist.tasklist_id and sync_status <= 1 order by position;";
	public static final String GET_TASKS_BY_TASKLIST_ID = "select " + TASK_SELECTION_COLUMNS + "  from task, tasklist where task.parent_task_id is null and task.tasklist_id=? and task.tasklist_id= tasklist.tasklist_id and sync_status <= 1 order by position;";
	public static final String GET_CHILD_TASKS = "select " + TASK_SELECTION_COLUMNS + "  from task, tasklist where parent_task_id=? and task.tasklist_id=? and task.tasklist_id = tasklist.tasklist_id and sync_status <= 1 order by position;";

	/**
	 * For example, GET_TASKS becomes "... sync_status <= 1 and ((duedate >= ? and duedate <= ?) or
	 * duedate is null) order by position;".
	 */
	public static final String GET_TASKS_WITH_WHERE = GET_TASKS.replace("order by", REPLACEMENT_FOR_ORDER_BY_FOR_TASK_DUE_FILTER);
	public static final String GET_TASKS_BY_TASKLIST_ID_WITH_WHERE = GET_TASKS_BY_TASKLIST_ID.replace("order by", REPLACEMENT_FOR_ORDER_BY_FOR_TASK_DUE_FILTER);

	public static final String GET_TASKS_FOR_NAVIGATION  = GET_TASKS.replace("order by", REPLACEMENT_FOR_ORDER_BY_FOR_TASK_DUE_FILTER_NAVIGATION);
	public static final String GET_TASKS_BY_TASKLIST_ID_FOR_NAVIGATION = GET_TASKS_BY_TASKLIST_ID.replace("order by", REPLACEMENT_FOR_ORDER_BY_FOR_TASK_DUE_FILTER_NAVIGATION);

	/**
	 * Replaces one list's synced tasks with the given items. The class-level lock stops two
	 * refreshes from interleaving their delete and insert steps.
	 */
	public static void persistTasks(Context context, List<Task> items, String accountName, String tasklistId) {
		synchronized (TaskContract.class) {
			if (items == null) return;

			CalendarDatabaseHelper dbHelper = new CalendarDatabaseHelper(context);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.execSQL(DELETE_TASKS, new String[]{tasklistId, accountName});

			for (Task s : items) {
				String parentTask = s.getParent();
				// An empty parent id is stored as null so that the "parent_task_id is null"
				// queries treat the task as top-level.
				if (parentTask != null && parentTask.isEmpty()) {
					parentTask = null;
				}
				db.execSQL(UPSERT_TASK,
						new String[]{
								s.getId(),
								parentTask,
								accountName,
								tasklistId,
								s.getTitle(),
								s.getStatus(),
								String.valueOf(Integer.valueOf(s.getPosition())),
								getDateString(s.getUpdated()),
								getDateString(s.getDue()),
								s.getEtag(),
								s.getKind()});
			}
			db.close();
		}
	}

	private static String getDateString(DateTime date) {
		return (date != null ? date.toString() : null);
	}

	/**
	 * Creates a task that exists only on the device and returns its generated id. Because
	 * sync_status is 1, the task is visible in the views and is also returned by getUnsyncedTasks.
	 */
	public static String addLocalTask(Context context, String title, Date dueDate, String accountName, String tasklistId) {
		String taskId = TaskAccessor.LOCAL_TASK_TASK_ID_PREFIX + UUID.randomUUID().toString();
		CalendarDatabaseHelper dbHelper = new CalendarDatabaseHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL(TASK_INCREASE_POSITION);

		java.sql.Date due = null;
		if (dueDate != null) {
			// java.sql.Date.toString yields yyyy-MM-dd. date(due) in the queries can read that
			// form directly.
			due = new java.sql.Date(dueDate.getTime());
		}
		db.execSQL(INSERT_LOCAL_TASK, new String[] {
			taskId,
			accountName,
			tasklistId,
			title,
			due != null ? due.toString() : null,
			String.valueOf(SYNC_STATUS_NEW_TASK),
			"0",
			""});
		db.close();
		return taskId;
	}

	public static TaskEvent[] getUnsyncedTasks(Context context) {
		CalendarDatabaseHelper dbHelper = new CalendarDatabaseHelper(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Returns both new (1) and locally completed (2) tasks, ordered by account. Passing a null
		// config gives colour 0 and non-navigating events.
		Cursor cursor = db.rawQuery(GET_UNSYNCED_TASKS, new String[] {});
		return getEvents(db, cursor, null);
	}

	/**
	 * Stores a task returned by the server at the top of its list, as a top-level task. Any
	 * existing sync_status for the same id is kept by the coalesce in UPSERT_TASK.
	 */
	public static void addTask(Context context, Task task, String accountName, String tasklistId) {
		if (task == null) return;

		CalendarDatabaseHelper dbHelper = new CalendarDatabaseHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL(TASK_INCREASE_POSITION);
		db.execSQL(UPSERT_TASK, new String[] {
				task.getId(),
				null,
				accountName,
				tasklistId,
				task.getTitle(),
				task.getStatus(),
				"0",
				getDateString(task.getUpdated()),
				getDateString(task.getDue()),
				task.getEtag(),
				task.getKind()
		});
		db.close();
	}

	public static void createTable(SQLiteDatabase db) {
		// Java's split drops the trailing empty string left by the final ';', so no blank
		// statement is executed.
		String[] statement = CREATE_TABLE.split(";");
		for (int i = 0; i < statement.length; i++) {
			db.execSQL(statement[i]);
		}
	}

	/**
	 * Deletes every list of the account before reinserting, so lists that are missing from items
	 * disappear. The tasks in those lists are not touched.
	 */
	public static void persistTaskLists(Context context, List<com.google.api.services.tasks.model.TaskList> items, String accountName) {
		if (items == null) return;

		CalendarDatabaseHelper dbHelper = new CalendarDatabaseHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL(DELETE_TASKLISTS, new String[]{accountName});

		for (com.google.api.services.tasks.model.TaskList s : items) {
			db.execSQL(UPSERT_TASKLIST,
					new String[]{
							s.getId(),
							accountName,
							s.getTitle(),
							s.getKind(),
							s.getSelfLink(),
							getDateString(s.getUpdated())});
		}
		db.close();
	}

	/**
	 * Status 2 hides the task from every view query (sync_status <= 1) until it is synced and
	 * replaced. The id is returned unchanged.
	 */
	public static String markTaskCompletedLocally(Context context, String taskId) {
		CalendarDatabaseHelper dbHelper = new CalendarDatabaseHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL(MARK_TASK_AS_COMPLETED, new String[]{taskId});
		db.close();
		return taskId;
	}

	public static void deleteTask(Context context, de.welnenor.android.agenda.Tasks.Task taskEvent) {
		CalendarDatabaseHelper dbHelper = new CalendarDatabaseHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The row must match on task, list and account together; if any of them differs, nothing
		// is deleted.
		db.execSQL(DELETE_TASK, new String[]{taskEvent.getTaskId(),taskEvent.getTaskListId(),taskEvent.getAccount()});
		db.close();
	}

	public static void deleteLocalTask(Context context, String taskId) {
		CalendarDatabaseHelper dbHelper = new CalendarDatabaseHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL(DELETE_LOCAL_TASK, new String[]{taskId});
		db.close();
	}

	/**
	 * Runs one query per account, so results are grouped in the order of accountNames and then by
	 * title within each account.
	 */
	public static List<TaskList> getTaskLists(Context applicationContext, List<String> accountNames) {
		CalendarDatabaseHelper dbHelper = new CalendarDatabaseHelper(applicationContext);
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		List<TaskList> taskLists = new ArrayList<>();
		for (String account: accountNames) {
			Cursor cursor = db.rawQuery(GET_TASKLISTS_BY_ACCOUNT, new String[]{String.valueOf(account)});
			if (cursor.moveToFirst()){
				while (!cursor.isAfterLast()) {
					TaskList list = new TaskList();
					list.setTaskListId(cursor.getString(0));
					list.setTitle(cursor.getString(1));
					list.setAccount(cursor.getString(2));
					taskLists.add(list);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		db.close();
		return taskLists;
	}

	/**
	 * Returns the top-level tasks of one list plus their children. The due range runs from the
	 * epoch start, or from the navigation start date, up to the relevant timeframe end.
	 */
	public static TaskEvent[] getEvents(Context applicationContext, String taskListId, CalendarSettings config) {
		config.getAppWidgetId();
		CalendarDatabaseHelper dbHelper = new CalendarDatabaseHelper(applicationContext);
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		String relevantTimeframeInMillis = df.format(new Date(config.getRelevantTimeframeInMillis()));
		String dateToShow = "1970-01-01"; // start of the due date range; when navigating it is the start of the shown period
		if (config.getWidgetSettings().isNavigating()) {
			dateToShow = df.format(new Date(config.getStartDateInMillis()));
		}

		// True only when the selected day is today. In that case, navigation still uses the
		// main-view query that includes undated tasks.
		boolean showingSelectedDay = (config.getWidgetSettings().hasSelectedDay() && Utility.datesAreOnSameDay(new Date(), config.getWidgetSettings().getSelectedDay()));
		Cursor cursor = null;
		if (!config.getWidgetSettings().isNavigating() || showingSelectedDay) { // show setting only in main view and not navigating other months
			cursor = db.rawQuery(GET_TASKS_BY_TASKLIST_ID_WITH_WHERE, new String[]{String.valueOf(taskListId), dateToShow, relevantTimeframeInMillis});
		}else{
			cursor = db.rawQuery(GET_TASKS_BY_TASKLIST_ID_FOR_NAVIGATION, new String[]{String.valueOf(taskListId), dateToShow, relevantTimeframeInMillis});
		}
		return getEvents(db, cursor, config);
	}

	/**
	 * Same as getEvents for one list, but across every list. The queries therefore take only the
	 * two date bounds.
	 */
	public static TaskEvent[] getAllEvents(Context applicationContext, CalendarSettings config) {
		CalendarDatabaseHelper dbHelper = new CalendarDatabaseHelper(applicationContext);
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		String relevantTimeframeInMillis = df.format(new Date(config.getRelevantTimeframeInMillis()));
		String dateToShow = "1970-01-01"; // start of the due date range; when navigating it is the start of the shown period
		if (config.getWidgetSettings().isNavigating()) {
			dateToShow = df.format(new Date(config.getStartDateInMillis()));
		}

		boolean showingSelectedDay = (config.getWidgetSettings().hasSelectedDay() && Utility.datesAreOnSameDay(new Date(), config.getWidgetSettings().getSelectedDay()));
		Cursor cursor = null;
		if (!config.getWidgetSettings().isNavigating() || showingSelectedDay) { // show setting only in main view and not navigating other months
			cursor = db.rawQuery(GET_TASKS_WITH_WHERE, new String[]{dateToShow, relevantTimeframeInMillis});
		}else{
			cursor = db.rawQuery(GET_TASKS_FOR_NAVIGATION, new String[]{dateToShow, relevantTimeframeInMillis});
		}
		return getEvents(db, cursor, config);
	}

	/**
	 * Consumes and closes both the cursor and the database, so callers must not use db afterwards.
	 * A null config means colour 0 and plain TaskEvents.
	 */
	private static TaskEvent[] getEvents(SQLiteDatabase db, Cursor cursor, CalendarSettings config) {
		boolean isNavigating = false;
		int taskColor = 0;
		if (config != null) {
			isNavigating = config.getWidgetSettings().isNavigating();
			taskColor = config.getWidgetSettings().tasksSourceColor;
		}

		List<TaskEvent> taskEvents = new ArrayList<>();
		if (cursor.moveToFirst()){
			while (!cursor.isAfterLast()) {
				// While navigating, top-level rows become TaskEventFromOtherMonth. Their children,
				// built in getChildTasks, are always plain TaskEvents.
				if (isNavigating) {
					taskEvents.add(new TaskEventFromOtherMonth(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), taskColor, cursor.getInt(7), cursor.getString(8)));
				}else {
					taskEvents.add(new TaskEvent(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), taskColor, cursor.getInt(7), cursor.getString(8)));
				}
				cursor.moveToNext();
			}
		}
		cursor.close();

		// insert each task's children directly after it, walking backwards so indices stay valid
		for (int i = taskEvents.size()-1; i>=0; i--) {
			// Because i moves downwards, inserting children after index i never shifts the parents
			// that are still to be processed. For example, [A, B] with child b1 of B and a1 of A
			// gives [A, B, b1] and then [A, a1, B, b1].
			taskEvents.addAll(i+1, getChildTasks(db, config, taskEvents.get(i), 0));
		}
		db.close();

		TaskEvent[] taskEventArray = taskEvents.toArray(new TaskEvent[taskEvents.size()]);
		for (int i = 0; i < taskEventArray.length; i++) {
			// The final order overwrites the database position, so children get consecutive
			// positions right after their parent.
			taskEventArray[i].setPosition(i);
		}

		return taskEventArray;
	}

	/**
	 * If no row matches, the returned Task is empty and its taskId is not set. Only the first row
	 * is read.
	 */
	public static de.welnenor.android.agenda.Tasks.Task getTaskById(Context applicationContext, String taskId) {
		de.welnenor.android.agenda.Tasks.Task task = new de.welnenor.android.agenda.Tasks.Task();
		CalendarDatabaseHelper dbHelper = new CalendarDatabaseHelper(applicationContext);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(GET_TASKS_BY_TASK_ID, new String[] {taskId});
		if (cursor.moveToFirst()){
			task.setTaskId(taskId);
			task.setParentTaskId(cursor.getString(0));
			task.setAccount(cursor.getString(1));
			task.setTaskListId(cursor.getString(2));
			task.setTitle(cursor.getString(3));
			cursor.moveToNext();
		}
		cursor.close();

		db.close();
		return task;
	}

	/**
	 * Fetches one level of children for parentTask; it is not called again for grandchildren. The
	 * child query has no due-date filter, so children appear whenever their parent does.
	 */
	private static List<TaskEvent> getChildTasks(SQLiteDatabase db, CalendarSettings config, TaskEvent parentTask, int level) {
		List<TaskEvent> childEvents = new ArrayList<>();
		Cursor childCursor = db.rawQuery(GET_CHILD_TASKS, new String[]{parentTask.getTaskId(), parentTask.getTaskListId()});
		if (childCursor.moveToFirst()){
			while (!childCursor.isAfterLast()) {
				TaskEvent childEvent = new TaskEvent(childCursor.getString(0), childCursor.getString(1), childCursor.getString(2), childCursor.getInt(3), childCursor.getString(4), childCursor.getString(5), childCursor.getString(6), parentTask.getSourceCalendarColor(), childCursor.getInt(7), childCursor.getString(8));
				if (parentTask.isHasDueDate() && !childEvent.isHasDueDate()) {
					// A child without its own due date takes the parent's begin, so it is dated
					// the same as the parent in the list.
					childEvent.setDueDate(parentTask.getBegin(), true);
				}
				childEvent.setLevel(level+1);
				childEvents.add(childEvent);
				childCursor.moveToNext();
			}
		}
		childCursor.close();
		return childEvents;
	}
}
