/*
 * Represents one version in the changelog. It gives a label with the version number and a date
 * formatted for the context, and an insertion-ordered map tagging string resource ids by feature
 * type.
 */
package de.welnenor.android.calendar.changelog;

import android.content.Context;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.changelog.Version;
import de.welnenor.android.calendar.core.changelog.VersionBase;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.LinkedHashMap;
import java.util.Map;

public class Version_1_67 extends VersionBase {

    @Override
    public String getVersion(final Context context) {
        return String.format("Version 1.67 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(1, 7, 2025)));
    }

    @Override
    public Map<Integer, Version.FeatureType> getTranslations() {
        Map<Integer, Version.FeatureType> translations = new LinkedHashMap<>();
        // A single MAINTENANCE entry precedes the shared bugfix id. Both come back in this order
        // from a map rebuilt on every call.
        translations.put(R.string.changelog_1_67_0, Version.FeatureType.MAINTENANCE);
        translations.put(R.string.changelog_bugfixes, Version.FeatureType.BUGFIX);

        return translations;
    }
}
