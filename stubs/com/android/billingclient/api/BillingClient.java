// Stand-in for Google Play Billing's BillingClient (not served here): a plain billing service on
// this device. It answers the products of its catalogue that are queried; a purchase ends
// cancelled, unpaid, unless a test sets paid, when it delivers a purchased purchase, kept as owned
// until consumed (an in-app product) and acknowledged on request. Unavailable: no connection.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BillingClient {
    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** The products the game sells on the store, by id. */
    public static final Map<String, ProductDetails> CATALOGUE = new ConcurrentHashMap<>();
    /** The purchases the player owns, by purchase token. */
    public static final Map<String, Purchase> OWNED = new ConcurrentHashMap<>();
    /** False: the device has no billing service. */
    public static boolean available = true;
    /** Set by tests alone: purchases are paid. */
    public static boolean paid;

    static {
        add(new ProductDetails("koa.gems.100", ProductType.INAPP, "100 Gems", "A pouch of 100 gems", "USD", 990_000));
        add(new ProductDetails("koa.vip.subscription", ProductType.SUBS, "VIP", "Monthly VIP pass", "USD", 4_990_000));
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient() {
    }

    private static void add(ProductDetails product) {
        CATALOGUE.put(product.getProductId(), product);
    }

    /**
     * Ignores the context and returns the client itself as its own builder, where Play's
     * newBuilder returns a separate BillingClient.Builder.
     */
    public static BillingClient newBuilder(Context context) {
        return new BillingClient();
    }

    public BillingClient setListener(PurchasesUpdatedListener listener) {
        this.listener = listener;
        return this;
    }

    public BillingClient enablePendingPurchases() {
        return this;
    }

    public BillingClient build() {
        return this;
    }

    /**
     * Connects at once with no Play service: the setup result is OK or BILLING_UNAVAILABLE, taken
     * from the static available flag and posted to the main looper, and
     * onBillingServiceDisconnected is never called.
     */
    public void startConnection(BillingClientStateListener state) {
        ready = available;
        MAIN.post(() -> state.onBillingSetupFinished(new BillingResult(ready ? BillingResponseCode.OK : BillingResponseCode.BILLING_UNAVAILABLE)));
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    private int state() {
        return ready && available ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
    }

    private List<ProductDetails> find(List<String> ids, String type) {
        List<ProductDetails> found = new ArrayList<>();
        for (String id : state() == BillingResponseCode.OK ? ids : List.<String>of()) {
            ProductDetails product = CATALOGUE.get(id);
            if (product != null && product.getProductType().equals(type)) {
                found.add(product);
            }
        }
        return found;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener answer) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            found.addAll(find(List.of(product.productId), product.productType));
        }
        BillingResult result = new BillingResult(state());
        MAIN.post(() -> answer.onProductDetailsResponse(result, found));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener answer) {
        List<SkuDetails> found = new ArrayList<>();
        for (ProductDetails product : find(params.skus, params.type)) {
            found.add(new SkuDetails(product));
        }
        BillingResult result = new BillingResult(state());
        MAIN.post(() -> answer.onSkuDetailsResponse(result, found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener answer) {
        List<Purchase> owned = new ArrayList<>();
        for (Purchase purchase : state() == BillingResponseCode.OK ? OWNED.values() : List.<Purchase>of()) {
            if (purchase.product.getProductType().equals(params.productType)) {
                owned.add(purchase);
            }
        }
        BillingResult result = new BillingResult(state());
        MAIN.post(() -> answer.onQueryPurchasesResponse(result, owned));
    }

    /** Launches the purchase; the listener gets its end. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (state() != BillingResponseCode.OK) {
            return new BillingResult(state());
        }
        for (Purchase purchase : OWNED.values()) {
            if (purchase.product == params.product) {
                MAIN.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED), null));
                return new BillingResult(BillingResponseCode.OK);
            }
        }
        // No purchase screen is shown: the static paid flag fixes the outcome, USER_CANCELED
        // unless a test sets it, where Play lets the user decide.
        if (!paid) {
            MAIN.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        } else {
            Purchase purchase = new Purchase(params.product, params.accountId, activity.getPackageName());
            OWNED.put(purchase.getPurchaseToken(), purchase);
            MAIN.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), List.of(purchase)));
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    /** Uses up an owned in-app product; a subscription is not consumable. */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener answer) {
        Purchase purchase = OWNED.get(params.purchaseToken);
        int code = state() != BillingResponseCode.OK ? state()
                : purchase == null ? BillingResponseCode.ITEM_NOT_OWNED
                : ProductType.SUBS.equals(purchase.product.getProductType()) ? BillingResponseCode.DEVELOPER_ERROR
                : BillingResponseCode.OK;
        if (code == BillingResponseCode.OK) {
            OWNED.remove(params.purchaseToken);
        }
        MAIN.post(() -> answer.onConsumeResponse(new BillingResult(code), params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener answer) {
        // Only checks that the token is owned; nothing marks the purchase acknowledged, unlike
        // Play, whose Purchase then reports isAcknowledged as true.
        int code = state() != BillingResponseCode.OK ? state()
                : OWNED.containsKey(params.purchaseToken) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        MAIN.post(() -> answer.onAcknowledgePurchaseResponse(new BillingResult(code)));
    }

    /** The service has no in-app messages to show. */
    public void showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener answer) {
        // Always answers NO_ACTION_NEEDED and shows nothing, where Play may show a transactional
        // message to the user.
        MAIN.post(() -> answer.onInAppMessageResponse(new InAppMessageResult(InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED)));
    }

    public interface ProductDetailsResponseListener {
        void onProductDetailsResponse(BillingResult result, List<ProductDetails> products);
    }

    public interface SkuDetailsResponseListener {
        void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skus);
    }

    public interface PurchasesResponseListener {
        void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases);
    }

    public interface ConsumeResponseListener {
        void onConsumeResponse(BillingResult result, String purchaseToken);
    }

    public interface AcknowledgePurchaseResponseListener {
        void onAcknowledgePurchaseResponse(BillingResult result);
    }

    public interface InAppMessageResponseListener {
        void onInAppMessageResponse(InAppMessageResult result);
    }
}
