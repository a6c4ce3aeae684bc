/*
 * Changelog entry for release 1.47: a dated title, five notes tagged NEW and the shared bugfix
 * line.
 */
package de.welnenor.android.calendar.changelog;

import android.content.Context;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.changelog.VersionBase;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

public class Version_1_47 extends VersionBase {
    @Override
    public String getVersion(Context context) {
        // The format string has a single %s, which the formatted release date fills.
        return String.format("Version 1.47 (%s)", Utility.getDateFormatForChangelog(context).format(
                getDate(20, Calendar.OCTOBER, 2020)));
    }

    @Override
    public Map<Integer, FeatureType> getTranslations() {
        // Insertion order is kept, so a note added before the bugfix put stays ahead of that last
        // line.
        Map<Integer, FeatureType> translations = new LinkedHashMap<>();
        translations.put(R.string.changelog_1_47_0, FeatureType.NEW);
        translations.put(R.string.changelog_1_47_1, FeatureType.NEW);
        translations.put(R.string.changelog_1_47_2, FeatureType.NEW);
        translations.put(R.string.changelog_1_47_3, FeatureType.NEW);
        translations.put(R.string.changelog_1_47_4, FeatureType.NEW);
        translations.put(R.string.changelog_bugfixes, FeatureType.BUGFIX); //bugfixes
        return translations;
    }
}
