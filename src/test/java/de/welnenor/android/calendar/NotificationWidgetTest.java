/*
 * Tests the widget shown as an ongoing notification. That widget uses
 * Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION both as the id its settings are saved under and
 * as its notification id with no tag, which is how notificationWidget finds it. It is switched on
 * and off with the switch on WidgetInstancesOverviewActivity, and its settings change through
 * setNotificationWidgetSetting. Calendar changes, purchases and screen-off or user-present
 * broadcasts are each followed by idling the main looper, and then the posted notification is read
 * back; texts renders its expanded view to list what it shows.
 */
package de.welnenor.android.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.concurrent.TimeUnit;

import de.welnenor.android.calendar.core.activities.WidgetInstancesOverviewActivity;
import de.welnenor.android.calendar.core.purchase.InAppProduct;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.core.utility.Utility;
import de.welnenor.android.calendar.stubs.device.DeviceData;
import de.welnenor.android.calendar.testing.HomeScreen;

/**
 * The widget shown as a persistent notification: switched on in the launcher screen, it holds the
 * agenda's rows, follows the widgets' updates and its settings, and goes when switched off.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationWidgetTest {
    private static final int NOTIFICATION_WIDGET = Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION;
    private Application app;
    private NotificationManager notificationManager;

    @Before
    public void setUp() {
        // the launcher's previews are built by AsyncTasks: run them as they are started
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The device is set up after the executor override, so AsyncTasks started while setting it
        // up already run at once.
        app = HomeScreen.setUpDevice();
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void switchedOnInTheLauncherItShowsTheAgendaFollowsTheWidgetsAndGoesWhenSwitchedOff() {
        long calendarId = DeviceData.insertCalendar(app.getContentResolver(), "Work", 0xFF3F51B5);
        long now = System.currentTimeMillis();
        DeviceData.insertEvent(app.getContentResolver(), calendarId, "Soon", now + TimeUnit.MINUTES.toMillis(10), now + TimeUnit.MINUTES.toMillis(40), null);
        long tomorrow = LocalDate.now().plusDays(1).atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        DeviceData.insertEvent(app.getContentResolver(), calendarId, "Tomorrow", tomorrow, tomorrow + TimeUnit.HOURS.toMillis(1), null);
        // A regular widget is placed first; its id is not kept, because the notification is found
        // by its own id.
        HomeScreen.placeWidget();

        // A fresh launcher: its switch is off and no notification widget is posted yet.
        CompoundButton toggle = openLauncher().findViewById(R.id.show_notification_widget_switch);
        assertFalse(toggle.isChecked());
        assertNull(notificationWidget());
        toggle.performClick();
        // Advances the main looper's clock by 300 ms, so work posted with a delay after the click
        // runs before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Notification shown = notificationWidget();
        assertNotNull(shown);
        // FLAG_ONGOING_EVENT marks the notification as ongoing, so the user cannot swipe it away.
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(app.getString(R.string.notification_channel_notification_widget), notificationManager.getNotificationChannel(shown.getChannelId()).getName().toString());
        assertEquals(R.drawable.ic_calendar_icon, shown.getSmallIcon().getResId());
        List<String> texts = texts(shown);
        // The expanded view must hold both events, the one within the hour and the one tomorrow.
        assertTrue(texts.toString(), texts.contains("Soon") && texts.contains("Tomorrow"));

        // a change in the calendar updates it with the widgets
        DeviceData.insertEvent(app.getContentResolver(), calendarId, "Call", now + TimeUnit.MINUTES.toMillis(30), now + TimeUnit.MINUTES.toMillis(45), null);
        // Only idling follows the insert, so the provider change alone must reach the
        // notification.
        HomeScreen.idle();
        assertTrue(texts(notificationWidget()).contains("Call"));

        // The second click switches it off again, and the notification must go.
        toggle.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull(notificationWidget());
    }

    @Test
    public void priorityIsAProFeatureAndLockScreenOnlyAndTheTransparentIconFollowTheSettings() {
        HomeScreen.placeWidget();
        openLauncher().findViewById(R.id.show_notification_widget_switch).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        // a free user's notification keeps the low priority
        setNotificationWidgetSetting(Settings.WidgetNotificationPriority, "true");
        // The setting is saved as "true", yet without the purchase the priority stays low.
        assertEquals(Notification.PRIORITY_LOW, notificationWidget().priority);
        BillingClient.addPurchaseForTests(app, InAppProduct.CalendarWidgetProForNotificationWidget.getType(), InAppProduct.CalendarWidgetProForNotificationWidget.getSku());
        // With no setting changed in between, opening the launcher again after the purchase is
        // what the high priority follows.
        openLauncher();
        Notification shown = notificationWidget();
        assertEquals(Notification.PRIORITY_HIGH, shown.priority);
        // Both the notification's priority and its channel's importance are checked, since on
        // newer Android versions the channel decides how it is shown.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notificationManager.getNotificationChannel(shown.getChannelId()).getImportance());

        setNotificationWidgetSetting(Settings.WidgetNotificationTransparentIcon, "true");
        // The transparent icon replaces ic_calendar_icon as the small icon.
        assertEquals(R.drawable.ic_notification_transparent, notificationWidget().getSmallIcon().getResId());

        // only on the lock screen: gone while unlocked, shown when the screen goes off locked
        setNotificationWidgetSetting(Settings.WidgetNotificationOnlyOnLockscreen, "true");
        // While unlocked, the setting alone removes the notification.
        assertNull(notificationWidget());
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // The keyguard reports locked before the screen-off broadcast, so the app sees a locked
        // screen going off and posts it again.
        shadowOf(keyguard).setKeyguardLocked(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        HomeScreen.idle();
        assertNotNull(notificationWidget());
        shadowOf(keyguard).setKeyguardLocked(false);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // After user present it goes again once 100 ms of posted work has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(notificationWidget());
    }

    private WidgetInstancesOverviewActivity openLauncher() {
        // A new launcher instance is built on each call and left running; setup takes it through
        // resume before the idle.
        WidgetInstancesOverviewActivity launcher = Robolectric.buildActivity(WidgetInstancesOverviewActivity.class).setup().get();
        HomeScreen.idle();
        return launcher;
    }

    /** Saves the setting of the widget shown as notification as its settings screen does. */
    private void setNotificationWidgetSetting(Settings setting, String value) {
        // Saved under the notification widget's id, not under a placed widget's id.
        SettingsManager.getInstance().save(app, NOTIFICATION_WIDGET, new SettingsManager.SimpleSetting(setting, value));
        // Rereads that widget's settings so the update broadcast below uses the new value.
        SettingsManager.getInstance().reloadWidgetSettings(app, NOTIFICATION_WIDGET);
        Utility.broadcastUpdateWidget(app, NOTIFICATION_WIDGET);
        HomeScreen.idle();
    }

    private Notification notificationWidget() {
        for (StatusBarNotification posted : notificationManager.getActiveNotifications()) {
            // A notification with this id but with a tag is not the widget and is skipped.
            if (posted.getId() == NOTIFICATION_WIDGET && posted.getTag() == null) {
                return posted.getNotification();
            }
        }
        return null;
    }

    private List<String> texts(Notification notification) {
        // bigContentView is the expanded RemoteViews; applying it into a FrameLayout parent gives
        // real views whose visible texts are read.
        return HomeScreen.visibleTexts(notification.bigContentView.apply(app, new FrameLayout(app)));
    }
}
