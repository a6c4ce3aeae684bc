/*
 * Supplies the label and entries for one changelog release. The date is formatted with the
 * context's changelog date format, and the entries form an insertion-ordered map from resource ids
 * to feature types.
 */
package de.welnenor.android.calendar.changelog;

import android.content.Context;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.changelog.Version;
import de.welnenor.android.calendar.core.changelog.VersionBase;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.LinkedHashMap;
import java.util.Map;

public class Version_1_69 extends VersionBase {

    @Override
    public String getVersion(final Context context) {
        return String.format("Version 1.69 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(1, 0, 2026)));
    }

    @Override
    public Map<Integer, Version.FeatureType> getTranslations() {
        Map<Integer, Version.FeatureType> translations = new LinkedHashMap<>();
        // The version-specific NEW entry comes first and the shared bugfix id last, matching the
        // pattern of the neighbouring versions.
        translations.put(R.string.changelog_1_69_0, Version.FeatureType.NEW);
        translations.put(R.string.changelog_bugfixes, Version.FeatureType.BUGFIX);

        return translations;
    }
}
