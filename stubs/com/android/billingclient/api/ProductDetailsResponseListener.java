/*
 * Stand-in for Google Play Billing (com.android.billingclient): gets the answer of
 * BillingClient.queryProductDetailsAsync.
 */
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {

    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result);
}
