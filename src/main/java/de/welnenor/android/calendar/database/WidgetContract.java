/*
 * Stores each app widget instance as a row that points at a layout, with static helpers that each
 * open the database through CalendarDatabaseHelper, run their statements and close it again.
 * persistWidgetIfNecessary looks up the instance id and, when it is not stored, picks a default
 * layout, inserts the row and copies that layout's and the global property rows through
 * SettingsManager. After that the row can be moved to another layout with setNewLayout or
 * renumbered with updateWidgetInstanceIds. deleteWidget removes a widget's property rows and then
 * its widget row.
 */
package de.welnenor.android.calendar.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import de.welnenor.android.calendar.layout.Layout;
import de.welnenor.android.calendar.layout.SimpleLayout;
import de.welnenor.android.calendar.settings.SettingsManager;
import de.welnenor.android.calendar.utility.Constants;

import java.util.Arrays;

public final class WidgetContract {
	// To prevent someone from accidentally instantiating the contract class,
	// make the constructor private.
	private WidgetContract() {
	}

	public static class Widget implements BaseColumns {
		public static final String LAYOUT_ID = "layout_id";
		public static final String TABLE_NAME = "widget";
		public static final String WIDGET_ID = "widget_id";

		public static final String CREATE_DATA = "insert into "+TABLE_NAME+" (_id,widget_id,layout_id,layout_style) values (1,null,\"simple\",\"default\");";

		/**
		 * Kept as one semicolon-joined script because createTable splits it on ";" and runs each
		 * piece on its own, so no piece may hold a semicolon inside a literal. The unique index
		 * allows at most one row per widget_instance_id.
		 */
		public static final String CREATE_TABLE =
				"DROP TABLE IF EXISTS " + TABLE_NAME + ";" +
				"CREATE TABLE " + TABLE_NAME + " ( " +
				_ID + " INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE, " +
				"widget_instance_id TEXT, " +
				"layout_2_layout INTEGER NOT NULL," +
				" FOREIGN KEY(layout_2_layout) REFERENCES layout(_id)" +
				");" +
				"CREATE UNIQUE INDEX widget_unique ON " + TABLE_NAME + "(widget_instance_id);" +
				
				// Default row with id 0
				"insert into "+TABLE_NAME+" ("+_ID+",widget_instance_id,layout_2_layout) values (0,'0',0);";

		/**
		 * Bind the new id first and the old id second.
		 */
		public static final String UPDATE_WIDGET_INSTANCE_ID = "update " + TABLE_NAME + " set widget_instance_id = ? where widget_instance_id= ?";
		
		/**
		 * Inserts the widget row first, then copies every property row bound to the chosen layout,
		 * plus the global rows whose layout and widget references are both 0. Each key, value and
		 * category goes to SettingsManager.copyProperty under the new instance id.
		 */
		private static void createNewWidget(SQLiteDatabase sqLiteDatabase, int widget_instance_id, int layout_id) throws Exception {
			// Create default entries
			String query = "insert into " + Widget.TABLE_NAME + " (widget_instance_id,layout_2_layout) values(?,?);";
			sqLiteDatabase.execSQL(query, new String[] { String.valueOf(widget_instance_id),
					String.valueOf(layout_id) });
			
			// Copy the layout's properties and the global default properties to the new widget
			Cursor properties = sqLiteDatabase
					.rawQuery(
							"Select key,value, category"
									+ " from property where property_2_layout=? or ("
									+ "property_2_layout=0 and "
									+ "property_2_widget=0);",
							new String[] { String.valueOf(layout_id) });
			// moveToFirst is false for an empty result, so a layout without properties and with no
			// global rows copies nothing.
			if (properties.moveToFirst()) {
				while (!properties.isAfterLast()) {
					SettingsManager.SimpleSetting key = new SettingsManager.SimpleSetting(properties.getString(0), properties.getString(1));
					String category = properties.getString(2);
					SettingsManager.getInstance().copyProperty(sqLiteDatabase, widget_instance_id, key, category);
					properties.moveToNext();
				}
			}
		}

		public static void createTable(SQLiteDatabase sqLiteDatabase) {
			// String.split drops trailing empty strings, so the final semicolon yields no empty
			// statement.
			String[] statements = CREATE_TABLE.split(";");
			for (int i = 0; i < statements.length; i++) {
				sqLiteDatabase.execSQL(statements[i]);
			}
		}
		/**
		 * For each id, the property rows go first because their delete finds the widget's _id
		 * through its widget row. Once that row is gone, the subquery returns NULL and no property
		 * row would match.
		 */
		public static void deleteWidget(Context context, int[] oldAppWidgetIds) {
			CalendarDatabaseHelper dbHelper = new CalendarDatabaseHelper(context);
			SQLiteDatabase sqLiteDatabase = dbHelper
					.getWritableDatabase();
			for (int oldAppWidgetId : oldAppWidgetIds) {
				sqLiteDatabase
						.execSQL(
								"delete from property where property_2_widget=(select " + _ID
										+ " from " + TABLE_NAME + " where widget_instance_id=?)",
								new String[] { String.valueOf(oldAppWidgetId) });
				sqLiteDatabase.execSQL("delete from " + TABLE_NAME + " where widget_instance_id=?",
						new String[] { String.valueOf(oldAppWidgetId) });
				
			}
			sqLiteDatabase.close();
		}
		/**
		 * Uses the first SimpleLayout style, or the sixth for the notification widget id, and
		 * looks up the layout with that fixed name and style. It throws when no layout row
		 * matches, so persistWidgetIfNecessary then creates no widget row.
		 */
		private static int getDefaultLayoutId(SQLiteDatabase sqLiteDatabase, int widget_instance_id) throws Exception {
			String style = SimpleLayout.STYLE_IDS[0];
			if (widget_instance_id == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION) {
				style = SimpleLayout.STYLE_IDS[5];
			}
			Cursor cursor = sqLiteDatabase
					.rawQuery("select _id from layout where name=? and type=?;",
							new String[] { "de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.SIMPLEWIDGET", style });
			if (cursor.moveToFirst()) {
				return cursor.getInt(0);
			} else {
				throw new Exception("Failed to select default layout");
			}			
		}
		
