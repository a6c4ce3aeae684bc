package de.welnenor.android.calendar.core.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class QueryManager {

    /**
     * Creates a new layout, or returns the id of an existing one with the same name and type
     *
     * @return the id of the layout
     */
    public static int createLayout(SQLiteDatabase db, String layoutName, String layoutType) throws Exception {
        int layoutId = -1;
        String sql = String.format("insert or replace into layout (name,type) values (?,?);");
        try (Cursor c = db.rawQuery("select _id from layout where name=? and type=?;", new String[]{layoutName, layoutType})) {
            if (c.moveToFirst())
                layoutId = c.getInt(0);
        }
        // If layout does not already exist -> create it
        if (layoutId < 0) {
            // This is reached only when no row matched the name and type, so the insert adds a new
            // row.
            db.execSQL(sql, new String[]{layoutName, layoutType});
            try (Cursor c = db.rawQuery("select _id from layout where name=? and type=?;", new String[]{layoutName, layoutType})) {
                // The re-query must find exactly one row with this name and type, and anything
                // else throws. An existing match found by the first lookup is returned without
                // this count check.
                if (c.moveToFirst() && c.getCount() == 1)
                    layoutId = c.getInt(0);
                else
                    throw new Exception("Failed to create layout");
            }
        }
        return layoutId;
    }
}
