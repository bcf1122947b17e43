// Stand-in for the ONE store IAP library's PurchaseClient (not served here): the calls
// ObterexOnestoreiabHelper makes, on the shared billing service stand-in standin.StoreBilling.
package com.gaa.sdk.iap;

import android.app.Activity;
import android.content.Context;

import java.util.List;

import standin.StoreBilling;

public final class PurchaseClient extends StoreBilling {
    public static final String AUTO = "auto";

    public PurchaseClient(Context context) {
        super("onestore");
    }

    public void queryProductDetailsAsync(List<String> productIds, Listener<List<Product>> listener) {
        products(productIds, listener);
    }

    public void launchPurchaseFlow(Activity activity, String productId, String developerPayload, Listener<Purchase> listener) {
        purchase(productId, developerPayload, listener);
    }

    public void consumeAsync(String purchaseToken, Listener<String> listener) {
        consume(purchaseToken, listener);
    }

    public void queryPurchasesAsync(String productType, Listener<List<Purchase>> listener) {
        owned(AUTO.equals(productType), listener);
    }
}
