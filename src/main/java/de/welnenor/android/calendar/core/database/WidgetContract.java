/*
 * Keeps one row per widget instance in the widget table, linking the instance id to a layout row,
 * and manages that row's life from first use to deletion. On first use, persistWidgetIfNecessary
 * looks up the default layout, inserts the row, copies that layout's properties plus the global
 * ones to the widget, and then clears the stored settings for the id. Later calls can switch the
 * layout, rename instance ids or delete rows together with their properties. Each public method
 * opens its own writable database through CalendarDatabaseHelper and closes it before returning.
 */
package de.welnenor.android.calendar.core.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import de.welnenor.android.calendar.core.layout.Layout;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.utility.Constants;

import java.util.Arrays;

public final class WidgetContract {
    /**
     * Used as the layout type when picking a default layout: the notification widget id gets the
     * notification style and every other id gets the home screen style.
     */
    public static final String LAYOUT_STYLE_HOMESCREEN_WIDGET = "simple";
    public static final String LAYOUT_STYLE_NOTIFICATION_WIDGET = "notification_default";

    private WidgetContract() {
    }

    public static class Widget implements BaseColumns {
        public static final String TABLE_NAME = "widget";

        public static final String WIDGET_ID = "widget_id";
        public static final String LAYOUT_ID = "layout_id";

        public static final String CREATE_DATA = "insert into widget (_id,widget_id,layout_id,layout_style) values (1,null,\"simple\",\"default\");";

        /**
         * Several statements joined by semicolons, run one by one by createTable after splitting
         * on ";", so no statement may hold a semicolon inside a literal. The last statement seeds
         * a row with _id 0, instance id '0' and layout 0.
         */
        public static final String CREATE_TABLE =
                "DROP TABLE IF EXISTS " + TABLE_NAME + ";" +
                        "CREATE TABLE " + TABLE_NAME + " ( " +
                        _ID + " INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE, " +
                        "widget_instance_id TEXT, " +
                        "layout_2_layout INTEGER NOT NULL, " +
                        "FOREIGN KEY(layout_2_layout) REFERENCES layout(" + _ID + "));" +
                        "CREATE UNIQUE INDEX " +
                        TABLE_NAME + "_unique ON " + TABLE_NAME + "(widget_instance_id);" +
                        "insert into " + TABLE_NAME + " (" + _ID + ",widget_instance_id,layout_2_layout) values (0,'0',0);";

        /**
         * First parameter is the new instance id, second the old one.
         */
        public static final String UPDATE_WIDGET_INSTANCE_ID = "update widget set widget_instance_id = ? where widget_instance_id= ?";

        /**
         * Helps to persists the instance id of the widget in the database
         * and returns if the widget was created (even if nothing exists yet)
         */
        public static boolean persistWidgetIfNecessary(final Context context, int widgetInstanceID) throws Exception {
            // Instance ids are stored and matched as text. A row is inserted only when none exists
            // for the id, and only then is true returned. If no default layout is found, the
            // exception propagates before anything is inserted.
            SQLiteDatabase database = new CalendarDatabaseHelper(context).getWritableDatabase();
            boolean isNewWidget = false;
            try (Cursor cursor = database.rawQuery("select " + _ID + " from " + TABLE_NAME + " where widget_instance_id =?;",
                    new String[]{String.valueOf(widgetInstanceID)});) {
                if (!cursor.moveToFirst()) {
                    int defaultLayoutId = getDefaultLayoutId(database, widgetInstanceID);
                    persistNewDefaultWidget(database, widgetInstanceID, defaultLayoutId);
                    isNewWidget = true;
                }
            }
            database.close();

            // Clear stored widget settings if it is a new widget
            if (isNewWidget) {
                // Runs after the database is closed, and only for a widget whose row was just
                // inserted.
                SettingsManager.getInstance().clearSettings(widgetInstanceID);
            }
            return isNewWidget;
        }

        public static boolean isNewWidget(final Context context, int widgetInstanceId) {
            SQLiteDatabase database = new CalendarDatabaseHelper(context).getWritableDatabase();
            boolean isNewWidget = false;
            try (Cursor cursor = database.rawQuery("select " + _ID + " from " + TABLE_NAME + " where widget_instance_id =?;",
                    new String[]{String.valueOf(widgetInstanceId)});) {
                // True when no row has this instance id.
                isNewWidget = !cursor.moveToFirst();
            }
            database.close();
            return isNewWidget;
        }

