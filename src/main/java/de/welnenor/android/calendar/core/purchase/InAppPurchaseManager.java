/*
 * Wraps Google Play Billing for the app's products. It can start a purchase, read a localized
 * price, check ownership, bring stored pro flags in line with owned purchases, and consume
 * purchases. Each public method builds a new BillingClient, connects it, runs one query inside the
 * setup callback, and reports through a PurchaseCallback that is re-dispatched to the main thread.
 * requestPurchase, getPrice, consumeDonations and consume keep their client in the shared
 * billingClient field. requestPurchase and getPrice also overwrite activity and product, which
 * handleResponse reads when Play later calls onPurchasesUpdated, so a purchase in progress depends
 * on no other of these calls running on the same instance. hasProduct keeps its client local, so
 * updatePurchaseState can run several checks side by side.
 */
package de.welnenor.android.calendar.core.purchase;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.UnfetchedProduct;

import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.Collections;
import java.util.List;

import org.acra.ACRA;

/**
 * Registered as the PurchasesUpdatedListener of every client it builds, so purchase results from
 * any of them arrive in onPurchasesUpdated and are handled against the current activity and
 * product fields.
 */
public class InAppPurchaseManager implements PurchasesUpdatedListener {


    private static final String TAG = "InAppPurchaseManager";

    /**
     * Request codes sent as the first argument of PurchaseCallback. The int result that follows is
     * 0 for no/not found and 1 for yes/success.
     */
    public static int REQUEST_HAS_PRODUCT = 0;
    public static int REQUEST_PURCHASE = 1;
    public static int REQUEST_UPDATE_STATE = 2;
    public static int REQUEST_CONSUME_PRODUCT = 3;

    /**
     * Main-thread wrapper of the callback given to requestPurchase, used by handleResponse to
     * report a completed purchase.
     */
    PurchaseCallback caller;

    /**
     * Product and activity of the latest requestPurchase or getPrice call, read by handleResponse
     * to decide which pro feature to unlock.
     */
    InAppProduct product;
    Activity activity;


    /**
     * Shared client for the methods that assign it. tryCloseBillingClient() closes whichever
     * client is stored here at the moment it runs.
     */
    BillingClient billingClient = null;

    /**
     * Runs the task inline when already on the main looper, otherwise posts it. In the posted case
     * the task runs later, after the calling billing callback has returned.
     */
    private static void runOnMainThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    /**
     * A null callback stays null. Otherwise both overloads forward through runOnMainThread, so
     * callers can touch UI whichever thread the billing listener ran on.
     */
    private static PurchaseCallback onMainThread(final PurchaseCallback callback) {
        if (callback == null) {
            return null;
        } else {
            return new PurchaseCallback() {
                @Override
                public void callback(final int request, final int result) {
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.callback(request, result);
                        }
                    });
                }

