/*
 * Follows the changelog through a simulated home screen. A freshly placed widget's first row
 * announces a new version; the test pulls that row's click PendingIntent out of the RemoteViews by
 * reflection, sends it and builds the activity it started. The dialog text must list the newest
 * version first and each version's entries in order. Confirming the dialog marks the changelog as
 * seen, and the widget update that follows removes the announcement row. Opening it again from the
 * overview activity's menu shows a new dialog with the same text.
 */
package de.welnenor.android.calendar.core.changelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.StringReader;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.core.activities.WidgetInstancesOverviewActivity;
import de.welnenor.android.calendar.core.utility.Utility;
import de.welnenor.android.calendar.stubs.device.EventsFile;
import de.welnenor.android.calendar.testing.HomeScreen;

/**
 * The changelog: the widget's row that announces it, the dialog that the row opens through the
 * provider and the launcher, and the row gone once the changelog has been seen.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangelogTest {

    /**
     * Fails unless the latest dialog is still showing, then returns its message text.
     */
    private static String shownChangelog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void widgetRowOpensTheVersionsNewestFirstAndGoesAwayOnceSeen() throws Exception {
        Application app = HomeScreen.setUpDevice();
        EventsFile.load(app.getContentResolver(), new StringReader("Dentist, today+1 16:00, today+1 16:45, false, Home, #3366CC, Main street 5"));
        int appWidgetId = HomeScreen.placeWidget();
        // The announcement is expected as row 0, above the dentist event.
        RemoteViews row = HomeScreen.listRows(appWidgetId).get(0);
        assertTrue(HomeScreen.rowTexts(appWidgetId).get(0).startsWith(app.getString(R.string.general_new_version)));

        // a tap on the row sends its pending intent to the provider
        PendingIntent tap = null;
        // Reads private RemoteViews internals: the click action on R.id.click_layer keeps its
        // PendingIntent inside a response object. These names belong to the platform
        // implementation that Robolectric runs, not to this app.
        for (Object action : (List<?>) ReflectionHelpers.getField(row, "mActions")) {
            if (action.getClass().getSimpleName().equals("SetOnClickResponse") && (int) ReflectionHelpers.getField(action, "mViewId") == R.id.click_layer) {
                tap = ReflectionHelpers.getField(ReflectionHelpers.getField(action, "mResponse"), "mPendingIntent");
            }
        }
        // If no matching action was found, tap is still null and this throws a
        // NullPointerException.
        tap.send();
        HomeScreen.idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetInstancesOverviewActivity.class.getName(), started.getComponent().getClassName());
        // Builds the activity from the intent the tap started, so it receives what the provider
        // put into that intent.
        Robolectric.buildActivity(WidgetInstancesOverviewActivity.class, started).setup();
        HomeScreen.idle();

        String text = shownChangelog();
        Calendar august = Calendar.getInstance();
        august.set(2026, Calendar.AUGUST, 1);
        // The heading carries the release date in the app's own changelog date format, so the
        // expectation does not depend on the locale.
        int newest = text.indexOf("Version 1.71 (" + Utility.getDateFormatForChangelog(app).format(august.getTime()) + ")");
        int entry = text.indexOf(app.getString(R.string.changelog_new) + ": " + app.getString(R.string.changelog_1_71_1));
        int maintenance = text.indexOf(app.getString(R.string.changelog_1_71_0));
        // Order required: the newest heading, then its NEW entry with its label, then its
        // maintenance entry, all before the previous version's heading.
        assertTrue(newest >= 0 && newest < entry && entry < maintenance && maintenance < text.indexOf("Version 1.70 ("));
        List<Version> versions = de.welnenor.android.calendar.core.AppConfigurationProvider.get().getChangelog();
        // Each pair of neighbouring versions in the configured list must appear in that order in
        // the dialog.
        for (int i = 1; i < versions.size(); i++) {
            assertTrue(text.indexOf(versions.get(i - 1).getVersion(app)) < text.indexOf(versions.get(i).getVersion(app)));
        }

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // closing it updates the widgets from a background task: wait for that task, then for its broadcast
        CountDownLatch background = new CountDownLatch(1);
        // The serial executor runs queued tasks one after another, so the latch opens only after
        // the tasks queued before it have finished.
        AsyncTask.SERIAL_EXECUTOR.execute(background::countDown);
        // The 30-second bound turns a stuck task into a failure instead of a hang.
        assertTrue(background.await(30, TimeUnit.SECONDS));
        HomeScreen.idle();
        assertTrue(new Changelog(app).hasChangelogBeenSeen());
        assertFalse(HomeScreen.rowTexts(appWidgetId).get(0).startsWith(app.getString(R.string.general_new_version)));

        // opened a second time from the launcher's action bar: shown again, the same
        WidgetInstancesOverviewActivity launcher = Robolectric.buildActivity(WidgetInstancesOverviewActivity.class).setup().get();
        // The dialog that is current once the launcher has started; the menu click must create a
        // different one.
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(launcher).clickMenuItem(R.id.changelog);
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertEquals(text, shownChangelog());
    }
}
