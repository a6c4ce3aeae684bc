/*
 * Provides one version's changelog label and entries. The label formats a date through Utility's
 * changelog date format for the context. The entries map resource ids to feature types, in put
 * order.
 */
package de.welnenor.android.calendar.changelog;

import android.content.Context;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.changelog.Version;
import de.welnenor.android.calendar.core.changelog.VersionBase;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.LinkedHashMap;
import java.util.Map;

public class Version_1_65 extends VersionBase {

    @Override
    public String getVersion(final Context context) {
        return String.format("Version 1.65 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(1, 2, 2025)));
    }

    @Override
    public Map<Integer, Version.FeatureType> getTranslations() {
        Map<Integer, Version.FeatureType> translations = new LinkedHashMap<>();
        // One NEW entry followed by the shared bugfix id. Putting BUGFIX last keeps it at the end
        // when the map is iterated.
        translations.put(R.string.changelog_1_65_0, Version.FeatureType.NEW);
        translations.put(R.string.changelog_bugfixes, Version.FeatureType.BUGFIX);

        return translations;
    }
}
