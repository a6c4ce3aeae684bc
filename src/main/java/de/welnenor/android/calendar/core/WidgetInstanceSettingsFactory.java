/*
 * Declares the ways the core obtains a WidgetInstanceSettings: from a widget's saved settings,
 * from a named theme or backup, from Properties, or as a copy under a new id. Each method takes
 * the appWidgetId that the result is meant for.
 */
package de.welnenor.android.calendar.core;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Creates the settings of one widget instance. The app hands its factory to the core through
 * AppConfiguration.getWidgetInstanceSettingsFactory().
 */
public interface WidgetInstanceSettingsFactory {
    /**
     * Settings of the widget with the given id, loaded from its saved settings.
     */
    WidgetInstanceSettings create(Context context, int appWidgetId);

    /**
     * Settings read from the theme file of the given name in the app's assets.
     */
    WidgetInstanceSettings fromTheme(Context context, int appWidgetId, String theme);

    /**
     * A copy of the given settings under another widget id.
     */
    WidgetInstanceSettings copy(WidgetInstanceSettings widgetInstanceSettings, int appWidgetId);

    /**
     * Builds settings from a Properties object already in memory, where the other methods start
     * from a saved widget, a file, a stream or another settings object.
     */
    WidgetInstanceSettings fromProperties(Context context, int appWidgetId, Properties properties);

    /**
     * Settings read from a stream in the java.util.Properties XML format.
     */
    WidgetInstanceSettings fromProperties(Context context, int appWidgetId, InputStream inputStream) throws IOException;

    /**
     * Settings read from the backup of the given name.
     */
    WidgetInstanceSettings fromBackup(Context context, int appWidgetId, String theme);
}