        /**
         * Inserts the widget row first, then passes each property of the chosen layout, and each
         * global property (layout 0 and widget 0), to copyProperty on the same open database as a
         * key and value pair with its category.
         */
        private static void persistNewDefaultWidget(SQLiteDatabase database, int widgetInstanceID, int defaultLayoutID) throws Exception {

            // Create new Widget
            database.execSQL("insert into " + TABLE_NAME + " (widget_instance_id,layout_2_layout) " +
                    "values(?,?);", new String[]{String.valueOf(widgetInstanceID), String.valueOf(defaultLayoutID)});

            // Add layout properties
            String selectDefaultValuesQuery = "Select key,value, category" +
                    " from property where " +
                    "property_2_layout=? or (" +
                    "property_2_layout=0 and " +
                    "property_2_widget=0);";

            try (Cursor cursor = database.rawQuery(selectDefaultValuesQuery, new String[]{String.valueOf(defaultLayoutID)});) {


                // With no matching properties, the widget row is kept and nothing is copied.
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        SettingsManager.SimpleSetting source = new SettingsManager.SimpleSetting(cursor.getString(0), cursor.getString(1));
                        SettingsManager.getInstance().copyProperty(database, widgetInstanceID, source, cursor.getString(2));
                        cursor.moveToNext();
                    }
                }
            }
        }

        private static int getDefaultLayoutId(SQLiteDatabase database, int widgetInstanceID) throws Exception {
            // The layout name is fixed and only the type varies with the widget id; the first
            // matching _id is used.
            try (Cursor cursor = database.rawQuery("select " + _ID + " from layout where name=? and type=?;",
                    new String[]{"de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.SIMPLEWIDGET", widgetInstanceID == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION ? LAYOUT_STYLE_NOTIFICATION_WIDGET : LAYOUT_STYLE_HOMESCREEN_WIDGET});) {
                int defaultLayoutId = -1;
                if (cursor.moveToFirst()) {
                    defaultLayoutId = cursor.getInt(0);
                } else {
                    throw new Exception("Failed to select default layout");
                }
                return defaultLayoutId;

            }
        }

        public static void createTable(SQLiteDatabase db) {
            for (String statement : CREATE_TABLE.split(";")) {
                db.execSQL(statement);
            }
        }

        public static void deleteWidget(Context context, int widgetInstanceId[]) {

            SQLiteDatabase database = new CalendarDatabaseHelper(context).getWritableDatabase();

            // Properties are deleted before the widget row because their subquery finds the row's
            // _id through its instance id. With the row gone first, that subquery would match
            // nothing. An empty array opens and closes the database without deleting anything.
            for (int id :
                    widgetInstanceId) {
                database.execSQL("delete from property where property_2_widget=(select " + _ID + " from " + TABLE_NAME + " where widget_instance_id=?)", new String[]{String.valueOf(id)});
                database.execSQL("delete from " + TABLE_NAME + " where widget_instance_id=?", new String[]{String.valueOf(id)});

            }

            database.close();
        }

        public static void setNewLayout(Context context, int widgetInstanceId, Layout newActiveLayout) {
            SQLiteDatabase database = new CalendarDatabaseHelper(context).getWritableDatabase();
            // Looks up the layout by name and style and points the widget row at it. If no widget
            // row has this instance id, no row is updated.
            database.execSQL("UPDATE " + TABLE_NAME +
                    " set layout_2_layout = (select " + _ID + " from layout where name=? and type=?) " +
                    "where " + _ID + " = (select " + _ID + " from " + TABLE_NAME + " where widget_instance_id=?)", new String[]{newActiveLayout.getLayoutID(), newActiveLayout.getStyleId(), String.valueOf(widgetInstanceId)});

            database.close();
        }

        /**
         * Pairs ids by position, so oldIds[i] becomes newIds[i], and each update runs in array
         * order. A shorter newIds, or a new id already held by another row (the instance id index
         * is unique), raises an exception that is wrapped in a RuntimeException naming both
         * arrays. The wrapping also covers any failure to open the database.
         */
        public static void updateWidgetInstanceIds(Context context, int[] oldIds, int[] newIds) {
            try {
                SQLiteDatabase database = new CalendarDatabaseHelper(context).getWritableDatabase();
                int counter = 0;
                for (int oldId :
                        oldIds) {
                    int newId = newIds[counter++];
                    database.execSQL(UPDATE_WIDGET_INSTANCE_ID, new String[]{String.valueOf(newId), String.valueOf(oldId)});
                }

                // Collects every stored instance id into a string of the form ", a, b".
                try (Cursor cursor = database.rawQuery("select widget_instance_id from " + TABLE_NAME, new String[]{});) {
                    String content = "";
                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            content += ", " + cursor.getString(0);
                            cursor.moveToNext();
                        }
                    }

                }
                database.close();
            } catch (Exception ex) {
                throw new RuntimeException(String.format("Could not update ids from old (%1$s) to new (%2$s). Cause: %3$s", Arrays.toString(oldIds), Arrays.toString(newIds), ex.getMessage()));
            }
        }
    }
}
