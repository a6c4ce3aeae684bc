/*
 * Represents one changelog release. getVersion builds a label from the version number and a date,
 * formatting the date with the format that Utility returns for the given context. getTranslations
 * returns an ordered map from string resource ids to the feature type each entry reports.
 */
package de.welnenor.android.calendar.changelog;

import android.content.Context;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.changelog.Version;
import de.welnenor.android.calendar.core.changelog.VersionBase;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.LinkedHashMap;
import java.util.Map;

public class Version_1_56 extends VersionBase {

    @Override
    public String getVersion(final Context context) {
        return String.format("Version 1.56 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(14, 1, 2022)));
    }

    @Override
    public Map<Integer, Version.FeatureType> getTranslations() {
        // Each call builds a new LinkedHashMap, which iterates in insertion order, so the order of
        // the puts below is the order the entries come back.
        Map<Integer, Version.FeatureType> translations = new LinkedHashMap<>();
        translations.put(R.string.changelog_1_56_0, Version.FeatureType.NEW);
        translations.put(R.string.changelog_1_56_1, Version.FeatureType.NEW);
        translations.put(R.string.changelog_1_56_2, Version.FeatureType.NEW);

        return translations;
    }
}
