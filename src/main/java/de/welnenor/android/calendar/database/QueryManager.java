/*
 * Finds the id of a layout by name and type, creating the layout row first when none exists, using
 * the statements in LayoutContract.
 */
package de.welnenor.android.calendar.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class QueryManager {

    /**
     * Returns an existing id without writing anything. Otherwise it inserts the row, reads the id
     * back, and throws unless the lookup finds exactly one row; the unique index on name and type
     * allows at most one.
     */
    public static int createLayout(SQLiteDatabase db, String layoutName,String layoutType) throws Exception {
        //create layout, if not already existing
        Cursor cursor = db.rawQuery(LayoutContract.Layout.SELECT_LAYOUT_ID, new String[]{layoutName, layoutType});
        if(cursor.moveToFirst())
        {
            int id = cursor.getInt(0);
            cursor.close();
            return id;
        }
        else {
            cursor.close();
            db.execSQL(LayoutContract.Layout.UPSERT_LAYOUT, new String[]{layoutName, layoutType});
            cursor = db.rawQuery(LayoutContract.Layout.SELECT_LAYOUT_ID, new String[]{layoutName, layoutType});
            if (cursor.moveToFirst() && cursor.getCount() == 1) {
                return cursor.getInt(0);
            } else {
                //failed to create layout
                throw new Exception("Failed to create layout");
            }
        }
    }

}
