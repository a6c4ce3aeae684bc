package de.welnenor.android.calendar.testing;

import android.appwidget.AppWidgetManager;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Robolectric's widget manager, with one difference that the device's widget service has: an
 * update for an id that no home screen has bound (the settings' preview ids) is dropped instead of
 * failing.
 */
@Implements(AppWidgetManager.class)
public class ShadowHomeScreenAppWidgetManager extends ShadowAppWidgetManager {
    @Implementation
    @Override
    protected void updateAppWidget(int appWidgetId, RemoteViews views) {
        if (getAppWidgetInfo(appWidgetId) == null) {
            return;
        }
        super.updateAppWidget(appWidgetId, views);
    }
}
