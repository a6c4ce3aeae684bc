/*
 * Provides one version's changelog label and entries. The label embeds a date formatted through
 * the context's changelog format. The entries are an ordered map from string resource ids to
 * feature types, rebuilt on each call.
 */
package de.welnenor.android.calendar.changelog;

import android.content.Context;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.changelog.Version;
import de.welnenor.android.calendar.core.changelog.VersionBase;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.LinkedHashMap;
import java.util.Map;

public class Version_1_71 extends VersionBase {

    @Override
    public String getVersion(final Context context) {
        return String.format("Version 1.71 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(1, 7, 2026)));
    }

    @Override
    public Map<Integer, Version.FeatureType> getTranslations() {
        Map<Integer, Version.FeatureType> translations = new LinkedHashMap<>();
        // changelog_1_71_1 is inserted before changelog_1_71_0, so the NEW entry leads. The two
        // MAINTENANCE entries follow, including the shared general-libs id, and the shared bugfix
        // id comes last.
        translations.put(R.string.changelog_1_71_1, Version.FeatureType.NEW);
        translations.put(R.string.changelog_1_71_0, Version.FeatureType.MAINTENANCE);
        translations.put(R.string.changelog__general_libs, Version.FeatureType.MAINTENANCE);
        translations.put(R.string.changelog_bugfixes, Version.FeatureType.BUGFIX);

        return translations;
    }
}
