/*
 * Stand-in for Google Play Billing (com.android.billingclient): gets the answer of
 * BillingClient.consumeAsync with the purchase token that was consumed.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {

    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
