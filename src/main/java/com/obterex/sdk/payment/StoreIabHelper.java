/*
 * Runs one store-neutral purchase flow for each store subclass and reports every step to PayEagle.
 * initialize reads the config, and startHelper asks the subclass for products. The subclass
 * answers through addProduct and then productsQueried, and success starts a read of the owned
 * subscriptions. buy checks the product and launches the store's purchase. A paid purchase is
 * posted encrypted to the payment server, then either consumed or followed by a subscription
 * re-read. Every result ends in delivered or end, which pass it to the callback through answer.
 * One purchase is tracked at a time, since productId and throughCargo are overwritten by each buy
 * and read by payInfo for every event.
 */
package com.obterex.sdk.payment;

import android.app.Activity;
import android.util.Base64;

import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.http.KGHttp;
import com.lorlabex.tools.http.KGJsonBody;
import com.lorlabex.tools.http.KGRequest;
import com.lorlabex.tools.http.KGResponse;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.payment.eagle.PayEagle;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The steps the store helpers (Aptoide, ONE store, RuStore, Samsung) share, as
 * ObterexGoogleiabHelper takes them with Google Play: start → the store's products as product JSON
 * → success, or InitIabFailed; buy → the store's purchase → verified with the payment server →
 * consumed → success, else the matching error; owned subscriptions read on start. Each helper
 * only makes the store's calls (the abstract methods) and hands their answers back here.
 */
public abstract class StoreIabHelper extends BasePaymentHelper {

    /** The four answers a bridge gets from its store helper. */
    public interface Callback {
        void onInitializeSuccess(JSONArray products);

        void onInitializeError(ObterexError error);

        void onPurchaseSuccess(String productId, String throughCargo);

        void onPurchaseError(ObterexError error);
    }

    /**
     * Built once per instance from getHelperName, so the logs of each store helper carry their own
     * tag.
     */
    private final String logTag = "sdk-log-" + getHelperName();
    /**
     * Protected so that a subclass, such as the Aptoide helper through setDelegate, can set it
     * before startHelper runs.
     */
    protected Callback callback;
    private String paymentAppId;
    private String paymentServerUrl;
    /**
     * The "products" ids from the config; while it is null (before initialize), startHelper asks
     * the store for an empty list.
     */
    private JSONArray productIds;
    /**
     * Keyed by product id in the order the store reported them; that order is kept in the
     * JSONArray given to onInitializeSuccess, and a repeated id replaces the earlier entry.
     */
    private final Map<String, JSONObject> products = new LinkedHashMap<>();
    /**
     * Ids the store flagged as subscriptions; after verification this decides between re-reading
     * subscriptions and consuming the purchase.
     */
    private final Set<String> subscriptions = new HashSet<>();
    /**
     * Owned subscription id mapped to its auto-renew flag, refilled on each readSubscriptions.
     */
    private final Map<String, Boolean> subsRenewing = new HashMap<>();
    /**
     * True only after a product query that succeeded and found at least one product; it gates buy
     * and canMakePurchases.
     */
    private boolean helperStarted;
    /**
     * Becomes true once a subscription read reports OK; nothing here sets it back to false.
     */
    private boolean canCheckSubsStatus;
    /**
     * Set only by the three-argument buy, so later two-argument buys reuse the last server id; it
     * is sent as "appservid".
     */
    private String requestServerId;
    /**
     * The product and cargo of the purchase in progress, which payInfo reads for each BI event.
     */
    private String productId;
    private String throughCargo;

    /** Asks the store for these products: {@link #addProduct} each found, then {@link #productsQueried}. */
    protected abstract void queryProducts(List<String> ids);

    /** The store's purchase: {@link #onStorePurchase} when paid, else {@link #onStorePurchaseFailed}. */
    protected abstract void launchPurchase(Activity activity, String productId, String throughCargo);

    /** Consumes the store's purchase; done gets whether it was consumed. */
    protected abstract void consume(String purchaseToken, Consumer<Boolean> done);

