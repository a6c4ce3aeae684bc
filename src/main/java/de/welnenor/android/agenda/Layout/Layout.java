/*
 * Contract for a widget layout: it names itself and its selectable style IDs, holds the active
 * style and a force-update flag, and builds RemoteViews through configure.
 */
package de.welnenor.android.agenda.Layout;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.RemoteViews;

import de.welnenor.android.agenda.WidgetSettings.LayoutProperties.HasDefaultData;

public interface Layout extends HasDefaultData {
    String getLayoutID();

    RemoteViews configure(Context context, AppWidgetManager appWidgetManager, int appWidgetId);

    String getStyleId();

    void setStyleId(String id);

    String[] getLayoutStyleIDs();

    boolean isForceUpdate();
    void setForceUpdate(boolean force);
}
