/*
 * Changelog entry for release 1.49 that holds only two new-feature notes.
 */
package de.welnenor.android.calendar.changelog;

import android.content.Context;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.changelog.VersionBase;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

public class Version_1_49 extends VersionBase {
    @Override
    public String getVersion(Context context) {
        // The same heading pattern as the other versions, with the formatted date inside the
        // parentheses.
        return String.format("Version 1.49 (%s)", Utility.getDateFormatForChangelog(context).format(
                getDate(20, Calendar.DECEMBER, 2020)));
    }

    @Override
    public Map<Integer, FeatureType> getTranslations() {
        // No bugfix entry is added, so the map has exactly two entries, both tagged NEW.
        Map<Integer, FeatureType> translations = new LinkedHashMap<>();
        translations.put(R.string.changelog_1_49_0, FeatureType.NEW);
        translations.put(R.string.changelog_1_49_1, FeatureType.NEW);
        return translations;
    }
}
