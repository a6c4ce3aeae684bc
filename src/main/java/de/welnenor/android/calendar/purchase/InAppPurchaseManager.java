/*
 * Wraps the Play Billing client to read a product's price, check ownership, consume purchases,
 * resync stored unlock flags and run a purchase flow. Every public method builds a fresh
 * BillingClient with this object as its purchase listener, starts a connection and does its work
 * in onBillingSetupFinished, answering through a PurchaseCallback tagged with a REQUEST_ code.
 * requestPurchase stores activity, product and caller in fields because the later
 * onPurchasesUpdated and handleResponse need them to know what was bought and whom to notify.
 */
package de.welnenor.android.calendar.purchase;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.welnenor.android.calendar.settings.SettingsManager;
import de.welnenor.android.calendar.utility.Constants;
import de.welnenor.android.calendar.utility.Utility;

import java.util.ArrayList;
import java.util.List;

import static de.welnenor.android.calendar.purchase.InAppProduct.CalendarWidgetPro;
import static de.welnenor.android.calendar.purchase.InAppProduct.CalendarWidgetProAndTaskSubscriptionOneYear;
import static de.welnenor.android.calendar.purchase.InAppProduct.CalendarWidgetProForHomescreenWidget;
import static de.welnenor.android.calendar.purchase.InAppProduct.CalendarWidgetProForNotificationWidget;
import static de.welnenor.android.calendar.purchase.InAppProduct.CalendarWidgetProWithTaskIntegration;
import static de.welnenor.android.calendar.purchase.InAppProduct.TaskIntegration;
import static de.welnenor.android.calendar.purchase.InAppProduct.TaskSubscriptionOneYear;

public class InAppPurchaseManager implements PurchasesUpdatedListener {
    /**
     * These are the first callback argument, telling a shared PurchaseCallback which operation
     * answered; consumeDonations also reports with REQUEST_HAS_PRODUCT.
     */
    public static int REQUEST_PURCHASE = 1;
    public static int REQUEST_UPDATE_STATE = 2;
    public static int REQUEST_CONSUME_PRODUCT = 3;
    public static int REQUEST_HAS_PRODUCT = 0;

    /**
     * Replaced by getPrice, consume, consumeDonations and requestPurchase; the no-argument
     * tryCloseBillingClient ends whichever client is stored here at that moment. hasProduct uses a
     * local client instead.
     */
    BillingClient billingClient = null;
    /**
     * activity and product are set by getPrice and requestPurchase, caller only by
     * requestPurchase, so a pending purchase update is handled against whichever of those calls
     * ran last.
     */
    Activity activity;
    InAppProduct product;
    PurchaseCallback caller;

    public InAppPurchaseManager() {

    }

