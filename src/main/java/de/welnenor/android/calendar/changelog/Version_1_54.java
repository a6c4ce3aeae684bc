/*
 * Changelog entry for release 1.54: two change notes, a shared new-themes note and the shared
 * bugfix note.
 */
package de.welnenor.android.calendar.changelog;

import android.content.Context;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.changelog.VersionBase;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

public class Version_1_54 extends VersionBase {
    @Override
    public String getVersion(Context context) {
        // The day, the month constant and the year give the release date, which is formatted into
        // the heading.
        return String.format("Version 1.54 (%s)", Utility.getDateFormatForChangelog(context).format(
                getDate(20, Calendar.OCTOBER, 2021)));
    }

    @Override
    public Map<Integer, FeatureType> getTranslations() {
        // The CHANGE entries are inserted before the NEW one, so they are listed first. Only the
        // first key is specific to this version.
        Map<Integer, FeatureType> translations = new LinkedHashMap<>();
        translations.put(R.string.changelog_1_54_0, FeatureType.CHANGE);
        translations.put(R.string.changelog_general_refinements, FeatureType.CHANGE);
        translations.put(R.string.changelog_new_themes, FeatureType.NEW);
        translations.put(R.string.changelog_bugfixes, FeatureType.BUGFIX);
        return translations;
    }
}
