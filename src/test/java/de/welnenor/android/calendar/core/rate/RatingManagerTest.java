/*
 * Drives the rating prompt through SettingsActivity. The rate status and the last-opened time are
 * kept in the settings under id 0. A test backdates the last-opened time by four hours, opens the
 * settings screen for a placed widget, and inspects the dialog that ShadowDialog captured. A
 * button click stores the answer, and that stored status decides whether a later visit prompts
 * again.
 */
package de.welnenor.android.calendar.core.rate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.SettingsActivity;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.testing.HomeScreen;

/**
 * The rating prompt that a widget's settings screen brings up once its wait is over, and the answer
 * kept so that it does not come back.
 */
@RunWith(RobolectricTestRunner.class)
public class RatingManagerTest {

    /**
     * Opens the settings screen as the home screen does, with the widget id extra, then drains the
     * main looper so that any prompt it raises is already showing.
     */
    private static void openSettings(Application app, int appWidgetId) {
        Intent intent = new Intent(app, SettingsActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        HomeScreen.idle();
    }

    private static String status(Application app) {
        // Returns an empty string when nothing is stored; the tests compare the value against
        // AppRateStatus names.
        return SettingsManager.getInstance().loadSetting(app, 0, Settings.RateAppStatus, "");
    }

    @Test
    public void promptsOnceTheWaitIsOverAndKeepsTheAnswer() {
        Application app = HomeScreen.setUpDevice();
        // Placing the widget opens its settings once, and that first visit only records
        // Initialized.
        int appWidgetId = HomeScreen.placeWidget();
        assertNull("no prompt at the first visit", ShadowDialog.getLatestDialog());
        assertEquals(AppRateStatus.Initialized.toString(), status(app));

        // four hours later
        long fourHoursAgo = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(4);
        // Four hours back is past the wait, so the next visit prompts.
        SettingsManager.getInstance().save(app, 0, new SettingsManager.SimpleSetting(Settings.RateAppLastOpenedDate, String.valueOf(fourHoursAgo)));
        openSettings(app, appWidgetId);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(app.getString(R.string.rate_description), ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());

        // The negative button stores RemindMeLater and resets the last-opened time to now, later
        // than the backdated value.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        HomeScreen.idle();
        assertEquals(AppRateStatus.RemindMeLater.toString(), status(app));
        assertTrue(Long.parseLong(SettingsManager.getInstance().loadSetting(app, 0, Settings.RateAppLastOpenedDate, "-1")) > fourHoursAgo);

        openSettings(app, appWidgetId);
        // The newest dialog is still the earlier one, so no new prompt was built after the reset
        // wait.
        assertSame("the answer is kept: no new prompt", prompt, ShadowDialog.getLatestDialog());
        assertEquals(AppRateStatus.RemindMeLater.toString(), status(app));
    }

    @Test
    public void rateOnADeviceWithoutAStoreKeepsTheScreenOpen() {
        Application app = HomeScreen.setUpDevice();
        int appWidgetId = HomeScreen.placeWidget();
        // no app on this device opens the store's page
        shadowOf(app).checkActivities(true);
        SettingsManager.getInstance().save(app, 0, new SettingsManager.SimpleSetting(Settings.RateAppLastOpenedDate,
                String.valueOf(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(4))));
        openSettings(app, appWidgetId);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button tries to open the store page; even though the start fails, the
        // answer Rate is still stored.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HomeScreen.idle();
        assertEquals(AppRateStatus.Rate.toString(), status(app));
    }
}