    /**
     * Passes the first readable price to callback as (BillingResponse.OK, price). If setup fails,
     * the query response is non-zero or no price can be read, callback is never invoked.
     */
    public void getPrice(Activity activity, final InAppProduct product, final PurchaseCallback callback) {
        this.activity = activity;
        this.product = product;

        billingClient = BillingClient.newBuilder(activity).setListener(this).build();

        final BillingClientStateListener mBillingClientStateListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    List<String> skuList = new ArrayList<>();
                    skuList.add(product.getSku());

                    billingClient.querySkuDetailsAsync(product.getType(), skuList,
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(SkuDetails.SkuDetailsResult result) {
                                    int responseCode = result.getResponseCode();
                                    if (responseCode == 0) {
                                        List<SkuDetails> skuDetailsList = result.getSkuDetailsList();
                                        // The first detail whose price reads without an exception
                                        // wins; an exception moves on to the next entry, and the
                                        // return keeps the client from being ended a second time
                                        // below.
                                        for (SkuDetails skuDetail : skuDetailsList) {
                                            try {
                                                String price = skuDetail.getPrice();
                                                callback.callback(BillingClient.BillingResponse.OK, price);
                                                tryCloseBillingClient();
                                                return;
                                            } catch (Exception e) {
                                            }
                                        }
                                        tryCloseBillingClient();
                                    } else {
                                        tryCloseBillingClient();
                                    }
                                }
                            });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        };

        billingClient.startConnection(mBillingClientStateListener);

    }

    /**
     * Reports (REQUEST_HAS_PRODUCT, 1) when the cached purchases of the product's type hold its
     * SKU in purchase state 0 with an order id not in Constants.REFUNDS. Setup failure, a null or
     * empty list and no match all report 0, so 0 means "not confirmed owned", not a distinct
     * error.
     */
    public void hasProduct(final Activity activity, final InAppProduct product, final PurchaseCallback callback) {
        // The client is local so that the parallel calls from updatePurchaseState each end only
        // their own connection.
        final BillingClient billingClient = BillingClient.newBuilder(activity).setListener(this).build();
        final BillingClientStateListener mBillingClientStateListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
                try {
                    if (billingResponseCode == BillingClient.BillingResponse.OK) {
                        Purchase.PurchasesResult result = billingClient.queryPurchases(product.getType());
                        List<Purchase> purchases = result.getPurchasesList();
                        if (purchases != null && !purchases.isEmpty()) {
                            for (Purchase purchase : purchases) {
                                // Example: for [refunded A, owned A] the first is consumed and
                                // logged, the loop continues, and the second reports 1. With only
                                // the refunded purchase, the loop ends and 0 is reported.
                                if (purchase.getSku().equals(product.getSku()) && purchase.getPurchaseState() == 0) {
                                    // Refunded orders are consumed and reported instead of counting as owned
                                    if (Constants.REFUNDS.contains(purchase.getOrderId())) {
                                        // If consuming or logging throws, the empty catch falls
                                        // through and the product is reported as owned.
                                        try {
                                            billingClient.consumeAsync(purchase.getPurchaseToken(),
                                                    new ConsumeResponseListener() {
                                                        @Override
                                                        public void onConsumeResponse(String purchaseToken, int responseCode) {
                                                        }
                                                    });


                                            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity.getApplicationContext());
                                            Bundle bundle = new Bundle();
                                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, purchase.getOrderId());
                                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, purchase.getOrderId());
                                            bundle.putString(FirebaseAnalytics.Param.VALUE, "refund_detected");
                                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "refund_detected");
                                            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                            continue;
                                        } catch (Exception ex) {

                                        }
                                    }
                                    callback.callback(REQUEST_HAS_PRODUCT, 1);
                                    return;
                                }
                            }
                            callback.callback(REQUEST_HAS_PRODUCT, 0);
                        } else {
                            callback.callback(REQUEST_HAS_PRODUCT, 0);
                            return;
                        }
                    } else {
                        callback.callback(REQUEST_HAS_PRODUCT, 0);
                        return;
                    }
                } finally {
                    // Runs on every path, including the early returns after a callback.
                    tryCloseBillingClient(billingClient);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        };

        billingClient.startConnection(mBillingClientStateListener);
    }

    /**
     * Consumes every purchase of the SKU in state 0, then reports (REQUEST_CONSUME_PRODUCT, 0) in
     * all cases. Setup failure, nothing to consume and a started consume look the same to the
     * caller, and the asynchronous consume results are ignored.
     */
    public void consume(Activity activity, final InAppProduct product, final PurchaseCallback callback) {
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();
        BillingClientStateListener mBillingClientStateListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponseCode) {

                try {
                    if (billingResponseCode == BillingClient.BillingResponse.OK) {
                        Purchase.PurchasesResult result = billingClient.queryPurchases(product.getType());
                        final List<Purchase> purchases = result.getPurchasesList();
                        if (purchases != null && !purchases.isEmpty()) {
                            for (Purchase purchase : purchases) {
                                if (purchase.getSku().equals(product.getSku())) {
                                    if (purchase.getPurchaseState() == 0) {

                                        billingClient.consumeAsync(purchase.getPurchaseToken(),
                                                new ConsumeResponseListener() {
                                                    @Override
                                                    public void onConsumeResponse(String purchaseToken, int responseCode) {
                                                    }
                                                });
                                    }
                                }
                            }
                        }
                    }
                    callback.callback(REQUEST_CONSUME_PRODUCT, 0);
                } finally {
                    tryCloseBillingClient();
                }

            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        };

        billingClient.startConnection(mBillingClientStateListener);
    }

    /**
     * Consumes every in-app purchase whose SKU contains "donation" (e.g. "donation3") in state 0,
     * whatever the InAppProduct. It then always reports (REQUEST_HAS_PRODUCT, 0) once setup
     * finishes, whether or not setup succeeded.
     */
    public void consumeDonations(Activity activity, final PurchaseCallback callback) {
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();
        BillingClientStateListener mBillingClientStateListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponseCode) {

                try {
                    if (billingResponseCode == BillingClient.BillingResponse.OK) {
                        // Only the inapp type is queried, so subscriptions are never consumed
                        // here.
                        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                        final List<Purchase> purchases = result.getPurchasesList();
                        if (purchases != null && !purchases.isEmpty()) {
                            for (Purchase purchase : purchases) {
                                if (purchase.getSku().contains("donation")) {
                                    if (purchase.getPurchaseState() == 0) {

                                        billingClient.consumeAsync(purchase.getPurchaseToken(),
                                                new ConsumeResponseListener() {
                                                    @Override
                                                    public void onConsumeResponse(String purchaseToken, int responseCode) {
                                                    }
                                                });
                                    }
                                }
                            }
                        }
                    }
                    callback.callback(REQUEST_HAS_PRODUCT , 0);
                } finally {
                    tryCloseBillingClient();
                }

            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        };

        billingClient.startConnection(mBillingClientStateListener);
    }

    /**
     * Re-checks seven products with hasProduct and aligns each stored flag with the store.
     * callback gets (REQUEST_UPDATE_STATE, 1) once per product whose flag changed, in whatever
     * order the connections finish. It may therefore fire zero to seven times and is never called
     * when nothing changed.
     */
    public void updatePurchaseState(Activity activity, final PurchaseCallback callback) {
        // The length must match the assignments below: an eighth assignment throws
        // ArrayIndexOutOfBoundsException, and a leftover null would reach hasProduct.
        InAppProduct[] products = new InAppProduct[7];
        int productIndex = 0;
        products[productIndex++] = CalendarWidgetPro;
        products[productIndex++] = CalendarWidgetProAndTaskSubscriptionOneYear;
        products[productIndex++] = CalendarWidgetProForHomescreenWidget;
        products[productIndex++] = CalendarWidgetProForNotificationWidget;
        products[productIndex++] = TaskSubscriptionOneYear;
        products[productIndex++] = CalendarWidgetProWithTaskIntegration;
        products[productIndex++] = TaskIntegration;

        for (final InAppProduct product : products) {
            hasProduct(activity, product, new PurchaseCallback() {
                @Override
                public void callback(int result, int messageId) {
                    // A missing setting defaults to "false", and Boolean.valueOf yields true only
                    // for "true" ignoring case.
                    boolean hasPro = Boolean.valueOf(SettingsManager.getInstance().loadSetting(activity.getApplicationContext(), Constants.GENERAL_SETTINGS, product, Boolean.FALSE.toString()));
                    // Example: stored true with store 0, or stored false with store 1, is a
                    // change; stored true with store 1 is not.
                    boolean modified = (hasPro  && messageId == 0) || (!hasPro && messageId == 1);
                    if(messageId == 0) {
                        if(modified)
                            Utility.disableProVersion(activity, product);
                    } else if(messageId == 1) {
                        // Enabling runs on every confirmed ownership, even when the flag was
                        // already set; only a change is reported below.
                        Utility.enableProVersion(activity, product);
                    }

                    if(modified) {
                        callback.callback(REQUEST_UPDATE_STATE, 1);
                    }
                }

                @Override
                public void callback(int requestCode, String message) {

                }
            });
        }
    }

    public boolean hasPurchased(InAppProduct product) {
        return false;
    }

    /**
     * Opens the store's purchase dialog; the outcome arrives later in onPurchasesUpdated, which
     * depends on the fields set here.
     */
    public void requestPurchase(Activity activity, InAppProduct product, final PurchaseCallback caller) {
        this.activity = activity;
        this.product = product;
        this.caller = caller;
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();

        final Activity finalActivity = activity;
        BillingClientStateListener mBillingClientStateListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                            .setSku(InAppPurchaseManager.this.product.getSku())
                            .setType(InAppPurchaseManager.this.product.getType());
                    // This code only says whether the flow could start. handleResponse ignores OK
                    // when purchaseUpdated is false, so the client stays connected until the
                    // purchase update ends it.
                    int responseCode = billingClient.launchBillingFlow(finalActivity, builder.build());
                    handleResponse(responseCode, false);
                } else {
                    Toast.makeText(finalActivity.getApplicationContext(), "BILLING UNAVAILABLE: " + billingResponseCode, Toast.LENGTH_LONG).show();
                    Toast.makeText(finalActivity.getApplicationContext(), "BILLING UNAVAILABLE: " + billingResponseCode, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        };

        billingClient.startConnection(mBillingClientStateListener);
    }


    /**
     * An OK update without the requested product in state 0 ends the client silently. Every other
     * update, including a cancelled purchase, goes to handleResponse as a purchase update.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        if (responseCode == BillingClient.BillingResponse.OK && !containsPurchasedProduct(purchases)) {
            tryCloseBillingClient();
            return;
        }
        handleResponse(responseCode, true);
    }

    /**
     * Returns false if no product was ever set or the list is null. Example: requesting X and
     * receiving [null, Y, X in state 0] returns true at the third entry.
     */
    private boolean containsPurchasedProduct(List<Purchase> purchases) {
        if (product == null || purchases == null) {
            return false;
        }
        for (Purchase purchase : purchases) {
            if (purchase != null && product.getSku().equals(purchase.getSku()) && purchase.getPurchaseState() == 0) {
                return true;
            }
        }
        return false;
    }

    // An OK response only unlocks the product when it comes from a purchase update
    private void handleResponse(int responseCode, boolean purchaseUpdated) {
        // SERVICE_UNAVAILABLE and BILLING_UNAVAILABLE only show a toast and end the client; caller
        // is not notified.
        if (responseCode == BillingClient.BillingResponse.SERVICE_UNAVAILABLE) {
            Toast.makeText(activity.getApplicationContext(), "SERVICE_UNAVAILABLE", Toast.LENGTH_LONG).show();
            tryCloseBillingClient();
        } else if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
            // Only these four SKUs are enabled for an already-owned item, but caller is told
            // (REQUEST_PURCHASE, 1) for any product.
            if (product.getSku().equals(CalendarWidgetPro.getSku())) {
                Utility.enableProVersion(activity, CalendarWidgetPro);
            } else if (product.getSku().equals(CalendarWidgetProForHomescreenWidget.getSku())) {
                Utility.enableProVersion(activity, CalendarWidgetProForHomescreenWidget);
            }
            else if (product.getSku().equals(CalendarWidgetProForNotificationWidget.getSku())) {
                Utility.enableProVersion(activity, CalendarWidgetProForNotificationWidget);
            }
            else if (product.getSku().equals(TaskSubscriptionOneYear.getSku())) {
                Utility.enableProVersion(activity, TaskSubscriptionOneYear);
            }
            caller.callback(REQUEST_PURCHASE, 1);
            tryCloseBillingClient();
        } else if (responseCode == BillingClient.BillingResponse.BILLING_UNAVAILABLE) {
            Toast.makeText(activity.getApplicationContext(), "BILLING_UNAVAILABLE", Toast.LENGTH_LONG).show();
            tryCloseBillingClient();
        } else if (responseCode == BillingClient.BillingResponse.OK) {
            if(purchaseUpdated) {
                if (product.getSku().equals(CalendarWidgetPro.getSku())) {
                    Utility.enableProVersion(activity, CalendarWidgetPro);
                } else if (product.getSku().equals(CalendarWidgetProForHomescreenWidget.getSku())) {
                    Utility.enableProVersion(activity, CalendarWidgetProForHomescreenWidget);
                }
                else if (product.getSku().equals(CalendarWidgetProForNotificationWidget.getSku())) {
                    Utility.enableProVersion(activity, CalendarWidgetProForNotificationWidget);
                }
                else if (product.getSku().equals(TaskSubscriptionOneYear.getSku())) {
                    Utility.enableProVersion(activity, TaskSubscriptionOneYear);
                } else if (product.getSku().equals(CalendarWidgetProAndTaskSubscriptionOneYear.getSku())) {
                    Utility.enableProVersion(activity, CalendarWidgetProAndTaskSubscriptionOneYear);
                }
                // Runs after enabling and before caller is notified, so the callback sees the
                // state left by the clear.
                SettingsManager.getInstance().clearAllSettings();
                caller.callback(REQUEST_PURCHASE, 1);
                tryCloseBillingClient();
            }
        } else {
            // Any other code, such as a cancelled purchase, ends the client without notifying
            // caller.
            tryCloseBillingClient();
        }
    }

    /**
     * Ignores a null field and any exception from endConnection, so every exit path can call it.
     */
    private void tryCloseBillingClient() {
        try {
            if(billingClient != null) {
                billingClient.endConnection();
            }
        } catch (Exception ex) {
        }
    }


    /**
     * For a client held outside the shared field, as in hasProduct, where the field may hold
     * another call's client.
     */
    private void tryCloseBillingClient(BillingClient billingClient) {
        try {
            if(billingClient != null) {
                billingClient.endConnection();
            }
        } catch (Exception ex) {
        }
    }

}
