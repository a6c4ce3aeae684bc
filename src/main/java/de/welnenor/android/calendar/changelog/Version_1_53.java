/*
 * Changelog entry for release 1.53: new-feature notes, a shared theme-added note and a maintenance
 * note about general libraries.
 */
package de.welnenor.android.calendar.changelog;

import android.content.Context;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.changelog.VersionBase;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

public class Version_1_53 extends VersionBase {
    @Override
    public String getVersion(Context context) {
        // The formatted release date fills the single %s in the version label.
        return String.format("Version 1.53 (%s)", Utility.getDateFormatForChangelog(context).format(
                getDate(20, Calendar.APRIL, 2021)));
    }

    @Override
    public Map<Integer, FeatureType> getTranslations() {
        // Note 3 is inserted first, so it is listed first. The map ends with a MAINTENANCE entry
        // and has no bugfix line.
        Map<Integer, FeatureType> translations = new LinkedHashMap<>();
        translations.put(R.string.changelog_1_53_3, FeatureType.NEW);
        translations.put(R.string.changelog_1_53_1, FeatureType.NEW);
        translations.put(R.string.changelog_1_53_2, FeatureType.NEW);
        translations.put(R.string.changelog_theme_added, FeatureType.NEW);
        translations.put(R.string.changelog__general_libs, FeatureType.MAINTENANCE);
        return translations;
    }
}