    /** Reads the owned subscriptions: {@link #subscriptionOwned} each, then {@link #subscriptionsRead}. */
    protected abstract void queryOwnedSubscriptions();

    @Override
    public void initialize(JSONObject helperConfig) throws Exception {
        // A second call is ignored, so the first config stays in force.
        if (isHelperInitialized()) {
            return;
        }
        // getString throws JSONException when the key is missing, and the helper then stays
        // uninitialized.
        paymentAppId = helperConfig.getString("payment_app_id");
        // The SDK-wide endpoint takes priority; "payment_server_url" is read only when that
        // endpoint is null.
        paymentServerUrl = ObterexSdk.paymentServerEndpointV2 != null
                ? ObterexSdk.paymentServerEndpointV2 : helperConfig.getString("payment_server_url");
        productIds = helperConfig.getJSONArray("products");
        this.helperConfig = helperConfig;
        this.helperInitialized = true;
        KGLog.i(logTag, "[initialize]==> ", helperConfig, " paymentServerUrl: ", paymentServerUrl);
    }

    public void startHelper(Callback callback) {
        this.callback = callback;
        // A fresh trace id, so the pay_init event of this start is not matched to an earlier
        // purchase.
        PayEagle.createTraceId();
        // Cleared so that a restart keeps no products from an earlier query.
        products.clear();
        List<String> ids = new ArrayList<>();
        // optString turns each configured entry into a string for the store query.
        for (int i = 0; productIds != null && i < productIds.length(); i++) {
            ids.add(productIds.optString(i));
        }
        // The subclass answers later through addProduct for each product found, then
        // productsQueried.
        queryProducts(ids);
    }

    /**
     * Builds the product JSON under the field names the bridge receives, and records subscription
     * ids separately.
     */
    protected void addProduct(String id, String title, String description, String price, String currencyCode,
                              long priceAmountMicros, boolean subscription) {
        JSONObject product = JsonUtil.put(null, "productId", id);
        JsonUtil.put(product, "title", title);
        JsonUtil.put(product, "description", description);
        JsonUtil.put(product, "price_currency_code", currencyCode);
        JsonUtil.put(product, "price", price);
        JsonUtil.put(product, "price_amount_micros", priceAmountMicros);
        products.put(id, product);
        if (subscription) subscriptions.add(id);
    }

    protected void productsQueried(boolean ok) {
        // Finding no products also counts as failure: a store reply with an OK code but zero
        // products still gives InitIabFailed.
        if (!ok || products.isEmpty()) {
            ObterexError error = ObterexError.InitIabFailed;
            PayEagle.init(getHelperName(), null, false, error.getIntValue(), error.getErrorMsg());
            answer(c -> c.onInitializeError(error), error, null);
            return;
        }
        helperStarted = true;
        PayEagle.init(getHelperName(), null, true, 0, "ok");
        // The subscription read is only started here; its result may arrive after the bridge has
        // the products, so canCheckSubsStatus can still be false at that point.
        readSubscriptions();
        answer(c -> c.onInitializeSuccess(new JSONArray(products.values())), "products", null);
    }

    private void readSubscriptions() {
        // Cleared first so that a subscription no longer owned does not keep its old flag.
        subsRenewing.clear();
        queryOwnedSubscriptions();
    }

    protected void subscriptionOwned(String id, boolean autoRenewing) {
        subsRenewing.put(id, autoRenewing);
    }

    protected void subscriptionsRead() {
        canCheckSubsStatus = true;
    }

    @Override
    public boolean canMakePurchases() {
        return helperStarted;
    }

    public boolean canCheckSubsStatus() {
        return canCheckSubsStatus;
    }

    public boolean getSubsForProductId(String id) {
        // An id that is not owned maps to null, which gives false.
        return Boolean.TRUE.equals(subsRenewing.get(id));
    }

