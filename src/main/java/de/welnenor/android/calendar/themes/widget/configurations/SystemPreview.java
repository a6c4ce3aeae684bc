/*
 * Previews a bundled theme identified by a filename. getWidgetSettings asks
 * WidgetInstanceSettings.fromTheme for settings built from that filename under the current widget
 * id. The static factories fill in the id, filename, restricted flag and, in some cases, the
 * layout or widget id. The restricted flag is what isProVersionOnly reports, and a layout that no
 * factory or setLayout has set stays null.
 */
package de.welnenor.android.calendar.Themes.widget.configurations;

import android.content.Context;

import de.welnenor.android.calendar.WidgetInstanceSettings;

public class SystemPreview implements WidgetPreview {
    int appWidgetId;
    String filename;
    String id;
    boolean isRestricted;
    LAYOUT_SIZE layout;

    /**
     * Restricted, Big layout, and the placeholder widget id -100.
     */
    public static SystemPreview bigRestrictedTheme(String thid, String s) {
        SystemPreview widget = new SystemPreview();
        widget.id = thid;
        widget.filename = s;
        widget.appWidgetId = -100;
        widget.isRestricted = true;
        widget.layout = LAYOUT_SIZE.Big;
        return widget;
    }

    /**
     * Unrestricted, with id -100 and a null layout.
     */
    public static SystemPreview get(String thid, String s) {
        SystemPreview widget = new SystemPreview();
        widget.id = thid;
        widget.filename = s;
        widget.appWidgetId = -100;
        widget.isRestricted = false;
        return widget;
    }

    /**
     * Same as the two-argument get, but keeps the caller's widget id, which later reaches
     * fromTheme.
     */
    public static SystemPreview get(String thid, String s, int id) {
        SystemPreview widget = new SystemPreview();
        widget.id = thid;
        widget.filename = s;
        widget.appWidgetId = id;
        widget.isRestricted = false;
        return widget;
    }

    /**
     * Restricted, with id -100 and a null layout.
     */
    public static SystemPreview getRestricted(String thid, String s) {
        SystemPreview widget = new SystemPreview();
        widget.id = thid;
        widget.filename = s;
        widget.appWidgetId = -100;
        widget.isRestricted = true;
        return widget;
    }

    /**
     * Small and unrestricted; no widget id is set, so it stays at the int default 0 rather than
     * -100.
     */
    public static SystemPreview small(String thid, String s) {
        SystemPreview widget = new SystemPreview();
        widget.id = thid;
        widget.filename = s;
        widget.isRestricted = false;
        widget.layout = LAYOUT_SIZE.Small;
        return widget;
    }

    /**
     * Small and restricted; like small, it leaves appWidgetId at 0.
     */
    public static SystemPreview smallRestricted(String thid, String s) {
        SystemPreview widget = new SystemPreview();
        widget.id = thid;
        widget.filename = s;
        widget.isRestricted = true;
        widget.layout = LAYOUT_SIZE.Small;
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
        return layout;
    }

    @Override
    public WidgetInstanceSettings getWidgetSettings(Context context) {
        // Reads the field directly, so an id set through setAppWidgetId before this call is the
        // one used.
        return WidgetInstanceSettings.fromTheme(context, appWidgetId, getFilename());
    }

    @Override
    public boolean isProVersionOnly() {
        return isRestricted;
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