                @Override
                public void callback(final int request, final String result) {
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.callback(request, result);
                        }
                    });
                }
            };
        }
    }

    /**
     * Uses the application context and goes through the main thread, because a Toast must be
     * created on a looper thread.
     */
    private static void showToast(final Activity activity, final String message) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Connects, looks up the product's details, and launches the Play purchase screen. The outcome
     * arrives later through onPurchasesUpdated, which reports to callback only when the product
     * was actually bought or already owned.
     */
    public void requestPurchase(final Activity activity, InAppProduct product, PurchaseCallback callback) {
        this.activity = activity;
        this.product = product;
        caller = onMainThread(callback);

        // Pending one-time purchases are enabled, so a purchase may arrive in PENDING state. The
        // handling below treats only PURCHASED as owned.
        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .enableAutoServiceReconnection()
                .setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int response = billingResult.getResponseCode();
                if (response == BillingClient.BillingResponseCode.OK) {
                    // Queries exactly one product, identified by both its SKU and its product
                    // type.
                    QueryProductDetailsParams.Product productDetails = QueryProductDetailsParams.Product.newBuilder().setProductId(product.getSku()).setProductType(product.getType()).build();
                    QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(
                            Collections.singletonList(productDetails)
                    ).build();
                    billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull QueryProductDetailsResult result) {
                            // Only a details entry matching both SKU and type launches a flow. If
                            // the query returns none, nothing is launched and no callback fires.
                            for (ProductDetails productDetail : result.getProductDetailsList()) {
                                if (productDetail.getProductId().equals(product.getSku()) && productDetail.getProductType().equals(product.getType())) {
                                    BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetail);
                                    if (BillingClient.ProductType.SUBS.equals(product.getType())) {
                                        // Subscriptions need an offer token in the flow
                                        // parameters. The first offer is always used; one-time
                                        // products skip this.
                                        builder.setOfferToken(getOfferTokenForPurchase(productDetail));
                                    }
                                    final BillingFlowParams billingParams = BillingFlowParams.newBuilder()
                                            .setProductDetailsParamsList(Collections.singletonList(builder.build()))
                                            .build();
                                    // launchBillingFlow is called on the main thread. Its
                                    // immediate result goes to handleResponse with isPurchase
                                    // false, so an OK result only returns and leaves the client
                                    // open for the later purchase update.
                                    runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            handleResponse(billingClient.launchBillingFlow(activity, billingParams), null, false);
                                        }
                                    });

                                    // Stops after the first match, so at most one flow is launched
                                    // per request.
                                    break;
                                }
                            }
                        }
                    });
                } else {
                    // A setup failure only shows a toast with the response code. The caller is
                    // never called back.
                    showToast(activity, "BILLING UNAVAILABLE: " + response);
                }
            }

            // No reconnection work here; the client was built with automatic service reconnection.
            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    /**
     * Reads the display price. Subscriptions use the first offer's pricing phases and one-time
     * products use their one-time offer. Missing offer details throw here, and getPrice catches
     * that.
     */
    private static String getFormattedPrice(ProductDetails details) {
        if (BillingClient.ProductType.SUBS.equals(details.getProductType())) {
            // Takes the first subscription offer. An empty offer list or phase list throws, which
            // getPrice catches and reports.
            List<ProductDetails.PricingPhase> phases = details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList();

            // Pick the last pricing phase to get the full price (not any introductory/free/trial
            // pricing that can be part of a subscription).
            ProductDetails.PricingPhase lastPhase = phases.get(phases.size() - 1);
            return lastPhase.getFormattedPrice();
        } else {
            return details.getOneTimePurchaseOfferDetails().getFormattedPrice();
        }
    }

    /**
     * Delivers the formatted price as a String callback with request code 0. Every failure path
     * only logs and closes the client without calling back, so callers get either a price or
     * nothing.
     */
    public void getPrice(Activity activity, InAppProduct product, final PurchaseCallback callback) {
        final PurchaseCallback caller = onMainThread(callback);
        this.activity = activity;
        this.product = product;
        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .enableAutoServiceReconnection()
                .setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int response = billingResult.getResponseCode();
                if (response == BillingClient.BillingResponseCode.OK) {
                    QueryProductDetailsParams.Product billingProduct = QueryProductDetailsParams.Product.newBuilder().setProductId(product.getSku()).setProductType(product.getType()).build();
                    QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(
                            Collections.singletonList(billingProduct)
                    ).build();
                    billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {

                        @Override
                        public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull QueryProductDetailsResult result) {
                            int billingResponseCode = billingResult.getResponseCode();
                            // A failed query closes the client and returns without notifying the
                            // caller.
                            if (billingResponseCode != BillingClient.BillingResponseCode.OK) {
                                Log.w(TAG, "getPrice: queryProductDetailsAsync failed for sku=" + product.getSku()
                                        + " responseCode=" + billingResponseCode
                                        + " message=" + billingResult.getDebugMessage());
                                tryCloseBillingClient();
                                return;
                            }

                            List<ProductDetails> productDetails = result.getProductDetailsList();
                            // An empty details list is only diagnosed by logging why each product
                            // was not fetched. The loop below then does nothing, and the client is
                            // closed.
                            if (productDetails.isEmpty()) {
                                List<UnfetchedProduct> unfetched = result.getUnfetchedProductList();
                                for (UnfetchedProduct unfetchedProduct : unfetched) {
                                    Log.w(TAG, "getPrice: product not fetched, sku=" + unfetchedProduct.getProductId()
                                            + " type=" + unfetchedProduct.getProductType()
                                            + " statusCode=" + unfetchedProduct.getStatusCode());
                                }
                            }

                            // The first entry whose price can be read wins and ends the method. An
                            // entry that throws is reported silently through ACRA, and the next
                            // one is tried.
                            for (ProductDetails details : productDetails) {
                                try {
                                    String formattedPrice = getFormattedPrice(details);
                                    caller.callback(0, formattedPrice);
                                    tryCloseBillingClient();
                                    return;
                                } catch (Exception e) {
                                    Log.w(TAG, "getPrice: failed to read price for sku=" + product.getSku(), e);
                                    ACRA.getErrorReporter().handleSilentException(e);
                                }
                            }

                            // Reached when no entry produced a price. The client is closed and the
                            // caller hears nothing.
                            tryCloseBillingClient();
                        }
                    });

                } else {
                    // A setup failure is only logged here.
                    Log.w(TAG, "getPrice: billing setup failed for sku=" + product.getSku()
                            + " responseCode=" + response
                            + " message=" + billingResult.getDebugMessage());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    /**
     * Ends the shared client and swallows any exception, so cleanup never throws out of a billing
     * callback.
     */
    private void tryCloseBillingClient() {
        try {
            if (billingClient != null) {
                billingClient.endConnection();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Same cleanup for a client held in a local variable, as hasProduct uses.
     */
    private void tryCloseBillingClient(BillingClient client) {
        if (client != null) {
            try {
                client.endConnection();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Acknowledges each purchase that is PURCHASED and not yet acknowledged. PENDING purchases are
     * skipped until they complete. Acknowledgement results and exceptions are ignored, one
     * purchase at a time, so one failure does not stop the rest.
     */
    private void acknowledgePurchase(List<Purchase> purchases) {
        if (purchases != null) {
            for (Purchase p : purchases) {
                try {
                    if (!p.isAcknowledged() && p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(p.getPurchaseToken())
                                        .build();
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {

                            }
                        });
                    }
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Null counts as not purchased. A match needs PURCHASED state and the SKU in the purchase's
     * product list, so a pending purchase of the right SKU returns false.
     */
    private static boolean containsPurchasedProduct(List<Purchase> purchases, String sku) {
        if (purchases == null) {
            return false;
        }
        for (Purchase p : purchases) {
            if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED && p.getProducts().contains(sku)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Always the first subscription offer, the same one whose phases getFormattedPrice reads.
     */
    private static String getOfferTokenForPurchase(ProductDetails details) {
        return details.getSubscriptionOfferDetails().get(0).getOfferToken();
    }

    /**
     * Reached twice per purchase: once with isPurchase false for the launchBillingFlow result, and
     * once with true from onPurchasesUpdated carrying the bought purchases.
     */
    private void handleResponse(BillingResult billingResult, List<Purchase> purchases, boolean isPurchase) {
        int response = billingResult.getResponseCode();
        if (response == BillingClient.BillingResponseCode.OK) {
            if (isPurchase) {
                // For example, an update with the product's SKU in PURCHASED state unlocks and
                // reports 1. The same SKU still PENDING skips this block, and the client is only
                // closed.
                if (containsPurchasedProduct(purchases, product.getSku())) {
                    // Maps the SKU to its enum value. A SKU matching none of these unlocks nothing
                    // here but is still acknowledged and reported as success.
                    if (product.getSku().equals(InAppProduct.CalendarWidgetPro.getSku())) {
                        Utility.enableProVersion(activity, InAppProduct.CalendarWidgetPro);
                    } else if (product.getSku().equals(InAppProduct.CalendarWidgetProForHomescreenWidget.getSku())) {
                        Utility.enableProVersion(activity, InAppProduct.CalendarWidgetProForHomescreenWidget);
                    } else if (product.getSku().equals(InAppProduct.CalendarWidgetProForNotificationWidget.getSku())) {
                        Utility.enableProVersion(activity, InAppProduct.CalendarWidgetProForNotificationWidget);
                    } else if (product.getSku().equals(InAppProduct.TaskSubscriptionOneYear.getSku())) {
                        Utility.enableProVersion(activity, InAppProduct.TaskSubscriptionOneYear);
                    } else if (product.getSku().equals(InAppProduct.CalendarWidgetProAndTaskSubscriptionOneYear.getSku())) {
                        Utility.enableProVersion(activity, InAppProduct.CalendarWidgetProAndTaskSubscriptionOneYear);
                    }

                    acknowledgePurchase(purchases);
                    // Runs after the unlock and acknowledgement and before the caller is told of
                    // success.
                    SettingsManager.getInstance().clearAllSettings();
                    caller.callback(REQUEST_PURCHASE, 1);
                }
                // Closes the client after a purchase update whether or not the product was found
                // in it.
                tryCloseBillingClient();
            }
            // Returning here skips the trailing acknowledgement and close. On the
            // launchBillingFlow result this keeps the client and its listener alive for
            // onPurchasesUpdated.
            return;
        } else if (response == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {

            // An already-owned response unlocks from the SKU alone, without reading any purchase
            // list, and reports success like a new purchase.
            if (product.getSku().equals(InAppProduct.CalendarWidgetPro.getSku())) {
                Utility.enableProVersion(activity, InAppProduct.CalendarWidgetPro);
            } else if (product.getSku().equals(InAppProduct.CalendarWidgetProForHomescreenWidget.getSku())) {
                Utility.enableProVersion(activity, InAppProduct.CalendarWidgetProForHomescreenWidget);
            } else if (product.getSku().equals(InAppProduct.CalendarWidgetProForNotificationWidget.getSku())) {
                Utility.enableProVersion(activity, InAppProduct.CalendarWidgetProForNotificationWidget);
            } else if (product.getSku().equals(InAppProduct.TaskSubscriptionOneYear.getSku())) {
                Utility.enableProVersion(activity, InAppProduct.TaskSubscriptionOneYear);
            }

            caller.callback(REQUEST_PURCHASE, 1);
        } else if (response == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
            // Only these two unavailability codes show a toast. Other codes, such as a user
            // cancellation, end silently with no callback.
            showToast(activity, "BILLING_UNAVAILABLE");
        } else if (response == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
            showToast(activity, "SERVICE_UNAVAILABLE");
        }
        // Reached for every non-OK code. Any purchases delivered with it are still acknowledged
        // before the client is closed.
        acknowledgePurchase(purchases);
        tryCloseBillingClient();
    }

    /**
     * Play's purchase listener. Every update is treated as a purchase result, using the product
     * and activity stored by the last requestPurchase or getPrice.
     */
    @Override
    public void onPurchasesUpdated(@NonNull final BillingResult billingResult, @Nullable final List<Purchase> purchases) {
        handleResponse(billingResult, purchases, true);
    }

    /**
     * Runs hasProduct for each product in the list concurrently, each on its own client. It
     * compares the result with the flag stored under that product and calls back once per product
     * whose state changed.
     */
    public void updatePurchaseState(final Activity activity, final PurchaseCallback callback) {
        final PurchaseCallback caller = onMainThread(callback);

        InAppProduct[] products = new InAppProduct[]{
                InAppProduct.CalendarWidgetPro,
                InAppProduct.CalendarWidgetProAndTaskSubscriptionOneYear,
                InAppProduct.CalendarWidgetProForHomescreenWidget,
                InAppProduct.CalendarWidgetProForNotificationWidget,
                InAppProduct.TaskSubscriptionOneYear,
                InAppProduct.CalendarWidgetProWithTaskIntegration,
                InAppProduct.TaskIntegration};

        for (final InAppProduct product : products) {
            hasProduct(activity, product, new PurchaseCallback() {
                @Override
                public void callback(int request, int result) {
                    // The stored flag is looked up with the product as key in the general
                    // settings. A missing entry defaults to "false".
                    boolean storedInPreferences = Boolean.valueOf(SettingsManager.getInstance().loadSetting(activity.getApplicationContext(), Constants.GENERAL_SETTINGS, product, Boolean.FALSE.toString()));
                    boolean stateChanged = false;

                    //stored state differs from the queried purchase state
                    if (storedInPreferences && result == 0 || !storedInPreferences && result == 1) {
                        stateChanged = true;
                    }

                    //disable pro
                    if (result == 0) {
                        // Disabling happens only when the stored state was true. A setup failure
                        // in hasProduct also reports 0, so it turns off a stored true flag too.
                        if (stateChanged) Utility.disableProVersion(activity, product);
                    }
                        //enable pro
                    else if (result == 1) {
                        // Enabling is reapplied on every positive result, even when the stored
                        // flag already says true.
                        Utility.enableProVersion(activity, product);
                    }

                    // The caller is told only about changes, once for each changed product, so it
                    // may be called several times or not at all.
                    if (stateChanged) {
                        caller.callback(REQUEST_UPDATE_STATE, 1);
                    }
                }

                // Left empty because hasProduct only reports int results.
                @Override
                public void callback(int request, String result) {

                }
            });
        }
    }

    /**
     * Reports 1 if an owned purchase of this product exists and 0 otherwise, including when setup
     * fails. Its client stays local, so parallel calls neither share nor close one another's
     * connection.
     */
    public void hasProduct(final Activity activity, final InAppProduct product, final PurchaseCallback callback) {
        final PurchaseCallback caller = onMainThread(callback);

        final BillingClient billingClient = BillingClient.newBuilder(activity).setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .enableAutoServiceReconnection()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int response = billingResult.getResponseCode();
                if (response == BillingClient.BillingResponseCode.OK) {

                    // Lists owned purchases of the product's type. The loop below needs an exact
                    // SKU match in PURCHASED state.
                    QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(product.getType()).build();
                    billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                            // The finally closes the local client after the callback on every
                            // path, including the early return on a match.
                            try {
                                if (list == null || list.size() == 0) {
                                    caller.callback(REQUEST_HAS_PRODUCT, 0);
                                } else {
                                    for (Purchase purchase : list) {
                                        for (String sku : purchase.getProducts()) {
                                            if (sku.equals(product.getSku()) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                                caller.callback(REQUEST_HAS_PRODUCT, 1);
                                                return;
                                            }
                                        }
                                    }
                                    caller.callback(REQUEST_HAS_PRODUCT, 0);
                                }
                            } finally {
                                tryCloseBillingClient(billingClient);
                            }
                        }
                    });
                } else {
                    // A setup failure is reported as not owned, after the client is closed.
                    tryCloseBillingClient(billingClient);
                    caller.callback(REQUEST_HAS_PRODUCT, 0);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });

    }

    /**
     * Consumes every owned in-app purchase whose product ID contains "donation". It always calls
     * back with result 0 under REQUEST_HAS_PRODUCT, whatever was consumed.
     */
    public void consumeDonations(final Activity activity, final PurchaseCallback callback) {
        final PurchaseCallback caller = onMainThread(callback);

        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .enableAutoServiceReconnection()
                .setListener(this).build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int response = billingResult.getResponseCode();
                if (response == BillingClient.BillingResponseCode.OK) {

                    QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
                    billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                            try {
                                if (list == null || list.size() == 0) {
                                    caller.callback(REQUEST_HAS_PRODUCT, 0);
                                } else {
                                    for (Purchase purchase : list) {
                                        for (String sku : purchase.getProducts()) {
                                            // A substring test, so any product ID containing that
                                            // text qualifies. Pending purchases are left alone.
                                            if (sku.contains("donation") && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                                billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), new ConsumeResponseListener() {
                                                    @Override
                                                    public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String s) {

                                                    }
                                                });
                                            }
                                        }
                                    }
                                    // Reports 0 without waiting for the consume results, which are
                                    // ignored.
                                    caller.callback(REQUEST_HAS_PRODUCT, 0);
                                }
                            } finally {
                                // Closes the shared billingClient field.
                                tryCloseBillingClient();
                            }
                        }
                    });
                } else {
                    tryCloseBillingClient();
                    caller.callback(REQUEST_HAS_PRODUCT, 0);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    /**
     * Consumes owned purchases of the given product so it can be bought again. The callback always
     * carries REQUEST_CONSUME_PRODUCT with result 0, and individual consume results are ignored.
     */
    public void consume(final Activity activity, final InAppProduct product, final PurchaseCallback callback) {
        final PurchaseCallback caller = onMainThread(callback);

        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .enableAutoServiceReconnection()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int response = billingResult.getResponseCode();
                if (response == BillingClient.BillingResponseCode.OK) {
                    QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(product.getType()).build();
                    billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                            try {
                                if (list == null || list.size() == 0) {
                                    caller.callback(REQUEST_CONSUME_PRODUCT, 0);
                                } else {
                                    for (Purchase purchase : list) {
                                        // Requires the exact SKU and PURCHASED state. Every
                                        // matching purchase in the list is consumed, not just the
                                        // first.
                                        if (purchase.getProducts().contains(product.getSku()) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                            billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), new ConsumeResponseListener() {
                                                @Override
                                                public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String s) {

                                                }
                                            });
                                        }
                                    }
                                    caller.callback(REQUEST_CONSUME_PRODUCT, 0);
                                }
                            } finally {
                                // Closes the shared client after the consume requests are issued,
                                // whether or not any purchase matched.
                                tryCloseBillingClient();
                            }
                        }
                    });
                } else {
                    tryCloseBillingClient();
                    caller.callback(REQUEST_CONSUME_PRODUCT, 0);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }


}
