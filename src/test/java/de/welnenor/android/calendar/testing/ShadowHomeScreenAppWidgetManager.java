/*
 * Routes widget updates through a bound-id check, records each update that passes, and only then
 * hands it on to Robolectric's own update.
 */
package de.welnenor.android.calendar.testing;

import android.appwidget.AppWidgetManager;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's widget manager, with one difference that the device's widget service has: an
 * update for an id that no home screen has bound (the settings' preview ids) is dropped instead of
 * failing. It keeps the views last pushed for each widget, so a test can show them in a widget
 * host view as the home screen does.
 */
@Implements(AppWidgetManager.class)
public class ShadowHomeScreenAppWidgetManager extends ShadowAppWidgetManager {
    private final Map<Integer, RemoteViews> lastViews = new HashMap<>();

    @Implementation
    @Override
    protected void updateAppWidget(int appWidgetId, RemoteViews views) {
        // Robolectric's private widgetInfos map is read by reflection; an id is present only after
        // a test binds or creates that widget, and renaming that field makes this call fail.
        Map<Integer, ?> boundWidgets = ReflectionHelpers.getField(this, "widgetInfos");
        if (!boundWidgets.containsKey(appWidgetId)) {
            return;
        }
        lastViews.put(appWidgetId, views);
        super.updateAppWidget(appWidgetId, views);
    }

    /**
     * Null for any id that never had an accepted update, such as a preview id whose updates were
     * all dropped.
     */
    public RemoteViews getLastViews(int appWidgetId) {
        return lastViews.get(appWidgetId);
    }
}
