/*
 * Tests when PromotionPopupManager starts PromotionPopupActivity by writing the first-open and
 * last-popup timestamps into the general settings and then asking the singleton. The manager keeps
 * the due time it computed, so each change of a stored timestamp is followed by newProcess, which
 * clears the static instance so the next call rereads the settings. A shown popup stores the
 * current time as the last popup date. A pro purchase stops the popup even when the dates make it
 * due.
 */
package de.welnenor.android.calendar.core.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import de.welnenor.android.calendar.core.promotion.PromotionPopupActivity;
import de.welnenor.android.calendar.core.purchase.InAppProduct;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.core.utility.Utility;

@RunWith(RobolectricTestRunner.class)
public class PromotionPopupManagerTest {
    /**
     * Passed through to showPromotionPopup; no widget is placed for this id.
     */
    private static final int WIDGET = 7;

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears any singleton an earlier test left behind, since a static field outlives a single
        // test.
        newProcess();
    }

    @Test
    public void thePopupIsDueAfterTheTestPhaseAndAgainAfterTheExtension() {
        assertFalse("no first-open date: nothing to compare", show());

        // The first-open date lies one day beyond the test phase, so the phase has ended and the
        // popup is due.
        save(Settings.GeneralFirstOpenDate, daysAgo(Constants.TEST_PHASE_IN_DAYS + 1));
        newProcess();
        long before = System.currentTimeMillis();
        assertTrue(show());
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(PromotionPopupActivity.class.getName(), popup.getComponent().getClassName());
        // The date is written during show, so it can be no earlier than the time taken just before
        // the call.
        assertTrue(Long.parseLong(load(Settings.GeneralLastPromotionPopupDate)) >= before);
        assertFalse("not again right after", show());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Counted from the last popup, one day short of the extension, so the popup is not due
        // yet; the save further down puts it one day past.
        save(Settings.GeneralLastPromotionPopupDate, daysAgo(Constants.TEST_PHASE_EXTENSION_TIME_FOR_POPUP_IN_DAYS - 1));
        newProcess();
        assertFalse("the extension is still running", show());
        save(Settings.GeneralLastPromotionPopupDate, daysAgo(Constants.TEST_PHASE_EXTENSION_TIME_FOR_POPUP_IN_DAYS + 1));
        newProcess();
        assertTrue(show());

        // Makes the popup due by date again, so the false result below comes from the pro state
        // alone.
        save(Settings.GeneralLastPromotionPopupDate, daysAgo(Constants.TEST_PHASE_EXTENSION_TIME_FOR_POPUP_IN_DAYS + 1));
        newProcess();
        Utility.enableProVersion(app, InAppProduct.CalendarWidgetPro);
        // Drops the intents started earlier so the null check below sees only what this call
        // started.
        shadowOf(app).clearNextStartedActivities();
        assertFalse("never for a pro user", show());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private boolean show() {
        return PromotionPopupManager.getInstance().showPromotionPopup(app, WIDGET);
    }

    /** A new app process: the manager forgets the due time it computed. */
    private static void newProcess() {
        // The private static field is looked up by its name "instance", so renaming it makes this
        // helper fail at run time rather than at compile time.
        ReflectionHelpers.setStaticField(PromotionPopupManager.class, "instance", null);
    }

    private static long daysAgo(int days) {
        return System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
    }

    private void save(Settings setting, long millis) {
        // Timestamps are stored as decimal strings of epoch milliseconds.
        SettingsManager.getInstance().save(app, Constants.GENERAL_SETTINGS, new SettingsManager.SimpleSetting(setting, String.valueOf(millis)));
    }

    private String load(Settings setting) {
        // Returns "0" when the setting was never written.
        return SettingsManager.getInstance().loadSetting(app, Constants.GENERAL_SETTINGS, setting, "0");
    }
}
