/*
 * Checks the Version base through Version_1_71. getDate builds a Date from day, month and year.
 * The title joins the version number with the release date in the app's changelog date format.
 * getTranslations maps each entry's string resource to its feature type in order.
 */
package de.welnenor.android.calendar.core.changelog;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

import de.welnenor.android.calendar.changelog.Version_1_71;
import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.utility.Utility;

@RunWith(RobolectricTestRunner.class)
public class VersionBaseTest {

    @Test
    public void versionIsTitledWithItsReleaseDateAndListsItsEntriesInOrder() {
        Calendar given = Calendar.getInstance();
        // The month is the zero-based Calendar constant, as the comparison with Calendar.FEBRUARY
        // below shows.
        given.setTime(new Version_1_71().getDate(15, Calendar.FEBRUARY, 2024));
        assertEquals(Arrays.asList(15, Calendar.FEBRUARY, 2024),
                Arrays.asList(given.get(Calendar.DAY_OF_MONTH), given.get(Calendar.MONTH), given.get(Calendar.YEAR)));

        Context context = RuntimeEnvironment.getApplication();
        Calendar august = Calendar.getInstance();
        august.set(2026, Calendar.AUGUST, 1);
        Version version = new Version_1_71();
        assertEquals("Version 1.71 (" + Utility.getDateFormatForChangelog(context).format(august.getTime()) + ")", version.getVersion(context));
        Map<Integer, Version.FeatureType> entries = version.getTranslations();
        // Comparing the key set as a list also checks order, so the map must keep insertion order,
        // as a LinkedHashMap does; a HashMap could reorder the entries.
        assertEquals(Arrays.asList(R.string.changelog_1_71_1, R.string.changelog_1_71_0, R.string.changelog__general_libs, R.string.changelog_bugfixes),
                new ArrayList<>(entries.keySet()));
        assertEquals(Arrays.asList(Version.FeatureType.NEW, Version.FeatureType.MAINTENANCE, Version.FeatureType.MAINTENANCE, Version.FeatureType.BUGFIX),
                new ArrayList<>(entries.values()));
    }
}
