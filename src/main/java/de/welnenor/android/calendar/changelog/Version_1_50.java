/*
 * Changelog entry for release 1.50: one new feature, one change and the shared bugfix note.
 */
package de.welnenor.android.calendar.changelog;

import android.content.Context;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.changelog.VersionBase;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

public class Version_1_50 extends VersionBase {
    @Override
    public String getVersion(Context context) {
        // The day, the month constant and the year go to getDate, and the changelog date format
        // renders the result.
        return String.format("Version 1.50 (%s)", Utility.getDateFormatForChangelog(context).format(
                getDate(20, Calendar.JANUARY, 2021)));
    }

    @Override
    public Map<Integer, FeatureType> getTranslations() {
        Map<Integer, FeatureType> translations = new LinkedHashMap<>();
        // Note 1 is inserted before note 0, so the NEW entry is listed ahead of the CHANGE one.
        translations.put(R.string.changelog_1_50_1, FeatureType.NEW);
        translations.put(R.string.changelog_1_50_0, FeatureType.CHANGE);
        translations.put(R.string.changelog_bugfixes, FeatureType.BUGFIX); //bugfixes
        return translations;
    }
}
