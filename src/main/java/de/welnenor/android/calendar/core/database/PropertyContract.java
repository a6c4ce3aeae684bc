/*
 * Holds the SQL for the property table, a key-value store where each row is tied to a layout, a
 * widget, or both by id, with 0 standing for no link. Callers address widgets by their widget
 * instance id, and each statement that takes one turns it into the widget row's _id with a
 * subquery. Writes are insert-or-replace statements that rely on the unique index over layout id,
 * widget id and key, so writing the same key again overwrites its value and category.
 */
package de.welnenor.android.calendar.core.database;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

/**
 * Collection of the property table (has following columns: _id,category,property_2_widget,property_2_layout,key,value)
 *
 * category defines the category of the property and can be:
 * widget_property: specifies a setting related to the calendar widget
 * layout: specifies a layout template setting, properties must be related to a layout
 * general_property: specifies a general template setting related to a layout
 */
public final class PropertyContract {
    private PropertyContract() {}

    public static class Property implements BaseColumns {
        public static final String TABLE_NAME = "property";

        public static final String CATEGORY = "category"; //see above
            public static final String CATEGORY_WIDGET_PROPERTY = "widget_property";
            public static final String CATEGORY_LAYOUT = "layout";
        public static final String KEY = "key";
        public static final String VALUE = "value";
        public static final String WIDGET_FK = "property_2_widget";
        public static final String LAYOUT_FK = "property_2_layout";

        /**
         * The unique index makes (property_2_layout, property_2_widget, key) the identity of a
         * setting. SQLite treats nulls in a unique index as distinct, so the upserts below write 0
         * rather than null for the unused link; that is what lets a later write replace the
         * earlier row.
         */
        public static final String CREATE_TABLE = "DROP TABLE IF EXISTS property;" +
                "CREATE TABLE property ( " +
                _ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, " +
                CATEGORY + " TEXT NOT NULL, " +
                WIDGET_FK + " INTEGER, " +
                LAYOUT_FK + " INTEGER, " +
                KEY + " TEXT NOT NULL, " +
                VALUE + " TEXT NOT NULL, " +
                "FOREIGN KEY(" + WIDGET_FK + ") REFERENCES widget(" + _ID + "), " +
                "FOREIGN KEY(" + LAYOUT_FK + ") REFERENCES layout(" + _ID + "));" +
                "CREATE UNIQUE INDEX property_unique ON property (" + PropertyContract.Property.LAYOUT_FK + ", " + PropertyContract.Property.WIDGET_FK + ", " + PropertyContract.Property.KEY + ");" +
                "CREATE INDEX property_category ON property (" + Property.CATEGORY + ");" +
                "insert into property (_id,category,property_2_widget,property_2_layout,key,value) values(0,'',0,0,'','');";

        /**
         * Parameters in order are layout id, key and value. The widget link is fixed at 0 and the
         * category at general_property.
         */
        public static final String UPSERT_GENERAL_TEMPLATE_PROPERTY = "insert or replace into " + Property.TABLE_NAME + " (" +
                Property.CATEGORY + "," + Property.WIDGET_FK + "," + Property.LAYOUT_FK + "," + Property.KEY + "," + Property.VALUE +
                ") values ('general_property',0,?,?,?);";

        /**
         * Takes the same parameters as the general template upsert but stores the row under the
         * layout category.
         */
        public static final String UPSERT_LAYOUT_TEMPLATE_PROPERTY = "insert or replace into " + Property.TABLE_NAME + " (" +
                Property.CATEGORY + "," + Property.WIDGET_FK + "," + Property.LAYOUT_FK + "," + Property.KEY + "," + Property.VALUE +
                ") values ('" + CATEGORY_LAYOUT + "',0,?,?,?);";

        /**
         * The column list puts the layout link before the widget link, so the parameters are
         * widget instance id, key and value, and the layout link is 0. For example, instance 12
         * stores category layout, layout link 0 and the _id of the widget row whose instance id is
         * 12.
         */
        public static final String UPSERT_LAYOUT_WIDGET_PROPERTY_WITH_WIDGET_INSTANCE_ID = "insert or replace into " + Property.TABLE_NAME + " (" +
                Property.CATEGORY + "," + Property.LAYOUT_FK + "," + Property.WIDGET_FK + "," + Property.KEY + "," + Property.VALUE +
                ") values ('" + CATEGORY_LAYOUT + "',0,(select " + _ID + " from widget where widget_instance_id=?" + "),?,?);";

        /**
         * Has the same shape as the layout widget upsert but stores the row under widget_property.
         * Category is not part of the unique index, so this replaces a layout-category row with
         * the same key for that widget.
         */
        public static final String UPSERT_WIDGET_PROPERTY_WITH_WIDGET_INSTANCE_ID = "insert or replace into " + Property.TABLE_NAME + " (" +
                Property.CATEGORY + "," + Property.LAYOUT_FK + "," + Property.WIDGET_FK + "," + Property.KEY + "," + Property.VALUE +
                ") values ('" + CATEGORY_WIDGET_PROPERTY + "',0,(select " + _ID + " from widget where widget_instance_id=?" + "),?,?);";

        /**
         * Takes the category as its first parameter, then widget instance id, key and value. This
         * lets rows read with GET_ALL_PROPERTIES_WITH_WIDGET_INSTANCE_ID be written for another
         * widget instance with their category kept.
         */
        public static final String COPY_PROPERTY_WITH_WIDGET_INSTANCE_ID = "insert or replace into " + Property.TABLE_NAME + " (" +
                Property.CATEGORY + "," + Property.LAYOUT_FK + "," + Property.WIDGET_FK + "," + Property.KEY + "," + Property.VALUE +
                ") values (?,0,(select " + _ID + " from widget where widget_instance_id=?" + "),?,?);";

        /**
         * Result columns are key, value and category, in that order, at cursor indexes 0, 1 and 2.
         */
        public static final String GET_ALL_PROPERTIES_WITH_WIDGET_INSTANCE_ID = "select " + Property.KEY + "," + Property.VALUE + "," + Property.CATEGORY +
                " from " + TABLE_NAME + " where " + Property.WIDGET_FK + "=(select " + _ID + " from widget where widget_instance_id=?);";

        /**
         * Removes only the widget's layout-category rows and keeps its widget_property rows. If no
         * widget has that instance id, the subquery is null, the comparison is never true, and
         * nothing is deleted.
         */
        public static void deleteLayoutProperties(SQLiteDatabase db, int appWidgetId) {
            db.execSQL("delete from " + TABLE_NAME + " where " + CATEGORY + "='" + CATEGORY_LAYOUT + "' and " + WIDGET_FK + " = (select " + _ID + " from widget where widget_instance_id=?)", new String[]{String.valueOf(appWidgetId)});
        }

        /**
         * Removes every property row of the widget, whatever its category. An unknown instance id
         * deletes nothing, as in deleteLayoutProperties.
         */
        public static void deleteAllProperties(SQLiteDatabase db, int appWidgetId) {
            db.execSQL("delete from " + TABLE_NAME + " where " + WIDGET_FK + " = (select " + _ID + " from widget where widget_instance_id=?)", new String[]{String.valueOf(appWidgetId)});
        }

        public static void createTable(SQLiteDatabase db) {
            String createdb = PropertyContract.Property.CREATE_TABLE;
            // Splits on semicolons as the layout table does, because execSQL runs a single
            // statement per call.
            for (String statement : createdb.split(";")) {
                db.execSQL(statement);
            }
        }
    }
}
