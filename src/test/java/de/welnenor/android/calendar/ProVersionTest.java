/*
 * Checks what the free and pro versions show and how purchases reach the app. setUp clears all
 * settings and inserts one event a day ahead, so a placed widget has a row. firstOpenedDaysAgo
 * moves the first-open date to just before or after the test phase; after it, a free widget lists
 * the promotion event and the settings replace the progress-bar height with a placeholder that
 * opens PromotionActivity. Only purchases added with BillingClient.addPurchaseForTests count, so
 * buy clicks alone leave the app free. price and owned ask InAppPurchaseManager through a
 * PurchaseCallback and idle so that the callback has run before they return.
 */
package de.welnenor.android.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RemoteViews;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import de.welnenor.android.calendar.core.activities.DonationActivity;
import de.welnenor.android.calendar.core.ads.PromotionPopupManager;
import de.welnenor.android.calendar.core.promotion.PromotionActivity;
import de.welnenor.android.calendar.core.promotion.PromotionPopupActivity;
import de.welnenor.android.calendar.core.purchase.InAppProduct;
import de.welnenor.android.calendar.core.purchase.InAppPurchaseManager;
import de.welnenor.android.calendar.core.purchase.PurchaseCallback;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.settings.fragments.EventProgressSettingsFragment;
import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.core.utility.Utility;
import de.welnenor.android.calendar.stubs.device.DeviceData;
import de.welnenor.android.calendar.testing.HomeScreen;

