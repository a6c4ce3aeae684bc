/*
 * Describes a theme preview that is not bound to a placed home-screen widget. Its static factories
 * fill id, filename, widget id, the pro-only flag and in some cases a layout. Callers read these
 * values through the WidgetPreview getters and may later overwrite the widget id and layout with
 * the setters.
 */
package de.welnenor.android.agenda.Themes.widget.configurations;

public class NoHomescreenWidget implements WidgetPreview {
    String id;

    int appWidgetId;
    String filename;
    boolean isRestricted;
    LAYOUT_SIZE layout;

    /**
     * Pro-only preview with the Big layout and widget id -100.
     */
    public static NoHomescreenWidget bigRestrictedTheme(String id, String filename) {
        NoHomescreenWidget widget = new NoHomescreenWidget();
        widget.id = id;
        widget.filename = filename;
        widget.appWidgetId = -100;

        widget.isRestricted = true;
        widget.layout = LAYOUT_SIZE.Big;
        return widget;
    }

    /**
     * Unrestricted preview with widget id -100; layout stays null until setLayout is called, so
     * getLayout returns null meanwhile.
     */
    public static NoHomescreenWidget get(String id, String filename) {
        NoHomescreenWidget widget = new NoHomescreenWidget();
        widget.id = id;
        widget.filename = filename;
        widget.appWidgetId = -100;

        boolean isRestricted = false;
        widget.isRestricted = isRestricted;
        return widget;
    }

    /**
     * Same as the two-argument get, including the null layout, but with the caller's widget id.
     */
    public static NoHomescreenWidget get(String id, String filename, int appWidgetId) {
        NoHomescreenWidget widget = new NoHomescreenWidget();
        widget.id = id;
        widget.filename = filename;
        widget.appWidgetId = appWidgetId;

        boolean isRestricted = false;
        widget.isRestricted = isRestricted;
        return widget;
    }

    /**
     * Pro-only counterpart of the two-argument get: widget id -100 and no layout set.
     */
    public static NoHomescreenWidget getRestricted(String id, String filename) {
        NoHomescreenWidget widget = new NoHomescreenWidget();
        widget.id = id;
        widget.filename = filename;
        widget.appWidgetId = -100;

        widget.isRestricted = true;
        return widget;
    }

    /**
     * Pro-only with the Small layout; the widget id is never assigned here, so it keeps the int
     * default 0 rather than -100.
     */
    public static NoHomescreenWidget smallRestricted(String id, String filename) {
        NoHomescreenWidget widget = new NoHomescreenWidget();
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

    /**
     * Reports whatever pro-only flag the chosen factory stored.
     */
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
