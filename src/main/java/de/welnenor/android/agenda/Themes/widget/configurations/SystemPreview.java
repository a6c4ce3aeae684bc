/*
 * Describes a built-in theme preview through static factories that differ in pro-only flag, layout
 * and widget id. The getters expose those values, and the setters let callers replace the widget
 * id and layout afterwards.
 */
package de.welnenor.android.agenda.Themes.widget.configurations;

public class SystemPreview implements WidgetPreview {
    String id;

    int appWidgetId;
    String filename;
    boolean isRestricted;
    LAYOUT_SIZE layout;

    /**
     * Pro-only preview with the Big layout and widget id -100.
     */
    public static SystemPreview bigRestrictedTheme(String id, String filename) {
        SystemPreview widget = new SystemPreview();
        widget.id = id;
        widget.filename = filename;
        widget.appWidgetId = -100;

        widget.isRestricted = true;
        widget.layout = LAYOUT_SIZE.Big;
        return widget;
    }

    /**
     * Unrestricted preview with widget id -100; layout stays null until setLayout, so getLayout
     * returns null for it.
     */
    public static SystemPreview get(String id, String filename) {
        SystemPreview widget = new SystemPreview();
        widget.id = id;
        widget.filename = filename;
        widget.appWidgetId = -100;

        boolean isRestricted = false;
        widget.isRestricted = isRestricted;
        return widget;
    }

    /**
     * Like the two-argument get, layout still null, but the widget id comes from the caller.
     */
    public static SystemPreview get(String id, String filename, int appWidgetId) {
        SystemPreview widget = new SystemPreview();
        widget.id = id;
        widget.filename = filename;
        widget.appWidgetId = appWidgetId;

        boolean isRestricted = false;
        widget.isRestricted = isRestricted;
        return widget;
    }

    /**
     * Pro-only preview with widget id -100 and no layout set.
     */
    public static SystemPreview getRestricted(String id, String filename) {
        SystemPreview widget = new SystemPreview();
        widget.id = id;
        widget.filename = filename;
        widget.appWidgetId = -100;

        widget.isRestricted = true;
        return widget;
    }

    /**
     * Unrestricted Small preview; the widget id is never assigned here, so it is 0, not -100.
     */
    public static SystemPreview small(String id, String filename) {
        SystemPreview widget = new SystemPreview();
        widget.id = id;
        widget.filename = filename;

        widget.isRestricted = false;
        widget.layout = LAYOUT_SIZE.Small;
        return widget;
    }

    /**
     * Same as small but pro-only, again leaving the widget id at 0.
     */
    public static SystemPreview smallRestricted(String id, String filename) {
        SystemPreview widget = new SystemPreview();
        widget.id = id;
        widget.filename = filename;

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
    public boolean isProVersionOnly() {
        return isRestricted;
    }

    @Override
    public void setAppWidgetId(int appWidgetId) {
        this.appWidgetId = appWidgetId;
    }

    @Override
    public void setLayout(LAYOUT_SIZE layout) {
        this.layout = layout;
    }
}
