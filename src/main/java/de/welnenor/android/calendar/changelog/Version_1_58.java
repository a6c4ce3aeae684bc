/*
 * Describes one release for the changelog. It gives a label made of the version number and a
 * context-formatted date, plus an insertion-ordered map that tags each string resource id with a
 * feature type.
 */
package de.welnenor.android.calendar.changelog;

import android.content.Context;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.changelog.Version;
import de.welnenor.android.calendar.core.changelog.VersionBase;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.LinkedHashMap;
import java.util.Map;

public class Version_1_58 extends VersionBase {

    @Override
    public String getVersion(final Context context) {
        return String.format("Version 1.58 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(14, 10, 2022)));
    }

    @Override
    public Map<Integer, Version.FeatureType> getTranslations() {
        Map<Integer, Version.FeatureType> translations = new LinkedHashMap<>();
        // changelog_1_58_1 is inserted before changelog_1_58_0. In the ordered map, the NEW entry
        // therefore comes ahead of both MAINTENANCE entries despite its higher suffix.
        translations.put(R.string.changelog_1_58_1, Version.FeatureType.NEW);
        translations.put(R.string.changelog_1_58_0, Version.FeatureType.MAINTENANCE);
        translations.put(R.string.changelog__general_libs, Version.FeatureType.MAINTENANCE);

        return translations;
    }
}
