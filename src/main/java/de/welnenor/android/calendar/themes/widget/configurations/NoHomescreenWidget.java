/*
 * Describes a theme preview that carries no stored settings: getWidgetSettings returns a newly
 * constructed WidgetInstanceSettings on every call. The static factories fill in the id, filename,
 * restricted flag and, in some cases, the layout or widget id. The restricted flag is what
 * isProVersionOnly reports. Factories that set no layout leave it null until setLayout is called.
 */
package de.welnenor.android.calendar.Themes.widget.configurations;

import android.content.Context;

import de.welnenor.android.calendar.WidgetInstanceSettings;

public class NoHomescreenWidget implements WidgetPreview {
    int appWidgetId;
    String filename;
    String id;
    /**
     * Set by every factory and returned unchanged as the pro-only answer.
     */
    boolean isRestricted;
    LAYOUT_SIZE layout;

    /**
     * Restricted, Big layout, and the placeholder widget id -100.
     */
    public static NoHomescreenWidget bigRestrictedTheme(String thid, String s) {
        NoHomescreenWidget widget = new NoHomescreenWidget();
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
    public static NoHomescreenWidget get(String thid, String s) {
        NoHomescreenWidget widget = new NoHomescreenWidget();
        widget.id = thid;
        widget.filename = s;
        widget.appWidgetId = -100;
        widget.isRestricted = false;
        return widget;
    }

    /**
     * Same as the two-argument get, but keeps the caller's widget id instead of -100.
     */
    public static NoHomescreenWidget get(String thid, String s, int id) {
        NoHomescreenWidget widget = new NoHomescreenWidget();
        widget.id = thid;
        widget.filename = s;
        widget.appWidgetId = id;
        widget.isRestricted = false;
        return widget;
    }

    /**
     * Restricted, with id -100 and a null layout.
     */
    public static NoHomescreenWidget getRestricted(String thid, String s) {
        NoHomescreenWidget widget = new NoHomescreenWidget();
        widget.id = thid;
        widget.filename = s;
        widget.appWidgetId = -100;
        widget.isRestricted = true;
        return widget;
    }

    /**
     * Unlike the other factories, this leaves appWidgetId at the int default 0 rather than -100.
     */
    public static NoHomescreenWidget smallRestricted(String thid, String s) {
        NoHomescreenWidget widget = new NoHomescreenWidget();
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
        return new WidgetInstanceSettings();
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
