/*
 * Builds WidgetInstanceSettings objects for one widget id from several sources: stored
 * preferences, a bundled theme asset, an existing instance, a Properties object or XML stream, and
 * a named backup. Each method follows the same order: create the default implementation, attach
 * the context and widget id, supply the full key-value settings map, then call initSettings last
 * so it works on the final map. The theme, properties and backup paths get their map from a new
 * BackupManagerImpl built on the shared SettingsManager.
 */
package de.welnenor.android.calendar;

import android.content.Context;

import de.welnenor.android.calendar.core.WidgetInstanceSettings;
import de.welnenor.android.calendar.core.WidgetInstanceSettingsDefaultImpl;
import de.welnenor.android.calendar.core.WidgetInstanceSettingsFactory;
import de.welnenor.android.calendar.core.backup.BackupManagerImpl;
import de.welnenor.android.calendar.core.settings.SettingsManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class WidgetInstanceSettingsFactoryImpl implements WidgetInstanceSettingsFactory {
    @Override
    public WidgetInstanceSettings create(Context context, int appWidgetId) {
        WidgetInstanceSettings widgetInstanceSettings = new WidgetInstanceSettingsDefaultImpl();
        widgetInstanceSettings.setContext(context);
        widgetInstanceSettings.setAppWidgetId(appWidgetId);
        // Settings come from the SettingsManager singleton for this widget id. Colors are then
        // inverted on that map before initSettings reads it, a step that only this method takes.
        widgetInstanceSettings.setAllWidgetSettings(SettingsManager.getInstance().loadAllWidgetSettings(context, appWidgetId));
        widgetInstanceSettings.invertColorsOfConfig(widgetInstanceSettings.getAllWidgetSettings());
        widgetInstanceSettings.initSettings();
        return widgetInstanceSettings;
    }

    @Override
    public WidgetInstanceSettings fromTheme(Context context, int appWidgetId, String theme) {
        WidgetInstanceSettings widgetInstanceSettings = new WidgetInstanceSettingsDefaultImpl();
        widgetInstanceSettings.setContext(context);
        widgetInstanceSettings.setAppWidgetId(appWidgetId);
        widgetInstanceSettings.setAllWidgetSettings(
                new BackupManagerImpl(context, SettingsManager.getInstance()).readFileFromAssets(theme));
        widgetInstanceSettings.initSettings();
        return widgetInstanceSettings;
    }

    @Override
    public WidgetInstanceSettings copy(WidgetInstanceSettings widgetInstanceSettings, int appWidgetId) {
        WidgetInstanceSettings copy = new WidgetInstanceSettingsDefaultImpl();
        copy.setContext(widgetInstanceSettings.getContext());
        copy.setAppWidgetId(appWidgetId);
        // The map is copied into a new HashMap, so later edits to the copy's map leave the
        // source's map unchanged. The copy can carry a different widget id than the source.
        copy.setAllWidgetSettings(new HashMap<>(widgetInstanceSettings.getAllWidgetSettings()));

        copy.initSettings();

        // Set after initSettings, so the source's transparent-text font size is the final value on
        // the copy.
        copy.getTransparentText().setFontSize(widgetInstanceSettings.getTransparentText().fontSize());
        return copy;
    }

    @Override
    public WidgetInstanceSettings fromProperties(Context context, int appWidgetId, Properties properties) {
        WidgetInstanceSettings widgetInstanceSettings = new WidgetInstanceSettingsDefaultImpl();
        widgetInstanceSettings.setContext(context);
        widgetInstanceSettings.setAppWidgetId(appWidgetId);
        // toMap turns the Properties into the String-to-String map that the settings object takes.
        Map<String, String> widgetSettings = new BackupManagerImpl(context, SettingsManager.getInstance()).toMap(properties);
        widgetInstanceSettings.setAllWidgetSettings(widgetSettings);// widgetSettings related to appWidgetId
        widgetInstanceSettings.initSettings();
        return widgetInstanceSettings;
    }

    @Override
    public WidgetInstanceSettings fromProperties(Context context, int appWidgetId, InputStream inputStream) throws IOException {
        WidgetInstanceSettings widgetInstanceSettings = new WidgetInstanceSettingsDefaultImpl();
        widgetInstanceSettings.setContext(context);
        widgetInstanceSettings.setAppWidgetId(appWidgetId);
        Properties properties = new Properties();
        // loadFromXML expects the Java Properties XML format. Malformed input throws an
        // IOException (InvalidPropertiesFormatException) that reaches the caller, and no settings
        // object is returned.
        properties.loadFromXML(inputStream);
        Map<String, String> widgetSettings = new BackupManagerImpl(context, SettingsManager.getInstance()).toMap(properties);
        widgetInstanceSettings.setAllWidgetSettings(widgetSettings);// widgetSettings related to appWidgetId
        widgetInstanceSettings.initSettings();
        return widgetInstanceSettings;
    }

    @Override
    public WidgetInstanceSettings fromBackup(Context context, int appWidgetId, String theme) {
        WidgetInstanceSettings widgetInstanceSettings = new WidgetInstanceSettingsDefaultImpl();
        widgetInstanceSettings.setContext(context);
        widgetInstanceSettings.setAppWidgetId(appWidgetId);
        widgetInstanceSettings.setAllWidgetSettings(
                new BackupManagerImpl(context, SettingsManager.getInstance()).readBackupProperties(theme));
        widgetInstanceSettings.initSettings();
        return widgetInstanceSettings;
    }
}
