/*
 * Stand-in for Google Play Billing (com.android.billingclient): the answer of
 * BillingClient.queryProductDetailsAsync, the details found and the products that were not fetched.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class QueryProductDetailsResult {

    private final List<ProductDetails> productDetailsList;
    private final List<UnfetchedProduct> unfetchedProductList;

    QueryProductDetailsResult(List<ProductDetails> productDetailsList, List<UnfetchedProduct> unfetchedProductList) {
        this.productDetailsList = Collections.unmodifiableList(productDetailsList);
        this.unfetchedProductList = Collections.unmodifiableList(unfetchedProductList);
    }

    public List<ProductDetails> getProductDetailsList() {
        return productDetailsList;
    }

    public List<UnfetchedProduct> getUnfetchedProductList() {
        return unfetchedProductList;
    }
}