    public void buy(String productId, String serverId, String throughCargo) {
        requestServerId = serverId;
        buy(productId, throughCargo);
    }

    public void buy(String productId, String throughCargo) {
        KGLog.i_F(logTag, "[buy] pid:{0} sid:{1} cargo: {2}", productId, requestServerId, throughCargo);
        // Each buy gets its own trace id, so that pay_start through pay_end of this purchase share
        // it.
        PayEagle.createTraceId();
        this.productId = productId;
        this.throughCargo = throughCargo;
        // pay_start is reported before the checks, so a refused buy still shows a start followed
        // by a failed pay_end.
        PayEagle.payStart(payInfo());
        if (!helperStarted || !products.containsKey(productId)) {
            // The detail tells the two refusals apart, for example "... & unknown product".
            end(ObterexError.IabFailedToBuy, helperStarted ? "unknown product" : "not started");
            return;
        }
        launchPurchase(ContextUtils.getCurrentActivity(), productId, throughCargo);
    }

    protected void onStorePurchaseFailed(boolean canceled) {
        // Only a cancel reported by the store maps to IabUserCanceled; every other failure maps to
        // IabFailedToBuy.
        ObterexError error = canceled ? ObterexError.IabUserCanceled : ObterexError.IabFailedToBuy;
        PayEagle.purchase(payInfo(), false, error.getIntValue(), error.getErrorMsg());
        end(error, null);
    }

    /** The store's paid purchase, sent to the payment server as Google's is. */
    protected void onStorePurchase(String productId, String orderId, String purchaseToken, String signedData, String throughCargo) {
        // Replaced with the values the store reports for the paid purchase, which later events and
        // the success answer use.
        this.productId = productId;
        this.throughCargo = throughCargo;
        PayEagle.purchase(payInfo(), true, 0, null);
        JSONObject product = products.get(productId);
        boolean subscription = subscriptions.contains(productId);
        UserInfo user = ContextUtils.getCurrentUser();
        JSONObject body = JsonUtil.put(null, "appid", paymentAppId);
        // The uid is sent as an empty string when no user is signed in.
        JsonUtil.put(body, "uid", user != null ? user.getUid() : "");
        JsonUtil.put(body, "product_id", productId);
        JsonUtil.put(body, "order_id", orderId);
        JsonUtil.put(body, "signed_data", signedData);
        JsonUtil.put(body, "through_cargo", throughCargo);
        JsonUtil.put(body, "appservid", requestServerId);
        // The price in micros is divided by one million, for example 4990000 becomes "4.99".
        JsonUtil.put(body, "amount", Double.toString(product.optLong("price_amount_micros") / 1000000.));
        JsonUtil.put(body, "currency_code", product.optString("price_currency_code"));
        // "extension" holds a JSON object serialized to a string, nested inside the body.
        JsonUtil.put(body, "extension", JsonUtil.put(null, "package_channel", ObterexSdk.getPackageChannel()).toString());
        JsonUtil.put(body, "device_id", DeviceUtils.getDeviceUUID(KGTools.getActivity()));
        // Failed requests are retried up to three times, 500 ms apart, before onError runs.
        KGHttp.add(buildAesRequest(body).callback(new com.lorlabex.tools.http.Callback() {
            @Override
            public void onResponse(KGResponse response) {
                String answer;
                try {
                    // The reply is Base64 text of the AES-CBC ciphertext; if it is not valid
                    // Base64 the answer becomes "", which gives status 0 and is treated as a
                    // refusal.
                    answer = dec_AES_CBC(AES_SECRET_KEY, CIPHER_API_IV, Base64.decode(response.toByteArray(), Base64.NO_WRAP));
                } catch (IllegalArgumentException e) {
                    answer = "";
                }
                KGLog.i(logTag, "[verify] answer: ", answer);
                JSONObject json = JsonUtil.buildJSONObject(answer);
                int status = json.optInt("status");
                PayEagle.verify(payInfo(), paymentServerUrl, status == 1, response.code(), status, answer);
                // Only status 1 yields data; null data makes delivered end with
                // UnsuccessfulPaymentResponsedata.
                JSONObject data = status == 1 ? json.optJSONObject("data") : null;
                if (subscription) {
                    // Subscriptions are not consumed; the owned list is re-read so that the new
                    // subscription's renew flag appears.
                    readSubscriptions();
                    delivered(orderId, data);
                } else {
                    // A consumable is consumed whatever the status; delivered then decides between
                    // success and refusal from data.
                    consume(purchaseToken, consumed -> {
                        PayEagle.consume(payInfo(), consumed, consumed ? 0 : ObterexError.IabFailedToConsume.getIntValue(), null);
                        if (consumed) delivered(orderId, data);
                        else end(ObterexError.IabFailedToConsume, null);
                    });
                }
            }

            @Override
            public void onError(KGResponse response) {
                // Reached after the retries fail, and reported as FailedToConnectPaymentServer
                // with the response text.
                KGLog.e(logTag, "[verify] failed: ", response);
                PayEagle.verify(payInfo(), paymentServerUrl, false, response.code(), response.code(), response.toString());
                end(ObterexError.FailedToConnectPaymentServer, response.toString());
            }
        }).retryCount(3).retryInterval(500));
    }

