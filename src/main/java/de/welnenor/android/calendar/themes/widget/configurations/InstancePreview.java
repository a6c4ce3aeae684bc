/*
 * Previews an existing home-screen widget. fromAppWidgetId stores the widget id, plus its decimal
 * string as both the id and the filename. getWidgetSettings fetches or creates that widget's
 * settings through SettingsManager and returns a copy, and the preview needs no pro version.
 */
package de.welnenor.android.calendar.Themes.widget.configurations;

import android.content.Context;

import de.welnenor.android.calendar.SettingsManager;
import de.welnenor.android.calendar.WidgetInstanceSettings;

public class InstancePreview implements WidgetPreview {
    int appWidgetId;
    String filename;
    String id;
    WidgetPreview.LAYOUT_SIZE layout = WidgetPreview.LAYOUT_SIZE.Standard;

    public static InstancePreview fromAppWidgetId(int id) {
        InstancePreview widget = new InstancePreview();
        widget.appWidgetId = id;
        widget.id = String.valueOf(id);
        widget.filename = String.valueOf(id);
        return widget;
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
        return id;
    }

    @Override
    public LAYOUT_SIZE getLayout() {
        // Always answers Small; the value stored by setLayout is never read here.
        return LAYOUT_SIZE.Small;
    }

    @Override
    public WidgetInstanceSettings getWidgetSettings(Context context) {
        // The copy is given the widget id minus 100000, so the preview's settings carry an id
        // apart from the live widget's; for example, 42 becomes -99958.
        return WidgetInstanceSettings.copy(SettingsManager.getInstance().getOrCreateWidgetSettings(context, getAppWidgetId()), getAppWidgetId() - 100000);
    }

    @Override
    public boolean isProVersionOnly() {
        return false;
    }

    @Override
    public void setAppWidgetId(int id) {
        appWidgetId = id;
    }

    @Override
    public void setLayout(LAYOUT_SIZE layout) {
        this.layout = layout;
    }
}
