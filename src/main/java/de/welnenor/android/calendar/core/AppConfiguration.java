/*
 * Declares everything the shared core asks of the app, from the classes it starts for widget
 * settings and updates to the factories, preview events, backup folder, logo and changelog. The
 * core reaches the installed implementation through AppConfigurationProvider.get, so every method
 * runs on whatever object the app passed to AppConfigurationProvider.set.
 */
package de.welnenor.android.calendar.core;

import android.content.Context;

import de.welnenor.android.calendar.core.changelog.Version;
import de.welnenor.android.calendar.core.events.Event;
import de.welnenor.android.calendar.core.layout.LayoutFactory;

import java.util.List;

/**
 * What the app tells the shared core about itself: its settings screen and widget provider, its
 * layouts, its widget settings, its logo, its backup folder and its changelog. The app installs its
 * implementation through AppConfigurationProvider.set.
 */
public interface AppConfiguration {
    /**
     * The activity that opens a widget's settings.
     */
    Class getWidgetSettingsClass();

    /**
     * The AppWidgetProvider of the app's widgets.
     */
    Class getWidgetProviderClass();

    /**
     * Factory that supplies the widget layouts the core builds its views from.
     */
    LayoutFactory getLayoutFactory();

    /**
     * Name of the folder that backups are written to and read from.
     */
    String getBackupFolderName();

    /**
     * The events shown in a widget preview.
     */
    List<Event> getPreviewEvents(Context context, int appWidgetId);

    /**
     * Whether the app is the agenda-day widget variant.
     */
    boolean isAgendaDayWidget();

    /**
     * Factory for per-widget settings; it offers several ways to build them, described on
     * WidgetInstanceSettingsFactory.
     */
    WidgetInstanceSettingsFactory getWidgetInstanceSettingsFactory();

    /**
     * Drawable resource of the app's logo.
     */
    int getAppLogoResource();

    /**
     * The app's versions, newest first.
     */
    List<Version> getChangelog();
}
