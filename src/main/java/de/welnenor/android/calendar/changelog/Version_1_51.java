/*
 * Changelog entry for release 1.51: three new-feature notes followed by the shared bugfix note.
 */
package de.welnenor.android.calendar.changelog;

import android.content.Context;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.changelog.VersionBase;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

public class Version_1_51 extends VersionBase {
    @Override
    public String getVersion(Context context) {
        // The heading is the fixed version label with the formatted release date in parentheses.
        return String.format("Version 1.51 (%s)", Utility.getDateFormatForChangelog(context).format(
                getDate(20, Calendar.FEBRUARY, 2021)));
    }

    @Override
    public Map<Integer, FeatureType> getTranslations() {
        // The notes are put in suffix order 0, 1, 2, and the LinkedHashMap keeps that order, with
        // the bugfix line last.
        Map<Integer, FeatureType> translations = new LinkedHashMap<>();
        translations.put(R.string.changelog_1_51_0, FeatureType.NEW);
        translations.put(R.string.changelog_1_51_1, FeatureType.NEW);
        translations.put(R.string.changelog_1_51_2, FeatureType.NEW);
        translations.put(R.string.changelog_bugfixes, FeatureType.BUGFIX); //bugfixes
        return translations;
    }
}
