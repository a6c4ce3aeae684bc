/*
 * Holds the app's configuration in a single static slot; get returns null until set has run, so
 * the core must not read it earlier.
 */
package de.welnenor.android.calendar.core;

/**
 * Holds the app's AppConfiguration for the core. The application sets it first thing in
 * onCreate; the core reads it through get.
 */
public final class AppConfigurationProvider {
    /**
     * volatile, so a value set on one thread is seen by get on any other.
     */
    private static volatile AppConfiguration appConfiguration;

    private AppConfigurationProvider() {
    }

    public static void set(AppConfiguration configuration) {
        appConfiguration = configuration;
    }

    public static AppConfiguration get() {
        return appConfiguration;
    }
}
