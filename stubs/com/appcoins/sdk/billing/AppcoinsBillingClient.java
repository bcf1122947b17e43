// Stand-in for Aptoide's AppCoins billing client (not served here): the calls ObterexAptoideHelper
// makes, on the shared billing service stand-in standin.StoreBilling.
package com.appcoins.sdk.billing;

import android.app.Activity;
import android.content.Context;

import java.util.List;

import standin.StoreBilling;

public final class AppcoinsBillingClient extends StoreBilling {
    public static final String SUBS = "subs";

    public AppcoinsBillingClient(Context context) {
        super("aptoide");
    }

    public void querySkuDetailsAsync(List<String> skus, Listener<List<Product>> listener) {
        products(skus, listener);
    }

    public void launchBillingFlow(Activity activity, String sku, String developerPayload, Listener<Purchase> listener) {
        purchase(sku, developerPayload, listener);
    }

    public void consumeAsync(String purchaseToken, Listener<String> listener) {
        consume(purchaseToken, listener);
    }

    public void queryPurchases(String skuType, Listener<List<Purchase>> listener) {
        owned(SUBS.equals(skuType), listener);
    }
}
