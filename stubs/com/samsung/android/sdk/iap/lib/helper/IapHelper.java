// Stand-in for Samsung In-App Purchase's IapHelper (not served here): the calls
// ObterexSamsungiabHelper makes, on the shared billing service stand-in standin.StoreBilling.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import standin.StoreBilling;

public final class IapHelper extends StoreBilling {
    public static final String PRODUCT_TYPE_SUBSCRIPTION = "subscription";
    private static final IapHelper INSTANCE = new IapHelper();

    private IapHelper() {
        super("samsung");
    }

    public static IapHelper getInstance(Context context) {
        return INSTANCE;
    }

    /** The ids comma-separated. */
    public void getProductsDetails(String productIds, Listener<List<Product>> listener) {
        // An empty string becomes a request for the single id "" here, whereas Samsung's library
        // answers all of the app's products for it.
        products(Arrays.asList(productIds.split(",")), listener);
    }

    public void startPayment(String itemId, String passThroughParam, Listener<Purchase> listener) {
        purchase(itemId, passThroughParam, listener);
    }

    public void consumePurchasedItems(String purchaseId, Listener<String> listener) {
        consume(purchaseId, listener);
    }

    public void getOwnedList(String productType, Listener<List<Purchase>> listener) {
        owned(PRODUCT_TYPE_SUBSCRIPTION.equals(productType), listener);
    }
}
