/*
 * Describes a widget preview backed by a saved backup file. createByFilename stores the filename,
 * which doubles as the preview id, and getWidgetSettings passes that filename and the widget id to
 * the configured settings factory's fromBackup. The widget id stays -100 and the layout stays
 * Standard unless the setters change them. The preview always reports itself as pro-only.
 */
package de.welnenor.android.calendar.core.themes.preview;

import android.content.Context;

import de.welnenor.android.calendar.core.AppConfigurationProvider;
import de.welnenor.android.calendar.core.WidgetInstanceSettings;

public class BackupPreview implements WidgetPreview {
    int appWidgetId = -100;
    String filename;
    WidgetPreview.LAYOUT_SIZE layout = WidgetPreview.LAYOUT_SIZE.Standard;

    public static BackupPreview createByFilename(String filename) {
        BackupPreview preview = new BackupPreview();
        preview.setFilename(filename);
        return preview;
    }

    private void setFilename(String filename) {
        this.filename = filename;
    }

    public int getAppWidgetId() {
        return appWidgetId;
    }
    public String getFilename() {
        return filename;
    }

    public String getId() {
        return getFilename();
    }

    @Override
    public LAYOUT_SIZE getLayout() {
        return layout;
    }

    public WidgetInstanceSettings getWidgetSettings(Context context) {
        // Looks up the factory through AppConfigurationProvider on each call and passes the widget
        // id and filename as they stand at that moment.
        return AppConfigurationProvider.get().getWidgetInstanceSettingsFactory().fromBackup(context, getAppWidgetId(), getFilename());
    }

    public boolean isProVersionOnly() {
        return true;
    }

    public void setAppWidgetId(int appWidgetId) {
        this.appWidgetId = appWidgetId;
    }

    @Override
    public void setLayout(WidgetPreview.LAYOUT_SIZE layout) {
        this.layout = layout;
    }
}
