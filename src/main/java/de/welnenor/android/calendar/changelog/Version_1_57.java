/*
 * Supplies the release label and the changelog entries for one version. getVersion formats a date
 * through the context's changelog date format. getTranslations pairs each string resource id with
 * a Version.FeatureType.
 */
package de.welnenor.android.calendar.changelog;

import android.content.Context;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.changelog.Version;
import de.welnenor.android.calendar.core.changelog.VersionBase;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.LinkedHashMap;
import java.util.Map;

public class Version_1_57 extends VersionBase {

    @Override
    public String getVersion(final Context context) {
        // The formatted date replaces the single %s, giving a label shaped like "Version 1.57
        // (formatted date)".
        return String.format("Version 1.57 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(14, 9, 2022)));
    }

    @Override
    public Map<Integer, Version.FeatureType> getTranslations() {
        Map<Integer, Version.FeatureType> translations = new LinkedHashMap<>();
        translations.put(R.string.changelog_1_57_0, Version.FeatureType.NEW);
        // Several version classes reuse the same changelog_bugfixes id. Each call builds its own
        // map, so an id only has to be unique within this one map.
        translations.put(R.string.changelog_bugfixes, Version.FeatureType.BUGFIX);

        return translations;
    }
}