/**
 * Pro version, purchases, trial and promotion, donations and ads, from the app's screens and a
 * placed widget, with the billing and ads stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ProVersionTest {
    /**
     * Key of the preference shown in place of the progress-bar height while pro is locked; it is
     * absent once pro is owned.
     */
    private static final String LOCKED_PROGRESS_HEIGHT = "progressbar_height_noactivate";

    private Application app;

    @Before
    public void setUp() {
        app = HomeScreen.setUpDevice();
        // SettingsManager is a shared instance, so settings saved by an earlier test would stay
        // without this.
        SettingsManager.getInstance().clearAllSettings();
        long calendar = DeviceData.insertCalendar(app.getContentResolver(), "Home", 0xff3366cc);
        // One day ahead, so the event is a future row of the widget.
        long start = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1);
        DeviceData.insertEvent(app.getContentResolver(), calendar, "Dentist", start, start + TimeUnit.HOURS.toMillis(1), "");
    }

    @Test
    public void buyAttemptsStayUnpaidAndTheAppStaysFree() throws Exception {
        // One day past the test phase, so the free user's trial is over and the promotion shows.
        firstOpenedDaysAgo(Constants.TEST_PHASE_IN_DAYS + 1);
        int appWidgetId = HomeScreen.placeWidget();
        // A free widget past the phase lists the promotion event among its rows.
        assertTrue(String.join("\n", HomeScreen.rowTexts(appWidgetId)).contains(app.getString(R.string.promotion_event_title2)));

        Activity settings = openSettings(appWidgetId);
        assertNotNull("the free user's settings ask for a banner", banner(settings));
        Preference placeholder = preference(settings, LOCKED_PROGRESS_HEIGHT);
        placeholder.getOnPreferenceClickListener().onPreferenceClick(placeholder);
        // The promotion is started for a result; Robolectric only records it, so it is built from
        // the recorded intent.
        Intent promotionIntent = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(PromotionActivity.class.getName(), promotionIntent.getComponent().getClassName());

        PromotionActivity promotion = Robolectric.buildActivity(PromotionActivity.class, promotionIntent).setup().get();
        HomeScreen.idle();
        Button buy = promotion.findViewById(R.id.button_purchase);
        // The button reads the buy label, " - ", then the one-time pro price that the billing
        // client reports.
        assertEquals(app.getString(R.string.promotion_buy_button) + " - " + price(promotion, InAppProduct.CalendarWidgetPro), buy.getText().toString());
        buy.performClick();
        HomeScreen.idle();
        // Choosing the subscription switches the button to the yearly subscription's price.
        promotion.findViewById(R.id.subscription).performClick();
        assertTrue(buy.getText().toString().contains(price(promotion, InAppProduct.CalendarWidgetProAndTaskSubscriptionOneYear)));
        buy.performClick();
        HomeScreen.idle();

        // Neither click paid: the promotion stays open, the app is not pro, and a freshly opened
        // settings screen still shows the placeholder.
        assertFalse(promotion.isFinishing());
        assertFalse(Utility.isProVersion(app, appWidgetId));
        assertNotNull(preference(openSettings(appWidgetId), LOCKED_PROGRESS_HEIGHT));
    }

    @Test
    public void aPurchaseSetByTheTestUnlocksPro() throws Exception {
        firstOpenedDaysAgo(Constants.TEST_PHASE_IN_DAYS + 1);
        int appWidgetId = HomeScreen.placeWidget();
        // Kept to compare by identity: a redrawn widget has a new RemoteViews.
        RemoteViews freeWidget = HomeScreen.remoteViews(appWidgetId);
        BillingClient.addPurchaseForTests(app, BillingClient.ProductType.INAPP, InAppProduct.CalendarWidgetPro.getSku());

        // The launcher is opened after the purchase is added, which is the step the pro check and
        // the redraw below must follow.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Robolectric.buildActivity(launcher, launch).setup();
        HomeScreen.idle();

        assertTrue(Utility.isProVersion(app, appWidgetId));
        assertNotSame("the widget was redrawn", freeWidget, HomeScreen.remoteViews(appWidgetId));
        assertFalse(String.join("\n", HomeScreen.rowTexts(appWidgetId)).contains(app.getString(R.string.promotion_event_title2)));
        Activity settings = openSettings(appWidgetId);
        // No placeholder means the height setting is unlocked, and a pro user gets no banner.
        assertNull(preference(settings, LOCKED_PROGRESS_HEIGHT));
        assertNull(banner(settings));
    }

    @Test
    public void thePromotionPopupComesAfterTheTestPhaseOnly() throws Exception {
        // One day short of the test phase, so tapping to the next day must start no popup.
        firstOpenedDaysAgo(Constants.TEST_PHASE_IN_DAYS - 1);
        int appWidgetId = HomeScreen.placeWidget();
        tapNextDay(appWidgetId);
        assertFalse(popupStarted());

        firstOpenedDaysAgo(Constants.TEST_PHASE_IN_DAYS + 1);
        // Without this the popup manager would keep the due time it computed from the earlier
        // first-open date.
        newProcess();
        tapNextDay(appWidgetId);
        assertTrue(popupStarted());
    }

    @Test
    public void donationsAreListedAndStartTheirFlow() {
        Activity donations = Robolectric.buildActivity(DonationActivity.class).setup().get();
        HomeScreen.idle();
        int[] buttons = {R.id.button_purchase, R.id.button_purchase2, R.id.button_purchase3, R.id.button_purchase4, R.id.button_purchase5, R.id.button_purchase6};
        for (int id : buttons) {
            Button button = donations.findViewById(id);
            // Each donation button is shown and has a label, so all six products were listed.
            assertTrue(button.isShown() && button.getText().length() > 0);
        }
        donations.findViewById(R.id.button_purchase).performClick();
        HomeScreen.idle();
        // Clicking without a purchase added leaves no thanks toast.
        assertNull("an unpaid donation is not thanked for", ShadowToast.getTextOfLatestToast());

        BillingClient.addPurchaseForTests(app, BillingClient.ProductType.INAPP, InAppProduct.Donation3.getSku());
        BillingClient.addPurchaseForTests(app, BillingClient.ProductType.INAPP, InAppProduct.CalendarWidgetPro.getSku());
        donations.findViewById(R.id.button_purchase3).performClick();
        HomeScreen.idle();
        assertEquals(app.getString(R.string.donation_thanks), ShadowToast.getTextOfLatestToast());
        // The donation is consumed and reports 0, while pro stays owned at 1.
        assertEquals("the donation was consumed", 0, owned(donations, InAppProduct.Donation3));
        assertEquals(1, owned(donations, InAppProduct.CalendarWidgetPro));
    }

    /** A new app process: the popup manager forgets the due time it computed. */
    private static void newProcess() {
        ReflectionHelpers.setStaticField(PromotionPopupManager.class, "instance", null);
    }

    private void firstOpenedDaysAgo(int days) {
        // Stores the first-open time as a millis string: now minus the given days.
        SettingsManager.getInstance().save(app, Constants.GENERAL_SETTINGS, new SettingsManager.SimpleSetting(Settings.GeneralFirstOpenDate,
                String.valueOf(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days))));
    }

    /** The widget's settings screen for the progress bar, as the advanced settings open it. */
    private Activity openSettings(int appWidgetId) {
        // ":android:show_fragment" and ":android:no_headers" make the preference activity open
        // that one fragment directly, without its header list.
        Intent intent = new Intent(app, SettingsActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                .putExtra(":android:show_fragment", EventProgressSettingsFragment.class.getName())
                .putExtra(":android:no_headers", true);
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        HomeScreen.idle();
        // A further 600 ms on the looper's clock lets work posted with a delay while the screen
        // starts run before the banner and preferences are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return settings;
    }

    private static Preference preference(Activity settings, String key) {
        // Uses the first PreferenceFragment found; findPreference returns null for a missing key,
        // which is how the tests see the placeholder gone.
        for (android.app.Fragment fragment : settings.getFragmentManager().getFragments()) {
            if (fragment instanceof PreferenceFragment) {
                return ((PreferenceFragment) fragment).findPreference(key);
            }
        }
        throw new AssertionError("no settings fragment");
    }

    private static AdView banner(Activity activity) {
        return find(activity.getWindow().getDecorView());
    }

    /**
     * Depth-first search of the view tree; returns the first AdView or null when there is none.
     */
    private static AdView find(View view) {
        if (view instanceof AdView) {
            return (AdView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String price(Activity activity, InAppProduct product) {
        // An array so the anonymous callback can write to it; it stays null if the price callback
        // has not run when idle returns.
        final String[] price = new String[1];
        new InAppPurchaseManager().getPrice(activity, product, new PurchaseCallback() {
            @Override
            public void callback(int requestCode, int messageId) {
            }

            @Override
            public void callback(int requestCode, String message) {
                price[0] = message;
            }
        });
        HomeScreen.idle();
        return price[0];
    }

    private static int owned(Activity activity, InAppProduct product) {
        // Starts at -1, so a callback that never ran is told apart from 0 (consumed) and 1
        // (owned).
        final int[] owned = {-1};
        new InAppPurchaseManager().hasProduct(activity, product, new PurchaseCallback() {
            @Override
            public void callback(int requestCode, int result) {
                owned[0] = result;
            }

            @Override
            public void callback(int requestCode, String message) {
            }
        });
        HomeScreen.idle();
        return owned[0];
    }

    /** Taps the widget's next-day arrow as the home screen shows it. */
    private void tapNextDay(int appWidgetId) throws Exception {
        // HomeScreen.render gives real views of the widget; idling afterwards lets the app handle
        // the tap, and that is when the popup may start.
        HomeScreen.render(appWidgetId).findViewById(R.id.next_day).performClick();
        HomeScreen.idle();
    }

    private boolean popupStarted() {
        // Drains every activity start recorded on the application, so a popup behind other starts
        // is still found; the drained starts are used up.
        for (Intent started = shadowOf(app).getNextStartedActivity(); started != null; started = shadowOf(app).getNextStartedActivity()) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(PromotionPopupActivity.class.getName())) {
                return true;
            }
        }
        return false;
    }
}