		/**
		 * Returns true when no widget row holds this instance id.
		 */
		public static boolean isNewWidget(Context context, int widget_instance_id) {
			CalendarDatabaseHelper dbHelper = new CalendarDatabaseHelper(context);
			SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();

			final boolean newEntry;

			Cursor cursor = sqLiteDatabase.rawQuery(
					"select " + _ID + " from " + TABLE_NAME + " where widget_instance_id =?;",
					new String[] { String.valueOf(widget_instance_id) });
			newEntry = !cursor.moveToFirst(); // means no entry found
			sqLiteDatabase.close();
			return newEntry;
		}
		/**
		 * Returns true only when it had to create the row. In that case the cached settings for
		 * the id are cleared after the database is closed, and exceptions from the layout lookup
		 * or the insert reach the caller.
		 */
		public static boolean persistWidgetIfNecessary(Context context, int widget_instance_id) throws Exception {

			CalendarDatabaseHelper dbHelper = new CalendarDatabaseHelper(context);
			SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();

			boolean newEntry = false;

			Cursor cursor = sqLiteDatabase.rawQuery(
					"select " + _ID + " from " + TABLE_NAME + " where widget_instance_id =?;",
					new String[] { String.valueOf(widget_instance_id) });
			if (!cursor.moveToFirst()) {

				int layout_id = getDefaultLayoutId(sqLiteDatabase, widget_instance_id);
				createNewWidget(sqLiteDatabase, widget_instance_id, layout_id);
				newEntry = true;
			}

			sqLiteDatabase.close();
			if (newEntry) {
				SettingsManager.getInstance().clearSettings(widget_instance_id);
			}
			return newEntry;
		}
		
		/**
		 * If no layout matches the name and style, the subquery yields NULL, which the NOT NULL
		 * column rejects, so execSQL throws. If no widget row holds the instance id, no row is
		 * changed.
		 */
		public static void setNewLayout(Context context, int widget_instance_id, Layout layout) {
			CalendarDatabaseHelper dbHelper = new CalendarDatabaseHelper(context);
			SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
	
			String query = 	"UPDATE " + TABLE_NAME + 
							" set layout_2_layout" + 
							" = (select _id" +
							" from layout" +
							" where name=?" +			
							" and type=?)" +
							" where " + _ID + " = (select " + _ID + " from " + TABLE_NAME + " where widget_instance_id=?)";
			sqLiteDatabase.execSQL(query, new String[] {layout.getLayoutID(), layout.getStyleId(), String.valueOf(widget_instance_id)});
			sqLiteDatabase.close();
		}
	
		/**
		 * @param oldAppWidgetIds Array of old IDs
		 * @param newAppWidgetIds Array of new IDs. Elements have to match the position of old IDs.
		 */
		public static void updateWidgetInstanceIds(Context context, int[] oldAppWidgetIds, int[] newAppWidgetIds) {
			// Pairs the ids by position: old[0] becomes new[0], and so on. A shorter new array or
			// any SQL error, such as the unique index rejecting a new id that is already stored,
			// ends in a RuntimeException that names both arrays.
			try{
				CalendarDatabaseHelper dbHelper = new CalendarDatabaseHelper(context);
				SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
				int counter = 0;
				String query = "";
				for (int old : oldAppWidgetIds) {
					query = UPDATE_WIDGET_INSTANCE_ID;
					sqLiteDatabase.execSQL(query, new String[] { String.valueOf(newAppWidgetIds[counter]),
							String.valueOf(old) });
					counter++;
				}
				// Collect the stored ids for debugging
				query = "select widget_instance_id from " + TABLE_NAME;
				Cursor cursor = sqLiteDatabase.rawQuery(query, new String[] {});
				String ids = "";
				if(cursor.moveToFirst()){
					while(!cursor.isAfterLast()){
						ids += ", " + cursor.getString(0);
						cursor.moveToNext();
					}
				}
				sqLiteDatabase.close();			
			}catch (Exception e) {
				throw new RuntimeException(String.format("Could not update ids from old (%1$s) to new (%2$s). Cause: %3$s", Arrays.toString(oldAppWidgetIds), Arrays.toString(newAppWidgetIds), e.getMessage()));
			}
		}
	}
}
