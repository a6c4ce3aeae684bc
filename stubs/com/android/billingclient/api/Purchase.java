/*
 * Stand-in for Google Play Billing (com.android.billingclient): a purchase held by the store. The
 * stand-in's store only holds purchases that a test added (BillingClient.addPurchaseForTests).
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class Purchase {

    public static final class PurchaseState {
        /**
         * Only PURCHASED is defined here; the library also has UNSPECIFIED_STATE and PENDING.
         */
        public static final int PURCHASED = 1;

        private PurchaseState() {
        }
    }

    private final String productType;
    private final List<String> products;
    private final String purchaseToken;
    private final int purchaseState;
    private volatile boolean acknowledged;

    Purchase(String productType, String productId, int purchaseState) {
        this.productType = productType;
        this.products = Collections.singletonList(productId);
        // A random token; the library's token comes from Google Play.
        this.purchaseToken = "purchase:" + UUID.randomUUID();
        this.purchaseState = purchaseState;
    }

    String getProductType() {
        return productType;
    }

    void setAcknowledged() {
        acknowledged = true;
    }

    public List<String> getProducts() {
        return products;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    @Override
    public String toString() {
        return "Purchase(" + productType + " " + products + ", state " + purchaseState + (acknowledged ? ", acknowledged" : "") + ")";
    }
}
