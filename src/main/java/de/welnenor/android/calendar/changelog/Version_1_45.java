/*
 * Changelog entry for release 1.45: a heading with the formatted release date, plus note strings
 * tagged as new features, changes or the shared bugfix line.
 */
package de.welnenor.android.calendar.changelog;

import android.content.Context;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.changelog.VersionBase;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

public class Version_1_45 extends VersionBase {
    @Override
    public String getVersion(Context context) {
        // VersionBase.getDate takes the day, a Calendar month constant and the year. The result is
        // formatted with Utility's changelog date format and fills the single %s.
        return String.format("Version 1.45 (%s)", Utility.getDateFormatForChangelog(context).format(
                getDate(10, Calendar.AUGUST, 2020)));
    }

    @Override
    public Map<Integer, FeatureType> getTranslations() {
        // A LinkedHashMap keeps insertion order, so the notes iterate as put here (2, 1, 0, 3,
        // ...) rather than by numeric suffix. Putting an id a second time would only replace its
        // type and keep its first position.
        Map<Integer, FeatureType> translations = new LinkedHashMap<>();
        translations.put(R.string.changelog_1_45_2, FeatureType.NEW);
        translations.put(R.string.changelog_1_45_1, FeatureType.NEW);
        translations.put(R.string.changelog_1_45_0, FeatureType.NEW);
        translations.put(R.string.changelog_1_45_3, FeatureType.NEW);
        translations.put(R.string.changelog_1_45_4, FeatureType.NEW);
        translations.put(R.string.changelog_1_45_6, FeatureType.NEW);
        translations.put(R.string.changelog_1_45_7, FeatureType.CHANGE);
        translations.put(R.string.changelog_1_45_8, FeatureType.CHANGE);
        translations.put(R.string.changelog_1_45_5, FeatureType.CHANGE);
        translations.put(R.string.changelog_bugfixes, FeatureType.BUGFIX); //bugfixes
        return translations;
    }
}
