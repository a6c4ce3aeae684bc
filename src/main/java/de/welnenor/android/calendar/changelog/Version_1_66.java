/*
 * Supplies the changelog label and entries for one release. The label embeds a context-formatted
 * date, and each call returns a new ordered map pairing string resource ids with feature types.
 */
package de.welnenor.android.calendar.changelog;

import android.content.Context;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.changelog.Version;
import de.welnenor.android.calendar.core.changelog.VersionBase;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.LinkedHashMap;
import java.util.Map;

public class Version_1_66 extends VersionBase {

    @Override
    public String getVersion(final Context context) {
        return String.format("Version 1.66 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(1, 4, 2025)));
    }

    @Override
    public Map<Integer, Version.FeatureType> getTranslations() {
        Map<Integer, Version.FeatureType> translations = new LinkedHashMap<>();
        // The version-specific entry is tagged CHANGE rather than NEW. It is inserted before the
        // shared bugfix id, so it is iterated first.
        translations.put(R.string.changelog_1_66_0, Version.FeatureType.CHANGE);
        translations.put(R.string.changelog_bugfixes, Version.FeatureType.BUGFIX);

        return translations;
    }
}
