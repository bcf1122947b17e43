/*
 * Links RuStore's billing client to the store steps of StoreIabHelper, using one shared instance.
 * The client is built lazily on the current activity and reused. Each reply code is compared with
 * OK or CANCELED before the base class is called back, and confirmPurchase takes the role of
 * consume.
 */
package com.obterex.sdk.payment.rustoreiab;

import android.app.Activity;

import com.obterex.sdk.payment.StoreIabHelper;
import com.obterex.sdk.utils.ContextUtils;

import java.util.List;
import java.util.function.Consumer;

import ru.rustore.sdk.billingclient.RuStoreBillingClient;

/** RuStore billing: the store's calls of the steps StoreIabHelper takes. */
public class ObterexRustoreiabHelper extends StoreIabHelper {
    /**
     * The only instance, created when the class loads.
     */
    private static final ObterexRustoreiabHelper INSTANCE = new ObterexRustoreiabHelper();
    private RuStoreBillingClient client;

    public static ObterexRustoreiabHelper getInstance() {
        return INSTANCE;
    }

    private RuStoreBillingClient client() {
        // Created on the activity current at first use and kept afterwards.
        if (client == null) client = new RuStoreBillingClient(ContextUtils.getCurrentActivity());
        return client;
    }

    @Override
    protected void queryProducts(List<String> ids) {
        client().getProducts(ids, (code, products) -> {
            for (RuStoreBillingClient.Product p : products) {
                addProduct(p.getProductId(), p.getTitle(), p.getDescription(), p.getPrice(), p.getPriceCurrencyCode(),
                        p.getPriceAmountMicros(), p.isSubscription());
            }
            // Called once all products have been added, so the check for an empty map in
            // productsQueried is complete.
            productsQueried(code == RuStoreBillingClient.OK);
        });
    }

    @Override
    protected void launchPurchase(Activity activity, String productId, String throughCargo) {
        // The activity argument is not passed to purchaseProduct.
        client().purchaseProduct(productId, throughCargo, (code, p) -> {
            // No purchase means failure; CANCELED maps to a user cancel, any other code to a plain
            // failure.
            if (p == null) onStorePurchaseFailed(code == RuStoreBillingClient.CANCELED);
            else onStorePurchase(p.getProductId(), p.getOrderId(), p.getPurchaseToken(), p.getOriginalJson(), p.getDeveloperPayload());
        });
    }

    @Override
    protected void consume(String purchaseToken, Consumer<Boolean> done) {
        // A confirmed purchase counts as consumed when the code is OK.
        client().confirmPurchase(purchaseToken, (code, token) -> done.accept(code == RuStoreBillingClient.OK));
    }

    @Override
    protected void queryOwnedSubscriptions() {
        client().getSubscriptionPurchases((code, owned) -> {
            for (RuStoreBillingClient.Purchase p : owned) subscriptionOwned(p.getProductId(), p.isAutoRenewing());
            // Owned entries are recorded on any code; only OK sets canCheckSubsStatus.
            if (code == RuStoreBillingClient.OK) subscriptionsRead();
        });
    }
}
