/*
 * Connects Samsung's IapHelper to the store steps of StoreIabHelper, using one shared instance. It
 * keeps no client field: each step asks IapHelper.getInstance for the current activity. Reply
 * codes are mapped to the base class's calls, with OK meaning success and CANCELED meaning a user
 * cancel.
 */
package com.obterex.sdk.payment.samsungiab;

import android.app.Activity;
import android.text.TextUtils;

import com.obterex.sdk.payment.StoreIabHelper;
import com.obterex.sdk.utils.ContextUtils;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;

import java.util.List;
import java.util.function.Consumer;

/** Samsung In-App Purchase: the store's calls of the steps StoreIabHelper takes. */
public class ObterexSamsungiabHelper extends StoreIabHelper {
    /**
     * The only instance, created when the class loads.
     */
    private static final ObterexSamsungiabHelper INSTANCE = new ObterexSamsungiabHelper();

    public static ObterexSamsungiabHelper getInstance() {
        return INSTANCE;
    }

    private static IapHelper iap() {
        // Looked up on every call with the activity current at that moment.
        return IapHelper.getInstance(ContextUtils.getCurrentActivity());
    }

    @Override
    protected void queryProducts(List<String> ids) {
        // The ids are joined into one comma-separated string, for example ["a","b"] becomes "a,b".
        iap().getProductsDetails(TextUtils.join(",", ids), (code, products) -> {
            for (IapHelper.Product p : products) {
                addProduct(p.getProductId(), p.getTitle(), p.getDescription(), p.getPrice(), p.getPriceCurrencyCode(),
                        p.getPriceAmountMicros(), p.isSubscription());
            }
            // Called after all products are added, so productsQueried checks the full set.
            productsQueried(code == IapHelper.OK);
        });
    }

    @Override
    protected void launchPurchase(Activity activity, String productId, String throughCargo) {
        iap().startPayment(productId, throughCargo, (code, p) -> {
            // A null purchase means failure; only CANCELED is reported as a user cancel.
            if (p == null) onStorePurchaseFailed(code == IapHelper.CANCELED);
            else onStorePurchase(p.getProductId(), p.getOrderId(), p.getPurchaseToken(), p.getOriginalJson(), p.getDeveloperPayload());
        });
    }

    @Override
    protected void consume(String purchaseToken, Consumer<Boolean> done) {
        // Consumed means the code is OK; the id the store returns is ignored.
        iap().consumePurchasedItems(purchaseToken, (code, id) -> done.accept(code == IapHelper.OK));
    }

    @Override
    protected void queryOwnedSubscriptions() {
        iap().getOwnedList(IapHelper.PRODUCT_TYPE_SUBSCRIPTION, (code, owned) -> {
            for (IapHelper.Purchase p : owned) subscriptionOwned(p.getProductId(), p.isAutoRenewing());
            // Owned entries are recorded whatever the code, but only OK marks the read as done.
            if (code == IapHelper.OK) subscriptionsRead();
        });
    }
}
