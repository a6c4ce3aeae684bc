/*
 * Changelog entry for release 1.55: one new-feature note and the shared bugfix note.
 */
package de.welnenor.android.calendar.changelog;

import android.content.Context;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.changelog.VersionBase;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

public class Version_1_55 extends VersionBase {
    @Override
    public String getVersion(Context context) {
        // The version label gets the release date in parentheses, formatted by Utility.
        return String.format("Version 1.55 (%s)", Utility.getDateFormatForChangelog(context).format(
                getDate(20, Calendar.DECEMBER, 2021)));
    }

    @Override
    public Map<Integer, FeatureType> getTranslations() {
        // Two entries in insertion order: the NEW note first, then the bugfix line.
        Map<Integer, FeatureType> translations = new LinkedHashMap<>();
        translations.put(R.string.changelog_1_53_0, FeatureType.NEW);
        translations.put(R.string.changelog_bugfixes, FeatureType.BUGFIX);
        return translations;
    }
}
