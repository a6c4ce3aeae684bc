/*
 * Stand-in for Google Play Billing (com.android.billingclient): told when the connection that
 * BillingClient.startConnection opens is ready or lost.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
