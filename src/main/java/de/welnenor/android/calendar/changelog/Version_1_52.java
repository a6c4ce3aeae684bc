/*
 * Changelog entry for release 1.52: four new-feature notes, one change note and the shared bugfix
 * note.
 */
package de.welnenor.android.calendar.changelog;

import android.content.Context;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.changelog.VersionBase;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

public class Version_1_52 extends VersionBase {
    @Override
    public String getVersion(Context context) {
        // getDate builds the release date from the day, the Calendar month constant and the year,
        // and Utility formats it for the heading.
        return String.format("Version 1.52 (%s)", Utility.getDateFormatForChangelog(context).format(
                getDate(20, Calendar.MARCH, 2021)));
    }

    @Override
    public Map<Integer, FeatureType> getTranslations() {
        // The NEW entries come first, then the CHANGE entry, then the bugfix line. Iteration
        // follows this insertion order.
        Map<Integer, FeatureType> translations = new LinkedHashMap<>();
        translations.put(R.string.changelog_1_52_0, FeatureType.NEW);
        translations.put(R.string.changelog_1_52_1, FeatureType.NEW);
        translations.put(R.string.changelog_1_52_2, FeatureType.NEW);
        translations.put(R.string.changelog_1_52_3, FeatureType.NEW);
        translations.put(R.string.changelog_1_52_4, FeatureType.CHANGE);
        translations.put(R.string.changelog_bugfixes, FeatureType.BUGFIX); //bugfixes
        return translations;
    }
}
