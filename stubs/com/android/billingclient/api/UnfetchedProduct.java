/*
 * Stand-in for Google Play Billing (com.android.billingclient): a product asked for whose details
 * could not be given (the stand-in's store knows every product with an id and the type "inapp"
 * or "subs"; others come back here).
 */
package com.android.billingclient.api;

public final class UnfetchedProduct {

    /** The product id is empty. */
    static final int INVALID_PRODUCT_ID_FORMAT = 1;
    /** The product type is neither "inapp" nor "subs". */
    static final int PRODUCT_NOT_FOUND = 2;

    private final String productId;
    private final String productType;
    private final int statusCode;

    UnfetchedProduct(String productId, String productType, int statusCode) {
        this.productId = productId;
        this.productType = productType;
        this.statusCode = statusCode;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
