/*
 * Supplies the app-specific pieces that the shared calendar core asks for through its
 * AppConfiguration interface: the settings activity and widget provider classes, a layout factory,
 * a settings factory, preview events, a backup folder name, a logo drawable and the changelog. The
 * class and factory fields are set once per instance, and their getters return those same objects
 * on every call. getPreviewEvents and getChangelog build a fresh result on each call.
 * MyApplication installs one instance at startup.
 */
package de.welnenor.android.calendar;

import android.content.Context;

import de.welnenor.android.calendar.changelog.Version_1_59;
import de.welnenor.android.calendar.changelog.Version_1_60;
import de.welnenor.android.calendar.changelog.Version_1_61;
import de.welnenor.android.calendar.changelog.Version_1_62;
import de.welnenor.android.calendar.changelog.Version_1_63;
import de.welnenor.android.calendar.changelog.Version_1_64;
import de.welnenor.android.calendar.changelog.Version_1_65;
import de.welnenor.android.calendar.changelog.Version_1_66;
import de.welnenor.android.calendar.changelog.Version_1_67;
import de.welnenor.android.calendar.changelog.Version_1_68;
import de.welnenor.android.calendar.changelog.Version_1_69;
import de.welnenor.android.calendar.changelog.Version_1_70;
import de.welnenor.android.calendar.changelog.Version_1_71;
import de.welnenor.android.calendar.core.AppConfiguration;
import de.welnenor.android.calendar.core.WidgetInstanceSettingsFactory;
import de.welnenor.android.calendar.core.changelog.Version;
import de.welnenor.android.calendar.core.events.Event;
import de.welnenor.android.calendar.core.layout.LayoutFactory;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.ArrayList;
import java.util.List;

public class AppConfigurationImpl implements AppConfiguration {
    private Class widgetSettingsClass = SettingsActivity.class;
    private Class widgetProviderClass = CalendarWidgetProvider.class;
    /**
     * One factory per configuration object, so every caller of getLayoutFactory shares it.
     */
    private LayoutFactory layoutFactory = new LayoutFactoryImpl();
    private WidgetInstanceSettingsFactory widgetInstanceSettingsFactory = new WidgetInstanceSettingsFactoryImpl();

    @Override
    public Class getWidgetSettingsClass() {
        return widgetSettingsClass;
    }

    @Override
    public Class getWidgetProviderClass() {
        return widgetProviderClass;
    }

    @Override
    public LayoutFactory getLayoutFactory() {
        return layoutFactory;
    }

    @Override
    public String getBackupFolderName() {
        // A fixed name that depends neither on the context nor on any widget id, so all backups
        // use the same folder.
        return "YourCalendarWidget";
    }

    @Override
    public List<Event> getPreviewEvents(Context context, int appWidgetId) {
        // Delegates entirely to the core utility and passes the widget id through unchanged.
        return Utility.loadPreviewEvents(context, appWidgetId);
    }

    @Override
    public boolean isAgendaDayWidget() {
        // Always false for this configuration.
        return false;
    }

    @Override
    public WidgetInstanceSettingsFactory getWidgetInstanceSettingsFactory() {
        return widgetInstanceSettingsFactory;
    }

    @Override
    public int getAppLogoResource() {
        return de.welnenor.android.calendar.core.R.drawable.ic_launcher_web;
    }

    @Override
    public List<Version> getChangelog() {
        // A new list is built on every call, newest release first (1.71 down to 1.59), with a new
        // Version object per entry. A new release class belongs at the top to keep that order.
        List<Version> versions = new ArrayList<>();
        versions.add(new Version_1_71());
        versions.add(new Version_1_70());
        versions.add(new Version_1_69());
        versions.add(new Version_1_68());
        versions.add(new Version_1_67());
        versions.add(new Version_1_66());
        versions.add(new Version_1_65());
        versions.add(new Version_1_64());
        versions.add(new Version_1_63());
        versions.add(new Version_1_62());
        versions.add(new Version_1_61());
        versions.add(new Version_1_60());
        versions.add(new Version_1_59());
        return versions;
    }
}
