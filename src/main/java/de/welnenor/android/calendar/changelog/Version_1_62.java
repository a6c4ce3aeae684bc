/*
 * Provides the label and change entries for one version. The label pairs the version number with a
 * date formatted through the context's changelog format. The entries map string resource ids to
 * feature types.
 */
package de.welnenor.android.calendar.changelog;

import android.content.Context;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.changelog.Version;
import de.welnenor.android.calendar.core.changelog.VersionBase;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.LinkedHashMap;
import java.util.Map;

public class Version_1_62 extends VersionBase {

    @Override
    public String getVersion(final Context context) {
        return String.format("Version 1.62 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(1, 10, 2023)));
    }

    @Override
    public Map<Integer, Version.FeatureType> getTranslations() {
        Map<Integer, Version.FeatureType> translations = new LinkedHashMap<>();
        // Six entries are grouped by type in insertion order: two NEW, then three CHANGE, then the
        // shared bugfix id. Reordering the puts reorders them in the returned map.
        translations.put(R.string.changelog_1_62_0, Version.FeatureType.NEW);
        translations.put(R.string.changelog_1_62_1, Version.FeatureType.NEW);
        translations.put(R.string.changelog_1_62_2, Version.FeatureType.CHANGE);
        translations.put(R.string.changelog_1_62_3, Version.FeatureType.CHANGE);
        translations.put(R.string.changelog_1_62_4, Version.FeatureType.CHANGE);
        translations.put(R.string.changelog_bugfixes, Version.FeatureType.BUGFIX);

        return translations;
    }
}
