/*
 * Provides one version's changelog data. The label wraps a context-formatted date in "Version 1.68
 * (...)", and an ordered map pairs each string resource id with its feature type.
 */
package de.welnenor.android.calendar.changelog;

import android.content.Context;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.changelog.Version;
import de.welnenor.android.calendar.core.changelog.VersionBase;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.LinkedHashMap;
import java.util.Map;

public class Version_1_68 extends VersionBase {

    @Override
    public String getVersion(final Context context) {
        return String.format("Version 1.68 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(1, 8, 2025)));
    }

    @Override
    public Map<Integer, Version.FeatureType> getTranslations() {
        Map<Integer, Version.FeatureType> translations = new LinkedHashMap<>();
        translations.put(R.string.changelog_1_68_0, Version.FeatureType.NEW);
        translations.put(R.string.changelog_1_68_1, Version.FeatureType.NEW);
        // changelog_themes_update is tagged CHANGE here but MAINTENANCE in 1.61. A resource id
        // carries no fixed type; each version's map decides it. This entry sits between the two
        // NEW entries and the bugfix id.
        translations.put(R.string.changelog_themes_update, Version.FeatureType.CHANGE);
        translations.put(R.string.changelog_bugfixes, Version.FeatureType.BUGFIX);

        return translations;
    }
}
