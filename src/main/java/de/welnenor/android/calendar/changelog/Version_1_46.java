/*
 * Changelog entry for release 1.46: a dated heading, five new-feature notes and the shared bugfix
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

public class Version_1_46 extends VersionBase {
    @Override
    public String getVersion(Context context) {
        // Calendar month constants are zero-based, so the month is passed as the constant while
        // the day and year are plain numbers.
        return String.format("Version 1.46 (%s)", Utility.getDateFormatForChangelog(context).format(
                getDate(10, Calendar.SEPTEMBER, 2020)));
    }

    @Override
    public Map<Integer, FeatureType> getTranslations() {
        // Keys are string resource ids, and the insertion order here is the iteration order.
        // changelog_bugfixes is the same id that other versions use.
        Map<Integer, FeatureType> translations = new LinkedHashMap<>();
        translations.put(R.string.changelog_1_46_0, FeatureType.NEW);
        translations.put(R.string.changelog_1_46_1, FeatureType.NEW);
        translations.put(R.string.changelog_1_46_2, FeatureType.NEW);
        translations.put(R.string.changelog_1_46_3, FeatureType.NEW);
        translations.put(R.string.changelog_1_46_4, FeatureType.NEW);
        translations.put(R.string.changelog_bugfixes, FeatureType.BUGFIX); //bugfixes
        return translations;
    }
}
