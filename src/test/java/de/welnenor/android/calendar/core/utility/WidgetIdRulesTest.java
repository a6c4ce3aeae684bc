/*
 * Checks how widget ids are sorted by kind, both through Utility and through the provider's tap
 * handling. Two widgets are placed as a launcher would place them. Then the id lists,
 * isPreviewWidget, and a simulated tap on a day header are checked for placed, notification and
 * preview ids. The tap goes straight to CalendarWidgetProvider as a broadcast, and the activity it
 * starts, if any, shows whether that id reacts.
 */
package de.welnenor.android.calendar.core.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.provider.CalendarContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import de.welnenor.android.calendar.CalendarWidgetProvider;
import de.welnenor.android.calendar.testing.HomeScreen;

/**
 * Widget ids: placed widgets have the ids the widget manager gives, the widget shown as notification
 * has its own id, and previews use ids at or below PREVIEW_WIDGET_ID_RANGE; only previews stay inert.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetIdRulesTest {
    @Test
    public void previewIdsAreApartFromPlacedWidgetsAndTheNotificationWidget() {
        Application app = HomeScreen.setUpDevice();
        int first = HomeScreen.placeWidget();
        int second = HomeScreen.placeWidget();

        // Sorted so that the comparison does not depend on the order the ids are returned in.
        int[] placed = Utility.getAllWidgetInstanceIds(app);
        Arrays.sort(placed);
        assertArrayEquals(new int[]{first, second}, placed);
        // With the flag, the notification widget's id is appended after the placed ones.
        int[] withNotification = Utility.getAllWidgetInstanceIds(app, true);
        assertEquals(3, withNotification.length);
        assertEquals(Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION, withNotification[2]);

        // the settings' preview, the themes' previews (ids from PREVIEW_WIDGET_ID_LIMITED_DETAILS down)
        for (int preview : new int[]{Constants.PREVIEW_WIDGET_ID, Constants.PREVIEW_WIDGET_ID_LIMITED_DETAILS, Constants.PREVIEW_WIDGET_ID_LIMITED_DETAILS - 10}) {
            assertTrue(preview + " is a preview", Utility.isPreviewWidget(preview));
            assertNull(preview + " is inert", tap(app, preview));
        }
        for (int widget : new int[]{first, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION}) {
            assertFalse(widget + " is no preview", Utility.isPreviewWidget(widget));
            // A real widget starts a calendar view whose URI path begins with "time".
            assertEquals(widget + " opens the calendar", "time", tap(app, widget).getData().getPathSegments().get(0));
        }
        // The invalid id is not treated as a preview.
        assertFalse(Utility.isPreviewWidget(AppWidgetManager.INVALID_APPWIDGET_ID));
    }

    /** A tap on a list day header of the widget with this id, as the provider receives it. */
    private static Intent tap(Application app, int appWidgetId) {
        // Cleared so that an activity started earlier is not mistaken for this tap's.
        shadowOf(app).clearNextStartedActivities();
        Intent tap = new Intent(app, CalendarWidgetProvider.class)
                .setAction("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.ACTION_ENTRY_CLICKED")
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                .putExtra("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_START_IN_MILLIS", System.currentTimeMillis());
        // Sent as a clicked list entry arrives, then the looper is drained so that the provider
        // has handled it before the check.
        app.sendBroadcast(tap);
        HomeScreen.idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started != null) {
            // Any activity that does start must open the calendar provider's authority.
            assertEquals(CalendarContract.AUTHORITY, started.getData().getAuthority());
        }
        return started;
    }
}
