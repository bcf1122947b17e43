// Stand-in for the RuStore billing client (not served here): the calls ObterexRustoreiabHelper
// makes, on the shared billing service stand-in standin.StoreBilling.
package ru.rustore.sdk.billingclient;

import android.content.Context;

import java.util.List;

import standin.StoreBilling;

public final class RuStoreBillingClient extends StoreBilling {

    public RuStoreBillingClient(Context context) {
        super("rustore");
    }

    public void getProducts(List<String> productIds, Listener<List<Product>> listener) {
        products(productIds, listener);
    }

    public void purchaseProduct(String productId, String developerPayload, Listener<Purchase> listener) {
        purchase(productId, developerPayload, listener);
    }

    public void confirmPurchase(String purchaseId, Listener<String> listener) {
        consume(purchaseId, listener);
    }

    public void getSubscriptionPurchases(Listener<List<Purchase>> listener) {
        owned(true, listener);
    }
}
