/*
 * Caches Google Tasks task lists and tasks in a local SQLite database and reads them back as
 * widget events. Sync code calls persistTaskLists and persistTasks, and user actions call
 * addLocalTask, markTaskCompletedLocally and the delete methods; all of them write through the SQL
 * constants below. The sync_status column tracks local changes not yet pushed, which
 * getUnsyncedTasks reads back. getEvents and getAllEvents pick a date-filtered query, then share
 * one private builder that nests child tasks under their parents and renumbers positions. Each
 * method opens its own CalendarDatabaseHelper connection and closes it before returning.
 */
package de.welnenor.android.calendar.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.model.Task;

import de.welnenor.android.calendar.events.TaskEvent;
import de.welnenor.android.calendar.events.TaskEventFromOtherMonth;
import de.welnenor.android.calendar.googletasks.TaskAccessor;
import de.welnenor.android.calendar.googletasks.TaskList;
import de.welnenor.android.calendar.settings.CalendarSettings;
import de.welnenor.android.calendar.utility.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TaskContract
{
	/**
	 * Sync states stored in task.sync_status. They are concatenated into several SQL strings when
	 * the class loads, so changing these non-final fields at runtime does not change those
	 * queries.
	 */
	public static int SYNC_STATUS_SYNC_COMPLETED 	= 0;
	public static int SYNC_STATUS_NEW_TASK 		= 1;
	public static int SYNC_STATUS_COMPLETED_TASK	= 2;
	
	
	
	
	/**
	 * Drops and recreates both tables, so running it wipes any cached data. createTable splits
	 * this on ";", so no statement may contain a semicolon inside a string literal.
	 */
	public static final String CREATE_TABLE = 
    		"DROP TABLE IF EXISTS task;" + 
    		"CREATE TABLE task (" + 
    			"task_id\tTEXT NOT NULL PRIMARY KEY UNIQUE," + 
    			"parent_task_id\tTEXT," + 
    			"sync_status INTEGER DEFAULT 0," +//0: originates from sync, 1: newly added locally, 2: completed locally
    			"accountname\tTEXT NOT NULL," + 
    			"tasklist_id\tTEXT NOT NULL," + 
    			"title\tTEXT NOT NULL," + 
    			"status\tTEXT NOT NULL," + 
    			"position INTEGER NOT NULL," + 
    			"due TIMESTAMP," + 
    			"updated TIMESTAMP," + 
    			"etag TEXT," + 
    			"kind TEXT," + 
    			"selfLink TEXT" + 
    		");" + 
    		
    		"CREATE INDEX task_sync_status ON task (sync_status);" +
    		"CREATE INDEX task_parent_task_id ON task (parent_task_id);" +
    		
    		"CREATE INDEX task_due ON task (due);" +
    		"CREATE INDEX task_status ON task (status);" +
    		"CREATE INDEX task_accountname ON task (accountname);" +
    		"CREATE INDEX task_tasklist_id ON task (tasklist_id);" +
    		
    		"DROP TABLE IF EXISTS tasklist;" + 
    		"CREATE TABLE tasklist (" + 
    			"tasklist_id\tTEXT NOT NULL PRIMARY KEY UNIQUE," + 
    			"accountname\tTEXT NOT NULL," + 
    			"title\tTEXT NOT NULL," +
    			"kind TEXT," + 
    			"selfLink TEXT," + 
    			"updated TIMESTAMP" + 
    		");" + 
    		"CREATE INDEX tasklist_accountname ON tasklist (accountname);" +
    		"CREATE INDEX tasklist_tasklist_ide ON tasklist (tasklist_id);";
    
    
    /**
     * INSERT OR REPLACE replaces any existing row with the same task_id. The replacement row takes
     * the column defaults for columns not listed, so sync_status returns to 0.
     */
    public static final String UPSERT_TASK =
    		"insert or replace into task (task_id, parent_task_id, accountname,tasklist_id,title,status,position,updated, due,etag,kind,selfLink) values (?,?,?,?,?,?,?,?,?,?,?,?);";
    
    public static final String UPSERT_TASKLIST =
    		"insert or replace into tasklist (tasklist_id,accountname,title,kind,selfLink,updated) values (?,?,?,?,?,?);";
    
    
    

    public static final String DELETE_TASK =
    		"delete from task where task_id=? and tasklist_id=? and accountname=?;";
    
    /**
     * Used only for tasks created on the device. It sets sync_status explicitly, and its position
     * and status values come from addLocalTask.
     */
    public static final String INSERT_LOCAL_TASK = 
    		"insert into task (task_id, accountname,tasklist_id,title, due, sync_status,position,status) values (?,?,?,?,?,?,?,?);";		
    
    
    public static final String DELETE_LOCAL_TASK =
    		"delete from task where task_id=?;";
    
    public static final String DELETE_TASKLISTS =
    		"delete from tasklist where accountname=?;";

    /**
     * Removes only rows already in sync (status 0) for one list and account. Locally added or
     * locally completed rows survive a full refresh until they are pushed.
     */
    public static final String DELETE_TASKS =
    		"delete from task where tasklist_id=? and accountname=? and sync_status = " + SYNC_STATUS_SYNC_COMPLETED +";";
    
    /**
     * Column order matters: the private getEvents and getChildTasks read these by index 0 to 8.
     * The date(due) alias duedate gives a YYYY-MM-DD value, which the date filters compare as text
     * against formatted strings.
     */
    public static final String TASK_SELECTION_COLUMNS = "task_id,parent_task_id, task.title, position, tasklist.tasklist_id, tasklist.title, task.accountname, sync_status, date(due) as duedate";
    public static final String MARK_TASK_AS_COMPLETED = "update task set sync_status = "+SYNC_STATUS_COMPLETED_TASK+" where task_id=?;";
    /**
     * Returns locally added (1) and locally completed (2) tasks, grouped by account so a sync pass
     * can handle one account at a time.
     */
    public static final String GET_UNSYNCED_TASKS = "select "+TASK_SELECTION_COLUMNS+" from task, tasklist where task.tasklist_id = tasklist.tasklist_id and sync_status != " + SYNC_STATUS_SYNC_COMPLETED +" order by task.accountname;";
    public static final String GET_TASKLISTS_BY_ACCOUNT =
    		"select tasklist_id,title,accountname from tasklist where accountname = ? order by accountname, title;";
    /**
     * The display queries keep sync_status 0 and 1, so a task marked completed locally disappears
     * at once, before the next sync.
     */
    public static final String GET_TASKS =
    		"select " + TASK_SELECTION_COLUMNS + " from task, tasklist where task.parent_task_id is null and task.tasklist_id= tasklist.tasklist_id and sync_status <= 1 order by position;";
    public static final String GET_CHILD_TASKS =
    		"select " + TASK_SELECTION_COLUMNS + "  from task, tasklist where parent_task_id=? and task.tasklist_id=? and task.tasklist_id = tasklist.tasklist_id and sync_status <= 1 order by position;";
    
    public static final String GET_TASKS_BY_TASKLIST_ID =
    		"select " + TASK_SELECTION_COLUMNS + "  from task, tasklist where task.parent_task_id is null and task.tasklist_id=? and task.tasklist_id= tasklist.tasklist_id and sync_status <= 1 order by position;";
    
    public static final String GET_TASKS_BY_TASK_ID =
    		"select parent_task_id, accountname, tasklist_id,title from task where task_id=? order by position;";
    
    /**
     * Has no WHERE clause, so it shifts the position of every task in every list and account by
     * one.
     */
    public static final String TASK_INCREASE_POSITION =
    		"update task set position = position + 1";

    /**
     * Spliced in by replacing "order by", so the two date parameters are bound after any
     * parameters the base query already has. Undated tasks still match through the "or duedate is
     * null" branch.
     */
    public static final String REPLACEMENT_FOR_ORDER_BY_FOR_TASK_DUE_FILTER = "and ((duedate >= ? and duedate <= ?) or duedate is null) order by";
    /**
     * The navigation variant has no null branch, so tasks without a due date are left out.
     */
    public static final String REPLACEMENT_FOR_ORDER_BY_FOR_TASK_DUE_FILTER_NAVIGATION = "and ((duedate >= ? and duedate <= ?)) order by";
	public static final String GET_TASKS_WITH_WHERE = GET_TASKS.replace("order by", REPLACEMENT_FOR_ORDER_BY_FOR_TASK_DUE_FILTER); 
	public static final String GET_TASKS_BY_TASKLIST_ID_WITH_WHERE = GET_TASKS_BY_TASKLIST_ID.replace("order by", REPLACEMENT_FOR_ORDER_BY_FOR_TASK_DUE_FILTER);
	public static final String GET_TASKS_FOR_NAVIGATION = GET_TASKS.replace("order by", REPLACEMENT_FOR_ORDER_BY_FOR_TASK_DUE_FILTER_NAVIGATION); 
	public static final String GET_TASKS_BY_TASKLIST_ID_FOR_NAVIGATION = GET_TASKS_BY_TASKLIST_ID.replace("order by", REPLACEMENT_FOR_ORDER_BY_FOR_TASK_DUE_FILTER_NAVIGATION);
    
    
    public static void createTable(SQLiteDatabase db) {
    	// Example: "DROP ...;CREATE ...;" splits into two statements. String.split drops the
    	// trailing empty element, so execSQL never receives an empty string.
    	String[] statements = CREATE_TABLE.split(";");
		for(int i = 0; i < statements.length; i++)
		{
			db.execSQL(statements[i]);
		}//for
	}//createTable

	public static void persistTaskLists(Context context, List<com.google.api.services.tasks.model.TaskList> lists, String accountName)
	{
		// A null list returns before the delete, so the account's stored lists stay as they were.
		// An empty list deletes them all.
		if (lists == null) return;
		CalendarDatabaseHelper databaseHelper = new CalendarDatabaseHelper(context);
		SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
		//delete all tasklists for this account
		writableDatabase.execSQL(DELETE_TASKLISTS, new String[] { accountName });
		for(com.google.api.services.tasks.model.TaskList list : lists)
		{
			writableDatabase.execSQL(
					UPSERT_TASKLIST, 
					new String[] {
							list.getId(), 
							accountName,
							list.getTitle(),
							list.getKind(),
							list.getSelfLink(),
							getDateString(list.getUpdated())
					}
			);
		}//for
		writableDatabase.close();
	}//persistTaskLists
	
	
	public static String addLocalTask(Context context, String title, java.util.Date dueDate, String account, String tasklist){
		// Local ids carry TaskAccessor's prefix, so they can be told apart from ids issued by the
		// server.
		String uuid = TaskAccessor.LOCAL_TASK_TASK_ID_PREFIX + java.util.UUID.randomUUID().toString();
		CalendarDatabaseHelper databaseHelper = new CalendarDatabaseHelper(context);
		SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
		// Every existing task moves down one position, so the new row can take position 0 at the
		// top.
		writableDatabase.execSQL(TASK_INCREASE_POSITION); //create space at top for new task
		java.sql.Date dueDateForInsert = null;
		if (dueDate != null)
		{
			// java.sql.Date.toString yields yyyy-mm-dd, which date(due) can parse for the due
			// filters. A null due date is stored as SQL NULL.
			dueDateForInsert = new java.sql.Date(dueDate.getTime());
		}
		writableDatabase.execSQL(
				INSERT_LOCAL_TASK, 
				new String[] {
						uuid, 
						account,
						tasklist,
						title, 
						dueDateForInsert != null ? dueDateForInsert.toString() : null, 
						String.valueOf(SYNC_STATUS_NEW_TASK),
						"0",
						""
				}
		);
		writableDatabase.close();
		// Returns the generated id so the caller can refer to the row before it has a server id.
		return uuid;
	}//addLocalTask
	
	public static void addTask(Context context, Task task, String account, String tasklist )
	{
		if (task == null) return;
		CalendarDatabaseHelper databaseHelper = new CalendarDatabaseHelper(context);
		SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
		// As in addLocalTask, positions are shifted first and the task is stored with position 0.
		writableDatabase.execSQL(TASK_INCREASE_POSITION); //create space at top for new task
		writableDatabase.execSQL(
				UPSERT_TASK, 
				new String[] {
						task.getId(), 
						null,
						account,
						tasklist,
						task.getTitle(),
						task.getStatus(),
						"0",
						getDateString(task.getUpdated()),
						getDateString(task.getDue()),
						task.getEtag(),
						task.getKind()
				}
		);
		writableDatabase.close();
		
	}//addTask

	
	public static void persistTasks(Context context, List<Task> tasks, String account, String tasklist)
	{
		// Locks on the class object, so concurrent refreshes run one at a time and cannot
		// interleave their delete and reinsert steps. The lock does not cover the other write
		// methods.
		synchronized (TaskContract.class) 
		{
			if (tasks == null) return;
			CalendarDatabaseHelper databaseHelper = new CalendarDatabaseHelper(context);
			SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
			writableDatabase.execSQL(DELETE_TASKS, new String[] {tasklist,account});
			for(Task task : tasks)
			{
				//parent task may come as empty string; store null instead
				String parent = task.getParent();
				// Storing NULL matters because the top-level queries test "parent_task_id is
				// null"; an empty string would make the task appear under no parent at all.
				if (parent != null && parent.isEmpty()) parent = null;
				writableDatabase.execSQL(
						UPSERT_TASK, 
						new String[] {
								task.getId(), 
								parent,
								account,
								tasklist,
								task.getTitle(),
								task.getStatus(),
								String.valueOf(Integer.valueOf(task.getPosition())),
								getDateString(task.getUpdated()),
								getDateString(task.getDue()),
								task.getEtag(),
								task.getKind()
						}
				);
			}//for
			writableDatabase.close();
		}
	}//persistTasks

	/**
	 * DateTime.toString gives RFC 3339 text; null stays null so the column stores SQL NULL.
	 */
	private static String getDateString(DateTime formatDate) {
		return formatDate != null ? formatDate.toString() : null;
	}
	
	public static de.welnenor.android.calendar.googletasks.Task getTaskById(Context context, String taskId)
	{
		// The object is created before the query, so an unknown id returns an empty Task with no
		// fields set, never null.
		de.welnenor.android.calendar.googletasks.Task task = new de.welnenor.android.calendar.googletasks.Task();
		CalendarDatabaseHelper databaseHelper = new CalendarDatabaseHelper(context);
		SQLiteDatabase readableDatabase = databaseHelper.getReadableDatabase();
		
		Cursor cursor = readableDatabase.rawQuery(GET_TASKS_BY_TASK_ID, new String[] { 
				taskId
		});
		// task_id is the primary key, so at most one row matches.
		if (cursor.moveToFirst())
		{
			task.setTaskId(taskId);
			task.setParentTaskId(cursor.getString(0));
			task.setAccount(cursor.getString(1));
			task.setTaskListId(cursor.getString(2));
			task.setTitle(cursor.getString(3));
			cursor.moveToNext();
		}//if
		
		
		cursor.close();
		readableDatabase.close();
		return task;
	}
	
	
	/**
	 * Status 2 hides the task from every display query but keeps it in GET_UNSYNCED_TASKS until a
	 * sync replaces or deletes it.
	 */
	public static String markTaskCompletedLocally(Context context, String taskId)
	{
		CalendarDatabaseHelper databaseHelper = new CalendarDatabaseHelper(context);
		SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
		writableDatabase.execSQL(MARK_TASK_AS_COMPLETED, new String[] {
				taskId
		});

		writableDatabase.close();
		return taskId;		
	}//markTaskCompletedLocally
	
	/**
	 * Matches on task_id alone, whatever the list or account.
	 */
	public static void deleteLocalTask(Context context, String taskID)
	{
		CalendarDatabaseHelper databaseHelper = new CalendarDatabaseHelper(context);
		SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
		writableDatabase.execSQL(DELETE_LOCAL_TASK, new String[] {
				taskID
		});

		writableDatabase.close();
	}//deleteLocalTask
	
	/**
	 * Needs the task's id, list id and account all to match; if any of them differs, nothing is
	 * deleted.
	 */
	public static void deleteTask(Context context, de.welnenor.android.calendar.googletasks.Task task)
	{
		CalendarDatabaseHelper databaseHelper = new CalendarDatabaseHelper(context);
		SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
		writableDatabase.execSQL(DELETE_TASK, new String[] {
				task.getTaskId(),
				task.getTaskListId(),
				task.getAccount()
		});

		writableDatabase.close();
	}//deleteTask
	
	public static TaskEvent[] getEvents(Context context, String tasklistId, CalendarSettings calendarSettings)
	{
		calendarSettings.getAppWidgetId();
		CalendarDatabaseHelper databaseHelper = new CalendarDatabaseHelper(context);
		SQLiteDatabase readableDatabase = databaseHelper.getReadableDatabase();
		Cursor cursor = null;
		
		// SimpleDateFormat uses the default time zone, so day boundaries follow local time.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		
		String endSQLDate 	= sdf.format(new Date(calendarSettings.getRelevantTimeframeInMillis()));
		String startSQLDate;
		if (calendarSettings.getWidgetSettings().isNavigating())
		{
			startSQLDate = sdf.format(new Date(calendarSettings.getStartDateInMillis()));
		}//if
		else
		{
			// When not navigating, the range starts at the epoch, so overdue tasks up to the end
			// of the timeframe are included.
			startSQLDate = "1970-01-01";
		}

		
		//show less events when not navigating
		boolean hasSeleteDayToday = calendarSettings.getWidgetSettings().hasSelectedDay() && Utility.datesAreOnSameDay(new Date(), calendarSettings.getWidgetSettings().getSelectedDay());
		// Uses the stricter navigation query only when browsing a day other than today, and not
		// for month indicators. Every other case uses the query that can include undated tasks.
		if (!calendarSettings.isForMonthIndicators() && calendarSettings.getWidgetSettings().isNavigating() && !hasSeleteDayToday)
		{
			cursor = readableDatabase.rawQuery(GET_TASKS_BY_TASKLIST_ID_FOR_NAVIGATION, new String[] { String.valueOf(tasklistId), startSQLDate, endSQLDate });
		}
		else
		{			
			String selectedQuery = GET_TASKS_BY_TASKLIST_ID_WITH_WHERE;
			if (calendarSettings.getWidgetSettings().tasksShowOnlyTasksWithDueDate)
			{
				// Deleting the null branch from the text leaves only the date range, so undated
				// tasks are dropped.
				selectedQuery = selectedQuery.replace(" or duedate is null", "");
			}
			cursor = readableDatabase.rawQuery(selectedQuery, new String[] { String.valueOf(tasklistId), startSQLDate, endSQLDate });
		}		
		
		// Passes ownership of both the connection and the cursor; the builder closes them.
		return getEvents(readableDatabase, cursor, calendarSettings);
	}//getEvents
	
	/**
	 * Builds events from a cursor of TASK_SELECTION_COLUMNS rows. With null settings the color is
	 * 0 and plain TaskEvent objects are built.
	 */
	private static TaskEvent[] getEvents(SQLiteDatabase readableDatabase, Cursor cursor, CalendarSettings calendarSettings)
	{
		int color = 0;
		boolean isNavigating = false;
		if (calendarSettings != null)
		{
			isNavigating = calendarSettings.getWidgetSettings().isNavigating();
			color = calendarSettings.getWidgetSettings().tasksSourceColor;
		}
		
		List<TaskEvent> events = new ArrayList<TaskEvent>();
		
		if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
            	TaskEvent event = null;
            	// Navigation and month-indicator rows are built as TaskEventFromOtherMonth with
            	// the same fields as a plain TaskEvent.
            	if (isNavigating || (calendarSettings != null && calendarSettings.isForMonthIndicators()))//for navigating calendar, show all tasks
            	{
            		event = new TaskEventFromOtherMonth(
            				cursor.getString(0), // taskId
            				cursor.getString(1), // parent taskId
            				cursor.getString(2), // title
            				cursor.getInt(3), // position
            				cursor.getString(4), // ID of task list
            				cursor.getString(5), // Name of task list
            				cursor.getString(6), // Account name
            				color,
            				cursor.getInt(7), //sync_status,
            				cursor.getString(8));
            	}
            	else
            	{
            		event = new TaskEvent(
            				cursor.getString(0), // taskId
            				cursor.getString(1), // parent taskId
            				cursor.getString(2), // title
            				cursor.getInt(3), // position
            				cursor.getString(4), // ID of task list
            				cursor.getString(5), // Name of task list
            				cursor.getString(6), // Account name
            				color,
            				cursor.getInt(7), //sync_status,
            				cursor.getString(8)//duedate
            				);
            	}
				events.add(event);
                cursor.moveToNext();
            }
        }
		cursor.close();
		
		//read child tasks last
		for(int i = events.size()-1; i >= 0; i--)
		{
			TaskEvent taskEvent = events.get(i);
			// getChildTasks does not recurse, so only direct children are fetched, each at level
			// 1.
			List<TaskEvent> childEvents = getChildTasks(readableDatabase, calendarSettings, taskEvent, 0);
			events.addAll(i+1, childEvents);
		}//for
		
		// The connection is closed only after all child queries, since getChildTasks reuses it.
		readableDatabase.close();		
		TaskEvent[] result = events.toArray(new TaskEvent[events.size()]);
		// Overwrites stored positions with display indexes 0..n-1 in the final nested order.
		for(int i = 0; i < result.length; i++)
		{
			TaskEvent event = result[i];
			event.setPosition(i);
		}//for
		return result;
	}

	/**
	 * level is the parent's depth; children get level + 1. Children use the parent's color, not a
	 * configured one.
	 */
	private static List<TaskEvent> getChildTasks(SQLiteDatabase readableDatabase, CalendarSettings calendarSettings, TaskEvent parent, int level)
	{
		List<TaskEvent> events = new ArrayList<TaskEvent>();
		level++;//one level deeper
		// Child queries are not date-filtered, so a parent in range brings all its open children,
		// whatever their due dates.
		Cursor cursor = readableDatabase.rawQuery(GET_CHILD_TASKS, new String[] { parent.getTaskId(), parent.getTaskListId() });
		if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
            	TaskEvent event = new TaskEvent(
            			cursor.getString(0), // taskId
            			cursor.getString(1), // parent taskId
            			cursor.getString(2), // title
						cursor.getInt(3), // position
						cursor.getString(4), // ID of task list
						cursor.getString(5), // Name of task list
						cursor.getString(6), // Account name
						parent.getSourceCalendarColor(),
						cursor.getInt(7), //sync_status,
						cursor.getString(8));

				// A child without a due date takes the parent's begin date, so it sorts and
				// displays with its parent.
				if (parent.isHasDueDate() && !event.isHasDueDate())
				{
					//child task has same due date as parent
					event.setDueDate(parent.getBegin(), true);
				}
				
            	event.setLevel(level);
            			
				events.add(event);
                cursor.moveToNext();
            }
        }
		cursor.close();
		
		return events;
	}
	
	public static List<TaskList> getTaskLists(Context context, List<String> accounts)
	{
		CalendarDatabaseHelper databaseHelper = new CalendarDatabaseHelper(context);
		SQLiteDatabase readableDatabase = databaseHelper.getReadableDatabase();
		
		List<TaskList> tasklists = new ArrayList<TaskList>();
		// Lists are grouped by the order of the accounts argument and by title within each
		// account. An empty accounts list gives an empty result.
		for(String account : accounts)
		{
			Cursor cursor = readableDatabase.rawQuery(GET_TASKLISTS_BY_ACCOUNT, new String[] { 
				String.valueOf(account) 
			});
			if (cursor.moveToFirst()) {
	            while (!cursor.isAfterLast()) {
	            	TaskList tasklist = new TaskList();
	            	tasklist.setTaskListId(cursor.getString(0));
	            	tasklist.setTitle(cursor.getString(1));
	            	tasklist.setAccount(cursor.getString(2));
	            	tasklists.add(tasklist);
	                cursor.moveToNext();
	            }
	        }
			cursor.close();			
		}//for
		
		readableDatabase.close();

		return tasklists;
	}
	
	
	public static TaskEvent[] getAllEvents(Context context, CalendarSettings calendarSettings) 
	{
		CalendarDatabaseHelper databaseHelper = new CalendarDatabaseHelper(context);
		SQLiteDatabase readableDatabase = databaseHelper.getReadableDatabase();
		Cursor cursor = null;
		
		
		Date endDate = new Date(calendarSettings.getRelevantTimeframeInMillis());
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Same date rules as the per-list getEvents, but across all task lists and accounts.
		String startSQLDate = "1970-01-01";//show all
		if (calendarSettings.getWidgetSettings().isNavigating())
		{
			startSQLDate = sdf.format(new Date(calendarSettings.getStartDateInMillis()));
		}//if
		String endSQLDate 	= sdf.format(endDate);

		
		//show less events when not navigating; also show less when it's today which is not in navigation mode
		boolean hasSeleteDayToday = calendarSettings.getWidgetSettings().hasSelectedDay() && Utility.datesAreOnSameDay(new Date(), calendarSettings.getWidgetSettings().getSelectedDay());		
				
		// Mirrors the per-list branch: the strict navigation query applies only when browsing a
		// day other than today, and not for month indicators.
		if (!calendarSettings.isForMonthIndicators() && calendarSettings.getWidgetSettings().isNavigating() && !hasSeleteDayToday)
		{
			cursor = readableDatabase.rawQuery(GET_TASKS_FOR_NAVIGATION, new String[] { startSQLDate, endSQLDate });
		}
		else
		{
			String selectedQuery = GET_TASKS_WITH_WHERE;
			if (calendarSettings.getWidgetSettings().tasksShowOnlyTasksWithDueDate)
			{
				selectedQuery = selectedQuery.replace(" or duedate is null", "");
			}
			cursor = readableDatabase.rawQuery(selectedQuery, new String[] { startSQLDate, endSQLDate });
			
		}		
		
		return getEvents(readableDatabase, cursor, calendarSettings);
	}	
	
	public static TaskEvent[] getUnsyncedTasks(Context context) 
	{
		CalendarDatabaseHelper databaseHelper = new CalendarDatabaseHelper(context);
		SQLiteDatabase readableDatabase = databaseHelper.getReadableDatabase();
		// Null settings make the builder use color 0 and plain TaskEvent objects without
		// navigation handling.
		Cursor cursor = readableDatabase.rawQuery(GET_UNSYNCED_TASKS, new String[] {});
		return getEvents(readableDatabase, cursor, null);
	}
}//class