    private void delivered(String orderId, JSONObject purchaseData) {
        if (purchaseData == null) {
            end(ObterexError.UnsuccessfulPaymentResponsedata, "refused by the payment server");
            return;
        }
        // The payment is logged before the success answer, using the fields of the current
        // purchase.
        ObterexSdk.logPayment(productId, orderId, throughCargo, purchaseData);
        // Built once, so that pay_end and the log of a dropped answer show the same object.
        JSONObject payInfo = payInfo();
        PayEagle.payEnd(payInfo, true, 0, null);
        answer(c -> c.onPurchaseSuccess(productId, throughCargo), "purchase success", payInfo);
    }

    private void end(ObterexError error, String detail) {
        JSONObject payInfo = payInfo();
        // The detail is appended after " & ", for example "<error message> & not started".
        PayEagle.payEnd(payInfo, false, error.getIntValue(), error.getErrorMsg() + (detail != null ? " & " + detail : ""));
        answer(c -> c.onPurchaseError(error), error, payInfo);
    }

    /** Hands an answer to the bridge; one that comes while no callback is set (before startHelper) is only logged. */
    private void answer(Consumer<Callback> call, Object what, JSONObject payTrace) {
        if (callback != null) call.accept(callback);
        else KGLog.e(logTag, "[answer] no callback yet, dropped: ", what, " trace: ", payTrace);
    }

    /**
     * Returns a new object on each call, since the PayEagle events add fields to it; price and
     * currency are null when the product is unknown.
     */
    private JSONObject payInfo() {
        JSONObject product = products.get(productId);
        return PayEagle.buildPayInfo(getHelperName(), productId, throughCargo,
                product != null ? product.optString("price") : null, product != null ? product.optString("price_currency_code") : null);
    }

    /** The AES body and HMAC auth, as ObterexGoogleiabHelper builds its request, with this class's key. */
    private KGRequest buildAesRequest(JSONObject body) {
        // The body text is made once, so the same string is AES-encrypted and signed with
        // HMAC-SHA256 under the app id's MD5; the request times out after 20 s.
        String bodyStr = body.toString();
        return new KGRequest()
                .url(paymentServerUrl)
                .body(new KGJsonBody().json(enc_AES_CBC(AES_SECRET_KEY, CIPHER_API_IV, bodyStr)))
                .addHeader("auth", enc_Hmac_SHA256(DeviceUtils.md5(paymentAppId), bodyStr))
                .addHeader("sec-tag", paymentAppId + "-v1")
                .addHeader("fp-device-token", ObterexSdk.fp_device_token)
                .timeout(20 * 1000)
                .post();
    }
}
