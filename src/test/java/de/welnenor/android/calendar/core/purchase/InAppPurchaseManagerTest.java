/*
 * Checks InAppPurchaseManager against a BillingClient whose store contents the test seeds with
 * addPurchaseForTests. Each manager call queues work on the main looper, and HomeScreen.idle runs
 * that work before the test reads the recorded callbacks and the stored pro state. The recorder
 * keeps every int-result callback as "requestCode:result" and ignores the String callback, so a
 * test compares the exact sequence of results. The stored pro flags carry over between managers
 * within one test, so a repeated updatePurchaseState reports nothing once the stored flags match
 * the store.
 */
package de.welnenor.android.calendar.core.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import de.welnenor.android.calendar.core.utility.Utility;
import de.welnenor.android.calendar.testing.HomeScreen;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseManagerTest {
    private Activity activity;
    /**
     * Int-result callbacks in arrival order; tests clear it between phases so that each assertion
     * sees only the calls made since the clear.
     */
    private final List<String> callbacks = new ArrayList<>();
    private final PurchaseCallback recorder = new PurchaseCallback() {
        @Override
        public void callback(int requestCode, int result) {
            callbacks.add(requestCode + ":" + result);
        }

        @Override
        public void callback(int requestCode, String message) {
        }
    };

    @Before
    public void setUp() {
        // A resumed activity built fresh for each test and passed to the manager and to Utility as
        // their context.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void updatePurchaseStateFollowsTheStore() {
        new InAppPurchaseManager().updatePurchaseState(activity, recorder);
        HomeScreen.idle();
        // With nothing seeded, the store agrees with the stored state and no callback comes.
        assertEquals("nothing bought, nothing changed", Collections.emptyList(), callbacks);

        BillingClient.addPurchaseForTests(activity, BillingClient.ProductType.SUBS, InAppProduct.CalendarWidgetProAndTaskSubscriptionOneYear.getSku());
        BillingClient.addPurchaseForTests(activity, BillingClient.ProductType.INAPP, InAppProduct.TaskIntegration.getSku());
        new InAppPurchaseManager().updatePurchaseState(activity, recorder);
        HomeScreen.idle();
        // Two purchases are seeded and two REQUEST_UPDATE_STATE callbacks with result 1 follow.
        assertEquals(Collections.nCopies(2, InAppPurchaseManager.REQUEST_UPDATE_STATE + ":1"), callbacks);
        assertTrue(Utility.isProVersion(activity, InAppProduct.CalendarWidgetPro));
        assertTrue(Utility.hasProSubscription(activity));
        // The combined task product stays locked even though both the subscription and
        // TaskIntegration are owned.
        assertFalse(Utility.isProVersion(activity, InAppProduct.CalendarWidgetProWithTaskIntegration));

        callbacks.clear();
        new InAppPurchaseManager().updatePurchaseState(activity, recorder);
        HomeScreen.idle();
        assertEquals("the stored state already matches", Collections.emptyList(), callbacks);

        // Consuming TaskIntegration removes it from the store, so the next update reports exactly
        // one change: that flag is cleared and the subscription's pro state stays.
        new InAppPurchaseManager().consume(activity, InAppProduct.TaskIntegration, recorder);
        HomeScreen.idle();
        // Cleared after the consume so that the consume's own callbacks are not counted.
        callbacks.clear();
        new InAppPurchaseManager().updatePurchaseState(activity, recorder);
        HomeScreen.idle();
        assertEquals(Collections.singletonList(InAppPurchaseManager.REQUEST_UPDATE_STATE + ":1"), callbacks);
        assertFalse(Utility.isProVersion(activity, InAppProduct.TaskIntegration));
        assertTrue(Utility.isProVersion(activity, InAppProduct.CalendarWidgetPro));
    }

    @Test
    public void onlyAPaidPurchaseOfTheProductIsEnabledAndAcknowledged() {
        InAppPurchaseManager manager = new InAppPurchaseManager();
        // The flow is opened for the homescreen-widget product, but the store then reports a paid
        // Donation1 purchase.
        openBillingFlow(manager, InAppProduct.CalendarWidgetProForHomescreenWidget);
        Purchase other = BillingClient.addPurchaseForTests(activity, BillingClient.ProductType.INAPP, InAppProduct.Donation1.getSku());
        manager.onPurchasesUpdated(paid(), Collections.singletonList(other));
        HomeScreen.idle();
        // A paid purchase of a different product is ignored: no callback, and the requested
        // product stays locked.
        assertEquals(Collections.emptyList(), callbacks);
        assertFalse(Utility.isProVersion(activity, InAppProduct.CalendarWidgetProForHomescreenWidget));

        manager = new InAppPurchaseManager();
        openBillingFlow(manager, InAppProduct.CalendarWidgetProForHomescreenWidget);
        Purchase paid = BillingClient.addPurchaseForTests(activity, BillingClient.ProductType.INAPP, InAppProduct.CalendarWidgetProForHomescreenWidget.getSku());
        manager.onPurchasesUpdated(paid(), Collections.singletonList(paid));
        HomeScreen.idle();
        // The matching paid purchase gives one REQUEST_PURCHASE callback with result 1, is
        // acknowledged, and unlocks only its own product.
        assertEquals(Collections.singletonList(InAppPurchaseManager.REQUEST_PURCHASE + ":1"), callbacks);
        assertTrue(paid.isAcknowledged());
        assertTrue(Utility.isProVersion(activity, InAppProduct.CalendarWidgetProForHomescreenWidget));
        assertFalse(Utility.isProVersion(activity, InAppProduct.CalendarWidgetProForNotificationWidget));

        callbacks.clear();
        // No onPurchasesUpdated follows, so the success below comes from the purchase the store
        // already holds, not from a new payment.
        new InAppPurchaseManager().requestPurchase(activity, InAppProduct.CalendarWidgetProForHomescreenWidget, recorder);
        HomeScreen.idle();
        assertEquals("bought before: already owned", Collections.singletonList(InAppPurchaseManager.REQUEST_PURCHASE + ":1"), callbacks);
    }

    /**
     * Starts a purchase and runs the stand-in's answers up to the opened billing flow (connection,
     * then product details and launch), so that the test can report what the store reports when
     * the user pays, while the flow's client is connected.
     */
    private void openBillingFlow(InAppPurchaseManager manager, InAppProduct product) {
        // Drained first so that the queue is empty and the two runOneTask calls step only the
        // tasks of this request.
        HomeScreen.idle();
        manager.requestPurchase(activity, product, recorder);
        // Single steps stop right after the launch, whereas idle would go on to run any later task
        // that is queued.
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).runOneTask();
    }

    /** The result that the store gives with the purchases when the user has paid. */
    private static BillingResult paid() {
        // Built by reflection on the (int, String) constructor; the OK response code is what makes
        // the result count as paid.
        return ReflectionHelpers.callConstructor(BillingResult.class,
                ReflectionHelpers.ClassParameter.from(int.class, BillingClient.BillingResponseCode.OK),
                ReflectionHelpers.ClassParameter.from(String.class, "paid"));
    }
}
