/*
 * Changelog entry for release 1.48: seven new-feature notes, a shared themes-update note tagged as
 * a change and the shared bugfix note.
 */
package de.welnenor.android.calendar.changelog;

import android.content.Context;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.changelog.VersionBase;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

public class Version_1_48 extends VersionBase {
    @Override
    public String getVersion(Context context) {
        // The release date is built from the day, a Calendar month constant and the year, then
        // formatted into the heading.
        return String.format("Version 1.48 (%s)", Utility.getDateFormatForChangelog(context).format(
                getDate(20, Calendar.NOVEMBER, 2020)));
    }

    @Override
    public Map<Integer, FeatureType> getTranslations() {
        // Note 6 is inserted third, so it is listed third. The themes-update and bugfix keys are
        // shared string ids, but each version builds its own map, so they don't clash.
        Map<Integer, FeatureType> translations = new LinkedHashMap<>();
        translations.put(R.string.changelog_1_48_0, FeatureType.NEW);
        translations.put(R.string.changelog_1_48_1, FeatureType.NEW);
        translations.put(R.string.changelog_1_48_6, FeatureType.NEW);
        translations.put(R.string.changelog_1_48_2, FeatureType.NEW);
        translations.put(R.string.changelog_1_48_3, FeatureType.NEW);
        translations.put(R.string.changelog_1_48_4, FeatureType.NEW);
        translations.put(R.string.changelog_1_48_5, FeatureType.NEW);
        translations.put(R.string.changelog_themes_update, FeatureType.CHANGE); //themes update
        translations.put(R.string.changelog_bugfixes, FeatureType.BUGFIX); //bugfixes
        return translations;
    }
}
