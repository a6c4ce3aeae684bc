/*
 * Creates Layout instances, and every path returns a SimpleLayout that differs only in the ID
 * passed. getLayoutByAppWidgetId looks up the layout row linked to a widget instance in the app
 * database and passes that row's type column on as the layout ID.
 */
package de.welnenor.android.agenda.Layout;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.welnenor.android.agenda.Database.CalendarDatabaseHelper;
import de.welnenor.android.agenda.Layout.SimpleLayout.SimpleLayout;

public class LayoutFactory {
    public static Layout create(Context context, int appWidgetId) {
        return new SimpleLayout();
    }

    public static Layout create(String id) {
        // An empty id falls back to the no-argument constructor; a null id throws on isEmpty.
        if (!id.isEmpty()) return new SimpleLayout(id);
        return new SimpleLayout();
    }

    public static Layout getLayoutByAppWidgetId(Context context, int appWidgetId) {
        CalendarDatabaseHelper dbHelper = new CalendarDatabaseHelper(context);
        SQLiteDatabase database = dbHelper.getReadableDatabase();

        // The subquery maps the widget instance ID to its layout row; the ID is bound as a
        // parameter, and only the first result row is read.
        Cursor cursor = database.rawQuery("select name, type from layout where _id = " +
                        "(select layout_2_layout from widget where widget_instance_id=?)",
                new String[]{String.valueOf(appWidgetId)});

        // Both stay empty when the widget has no linked layout row.
        String layoutName = "";
        String id = "";
        if (cursor.moveToFirst()) {
            layoutName = cursor.getString(0);
            id = cursor.getString(1);
        }
        database.close();

        // Nur SimpleLayout wird erzeugt
        if (layoutName.equals("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.SIMPLEWIDGET")) return new SimpleLayout(id);
        // Any other name, including none found, yields a SimpleLayout built with an empty ID.
        return new SimpleLayout("");
    }
}
