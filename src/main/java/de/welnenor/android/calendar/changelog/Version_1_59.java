/*
 * Provides the changelog label and entries for one version. The label embeds a date formatted with
 * the context's changelog format. The entries map resource ids to feature types, in insertion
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

public class Version_1_59 extends VersionBase {

    @Override
    public String getVersion(final Context context) {
        return String.format("Version 1.59 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(14, 0, 2023)));
    }

    @Override
    public Map<Integer, Version.FeatureType> getTranslations() {
        Map<Integer, Version.FeatureType> translations = new LinkedHashMap<>();
        // Both entries are NEW. Putting an id that is already present would replace its type but
        // keep the id at its first position, because re-inserting a key does not change
        // LinkedHashMap order.
        translations.put(R.string.changelog_1_59_0, Version.FeatureType.NEW);
        translations.put(R.string.changelog_1_59_1, Version.FeatureType.NEW);

        return translations;
    }
}
