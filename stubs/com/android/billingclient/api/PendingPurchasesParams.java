/*
 * Stand-in for Google Play Billing (com.android.billingclient): which kinds of purchases may stay
 * pending (paid later) for a BillingClient.
 */
package com.android.billingclient.api;

public final class PendingPurchasesParams {

    private PendingPurchasesParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /** The stand-in's store has no pending purchases, so what is allowed changes no answer. */
    public static final class Builder {
        private Builder() {
        }

        public Builder enableOneTimeProducts() {
            return this;
        }

        public PendingPurchasesParams build() {
            // Builds even when enableOneTimeProducts was never called; the library's build then
            // throws.
            return new PendingPurchasesParams();
        }
    }
}
