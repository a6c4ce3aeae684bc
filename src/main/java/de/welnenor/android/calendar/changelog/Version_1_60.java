/*
 * Supplies one version's changelog data: a label with a context-formatted date and an ordered map
 * from string resource ids to feature types. A fresh map is built on every call.
 */
package de.welnenor.android.calendar.changelog;

import android.content.Context;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.changelog.Version;
import de.welnenor.android.calendar.core.changelog.VersionBase;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.LinkedHashMap;
import java.util.Map;

public class Version_1_60 extends VersionBase {

    @Override
    public String getVersion(final Context context) {
        return String.format("Version 1.60 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(1, 1, 2023)));
    }

    @Override
    public Map<Integer, Version.FeatureType> getTranslations() {
        Map<Integer, Version.FeatureType> translations = new LinkedHashMap<>();
        translations.put(R.string.changelog_1_60_0, Version.FeatureType.NEW);
        // The type is chosen per entry, not per version. Here a NEW entry and a BUGFIX entry
        // appear together, and callers see them in this order.
        translations.put(R.string.changelog_1_60_1, Version.FeatureType.BUGFIX);

        return translations;
    }
}
