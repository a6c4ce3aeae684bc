/*
 * Previews widget settings restored from a backup file. createByFilename builds the instance, and
 * getWidgetSettings passes the current app widget id and the filename to
 * WidgetInstanceSettings.fromBackup. The filename also serves as the id. The layout starts as
 * Standard and can be changed with setLayout, and every backup preview reports itself as pro-only.
 */
package de.welnenor.android.calendar.Themes.widget.configurations;

import android.content.Context;

import de.welnenor.android.calendar.WidgetInstanceSettings;

public class BackupPreview implements WidgetPreview {
    /**
     * Starts at -100 and keeps that value until setAppWidgetId replaces it; whatever value it
     * holds is the id handed to fromBackup.
     */
    int appWidgetId = -100;
    String filename;
    LAYOUT_SIZE layout = LAYOUT_SIZE.Standard;

    public static BackupPreview createByFilename(String filename) {
        BackupPreview widgetPreview = new BackupPreview();
        widgetPreview.setFilename(filename);
        return widgetPreview;
    }

    private void setFilename(String s) {
        filename = s;
    }

    @Override
    public int getAppWidgetId() {
        return appWidgetId;
    }

    @Override
    public String getFilename() {
        return filename;
    }

    @Override
    public String getId() {
        return getFilename();
    }

    @Override
    public LAYOUT_SIZE getLayout() {
        return layout;
    }

    @Override
    public WidgetInstanceSettings getWidgetSettings(Context context) {
        return WidgetInstanceSettings.fromBackup(context, getAppWidgetId(), getFilename());
    }

    @Override
    public boolean isProVersionOnly() {
        return true;
    }

    @Override
    public void setAppWidgetId(int id) {
        appWidgetId = id;
    }

    @Override
    public void setLayout(WidgetPreview.LAYOUT_SIZE layout) {
        this.layout = layout;
    }
}
