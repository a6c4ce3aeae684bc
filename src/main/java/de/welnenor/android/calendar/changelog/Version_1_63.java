/*
 * Supplies one release's changelog label, with a context-formatted date, and its entries as an
 * ordered map from string resource ids to feature types.
 */
package de.welnenor.android.calendar.changelog;

import android.content.Context;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.changelog.Version;
import de.welnenor.android.calendar.core.changelog.VersionBase;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.LinkedHashMap;
import java.util.Map;

public class Version_1_63 extends VersionBase {

    @Override
    public String getVersion(final Context context) {
        return String.format("Version 1.63 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(1, 6, 2024)));
    }

    @Override
    public Map<Integer, Version.FeatureType> getTranslations() {
        Map<Integer, Version.FeatureType> translations = new LinkedHashMap<>();
        // The map holds a single entry. The shared bugfix id, tagged BUGFIX, is the only change
        // listed for this version.
        translations.put(R.string.changelog_bugfixes, Version.FeatureType.BUGFIX);

        return translations;
    }
}
