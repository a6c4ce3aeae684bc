/*
 * Stand-in for Google Play Billing (com.android.billingclient): told how a billing flow ended. The
 * stand-in's flows end unpaid, so it gets no purchases.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
