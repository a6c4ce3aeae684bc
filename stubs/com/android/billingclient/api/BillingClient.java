/*
 * Stand-in for Google Play Billing (com.android.billingclient): the client as the program calls it,
 * answering unpaid. It connects at once; product details are given for every product asked for (see
 * ProductDetails); the billing flow opens and ends as cancelled by the user, so no purchase is made;
 * the purchases query lists only the purchases that a test added with addPurchaseForTests, which
 * nothing in the app calls. Answers come on the main thread, as from the real library.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class BillingClient {

    /**
     * Only some of Play Billing's response codes exist here; the library also defines, for
     * instance, FEATURE_NOT_SUPPORTED (-2), ITEM_UNAVAILABLE (4), ERROR (6) and NETWORK_ERROR
     * (12), none of which this stub ever answers.
     */
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    /** Purchases held by the store, per application (a Robolectric test gets a fresh one). */
    private static final Map<Context, List<Purchase>> STORE = new WeakHashMap<>();

    private final Context appContext;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean connected;
    private boolean ended;

    private BillingClient(Builder builder) {
        this.appContext = builder.context.getApplicationContext() != null ? builder.context.getApplicationContext() : builder.context;
        this.purchasesUpdatedListener = builder.listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        // The stand-in's store has no pending purchases and its connection only ends with
        // endConnection, so neither setting changes an answer.
        public Builder enablePendingPurchases(PendingPurchasesParams pendingPurchasesParams) {
            return this;
        }

        public Builder enableAutoServiceReconnection() {
            return this;
        }

        /**
         * A null purchases listener is accepted here, and the flow then simply posts no update;
         * Play Billing's build throws IllegalArgumentException when no listener was set.
         */
        public BillingClient build() {
            return new BillingClient(this);
        }
    }

    /**
     * For tests only (nothing in the app calls it): puts a paid, not yet acknowledged purchase of
     * the product into the store of the context's application, as if the user had bought it.
     */
    public static Purchase addPurchaseForTests(Context context, String productType, String productId) {
        Purchase purchase = new Purchase(productType, productId, Purchase.PurchaseState.PURCHASED);
        List<Purchase> purchases = purchasesOf(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        synchronized (purchases) {
            purchases.add(purchase);
        }
        return purchase;
    }

    private static List<Purchase> purchasesOf(Context appContext) {
        synchronized (STORE) {
            List<Purchase> purchases = STORE.get(appContext);
            if (purchases == null) {
                purchases = new ArrayList<>();
                STORE.put(appContext, purchases);
            }
            return purchases;
        }
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage);
    }

    private void answer(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /** Whether a call may reach the store: after startConnection and before endConnection. */
    private synchronized boolean isConnected() {
        return connected;
    }

    /**
     * This stub never calls onBillingServiceDisconnected, while Play Billing calls it when its
     * service connection is lost after setup.
     */
    public void startConnection(final BillingClientStateListener listener) {
        final BillingResult setup;
        synchronized (this) {
            if (ended) {
                setup = result(BillingResponseCode.SERVICE_DISCONNECTED, "The client was closed with endConnection");
            } else {
                connected = true;
                setup = result(BillingResponseCode.OK, "Connected to the stand-in store");
            }
        }
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(setup);
            }
        });
    }

    public synchronized void endConnection() {
        connected = false;
        ended = true;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final List<ProductDetails> details = new ArrayList<>();
        final List<UnfetchedProduct> unfetched = new ArrayList<>();
        final BillingResult billingResult;
        if (!isConnected()) {
            billingResult = result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
        } else {
            for (QueryProductDetailsParams.Product product : params.getProductList()) {
                String id = product.getProductId();
                String type = product.getProductType();
                if (id == null || id.isEmpty()) {
                    unfetched.add(new UnfetchedProduct(id, type, UnfetchedProduct.INVALID_PRODUCT_ID_FORMAT));
                } else if (!ProductType.INAPP.equals(type) && !ProductType.SUBS.equals(type)) {
                    unfetched.add(new UnfetchedProduct(id, type, UnfetchedProduct.PRODUCT_NOT_FOUND));
                } else {
                    details.add(ProductDetails.of(id, type));
                }
            }
            billingResult = result(BillingResponseCode.OK, details.size() + " product(s) found");
        }
        final QueryProductDetailsResult queryResult = new QueryProductDetailsResult(details, unfetched);
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onProductDetailsResponse(billingResult, queryResult);
            }
        });
    }

    /**
     * Opens the purchase screen. The user never pays: the flow ends with USER_CANCELED and no
     * purchases at the purchases listener. A product that the store already holds as purchased
     * answers ITEM_ALREADY_OWNED at once.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The activity argument is never used in this stub, so no screen is started; Play Billing
        // starts its purchase screen from that activity.
        if (!isConnected()) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
        }
        List<BillingFlowParams.ProductDetailsParams> list = params.getProductDetailsParamsList();
        if (list.isEmpty()) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "No product to buy");
        }
        for (BillingFlowParams.ProductDetailsParams item : list) {
            ProductDetails details = item.getProductDetails();
            if (details == null) {
                return result(BillingResponseCode.DEVELOPER_ERROR, "Product details missing");
            }
            if (ProductType.SUBS.equals(details.getProductType())
                    && !ProductDetails.offerTokenFor(details.getProductId()).equals(item.getOfferToken())) {
                return result(BillingResponseCode.DEVELOPER_ERROR, "A subscription needs the offer token of one of its offers");
            }
            if (findPurchased(details.getProductId()) != null) {
                return result(BillingResponseCode.ITEM_ALREADY_OWNED, "Already owned: " + details.getProductId());
            }
        }
        final PurchasesUpdatedListener listener = purchasesUpdatedListener;
        if (listener != null) {
            answer(new Runnable() {
                @Override
                public void run() {
                    listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "The purchase was not paid"), null);
                }
            });
        }
        return result(BillingResponseCode.OK, "Purchase screen opened");
    }

    private Purchase findPurchased(String productId) {
        List<Purchase> purchases = purchasesOf(appContext);
        synchronized (purchases) {
            for (Purchase purchase : purchases) {
                if (purchase.getProducts().contains(productId) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    return purchase;
                }
            }
        }
        return null;
    }

    private Purchase findByToken(String purchaseToken) {
        List<Purchase> purchases = purchasesOf(appContext);
        synchronized (purchases) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseToken().equals(purchaseToken)) {
                    return purchase;
                }
            }
        }
        return null;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final List<Purchase> found = new ArrayList<>();
        final BillingResult billingResult;
        if (!isConnected()) {
            billingResult = result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
        } else {
            List<Purchase> purchases = purchasesOf(appContext);
            synchronized (purchases) {
                for (Purchase purchase : purchases) {
                    if (purchase.getProductType().equals(params.getProductType())) {
                        found.add(purchase);
                    }
                }
            }
            billingResult = result(BillingResponseCode.OK, found.size() + " purchase(s)");
        }
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(billingResult, found);
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final BillingResult billingResult;
        if (!isConnected()) {
            billingResult = result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
        } else {
            Purchase purchase = findByToken(params.getPurchaseToken());
            if (purchase == null) {
                billingResult = result(BillingResponseCode.ITEM_NOT_OWNED, "No purchase with this token");
            } else {
                purchase.setAcknowledged();
                billingResult = result(BillingResponseCode.OK, "Acknowledged");
            }
        }
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(billingResult);
            }
        });
    }

    /** Consumes a one-time purchase: it leaves the store, so the product can be bought again. */
    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String purchaseToken = params.getPurchaseToken();
        BillingResult outcome = result(BillingResponseCode.ITEM_NOT_OWNED, "No purchase with this token");
        if (!isConnected()) {
            outcome = result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
        } else {
            List<Purchase> purchases = purchasesOf(appContext);
            synchronized (purchases) {
                for (Iterator<Purchase> it = purchases.iterator(); it.hasNext(); ) {
                    Purchase purchase = it.next();
                    if (purchase.getPurchaseToken().equals(purchaseToken)) {
                        if (ProductType.INAPP.equals(purchase.getProductType())) {
                            it.remove();
                            outcome = result(BillingResponseCode.OK, "Consumed");
                        } else {
                            outcome = result(BillingResponseCode.DEVELOPER_ERROR, "A subscription cannot be consumed");
                        }
                        break;
                    }
                }
            }
        }
        final BillingResult billingResult = outcome;
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(billingResult, purchaseToken);
            }
        });
    }
}
