/*
 * Stand-in for Google Play Billing (com.android.billingclient): gets the purchases that
 * BillingClient.queryPurchasesAsync finds (only those a test added).
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {

    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
