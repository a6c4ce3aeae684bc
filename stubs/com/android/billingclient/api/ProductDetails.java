/*
 * Stand-in for Google Play Billing (com.android.billingclient): what the store tells of a product.
 * The stand-in's store knows each product it is asked for; its price is worked out from the product
 * id (0.99 to 9.99 in the device's currency), a one-time offer for "inapp" products, one yearly
 * base offer for "subs" products.
 */
package com.android.billingclient.api;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.List;

public final class ProductDetails {

    private final String productId;
    private final String productType;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    private ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
        String formattedPrice = priceFor(productId);
        if (BillingClient.ProductType.SUBS.equals(productType)) {
            oneTimePurchaseOfferDetails = null;
            PricingPhase yearly = new PricingPhase(formattedPrice);
            // The library may list several offers and pricing phases; this stub always gives one
            // of each.
            subscriptionOfferDetails = Collections.singletonList(
                    new SubscriptionOfferDetails(offerTokenFor(productId), new PricingPhases(Collections.singletonList(yearly))));
        } else {
            oneTimePurchaseOfferDetails = new OneTimePurchaseOfferDetails(formattedPrice);
            subscriptionOfferDetails = null;
        }
    }

    /** Details of a product the store knows (id not empty, type "inapp" or "subs"). */
    static ProductDetails of(String productId, String productType) {
        return new ProductDetails(productId, productType);
    }

    static String offerTokenFor(String productId) {
        // The library's offer tokens are opaque strings from Google Play; this one is built from
        // the product id.
        return "offer:" + productId + ":base";
    }

    private static String priceFor(String productId) {
        // Real prices come from Google Play; here a hash whose floorMod by 10 is 7 gives 99 + 700
        // = 799 cents, formatted as 7.99 in the default locale's currency.
        int cents = 99 + 100 * Math.floorMod(productId.hashCode(), 10);
        return NumberFormat.getCurrencyInstance().format(cents / 100.0);
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    /** The one-time offer of an "inapp" product; null for a subscription. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    /** The offers of a "subs" product; null for an "inapp" product. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerToken, PricingPhases pricingPhases) {
            this.offerToken = offerToken;
            this.pricingPhases = pricingPhases;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static final class PricingPhase {
        private final String formattedPrice;

        PricingPhase(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }
}
