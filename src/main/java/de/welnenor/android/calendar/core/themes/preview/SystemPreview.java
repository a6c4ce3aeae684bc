/*
 * Describes a theme preview identified by an id and a theme filename, built only through static
 * factories that fill the package-private fields directly. The factories differ in three choices:
 * the pro flag, the layout and the widget id. getWidgetSettings hands the current appWidgetId and
 * filename to the configured factory's fromTheme. Because setAppWidgetId and setLayout can change
 * the id and layout after construction, the settings and layout reflect whatever was set last
 * before each call.
 */
package de.welnenor.android.calendar.core.themes.preview;

import android.content.Context;

import de.welnenor.android.calendar.core.AppConfigurationProvider;
import de.welnenor.android.calendar.core.WidgetInstanceSettings;

/**
 * Preview of a theme loaded by filename through WidgetInstanceSettingsFactory.fromTheme. The
 * restricted factories mark it pro-only.
 */
public class SystemPreview implements WidgetPreview {

    /**
     * getId and getFilename return these unchanged, but only the filename reaches fromTheme, so
     * two previews with different ids and the same filename load the same theme.
     */
    String id;
    String filename;
    int appWidgetId;
    /**
     * isProVersionOnly returns this directly; it is true for getRestricted, smallRestricted and
     * the three restricted-theme factories, and false for all others.
     */
    boolean isRestricted;
    /**
     * There is no default. get, getRestricted and the three-argument get leave it null unless
     * setLayout is called.
     */
    WidgetPreview.LAYOUT_SIZE layout;

    public static SystemPreview bigRestrictedTheme(String id, String filename) {
        return withLayout(id, filename, true, WidgetPreview.LAYOUT_SIZE.Big);
    }

    public static SystemPreview get(String id, String filename) {
        SystemPreview widget = new SystemPreview();
        widget.id = id;
        widget.filename = filename;
        widget.appWidgetId = -100;
        widget.isRestricted = false;
        return widget;
    }

    /**
     * The only factory that takes the widget id from the caller. The others use -100 or leave it
     * at 0.
     */
    public static SystemPreview get(String id, String filename, int appWidgetId) {
        SystemPreview widget = new SystemPreview();
        widget.id = id;
        widget.filename = filename;
        widget.appWidgetId = appWidgetId;
        widget.isRestricted = false;
        return widget;
    }

    public static SystemPreview getBig(String id, String filename) {
        return withLayout(id, filename, false, WidgetPreview.LAYOUT_SIZE.Big);
    }

    public static SystemPreview getStandard(String id, String filename) {
        return withLayout(id, filename, false, WidgetPreview.LAYOUT_SIZE.Standard);
    }

    /**
     * Matches the two-argument get except for the pro flag, so its layout also stays null until
     * setLayout is called.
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
     * small and smallRestricted never set appWidgetId, so fromTheme receives 0 for these.
     */
    public static SystemPreview small(String id, String filename) {
        SystemPreview widget = new SystemPreview();
        widget.id = id;
        widget.filename = filename;
        widget.isRestricted = false;
        widget.layout = WidgetPreview.LAYOUT_SIZE.Small;
        return widget;
    }

    public static SystemPreview smallRestricted(String id, String filename) {
        SystemPreview widget = new SystemPreview();
        widget.id = id;
        widget.filename = filename;
        widget.isRestricted = true;
        widget.layout = WidgetPreview.LAYOUT_SIZE.Small;
        return widget;
    }

    public static SystemPreview standardRestrictedTheme(String id, String filename) {
        return withLayout(id, filename, true, WidgetPreview.LAYOUT_SIZE.Standard);
    }

    public static SystemPreview veryBigRestrictedTheme(String id, String filename) {
        return withLayout(id, filename, true, WidgetPreview.LAYOUT_SIZE.VeryBig);
    }

    /**
     * Shared builder for the five factories that pass a layout; it always sets the -100
     * placeholder id, so getBig("a", "b") yields id "a", filename "b", widget id -100, layout Big
     * and not pro-only.
     */
    private static SystemPreview withLayout(String id, String filename, boolean isRestricted, WidgetPreview.LAYOUT_SIZE layout) {
        SystemPreview widget = new SystemPreview();
        widget.id = id;
        widget.filename = filename;
        widget.appWidgetId = -100;
        widget.isRestricted = isRestricted;
        widget.layout = layout;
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
        // Reads the field directly, which is the same value getAppWidgetId returns.
        return AppConfigurationProvider.get().getWidgetInstanceSettingsFactory().fromTheme(context, appWidgetId, getFilename());
    }

    @Override
    public boolean isProVersionOnly() {
        return isRestricted;
    }

    /**
     * Replaces whatever id the factory chose, including the 0 left by small and smallRestricted;
     * the next getWidgetSettings call passes the new value to fromTheme.
     */
    public void setAppWidgetId(int appWidgetId) {
        this.appWidgetId = appWidgetId;
    }

    @Override
    public void setLayout(WidgetPreview.LAYOUT_SIZE layout) {
        this.layout = layout;
    }
}
