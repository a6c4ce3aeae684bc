/*
 * Describes one changelog release. It returns a label containing a date formatted for the context,
 * and a new LinkedHashMap that fixes the order of its string resource ids and their feature types.
 */
package de.welnenor.android.calendar.changelog;

import android.content.Context;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.changelog.Version;
import de.welnenor.android.calendar.core.changelog.VersionBase;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.LinkedHashMap;
import java.util.Map;

public class Version_1_70 extends VersionBase {

    @Override
    public String getVersion(final Context context) {
        return String.format("Version 1.70 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(1, 2, 2026)));
    }

    @Override
    public Map<Integer, Version.FeatureType> getTranslations() {
        Map<Integer, Version.FeatureType> translations = new LinkedHashMap<>();
        // Entries are grouped by type: one NEW, two CHANGE, then BUGFIX. Because the map keeps
        // insertion order, callers receive them in exactly this order.
        translations.put(R.string.changelog_1_70_0, Version.FeatureType.NEW);
        translations.put(R.string.changelog_1_70_1, Version.FeatureType.CHANGE);
        translations.put(R.string.changelog_1_70_2, Version.FeatureType.CHANGE);
        translations.put(R.string.changelog_bugfixes, Version.FeatureType.BUGFIX);

        return translations;
    }
}
