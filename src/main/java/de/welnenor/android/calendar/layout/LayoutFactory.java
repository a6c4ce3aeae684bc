package de.welnenor.android.calendar.layout;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.welnenor.android.calendar.database.CalendarDatabaseHelper;

/**
 * Simple factory for layouts
 *
 */
public class LayoutFactory {

    /**
     * Always returns a default SimpleLayout whatever the arguments are.
     */
    public static Layout create(Context context, int appWidgetId) {
        return new SimpleLayout();
    }

    public static Layout create(String styleId) {
        // An empty style id falls back to the default constructor; a null id throws here.
        return !styleId.isEmpty() ? new SimpleLayout(styleId) : new SimpleLayout();
    }

    /**
     * Always yields a SimpleLayout: a missing widget row or unknown layout name gives one with an
     * empty style id.
     */
    public static Layout getLayoutByAppWidgetId(Context context, int appWidgetId) {
        String layoutID = "";
        String styleID = "";

        SQLiteDatabase db = new CalendarDatabaseHelper(context).getReadableDatabase();
        Cursor cursor = db.rawQuery("select name, type from layout where _id = (select layout_2_layout from widget where widget_instance_id=?)", new String[]{String.valueOf(appWidgetId)});
        if (cursor.moveToFirst()) {
            layoutID = cursor.getString(0);
            styleID = cursor.getString(1);
        }
        db.close();

        if (layoutID.equals("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.SIMPLEWIDGET")) {
            return new SimpleLayout(styleID);
        }
        return new SimpleLayout("");
    }

}
