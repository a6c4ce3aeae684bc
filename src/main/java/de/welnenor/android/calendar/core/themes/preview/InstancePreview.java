/*
 * Previews an existing home-screen widget identified by its app widget id. fromAppWidgetId sets
 * that id and uses its decimal string as both the id and the filename. getWidgetSettings fetches,
 * or creates, that widget's settings through SettingsManager and returns a factory copy under a
 * shifted id. The preview is not pro-only and reports a Small layout.
 */
package de.welnenor.android.calendar.core.themes.preview;

import android.content.Context;

import de.welnenor.android.calendar.core.AppConfigurationProvider;
import de.welnenor.android.calendar.core.WidgetInstanceSettings;
import de.welnenor.android.calendar.core.settings.SettingsManager;

public class InstancePreview implements WidgetPreview {
    int appWidgetId;
    String filename;
    String id;
    WidgetPreview.LAYOUT_SIZE layout = WidgetPreview.LAYOUT_SIZE.Standard;

    public static InstancePreview fromAppWidgetId(int appWidgetId) {
        InstancePreview preview = new InstancePreview();
        preview.appWidgetId = appWidgetId;
        preview.id = String.valueOf(appWidgetId);
        preview.filename = String.valueOf(appWidgetId);
        return preview;
    }

    public int getAppWidgetId() {
        return appWidgetId;
    }

    public String getFilename() {
        return filename;
    }

    public String getId() {
        return id;
    }

    @Override
    public LAYOUT_SIZE getLayout() {
        // Always Small; the value stored by setLayout is not read.
        return LAYOUT_SIZE.Small;
    }

    public WidgetInstanceSettings getWidgetSettings(Context context) {
        // The copy gets the id appWidgetId - 100000, so for a positive source id it differs from
        // the live widget's id; for example, widget 42 becomes -99958.
        return AppConfigurationProvider.get().getWidgetInstanceSettingsFactory().copy(SettingsManager.getInstance().getOrCreateWidgetSettings(context, getAppWidgetId()), getAppWidgetId()-100000);
    }

    public boolean isProVersionOnly() {
        return false;
    }

    public void setAppWidgetId(int appWidgetId) {
        this.appWidgetId = appWidgetId;
    }

    @Override
    public void setLayout(WidgetPreview.LAYOUT_SIZE layout) {
        this.layout = layout;
    }
}
