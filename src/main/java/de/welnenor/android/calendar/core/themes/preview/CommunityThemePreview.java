/*
 * Wraps a community theme held as Properties in a widget preview. Both constructors run
 * Utility.cleanCommunityThemeSettings on the Properties before storing them, then pick a random
 * widget id; limited previews compute it from PREVIEW_WIDGET_ID_LIMITED_DETAILS. The string id
 * must be set through setId after construction, and getId and getFilename both return it.
 * getWidgetSettings builds settings from the stored properties and the widget id, and getLayout
 * widens the layout to Big for unlimited themes that turn on the month calendar.
 */
package de.welnenor.android.calendar.core.themes.preview;

import android.content.Context;

import de.welnenor.android.calendar.core.AppConfigurationProvider;
import de.welnenor.android.calendar.core.WidgetInstanceSettings;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.Properties;

public class CommunityThemePreview implements WidgetPreview {
    int appWidgetId;
    String filename;
    private String id;
    boolean isLimited = false;
    private Properties properties;
    WidgetPreview.LAYOUT_SIZE layout = WidgetPreview.LAYOUT_SIZE.Standard;

    public CommunityThemePreview(Properties properties) {
        setProperties(properties);
        // Math.random() lies in [0,1), so the id falls between -10010 and -10; for example, 0.5
        // gives round(-5000 - 10) = -5010.
        appWidgetId = (int) Math.round((Math.random() * -10000) - 10);
    }

    public CommunityThemePreview(Properties properties, boolean isLimited) {
        setProperties(properties);
        this.isLimited = isLimited;
        // The id is PREVIEW_WIDGET_ID_LIMITED_DETAILS - 10 plus a random share of
        // (PREVIEW_WIDGET_ID_LIMITED_DETAILS - 10000), rounded to an int.
        appWidgetId = Constants.PREVIEW_WIDGET_ID_LIMITED_DETAILS - 10 + (int) Math.round((Math.random() * (Constants.PREVIEW_WIDGET_ID_LIMITED_DETAILS - 10000)));
    }

    private void setProperties(Properties properties) {
        this.properties = properties;
        Utility.cleanCommunityThemeSettings(properties);
    }

    public int getAppWidgetId() {
        return appWidgetId;
    }

    /**
     * Returns the id given to setId, so it is null until setId runs; the filename field is not
     * read here.
     */
    public String getFilename() {
        return id;
    }

    public String getId() {
        return id;
    }

    @Override
    public LAYOUT_SIZE getLayout() {
        // Boolean.valueOf is true only for the text "true" in any letter case, so a missing key or
        // any other text keeps the stored layout; limited previews never switch to Big.
        if (isLimited ||
                properties.get("layout:" + Settings.MonthCalendarShowMonthCalendar) == null ||
                !Boolean.valueOf((String) properties.get("layout:" + Settings.MonthCalendarShowMonthCalendar))) {
            return layout;
        } else {
            return WidgetPreview.LAYOUT_SIZE.Big;
        }
    }

    public Properties getProperties() {
        return properties;
    }

    public WidgetInstanceSettings getWidgetSettings(Context context) {
        return AppConfigurationProvider.get().getWidgetInstanceSettingsFactory().fromProperties(context, getAppWidgetId(), properties);
    }

    public boolean isProVersionOnly() {
        return true;
    }

    public void setAppWidgetId(int appWidgetId) {
        this.appWidgetId = appWidgetId;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public void setLayout(WidgetPreview.LAYOUT_SIZE layout) {
        this.layout = layout;
    }
}
