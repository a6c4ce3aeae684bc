/*
 * Describes one version for the changelog. It combines a version label containing a date formatted
 * for the given context with an insertion-ordered map that tags string resource ids by feature
 * type.
 */
package de.welnenor.android.calendar.changelog;

import android.content.Context;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.changelog.Version;
import de.welnenor.android.calendar.core.changelog.VersionBase;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.LinkedHashMap;
import java.util.Map;

public class Version_1_64 extends VersionBase {

    @Override
    public String getVersion(final Context context) {
        return String.format("Version 1.64 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(1, 8, 2024)));
    }

    @Override
    public Map<Integer, Version.FeatureType> getTranslations() {
        Map<Integer, Version.FeatureType> translations = new LinkedHashMap<>();
        translations.put(R.string.changelog_1_64_0, Version.FeatureType.MAINTENANCE);
        // changelog__general_libs is also used by 1.58 and 1.71, tagged MAINTENANCE each time.
        // Here it follows this version's own MAINTENANCE entry.
        translations.put(R.string.changelog__general_libs, Version.FeatureType.MAINTENANCE);

        return translations;
    }
}
