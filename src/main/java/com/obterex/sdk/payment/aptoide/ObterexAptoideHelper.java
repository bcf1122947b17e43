/*
 * Connects the AppCoins billing client to the abstract store steps of StoreIabHelper, using one
 * shared instance. The client is created on first use with the current activity. Each store reply
 * is turned into the base class's calls by comparing its code with OK or CANCELED. Unlike the
 * other store helpers, the bridge sets its callback through setDelegate and then calls the
 * no-argument startHelper.
 */
package com.obterex.sdk.payment.aptoide;

import android.app.Activity;

import com.appcoins.sdk.billing.AppcoinsBillingClient;
import com.obterex.sdk.payment.StoreIabHelper;
import com.obterex.sdk.utils.ContextUtils;

import java.util.List;
import java.util.function.Consumer;

/** Aptoide (AppCoins billing): the store's calls of the steps StoreIabHelper takes. */
public class ObterexAptoideHelper extends StoreIabHelper {
    /**
     * The only instance, created when the class loads and returned by getInstance.
     */
    private static final ObterexAptoideHelper INSTANCE = new ObterexAptoideHelper();
    private AppcoinsBillingClient client;

    /** The bridge's callback, given before startHelper. */
    public interface Delegate extends StoreIabHelper.Callback {
    }

    public static ObterexAptoideHelper getInstance() {
        return INSTANCE;
    }

    public void setDelegate(Delegate delegate) {
        // Must come before startHelper, or the answers are only logged.
        callback = delegate;
    }

    public void startHelper() {
        // Passes the callback set by setDelegate; null if setDelegate was never called.
        startHelper(callback);
    }

    private AppcoinsBillingClient client() {
        // Created once, on the activity current at first use, and reused after that.
        if (client == null) client = new AppcoinsBillingClient(ContextUtils.getCurrentActivity());
        return client;
    }

    @Override
    protected void queryProducts(List<String> ids) {
        client().querySkuDetailsAsync(ids, (code, products) -> {
            for (AppcoinsBillingClient.Product p : products) {
                addProduct(p.getProductId(), p.getTitle(), p.getDescription(), p.getPrice(), p.getPriceCurrencyCode(),
                        p.getPriceAmountMicros(), p.isSubscription());
            }
            // Called after every product is added, so the check for an empty map in
            // productsQueried sees them all.
            productsQueried(code == AppcoinsBillingClient.OK);
        });
    }

    @Override
    protected void launchPurchase(Activity activity, String productId, String throughCargo) {
        client().launchBillingFlow(activity, productId, throughCargo, (code, p) -> {
            // A missing purchase means failure; the reply code decides between cancel and a plain
            // failure.
            if (p == null) onStorePurchaseFailed(code == AppcoinsBillingClient.CANCELED);
            else onStorePurchase(p.getProductId(), p.getOrderId(), p.getPurchaseToken(), p.getOriginalJson(), p.getDeveloperPayload());
        });
    }

    @Override
    protected void consume(String purchaseToken, Consumer<Boolean> done) {
        client().consumeAsync(purchaseToken, (code, token) -> done.accept(code == AppcoinsBillingClient.OK));
    }

    @Override
    protected void queryOwnedSubscriptions() {
        client().queryPurchases(AppcoinsBillingClient.SUBS, (code, owned) -> {
            for (AppcoinsBillingClient.Purchase p : owned) subscriptionOwned(p.getProductId(), p.isAutoRenewing());
            // Owned subscriptions are recorded even on a non-OK code, but only OK marks the read
            // as done.
            if (code == AppcoinsBillingClient.OK) subscriptionsRead();
        });
    }
}
