/*
 * Describes a preview that is not tied to a placed home-screen widget. Static factories fill the
 * id, filename, widget id and restriction flag, and some of them also set a layout; the getters
 * return these values unchanged. isProVersionOnly reports the restriction flag. getWidgetSettings
 * ignores all of this state and returns a new default settings object on each call.
 */
package de.welnenor.android.calendar.core.themes.preview;

import android.content.Context;

import de.welnenor.android.calendar.core.WidgetInstanceSettings;
import de.welnenor.android.calendar.core.WidgetInstanceSettingsDefaultImpl;

public class NoHomescreenWidget implements WidgetPreview {

    String id;
    String filename;
    int appWidgetId;
    boolean isRestricted;
    /**
     * Stays null for objects built by get and getRestricted until setLayout is called; only
     * bigRestrictedTheme and smallRestricted assign it.
     */
    WidgetPreview.LAYOUT_SIZE layout;

    public static NoHomescreenWidget bigRestrictedTheme(String id, String filename) {
        NoHomescreenWidget widget = new NoHomescreenWidget();
        widget.id = id;
        widget.filename = filename;
        // -100 is the widget id used by every factory here except the three-argument get and
        // smallRestricted.
        widget.appWidgetId = -100;
        widget.isRestricted = true;
        widget.layout = WidgetPreview.LAYOUT_SIZE.Big;
        return widget;
    }

    public static NoHomescreenWidget get(String id, String filename) {
        NoHomescreenWidget widget = new NoHomescreenWidget();
        widget.id = id;
        widget.filename = filename;
        widget.appWidgetId = -100;
        widget.isRestricted = false;
        return widget;
    }

    /**
     * Same as the two-argument get, but keeps the caller's widget id instead of -100.
     */
    public static NoHomescreenWidget get(String id, String filename, int appWidgetId) {
        NoHomescreenWidget widget = new NoHomescreenWidget();
        widget.id = id;
        widget.filename = filename;
        widget.appWidgetId = appWidgetId;
        widget.isRestricted = false;
        return widget;
    }

    public static NoHomescreenWidget getRestricted(String id, String filename) {
        NoHomescreenWidget widget = new NoHomescreenWidget();
        widget.id = id;
        widget.filename = filename;
        widget.appWidgetId = -100;
        widget.isRestricted = true;
        return widget;
    }

    /**
     * appWidgetId is not assigned here, so it keeps the int default of 0.
     */
    public static NoHomescreenWidget smallRestricted(String id, String filename) {
        NoHomescreenWidget widget = new NoHomescreenWidget();
        widget.id = id;
        widget.filename = filename;
        widget.isRestricted = true;
        widget.layout = WidgetPreview.LAYOUT_SIZE.Small;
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
        // Neither the context nor the stored fields are used; a fresh
        // WidgetInstanceSettingsDefaultImpl is returned each time.
        return new WidgetInstanceSettingsDefaultImpl();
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
    public void setLayout(WidgetPreview.LAYOUT_SIZE layout) {
        this.layout = layout;
    }
}
