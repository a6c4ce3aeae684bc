/*
 * Contract for a widget layout. configure builds the RemoteViews for one widget id and deploy
 * writes the layout into the given database. A style id, a force-update flag and a preview view
 * can be set on it.
 */
package de.welnenor.android.calendar.core.layout;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.RemoteViews;

import de.welnenor.android.calendar.core.preview.PreviewRemoteView;

/**
 * Interface for all widget layouts.
 *
 */
public interface Layout {
    RemoteViews configure(Context context, AppWidgetManager appWidgetManager, int appWidgetId);

    void deploy(Context context, SQLiteDatabase db) throws Exception;

    String getLayoutID();

    String getStyleId();

    void setStyleId(String styleId);

    boolean isForceUpdate();

    void setForceUpdate(boolean forceUpdate);

    void setPreviewRemoteView(PreviewRemoteView previewRemoteView);
}
