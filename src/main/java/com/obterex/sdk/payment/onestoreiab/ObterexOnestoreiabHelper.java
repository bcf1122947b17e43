/*
 * Maps ONE store's PurchaseClient onto StoreIabHelper's store steps, using one shared instance.
 * The client is created on first use with the current activity and reused. Each asynchronous reply
 * becomes the base class's calls, with OK meaning success and CANCELED meaning a user cancel.
 */
package com.obterex.sdk.payment.onestoreiab;

import android.app.Activity;

import com.gaa.sdk.iap.PurchaseClient;
import com.obterex.sdk.payment.StoreIabHelper;
import com.obterex.sdk.utils.ContextUtils;

import java.util.List;
import java.util.function.Consumer;

/** ONE store IAP: the store's calls of the steps StoreIabHelper takes. */
public class ObterexOnestoreiabHelper extends StoreIabHelper {
    /**
     * The only instance, created when the class loads.
     */
    private static final ObterexOnestoreiabHelper INSTANCE = new ObterexOnestoreiabHelper();
    private PurchaseClient client;

    public static ObterexOnestoreiabHelper getInstance() {
        return INSTANCE;
    }

    private PurchaseClient client() {
        // Bound to the activity current on first use; later activities reuse this client.
        if (client == null) client = new PurchaseClient(ContextUtils.getCurrentActivity());
        return client;
    }

    @Override
    protected void queryProducts(List<String> ids) {
        client().queryProductDetailsAsync(ids, (code, products) -> {
            for (PurchaseClient.Product p : products) {
                addProduct(p.getProductId(), p.getTitle(), p.getDescription(), p.getPrice(), p.getPriceCurrencyCode(),
                        p.getPriceAmountMicros(), p.isSubscription());
            }
            // Reported after every product has been added, so productsQueried sees the whole set.
            productsQueried(code == PurchaseClient.OK);
        });
    }

    @Override
    protected void launchPurchase(Activity activity, String productId, String throughCargo) {
        client().launchPurchaseFlow(activity, productId, throughCargo, (code, p) -> {
            // A null purchase means failure, and only CANCELED counts as a user cancel.
            if (p == null) onStorePurchaseFailed(code == PurchaseClient.CANCELED);
            else onStorePurchase(p.getProductId(), p.getOrderId(), p.getPurchaseToken(), p.getOriginalJson(), p.getDeveloperPayload());
        });
    }

    @Override
    protected void consume(String purchaseToken, Consumer<Boolean> done) {
        // The base class receives only whether the code is OK.
        client().consumeAsync(purchaseToken, (code, token) -> done.accept(code == PurchaseClient.OK));
    }

    @Override
    protected void queryOwnedSubscriptions() {
        // PurchaseClient.AUTO is passed to read the owned subscriptions.
        client().queryPurchasesAsync(PurchaseClient.AUTO, (code, owned) -> {
            for (PurchaseClient.Purchase p : owned) subscriptionOwned(p.getProductId(), p.isAutoRenewing());
            // Entries are recorded on any code, but only OK marks the read as done.
            if (code == PurchaseClient.OK) subscriptionsRead();
        });
    }
}
