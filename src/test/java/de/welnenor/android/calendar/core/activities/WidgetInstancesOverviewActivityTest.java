/*
 * Tests the app's launcher screen: which cards its list shows, what a card's button and switch do,
 * and what the drawer items and the floating button start. launch opens the activity through the
 * package's launch intent and idles. listedIds reads the adapter's previews as widget ids, with
 * null for the hint card. card scrolls the RecyclerView so a holder exists before its views are
 * used. Widgets placed after launch are shown once the controller is paused and resumed.
 */
package de.welnenor.android.calendar.core.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.SettingsActivity;
import de.welnenor.android.calendar.core.promotion.PromotionActivity;
import de.welnenor.android.calendar.core.settings.PreferenceShowNotificationWidget;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.themes.RecyclerViewAdapter;
import de.welnenor.android.calendar.core.themes.preview.NoHomescreenWidget;
import de.welnenor.android.calendar.core.themes.preview.WidgetPreview;
import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.testing.HomeScreen;

/**
 * The launcher screen as the package manager's launch intent opens it: the placed widgets with
 * their previews and the drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetInstancesOverviewActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = HomeScreen.setUpDevice();
        // previews are drawn in the card's AsyncTask: run it in place, its result on the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private ActivityController<WidgetInstancesOverviewActivity> launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<WidgetInstancesOverviewActivity> controller = Robolectric.buildActivity(WidgetInstancesOverviewActivity.class, launch).setup();
        HomeScreen.idle();
        return controller;
    }

    private static List<Integer> listedIds(WidgetInstancesOverviewActivity launcher) {
        List<Integer> ids = new ArrayList<>();
        for (WidgetPreview preview : launcher.adapter.getThemes()) {
            // The hint card has no widget id and is listed as null. The notification widget has
            // the fixed WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION.
            ids.add(preview instanceof NoHomescreenWidget ? null : preview.getAppWidgetId());
        }
        return ids;
    }

    /** Scrolls the list to the card of the given position, as a user does, and returns it. */
    private static View card(WidgetInstancesOverviewActivity launcher, int position) {
        RecyclerView list = launcher.findViewById(R.id.recycler_view);
        // A RecyclerView binds holders only near the visible area, so scrolling first lets
        // findViewHolderForAdapterPosition return the card's holder.
        list.scrollToPosition(position);
        HomeScreen.idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void listsTheNotificationWidgetAndEachPlacedWidgetAndOpensItsSettings() {
        ActivityController<WidgetInstancesOverviewActivity> controller = launch();
        WidgetInstancesOverviewActivity launcher = controller.get();
        List<Integer> expected = new ArrayList<>();
        expected.add(null);
        expected.add(Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION);
        assertEquals("first start: the hint card and the notification widget", expected, listedIds(launcher));

        int first = HomeScreen.placeWidget();
        int second = HomeScreen.placeWidget();
        // Pausing and resuming reloads the list, so the two new widgets follow the two earlier
        // cards in the order they were placed.
        controller.pause().resume();
        HomeScreen.idle();
        expected.add(first);
        expected.add(second);
        assertEquals(expected, listedIds(launcher));

        // Position 3 is the second placed widget: the hint card is at 0, the notification widget
        // at 1 and the first placed widget at 2.
        View secondCard = card(launcher, 3);
        RecyclerViewAdapter.ThemeViewHolder holder = (RecyclerViewAdapter.ThemeViewHolder) ((RecyclerView) launcher.findViewById(R.id.recycler_view)).getChildViewHolder(secondCard);
        // One child in the preview container means the preview was drawn, which the executor set
        // in setUp makes happen at once.
        assertEquals("the card shows the widget's preview", 1, holder.preview.getChildCount());
        assertEquals(app.getString(R.string.general_configure_widget), holder.buttonApply.getText().toString());
        shadowOf(launcher).clearNextStartedActivities();
        holder.buttonApply.performClick();
        Intent settings = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(second, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        Switch notification = card(launcher, 1).findViewById(R.id.show_notification_widget_switch);
        assertEquals(View.VISIBLE, notification.getVisibility());
        // Clicking the switch saves Always as UseWidgetAsNotification under the notification
        // widget's id. The empty default makes a missing value fail.
        notification.performClick();
        assertEquals(PreferenceShowNotificationWidget.Always.toString(), SettingsManager.getInstance()
                .loadSetting(app, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION, Settings.UseWidgetAsNotification, ""));
    }

    @Test
    public void drawerItemsAndSyncButtonDoWhatTheySay() {
        WidgetInstancesOverviewActivity launcher = launch().get();
        shadowOf(launcher).clearNextStartedActivities();
        Menu menu = ((NavigationView) launcher.findViewById(R.id.nav_view)).getMenu();

        launcher.onNavigationItemSelected(menu.findItem(R.id.share_the_app));
        Intent chooser = shadowOf(launcher).getNextStartedActivity();
        // Sharing goes through a chooser, so the actual send intent is its EXTRA_INTENT. Its text
        // must hold the store link with the package id.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=de.welnenor.android.calendar"));

        launcher.onNavigationItemSelected(menu.findItem(R.id.contact_developer));
        Intent mail = shadowOf(launcher).getNextStartedActivity();
        // The mail intent's URI must begin with mailto: followed by the support_mail string.
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(mail.getDataString().startsWith("mailto:" + app.getString(R.string.support_mail)));

        launcher.onNavigationItemSelected(menu.findItem(R.id.donation_in_preference));
        // Each remaining item starts one activity, and the queue is read once per click, in order.
        assertEquals(DonationActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        launcher.onNavigationItemSelected(menu.findItem(R.id.promotion_take_tour));
        assertEquals(OnboardingActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        launcher.onNavigationItemSelected(menu.findItem(R.id.upgrade_pro));
        assertEquals(PromotionActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        // no task provider is set up: nothing to sync, the widgets are updated at once
        launcher.findViewById(R.id.fab).performClick();
        HomeScreen.idle();
        // The toast text confirms that the widgets were updated directly.
        assertEquals(app.getString(R.string.message_update_widgets), ShadowToast.getTextOfLatestToast());
    }
}
