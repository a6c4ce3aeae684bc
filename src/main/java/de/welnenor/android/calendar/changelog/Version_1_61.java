/*
 * Represents one changelog release. It returns a label combining the version number with a date
 * formatted for the context, and a map whose insertion order fixes the order of the string
 * resource ids and their feature types.
 */
package de.welnenor.android.calendar.changelog;

import android.content.Context;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.changelog.Version;
import de.welnenor.android.calendar.core.changelog.VersionBase;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.LinkedHashMap;
import java.util.Map;

public class Version_1_61 extends VersionBase {

    @Override
    public String getVersion(final Context context) {
        return String.format("Version 1.61 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(1, 3, 2023)));
    }

    @Override
    public Map<Integer, Version.FeatureType> getTranslations() {
        Map<Integer, Version.FeatureType> translations = new LinkedHashMap<>();
        // This version has no NEW entry, only two MAINTENANCE ids followed by the shared bugfix
        // id. The same changelog_themes_update id is tagged CHANGE in 1.68, because each version
        // sets the type in its own map.
        translations.put(R.string.changelog_1_61_0, Version.FeatureType.MAINTENANCE);
        translations.put(R.string.changelog_themes_update, Version.FeatureType.MAINTENANCE);
        translations.put(R.string.changelog_bugfixes, Version.FeatureType.BUGFIX);

        return translations;
    }
}
