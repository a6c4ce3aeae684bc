/*
 * Defines the SQL for the layout table, which maps each (name, type) pair to a numeric id that
 * widgets point to through layout_2_layout. The select strings take a widget instance id and find
 * that widget's layout row through a subquery on the widget table.
 */
package de.welnenor.android.calendar.core.database;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public final class LayoutContract {
    private LayoutContract() {
    }

    public static class Layout implements BaseColumns {
        public static final String TABLE_NAME = "property";

        public static final String LAYOUT_NAME = "name";
        public static final String LAYOUT_TYPE = "type";

        /**
         * Statements are joined by semicolons so that createTable can split them and run them one
         * at a time, so no statement may contain a semicolon inside a literal. The unique index
         * allows only one row per name and type, and the row with _id 0 and empty strings exists
         * from creation on.
         */
        public static final String CREATE_TABLE = "DROP TABLE IF EXISTS layout;" +
                "CREATE TABLE layout ( " +
                _ID + " INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE, " +
                LAYOUT_NAME + " TEXT NOT NULL, " +
                LAYOUT_TYPE + " TEXT NOT NULL);" +

                "CREATE UNIQUE INDEX layout_unique ON layout (" + LAYOUT_NAME + "," + LAYOUT_TYPE + ");" +
                "insert into layout (_id,name,type) values(0,'','');";

        /**
         * Because of the unique index, inserting a name and type that already exist replaces that
         * row. The replacement gets a new _id, since none is supplied.
         */
        public static final String UPSERT_LAYOUT = "insert or replace into layout (" +
                Layout.LAYOUT_NAME + "," + Layout.LAYOUT_TYPE +
                ") values (?,?);";

        public static final String SELECT_LAYOUT_ID = "select " + Layout._ID +
                " from layout" +
                " where " + Layout.LAYOUT_NAME + "=? and " + Layout.LAYOUT_TYPE + "=?;";

        public static final String SELECT_LAYOUT_INFORMATION_BY_APPWIDGETID =
                "select " + LAYOUT_NAME + ", " + LAYOUT_TYPE +
                        " from layout" +
                        " where " + Layout._ID + " = (select layout_2_layout from widget" +
                        " where widget_instance_id=?" + ")";

        public static final String FIND_LAYOUT_TYPE_BY_APPWIDGETID =
                "select " + LayoutContract.Layout.LAYOUT_TYPE + " from layout" +
                        " where " + LayoutContract.Layout._ID + " =(select layout_2_layout from widget" +
                        " where widget_instance_id=?" + ");";

        /**
         * Returns the id and type of every layout row that shares the name of the widget's current
         * layout. An unknown widget instance id makes the subquery null, so no rows come back.
         */
        public static final String SELECT_AVAILABLE_STYLES = "select " + LayoutContract.Layout._ID + ", " + LayoutContract.Layout.LAYOUT_TYPE + " from layout" +
                " where " + LayoutContract.Layout.LAYOUT_NAME + " = (" +
                "select " + LayoutContract.Layout.LAYOUT_NAME + " from layout" +
                " where " + LayoutContract.Layout._ID + " = (select layout_2_layout from widget" +
                " where widget_instance_id=?" + ")" +
                ")";

        public static void createTable(SQLiteDatabase db) {
            String createdb = LayoutContract.Layout.CREATE_TABLE;
            // execSQL runs one statement per call, hence the split. String.split drops the empty
            // piece after the final semicolon, so no empty statement is run.
            for (String statement : createdb.split(";")) {
                db.execSQL(statement);
            }
        }
    }
}
