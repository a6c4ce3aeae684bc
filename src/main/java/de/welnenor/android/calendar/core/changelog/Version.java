/*
 * Models one changelog release as a title built with a Context, plus a map from string resource
 * ids to entry kinds. Because the map's iteration order is the display order, implementations need
 * an ordered map such as LinkedHashMap.
 */
package de.welnenor.android.calendar.core.changelog;

import android.content.Context;

import java.util.Map;

/**
 * One release of the app in the changelog. The app lists its versions through
 * AppConfiguration.getChangelog(), and Changelog shows each with its entries.
 */
public interface Version {

    /**
     * The kind of a changelog entry, which decides the label it is shown with.
     */
    enum FeatureType {
        NEW,
        CHANGE,
        BUGFIX,
        MAINTENANCE
    }

    /**
     * The title of this version, e.g. "Version 1.71 (date)".
     */
    String getVersion(Context context);

    /**
     * The entries of this version: string resource of the text and its kind, in the order they are
     * shown.
     */
    Map<Integer, FeatureType> getTranslations();
}
