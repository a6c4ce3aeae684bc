/*
 * Lets the app supply its own layouts: every static helper gets the factory from
 * AppConfigurationProvider, calls createLayout and then only adjusts the style id.
 * getLayoutByAppWidgetId reads the layout name and type for one widget from the widget and layout
 * tables. It keeps the stored type as style id only for one named layout; every other layout gets
 * an empty style id.
 */
package de.welnenor.android.calendar.core.layout;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.RemoteViews;

import de.welnenor.android.calendar.core.AppConfigurationProvider;
import de.welnenor.android.calendar.core.WidgetInstanceSettings;
import de.welnenor.android.calendar.core.database.CalendarDatabaseHelper;

/**
 * Simple factory for layouts. The app implements it; the static helpers build their layouts
 * through the factory of the app configuration.
 *
 */
public interface LayoutFactory {

    Layout createLayout();

    Layout createNotificationWidgetLayout();

    RemoteViews getRemotView(Context context, WidgetInstanceSettings widgetInstanceSettings);

    /**
     * Both arguments are unused; the result is the factory's plain layout with its default style
     * id.
     */
    public static Layout create(Context context, int appWidgetId) {
        return AppConfigurationProvider.get().getLayoutFactory().createLayout();
    }

    public static Layout create(String styleId) {
        // An empty style id keeps the layout's default style id; a null id throws here.
        Layout layout = AppConfigurationProvider.get().getLayoutFactory().createLayout();
        if (!styleId.isEmpty())
            layout.setStyleId(styleId);
        return layout;
    }

    public static Layout getLayoutByAppWidgetId(Context context, int appWidgetId) {
        String layoutID = "";
        String styleID = "";

        SQLiteDatabase db = new CalendarDatabaseHelper(context).getReadableDatabase();
        // The subquery maps the widget instance id to its layout row; column 0 is the name and
        // column 1 the type, which becomes the style id. With no row both stay empty, so the
        // empty-style path below is taken.
        Cursor cursor = db.rawQuery("select name, type from layout where _id = (select layout_2_layout from widget where widget_instance_id=?)", new String[]{String.valueOf(appWidgetId)});
        if (cursor.moveToFirst()) {
            layoutID = cursor.getString(0);
            styleID = cursor.getString(1);
        }
        cursor.close();
        db.close();

        Layout layout = AppConfigurationProvider.get().getLayoutFactory().createLayout();
        if (layoutID.equals("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.SIMPLEWIDGET")) {
            layout.setStyleId(styleID);
            return layout;
        }
        layout.setStyleId("");
        return layout;
    }

}
