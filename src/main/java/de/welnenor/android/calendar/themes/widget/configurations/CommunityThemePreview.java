/*
 * Previews a community theme supplied as a Properties object. Each constructor first runs the
 * properties through Utility.cleanCommunityThemeSettings and then draws a random widget id.
 * getWidgetSettings builds settings from those same properties under that id. getLayout switches
 * to Big when the theme turns on the month calendar, unless the preview is limited. The id, which
 * is also returned as the filename, stays null until setId is called.
 */
package de.welnenor.android.calendar.Themes.widget.configurations;

import android.content.Context;

import de.welnenor.android.calendar.Constants;
import de.welnenor.android.calendar.Settings.Settings;
import de.welnenor.android.calendar.Utility;
import de.welnenor.android.calendar.WidgetInstanceSettings;

import java.util.Properties;

public class CommunityThemePreview implements WidgetPreview {
    int appWidgetId;
    private String id;
    WidgetPreview.LAYOUT_SIZE layout = WidgetPreview.LAYOUT_SIZE.Standard;
    private Properties properties;
    String filename;
    boolean isLimited = false;

    public CommunityThemePreview(Properties properties) {
        setProperties(properties);
        // Math.random() lies in [0, 1), so the rounded product runs from -10000 to 0 and the id
        // from -10010 to -10; for example, 0.25 gives -2500 - 10 = -2510.
        appWidgetId = (int) Math.round(Math.random() * -10000) - 10;
    }

    public CommunityThemePreview(Properties properties, boolean isLimited) {
        setProperties(properties);
        this.isLimited = isLimited;
        // Limited previews take their id from PREVIEW_WIDGET_ID_LIMITED_DETAILS - 10 plus a random
        // fraction of (PREVIEW_WIDGET_ID_LIMITED_DETAILS - 10000), so the range depends on that
        // constant.
        appWidgetId = Constants.PREVIEW_WIDGET_ID_LIMITED_DETAILS - 10 + (int) Math.round(Math.random() * (Constants.PREVIEW_WIDGET_ID_LIMITED_DETAILS - 10000));
    }

    private void setProperties(Properties properties) {
        // The stored object is the one passed to the cleanup, so any change it makes shows through
        // getProperties and through the caller's reference.
        this.properties = properties;
        Utility.cleanCommunityThemeSettings(this.properties);
    }

    @Override
    public int getAppWidgetId() {
        return appWidgetId;
    }

    @Override
    public String getFilename() {
        return id;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public LAYOUT_SIZE getLayout() {
        // The flag is stored as a string under "layout:" plus the setting name. Boolean.valueOf
        // returns true only for "true" in any letter case, so any other value keeps the stored
        // layout.
        if (!isLimited && properties.get("layout:" + Settings.MonthCalendarShowMonthCalendar) != null && Boolean.valueOf((String) properties.get("layout:" + Settings.MonthCalendarShowMonthCalendar))) {
            return LAYOUT_SIZE.Big;
        }
        return layout;
    }

    public Properties getProperties() {
        return properties;
    }

    @Override
    public WidgetInstanceSettings getWidgetSettings(Context context) {
        return WidgetInstanceSettings.fromProperties(context, getAppWidgetId(), properties);
    }

    @Override
    public boolean isProVersionOnly() {
        return true;
    }

    @Override
    public void setAppWidgetId(int id) {
        appWidgetId = id;
    }

    public void setId(String thid) {
        id = thid;
    }

    @Override
    public void setLayout(WidgetPreview.LAYOUT_SIZE layout) {
        this.layout = layout;
    }

}
