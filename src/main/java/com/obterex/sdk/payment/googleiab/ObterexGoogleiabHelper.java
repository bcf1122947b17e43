/*
 * Connects the app to Google Play Billing. A lazily created singleton holds one BillingClient. It
 * loads in-app and subscription product details, launches purchases, and sends each bought item to
 * the payment server for verification. After the server answers, it consumes in-app items or
 * acknowledges subscriptions. The call order is initialize(config), then setDelegate, then
 * startHelper; buy only works after startHelper has reported success. Product details are loaded
 * asynchronously into mSkuDetailMap, which buy, handlePurchase, sendRequest2 and consumePurchase
 * then read. productId, orderId and requestServerId keep the values from the last buy. Every
 * billing call goes through execute(), which connects first when the client is not bound.
 */
package com.obterex.sdk.payment.googleiab;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.payment.BasePaymentHelper;
import com.obterex.sdk.payment.eagle.PayEagle;
import com.obterex.sdk.rum.ObterexRum;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.ObjectSerializer;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.tools.http.Callback;
import com.lorlabex.tools.http.KGHttp;
import com.lorlabex.tools.http.KGJsonBody;
import com.lorlabex.tools.http.KGRequest;
import com.lorlabex.tools.http.KGRequestBody;
import com.lorlabex.tools.http.KGResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as the client's PurchasesUpdatedListener in the constructor, so results of every
 * launched billing flow come back to onPurchasesUpdated.
 */
public class ObterexGoogleiabHelper extends BasePaymentHelper implements PurchasesUpdatedListener {

    public static final String LOG_TAG = "sdk-log-google-pay";

    // 支付服务器请求/响应的 AES 密钥
    private static final String CIPHER_API_KEY = "YOUR_PAYMENT_AES_KEY";

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile ObterexGoogleiabHelper INSTANCE;

    private Delegate delegate;
    /**
     * Maps a product id to the latest subscription Purchase that handlePurchase has seen.
     * getSubsForProductId reads it, and resetting through setInitialized(false) clears it.
     */
    private final HashMap<String, Purchase> mSubPurchaseMap = new HashMap<>();

    /**
     * Maps a product id to its loaded details. It is null until startHelper runs, and
     * getProductsInfo replaces it with a new map on each start, filling it from asynchronous
     * callbacks.
     */
    private HashMap<String, ProductInfo> mSkuDetailMap;
    private BillingClient mBillingClient;

    /**
     * Becomes true only when checkSkuDetailsAndCallback finds at least one loaded product. It
     * gates buy and canMakePurchases, and onDestroy clears it.
     */
    private boolean helperStarted;
    /**
     * Set once the first SUBS owned-purchase query has returned, whatever its result code.
     */
    private boolean canCheckSubsStatus;
    private String paymentAppId;
    private String paymentServerUrl;
    /**
     * Configured product ids. Any id containing "subscription" is queried as SUBS and all others
     * as INAPP.
     */
    private JSONArray productIds;
    private String requestServerId;
    /**
     * Payload from the last buy call; getPayProductInfo reports it.
     */
    private String orderId;

    static {
        // Logs one build identification line when the class is first loaded.
        Log.d("CI_Version",
                "DW SDK lib:com.obterex.sdk.payment.googleiab,Version:local-build,commitId:a58c3adbd36e7e7ddb615bcf4d5a8d63fd2e02b4,buildTime:2023.09.04-14:48:37");
    }

    private ObterexGoogleiabHelper() {
        // The client is built once, here, with the current activity as its context.
        // ContextUtils.getCurrentActivity() must therefore return an activity when getInstance
        // first runs.
        this.mBillingClient = BillingClient.newBuilder(ContextUtils.getCurrentActivity()).setListener(this).enablePendingPurchases().build();
    }

    /**
     * Local storage key under which the serialized list of SubPurchase records is kept.
     */
    private static final String KEY_GOOGLE_SUBS_LIST = "google_purchase_subscription_list";

    /**
     * Double-checked locking. The outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from building two billing clients.
     */
    public static ObterexGoogleiabHelper getInstance() {
        if (INSTANCE == null) {
            synchronized (ObterexGoogleiabHelper.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ObterexGoogleiabHelper();
                }
            }
        }
        return INSTANCE;
    }

    @Override
    public void initialize(JSONObject helperConfig) throws Exception {
        // A second call keeps the first config. To apply a new one, call setInitialized(false)
        // first.
        if (isHelperInitialized()) {
            return;
        }
        paymentAppId = helperConfig.getString("payment_app_id");

        // A global V2 endpoint, when set, overrides payment_server_url from the config. Any
        // missing key makes getString or getJSONArray throw before the flags below are set.
        if (ObterexSdk.paymentServerEndpointV2 != null) {
            paymentServerUrl = ObterexSdk.paymentServerEndpointV2;
        } else {
            paymentServerUrl = helperConfig.getString("payment_server_url");
        }

        productIds = helperConfig.getJSONArray("products");

        // The flags are set only after every key has been read, so a bad config leaves the helper
        // uninitialized and initialize can be tried again.
        this.helperConfig = helperConfig;
        this.helperInitialized = true;

        KGLog.i(LOG_TAG, "[initialize]==> ", helperConfig);
        KGLog.i(LOG_TAG, "[initialize]==> paymentServerUrl: ", paymentServerUrl);
    }

    @Override
    public void setInitialized(boolean helperInitialized) {
        // Passing false resets the flags, config values and caches. The billing client, delegate,
        // productId and orderId stay as they are.
        try {
            super.setInitialized(helperInitialized);
            if (helperInitialized) {
                return;
            }
            helperStarted = false;
            canCheckSubsStatus = false;
            paymentAppId = null;
            paymentServerUrl = null;
            productIds = null;
            requestServerId = null;

            mSubPurchaseMap.clear();
            // The map is null if startHelper never ran.
            if (mSkuDetailMap != null) mSkuDetailMap.clear();
        } catch (Exception e) {
            Log.w(LOG_TAG, "setInitialized error", e);
        }
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Sets the step to INIT so that a failed connection while loading products is reported through
     * delegate.onInitializeError. On success the delegate gets onInitializeSuccess with the
     * product list.
     */
    public void startHelper() {
        PayEagle.createTraceId();
        mStep = STEP_INIT;
        getProductsInfo();
    }

    @Override
    public boolean canMakePurchases() {
        return helperStarted;
    }

    public void buy(String productId, String serverId, String payload) {
        KGLog.i_F(LOG_TAG, "[buy] pid:{0} sid:{1} payload: {2}", productId, serverId, payload);
        this.requestServerId = serverId;
        this.productId = productId;
        this.orderId = payload;
        buy(productId, payload);
    }

    /**
     * The delegate must already be set, because both early exits call it. Each exit ends the trace
     * opened by payStart with payEnd.
     */
    public void buy(String productId, String payload) {
        PayEagle.createTraceId();
        this.productId = productId;
        orderId = payload;
        mStep = STEP_BUY;
        PayEagle.payStart(PayEagle.buildPayInfo("google", productId, payload, null, null));
        // Until startHelper has finished, mSkuDetailMap may be null or only partly filled, so
        // buying is refused.
        if (!helperStarted) {
            int code = ObterexError.GoogleIabFailedToBuy.getIntValue();
            String msg = ObterexError.GoogleIabFailedToBuy.getErrorMsg() + " & not started";
            PayEagle.payEnd(PayEagle.buildPayInfo("google", productId, payload, null, null), false, code, msg);
            delegate.onPurchaseError(ObterexError.GoogleIabFailedToBuy);
            return;
        }
        // Only ids whose details actually loaded can be bought; an unknown id fails here.
        final ProductInfo sku = mSkuDetailMap.get(productId);
        if (sku == null) {
            int code = ObterexError.GoogleIabFailedToBuy.getIntValue();
            String msg = ObterexError.GoogleIabFailedToBuy.getErrorMsg() + " & sku is null";
            PayEagle.payEnd(PayEagle.buildPayInfo("google", productId, payload, null, null), false, code, msg);
            delegate.onPurchaseError(ObterexError.GoogleIabFailedToBuy);
            return;
        }
        // Launches the billing flow once the client is connected. The outcome arrives later in
        // onPurchasesUpdated.
        execute(() -> sku.buy(mBillingClient, payload));
    }

    /**
     * Stays false until the first SUBS owned-purchase query returns. Before that,
     * getSubsForProductId can report false for an active subscription.
     */
    public boolean CanCheckSubsStatus() {
        return canCheckSubsStatus;
    }

    /**
     * Answers from mSubPurchaseMap and returns the auto-renew flag. A subscription the user has
     * cancelled, while still held in the map, therefore reports false.
     */
    public boolean getSubsForProductId(String pID) {
        if (TextUtils.isEmpty(pID) || mSubPurchaseMap.isEmpty()) {
            return false;
        }
        Purchase subs = mSubPurchaseMap.get(pID);
        if (subs == null) {
            return false;
        }
        return subs.isAutoRenewing();
    }

    // 购买商品的回调
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        try {
            int code = result.getResponseCode();
            String msg = result.getDebugMessage();
            KGLog.i_F(LOG_TAG, "[onPurchasesUpdated] code:{0}, msg:{1}", code, msg);
            ObterexError error = null;
            // OK sends each purchase to handlePurchase, and the listed codes map to an SDK error.
            // Response codes not listed here leave error null and produce no callback.
            switch (result.getResponseCode()) {
                case BillingClient.BillingResponseCode.OK:
                    // An OK result without a purchase list counts as a failed buy.
                    if (purchases == null) {
                        error = ObterexError.GoogleIabFailedToBuy;
                        break;
                    }
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    error = ObterexError.GoogleIabUserCanceled;
                    break;
                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                    error = ObterexError.GoogleIabItemUnavailable;
                    break;
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    error = ObterexError.GoogleIabAlreadyOwned;
                    break;
                case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                    error = ObterexError.GoogleIabFailedToBuy;
                    break;
            }
            // The billing result carries no product, so the trace info is built without product,
            // account or price.
            if (error != null) {
                int errorCode = error.getIntValue();
                String errorMsg = error.getErrorMsg() + " & " + code + " & " + msg;
                PayEagle.purchase(PayEagle.buildPayInfo("google", null, null, null, null), false, errorCode, errorMsg);
                PayEagle.payEnd(PayEagle.buildPayInfo("google", null, null, null, null), false, errorCode, errorMsg);
                delegate.onPurchaseError(error);
            }
        } catch (Exception e) {
            KGLog.e(LOG_TAG, "onPurchasesUpdated exception", e);
        }
    }

    /**
     * 后续的步骤：1.初始化商品；2.购买商品；3.消耗商品
     */
    private boolean isBindSuccess = false;
    /**
     * These values matter only in the step == STEP_INIT test in handleConnectPlayFail.
     */
    private static final int STEP_INIT = 1;           // 当前处于初始化阶段
    private static final int STEP_BUY = 3;            // 当前处于购买阶段
    private static final int STEP_CONSUME = 4;        // 当前处理消费阶段

    /**
     * The last stage entered. It is read when a connection attempt fails.
     */
    private int mStep = 0;

    /**
     * startConnection is asynchronous. On OK the queued runnable runs on the callback thread, and
     * the pending in-app messages are then checked. On failure the runnable is dropped.
     */
    private void connect(Runnable runnable) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Set before the runnable runs, so execute calls made inside it run directly
                    // instead of opening another connection.
                    isBindSuccess = true;
                    if (runnable != null) runnable.run();
                    // 在连接完成后，检查应用内消息传送
                    showInAppMessages(ContextUtils.getCurrentActivity());
                } else {
                    // Outside the INIT step a setup failure is only passed to
                    // handleConnectPlayFail, which does nothing for other steps, so no callback
                    // fires.
                    handleConnectPlayFail(mStep);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag makes the next execute call reconnect.
                isBindSuccess = false;
                handleConnectPlayFail(mStep);
            }
        });
    }

    // 连接失败统一处理
    private void handleConnectPlayFail(int step) {
        // Only failures during product loading reach the delegate. When the step is BUY or
        // CONSUME, nothing is reported here.
        if (step == STEP_INIT) {
            PayEagle.init("google", null, false, ObterexError.InitGoogleIabFailed.getIntValue(), ObterexError.InitGoogleIabFailed.getErrorMsg() + " & Conn play failed");
            delegate.onInitializeError(ObterexError.InitGoogleIabFailed);
        }
    }

    /**
     * Every billing operation goes through this gate: it runs the runnable now if bound, or after
     * connect succeeds.
     */
    private void execute(Runnable runnable) {
        if (isBindSuccess)
            runnable.run();
        else
            connect(runnable);
    }

    // 初始化商品
    private void getProductsInfo() {
        // Splits ids by substring. For example, "gem_100" goes to inApp and
        // "vip_subscription_month" goes to inSubs.
        List<String> inApp = new ArrayList<>();
        List<String> inSubs = new ArrayList<>();

        for (int i = 0; i < productIds.length(); i++) {
            String id = productIds.optString(i);
            if (id.contains("subscription")) {
                inSubs.add(id);
            } else {
                inApp.add(id);
            }
        }

        // A fresh map, so products from an earlier start do not linger.
        mSkuDetailMap = new HashMap<>();

        // A chain: INAPP details first, then SUBS details on a new thread, then
        // checkSkuDetailsAndCallback. An empty list skips straight to the next link.
        getSkuDetails(BillingClient.ProductType.INAPP, inApp, () -> getSkuInfosOnThread(inSubs));
    }

    private void getSkuInfosOnThread(List<String> productIds) {
        // Runs the SUBS query on a ThreadUtil thread instead of inside the INAPP billing callback.
        ThreadUtil.start(() -> getSkuDetails(BillingClient.ProductType.SUBS, productIds, this::checkSkuDetailsAndCallback));
    }

    /**
     * Calls listener.onFinish exactly once per call on every path, whether or not anything loaded,
     * so the chain in getProductsInfo always moves on.
     */
    private void getSkuDetails(String type, List<String> ids, FinishListener listener) {
        if (ids == null || ids.isEmpty()) {
            listener.onFinish();
            return;
        }
        execute(() -> {
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            for (String id : ids) {
                productList.add(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(id)
                                .setProductType(type)
                                .build());
            }
            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();

            mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, skuDetailList) -> {

                KGLog.i(LOG_TAG, "[getSkuDetails new] skuDetailList: " + skuDetailList);

                // An empty result from the ProductDetails API, whatever its code, triggers a retry
                // of the same ids and type through the older SkuDetails API.
                if (skuDetailList.isEmpty()) {
                    mBillingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(ids).setType(type).build(), (oldBillingResult, oldSkuDetailList) -> {

                        KGLog.i(LOG_TAG, "[getSkuDetails old] skuDetailList: " + oldSkuDetailList);

                        // In the older path the result code is not checked; only a non-empty list
                        // adds entries.
                        if (oldSkuDetailList != null && !oldSkuDetailList.isEmpty()) {
                            for (SkuDetails skuDetails : oldSkuDetailList) {
                                mSkuDetailMap.put(skuDetails.getSku(), new ProductInfo(skuDetails));
                            }
                        }
                        // Still called when nothing was found; checkSkuDetailsAndCallback decides
                        // whether loading failed.
                        listener.onFinish();
                    });
                } else {
                    // A non-empty list with a non-OK code adds nothing, and the chain continues.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        for (ProductDetails skuDetails : skuDetailList) {
                            mSkuDetailMap.put(skuDetails.getProductId(), new ProductInfo(skuDetails));
                        }
                    }
                    listener.onFinish();
                }
            });
        });
    }

    /**
     * Starts two independent asynchronous queries, INAPP and SUBS, on a ThreadUtil thread. Their
     * callbacks can arrive in either order, and each owned purchase goes through handlePurchase
     * again.
     */
    private void checkOwnedPurchases() {
        execute(() -> ThreadUtil.start(() -> {
            mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), (billingResult, purchaseList) -> {
                // A failed INAPP query is ignored; the next onStart or status update tries again.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
                if (!purchaseList.isEmpty()) {
                    for (Purchase purchase : purchaseList) {
                        handlePurchase(purchase);
                    }
                }
            });
            mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), (billingResult, purchaseList) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (!purchaseList.isEmpty()) {
                        for (Purchase purchase : purchaseList) {
                            handlePurchase(purchase);
                        }
                    }
                }
                // Set after the SUBS query whatever its result, so callers know the query has
                // completed at least once.
                canCheckSubsStatus = true;
            });
        }));
    }

    /**
     * In-app items are verified only in the PURCHASED state; any other state is reported as a
     * failed buy. Subscriptions are stored in mSubPurchaseMap and sent for verification only when
     * the local list has no matching order.
     */
    private void handlePurchase(Purchase purchase) {
        for (String productId : purchase.getProducts()) {
            ProductInfo pd = mSkuDetailMap.get(productId);
            // A product id missing from the loaded details ends handling of this purchase at once.
            if (pd == null) return;

            if (BillingClient.ProductType.INAPP.equals(pd.getProductType())) {
                // A purchase in any other state, such as pending, is reported with its state
                // number appended and is not sent or consumed.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    sendRequest(purchase);
                } else {
                    int code = ObterexError.GoogleIabFailedToBuy.getIntValue();
                    String msg = ObterexError.GoogleIabFailedToBuy.getErrorMsg() + " & " + purchase.getPurchaseState();
                    String pId = pd.getProductId();
                    String price = pd.getPrice();
                    String cur = pd.getPriceCurrencyCode();
                    AccountIdentifiers ids = purchase.getAccountIdentifiers();
                    // An empty account id is used when Play returns no account identifiers.
                    String accountId = ids != null ? ids.getObfuscatedAccountId() : "";
                    PayEagle.purchase(PayEagle.buildPayInfo("google", pId, accountId, price, cur), false, code, msg);
                    PayEagle.payEnd(PayEagle.buildPayInfo("google", pId, accountId, price, cur), false, code, msg);
                    delegate.onPurchaseError(ObterexError.GoogleIabFailedToBuy);
                }
            } else {
                // The latest Purchase replaces any earlier one for the same product.
                mSubPurchaseMap.put(pd.getProductId(), purchase);
                // 对比SP的订阅，没有才向后台请求
                if (!isInPurchaseListSP(purchase)) {
                    sendRequest(purchase);
                }
            }
        }
    }

    /**
     * Runs after both detail queries. At least one loaded product is required; otherwise
     * initialization fails.
     */
    private void checkSkuDetailsAndCallback() {
        if (mSkuDetailMap == null || mSkuDetailMap.isEmpty()) {
            PayEagle.init("google", null, false, ObterexError.InitGoogleIabFailed.getIntValue(), ObterexError.InitGoogleIabFailed.getErrorMsg());
            // Initialization results are posted to the UI thread because this method runs on a
            // billing or ThreadUtil thread.
            ThreadUtil.runOnUI(() -> delegate.onInitializeError(ObterexError.InitGoogleIabFailed));
            return;
        }
        // Set before checkOwnedPurchases so that leftover owned purchases can be processed and buy
        // is allowed.
        helperStarted = true;
        checkOwnedPurchases();

        // failedIds is the configured ids minus the loaded ones. For example, config [a, b, c]
        // with a and c loaded reports "b". The joined order follows the HashSet, not the config.
        Set<String> failedIds = new HashSet<>();
        for (int i = 0; i < productIds.length(); i++) failedIds.add(productIds.optString(i, ""));

        Collection<ProductInfo> skuDetails = mSkuDetailMap.values();
        JSONArray requestProductInfo = new JSONArray();  // 请求SKU
        for (final ProductInfo skuDetail : skuDetails) {
            requestProductInfo.put(toProductInfo(skuDetail));
            failedIds.remove(skuDetail.getProductId());
        }

        PayEagle.init("google", TextUtils.join(",", failedIds), true, 0, "ok");

        ThreadUtil.runOnUI(() -> delegate.onInitializeSuccess(requestProductInfo));
    }

    /**
     * price is the store's formatted string and price_amount_micros is the raw long. A JSON error
     * is logged and the partly filled object is still returned.
     */
    private JSONObject toProductInfo(ProductInfo detail) {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("productId", detail.getProductId());
            jobj.put("title", detail.getTitle());
            jobj.put("description", detail.getDescription());
            jobj.put("price_currency_code", detail.getPriceCurrencyCode());
            jobj.put("price", detail.getPrice());
            jobj.put("price_amount_micros", detail.getPriceAmountMicros());
        } catch (Exception e) {
            KGLog.e(LOG_TAG, "toProductInfo error", e);
        }
        return jobj;
    }

    /**
     * Re-checks owned purchases each time the host starts again after a successful startHelper. It
     * is skipped before that and after onDestroy.
     */
    @Override
    public void onStart() {
        super.onStart();
        KGLog.i(LOG_TAG, "onStart");
        if (mBillingClient == null || !helperStarted || mSkuDetailMap == null) return;
        checkOwnedPurchases();
    }

    /**
     * Product id from the last buy. sendRequest2 and consumePurchase put this field, not the
     * purchase's own id, into traces and the product_id request field.
     */
    private String productId;

    private void sendRequest(Purchase purchase) {
        sendRequest2(purchase);
    }

    /**
     * Looks up details by the purchase's first product, then posts the encrypted body with 3
     * retries 500 ms apart. Status 1 acknowledges a subscription or consumes an in-app item with
     * the server data. Any other status, or an unreadable reply, consumes with null data, which
     * ends in an error callback. A network error leaves the item unconsumed.
     */
    private void sendRequest2(Purchase purchase) {
        String pId = purchase.getProducts().get(0);
        final ProductInfo skuDetails = mSkuDetailMap.get(pId);
        if (skuDetails == null) {   // 结束购买
            int code = ObterexError.GoogleIabFailedToBuy.getIntValue();
            String msg = ObterexError.GoogleIabFailedToBuy.getErrorMsg() + " & skuDetails is null";
            AccountIdentifiers ids = purchase.getAccountIdentifiers();
            String accountId = ids != null ? ids.getObfuscatedAccountId() : "";
            PayEagle.payEnd(PayEagle.buildPayInfo("google", productId, accountId, null, null), false, code, msg);
            delegate.onPurchaseError(ObterexError.GoogleIabFailedToBuy);
            return;
        }
        String signature = purchase.getSignature();
        String signData = purchase.getOriginalJson();
        AccountIdentifiers ids = purchase.getAccountIdentifiers();
        String accountId = ids != null ? ids.getObfuscatedAccountId() : "";
        String currencyCode = skuDetails.getPriceCurrencyCode();
        // Micros are divided by one million, so 4990000 becomes "4.99".
        String price = Double.toString(skuDetails.getPriceAmountMicros() / 1000000.);
        PayEagle.purchase(PayEagle.buildPayInfo("google", productId, accountId, price, currencyCode), true, 0, null);

        JSONObject body = new JSONObject();
        JsonUtil.put(body, "appid", paymentAppId);
        JsonUtil.put(body, "uid", ContextUtils.getCurrentUser().getUid());
        JsonUtil.put(body, "product_id", productId);
        JsonUtil.put(body, "signature", signature);
        JsonUtil.put(body, "signed_data", signData);
        JsonUtil.put(body, "through_cargo", accountId);
        JsonUtil.put(body, "appservid", requestServerId);
        JsonUtil.put(body, "amount", price);
        JsonUtil.put(body, "currency_code", currencyCode);
        JSONObject jsonObject = new JSONObject();
        JsonUtil.put(jsonObject, "package_channel", ObterexSdk.getPackageChannel());
        // extension is stored as a JSON string inside the body, not as a nested object.
        JsonUtil.put(body, "extension", jsonObject.toString());
        JsonUtil.put(body, "device_id", DeviceUtils.getDeviceUUID(KGTools.getActivity()));

        // The server URL doubles as the path reported to RUM.
        String rpsLog = paymentServerUrl;   // rum上传接口路径
        String requestId = UUID.randomUUID().toString();
        long requestTs = System.currentTimeMillis();

        // KGHttp queues the request, and both callbacks run later, off this call.
        KGHttp.add(buildAesRequest(paymentServerUrl, body).callback(new Callback() {
            @Override
            public void onResponse(KGResponse response) {
                try {
                    // The reply is Base64 text that decrypts with the same AES-CBC key and IV used
                    // for the request.
                    byte[] decrypt = Base64.decode(response.toByteArray(), Base64.NO_WRAP);
                    String bodyJsonStr = dec_AES_CBC(CIPHER_API_KEY, CIPHER_API_IV, decrypt);
                    KGLog.i(LOG_TAG, "sendRequest|onResponse|bodyJson:", bodyJsonStr);

                    JSONObject bodyJson = JsonUtil.buildJSONObject(bodyJsonStr);
                    // A missing or non-numeric status throws and falls into the catch path.
                    int result = bodyJson.getInt("status");
                    // google 验证回调成功，开始消耗出品
                    if (result == 1) {
                        KGLog.i(LOG_TAG, "[sendRequest|onResponse]==> order verify failed: ", result);
                        JSONObject jsonObj = bodyJson.getJSONObject("data");
                        // A subscription is recorded, reported as successful and acknowledged
                        // rather than consumed, so it stays owned. The acknowledge result is
                        // ignored.
                        if (BillingClient.ProductType.SUBS.equals(skuDetails.getProductType())) {    // 订阅商品
                            // Called for its side effect of saving this order to the local list.
                            isInPurchaseListSP(purchase);
                            String productId = purchase.getSkus().get(0);
                            String payLoad = purchase.getDeveloperPayload();
                            ObterexSdk.logPayment(productId, purchase.getOrderId(), purchase.getDeveloperPayload(), jsonObj);
                            PayEagle.verify(PayEagle.buildPayInfo("google", productId, accountId, price, currencyCode), paymentServerUrl, true, 200, result, "ok-subs");
                            PayEagle.payEnd(PayEagle.buildPayInfo("google", productId, accountId, price, currencyCode), true, 0, "ok-subs");

                            delegate.onPurchaseSuccess(productId, payLoad);
                            KGLog.i(LOG_TAG, "[sendRequest|onResponse]==> Subs Purchase consumed");
                            // 确认订阅
                            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> { });
                            return;
                        }
                        PayEagle.verify(PayEagle.buildPayInfo("google", productId, accountId, price, currencyCode), paymentServerUrl, true, 200, result, "status: " + result);
                        // Consuming the in-app item happens only after the server accepted it.
                        // Success is reported from consumePurchase's callback.
                        consumePurchase(purchase, jsonObj);
                    } else {
                        // google 验证回调失败，开始消耗出品
                        KGLog.w(LOG_TAG, "[sendRequest|onResponse] order verify failed: " + bodyJsonStr);
                        PayEagle.verify(PayEagle.buildPayInfo("google", productId, accountId, price, currencyCode), paymentServerUrl, true, 200, result, bodyJsonStr);
                        // The item is still consumed, and purchaseData is null, so consumePurchase
                        // reports UnsuccessfulPaymentResponsedata after the consume finishes.
                        consumePurchase(purchase, null);
                        String desc = "[ObterexGoogleIabHelper] payment sendRequest response error: " + response.toString();
                        ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error, desc);
                    }
                } catch (Exception e) {
                    // 拦截异常，开始消耗出品
                    KGLog.w(LOG_TAG, "[sendRequest|onResponse|catch]==> Send request failed", e);
                    // Traced with the ok flag set to false and the HTTP code, because the body
                    // could not be decrypted or parsed.
                    PayEagle.verify(PayEagle.buildPayInfo("google", productId, accountId, price, currencyCode), paymentServerUrl, false, 200, response.code(), "parse failed, try-catch: " + response.toString());
                    consumePurchase(purchase, null);
                    String desc = "[ObterexGoogleIabHelper] payment sendRequest exception: " + e.toString();
                    ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error, desc);
                } finally {
                    long time = System.currentTimeMillis();
                    int costTime = (int) (time - requestTs);
                    // Recorded as "success" whenever an HTTP response arrived, even if
                    // verification then failed.
                    ObterexRum.getInstance().traceServiceMonitoring("google-iab-request", rpsLog, "success", costTime, 0, 0, "", requestId, "sdk", requestTs, time);
                }
            }

            @Override
            public void onError(KGResponse response) {
                // The purchase is neither consumed nor acknowledged. An in-app item stays owned,
                // so the next checkOwnedPurchases sends it again.
                KGLog.e(LOG_TAG, "[sendRequest|onError]==> Send request failed: " + response);
                PayEagle.verify(PayEagle.buildPayInfo("google", productId, accountId, price, currencyCode), paymentServerUrl, false, response.code(), response.code(), response.toString());
                PayEagle.payEnd(PayEagle.buildPayInfo("google", productId, accountId, price, currencyCode), false, response.code(), response.toString());
                delegate.onPurchaseError(ObterexError.FailedToConnectPaymentServer);
                String desc = "[ObterexGoogleIabHelper] payment sendRequest: " + response.toString();
                ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error, desc);

                long time = System.currentTimeMillis();
                // Elapsed milliseconds, cast to int for the monitoring call.
                int costTime = (int) (time - requestTs);
                ObterexRum.getInstance().traceServiceMonitoring("google-iab-request", rpsLog, "failure", costTime, 0, 0, "", requestId, "sdk", requestTs, time);
            }
        }).retryCount(3).retryInterval(500));
    }

    /**
     * The body is sent AES-CBC encrypted, while the auth header is an HMAC-SHA256 of the plaintext
     * keyed by the MD5 of paymentAppId. Both sides therefore need the plaintext to match. The
     * request is a POST with a 20-second timeout.
     */
    private KGRequest buildAesRequest(String url, JSONObject body) {
        String bodyStr = body.toString();
        String aesBody = enc_AES_CBC(CIPHER_API_KEY, CIPHER_API_IV, bodyStr);

        KGRequestBody jsonBody = new KGJsonBody().json(aesBody);

        String hmacKey = DeviceUtils.md5(paymentAppId);
        String auth = enc_Hmac_SHA256(hmacKey, bodyStr);

        return new KGRequest()
                .url(url)
                .body(jsonBody)
                .addHeader("auth", auth)
                .addHeader("sec-tag", paymentAppId + "-v1")
                .addHeader("fp-device-token", ObterexSdk.fp_device_token)
                .timeout(20 * 1000)
                .post();
    }

    /**
     * Sets the CONSUME step, then consumes by purchase token. On OK, non-null server data logs the
     * payment and reports success, while null data reports an error. A failed consume reports
     * GoogleIabFailedToConsume.
     */
    private void consumePurchase(Purchase purchase, JSONObject purchaseData) {
        mStep = STEP_CONSUME;
        execute(() -> {
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            mBillingClient.consumeAsync(consumeParams, (billingResult, purchaseToken) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    AccountIdentifiers ids = purchase.getAccountIdentifiers();
                    String accountId = ids != null ? ids.getObfuscatedAccountId() : "";
                    String pId = purchase.getProducts().get(0);
                    KGLog.i_F(LOG_TAG, "[consumePurchase] success: productId: {0} throughCargo: {1}", pId, accountId);
                    // Looks up the stored productId field. When it has no details, price and
                    // currency stay null in the trace.
                    ProductInfo skuDetails = mSkuDetailMap.get(productId);
                    String currencyCode = null;
                    String price = null;
                    if (skuDetails != null) {
                        currencyCode = skuDetails.getPriceCurrencyCode();
                        price = Double.toString(skuDetails.getPriceAmountMicros() / 1_000_000.);
                    }
                    PayEagle.consume(PayEagle.buildPayInfo("google", productId, accountId, price, currencyCode), true, 0, null);
                    // purchaseData is null when the server rejected the order or its reply could
                    // not be read.
                    if (purchaseData != null) {
                        ObterexSdk.logPayment(pId, purchase.getOrderId(), accountId, purchaseData);

                        PayEagle.payEnd(PayEagle.buildPayInfo("google", productId, accountId, null, null), true, 0, null);
                        delegate.onPurchaseSuccess(pId, accountId);
                    } else {
                        int code = ObterexError.UnsuccessfulPaymentResponsedata.getIntValue();
                        PayEagle.payEnd(PayEagle.buildPayInfo("google", productId, accountId, null, null), false, code, "purchaseData is null");
                        delegate.onPurchaseError(ObterexError.UnsuccessfulPaymentResponsedata);
                    }
                } else {
                    KGLog.w(LOG_TAG, "[consumePurchase] Failed to consume purchase: " + billingResult.getDebugMessage());
                    AccountIdentifiers ids = purchase.getAccountIdentifiers();
                    String accountId = ids != null ? ids.getObfuscatedAccountId() : "";
                    int code = ObterexError.GoogleIabFailedToConsume.getIntValue();
                    String msg = "consume response code not ok: " + billingResult.getResponseCode() + "&" + billingResult.getDebugMessage();
                    PayEagle.consume(PayEagle.buildPayInfo("google", productId, accountId, null, null), false, code, msg);
                    PayEagle.payEnd(PayEagle.buildPayInfo("google", productId, accountId, null, null), false, code, msg);
                    delegate.onPurchaseError(ObterexError.GoogleIabFailedToConsume);
                    String desc = "[ObterexGoogleIabHelper] consumePurchase onConsumeFinished failed";
                    ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error, desc);
                }
            });
        });
    }

    /**
     * Describes the last buy. The object is empty if no product id was set, and the amounts are
     * added only when details for that id are loaded.
     */
    public JSONObject getPayProductInfo() {
        ProductInfo productDetails;
        JSONObject payProductInfo = new JSONObject();

        if (!TextUtils.isEmpty(productId)) {
            productDetails = mSkuDetailMap != null ? mSkuDetailMap.get(productId) : null;
            JsonUtil.put(payProductInfo, "product_id", productId);
            JsonUtil.put(payProductInfo, "order_id", orderId);
            if (productDetails != null) {
                // Paid and product amounts are the same value, for example 990000 micros giving
                // "0.99".
                JsonUtil.put(payProductInfo, "product_amount", productDetails.getPriceAmountMicros() / 1000000. + "");
                JsonUtil.put(payProductInfo, "paid_amount", productDetails.getPriceAmountMicros() / 1000000. + "");
                JsonUtil.put(payProductInfo, "product_currency", productDetails.getPriceCurrencyCode());
                JsonUtil.put(payProductInfo, "paid_currency", productDetails.getPriceCurrencyCode());
            }
        }
        return payProductInfo;
    }

    /**
     * Returns null when nothing is stored or deserialization throws an IOException. Otherwise it
     * returns a new ArrayList built from the stored list.
     */
    private ArrayList<SubPurchase> getCachePurchaseFromSP() {
        String subsJson = LocalStorageUtils.getSubscriptionLocalSave(KEY_GOOGLE_SUBS_LIST);
        KGLog.i(LOG_TAG, "[getCachePurchaseFromSP]==> subsJson: ", subsJson);
        if (subsJson != null) {
            try {
                return new ArrayList<>((ArrayList<SubPurchase>) ObjectSerializer.deserialize(subsJson));
            } catch (IOException e) {
                KGLog.w(LOG_TAG, "getCachePurchaseFromSP error", e);
            }
        }
        return null;
    }

    /**
     * Replaces the whole stored list. Failures are only logged.
     */
    private void savePurchaseToSP(ArrayList<SubPurchase> purchases) {
        try {
            LocalStorageUtils.saveSubscriptionToLocal(KEY_GOOGLE_SUBS_LIST, ObjectSerializer.serialize(purchases));
        } catch (Exception e) {
            KGLog.w(LOG_TAG, "savePurchaseToSP error", e);
        }
    }

    /**
     * Returns true only when a stored entry has the same product and the same orderId followed by
     * purchaseTime. For example, stored ("A", 1000) and purchase ("A", 1000) both give "A1000".
     * Otherwise the entry for that product is replaced, or a new one added, the list is saved, and
     * false is returned.
     */
    private boolean isInPurchaseListSP(Purchase purchase) {
        ArrayList<SubPurchase> purchaseList = getCachePurchaseFromSP();
        String pId = purchase.getProducts().get(0);
        if (purchaseList == null || purchaseList.isEmpty()) {
            purchaseList = new ArrayList<>();

            SubPurchase subPurchase = new SubPurchase();
            subPurchase.setOrderId(purchase.getOrderId());
            subPurchase.setProductId(pId);
            subPurchase.setPurchaseDate(purchase.getPurchaseTime());
            purchaseList.add(subPurchase);

            savePurchaseToSP(purchaseList);
        } else {
            for (SubPurchase _purchase : purchaseList) {
                String _localOrderId = _purchase.getOrderId() + _purchase.getPurchaseDate();
                String _orderId = purchase.getOrderId() + purchase.getPurchaseTime();

                if (_purchase.getProductId().equals(pId)) {
                    if (_localOrderId.equals(_orderId)) {   // 能找到相似订阅，且客户端订阅的时间和服务端一致，不需要向后台通知订阅
                        return true;
                    } else {
                        // Returning right after the remove means the for-each loop never continues
                        // over the changed list.
                        purchaseList.remove(_purchase);

                        SubPurchase subPurchase = new SubPurchase();
                        subPurchase.setOrderId(purchase.getOrderId());
                        subPurchase.setProductId(pId);
                        subPurchase.setPurchaseDate(purchase.getPurchaseTime());
                        purchaseList.add(subPurchase);

                        savePurchaseToSP(purchaseList);
                        return false;
                    }
                }
            }

            // No entry for this product yet, so one is appended.
            SubPurchase subPurchase = new SubPurchase();
            subPurchase.setOrderId(purchase.getOrderId());
            subPurchase.setProductId(pId);
            subPurchase.setPurchaseDate(purchase.getPurchaseTime());
            purchaseList.add(subPurchase);

            savePurchaseToSP(purchaseList);
        }
        return false;
    }

    /**
     * Ends the connection and drops the client. The singleton does not build another one; onStart
     * and showInAppMessages check for null.
     */
    @Override
    public void onDestroy() {
        if (mBillingClient != null) {
            mBillingClient.endConnection();
            helperStarted = false;
            isBindSuccess = false;
            mBillingClient = null;
        }
    }

    /**
     * 显示交易类的应用内消息
     */
    private void showInAppMessages(Activity activity) {
        // The activity is checked again inside the posted task because it may finish before the
        // task runs.
        if (activity == null || activity.isFinishing()) return;
        activity.runOnUiThread(() -> {
            if (activity.isFinishing()) return;
            // In-app messages are shown only while the client is connected.
            if (mBillingClient == null || !mBillingClient.isReady()) return;

            InAppMessageParams inAppMessageParams = InAppMessageParams.newBuilder()
                    .addInAppMessageCategoryToShow(InAppMessageParams.InAppMessageCategoryId.TRANSACTIONAL)
                    .build();

            mBillingClient.showInAppMessages(activity, inAppMessageParams, result -> {
                // A status change made in Google Play triggers a fresh owned-purchase check.
                if (result.getResponseCode() == InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED) {
                    Log.d(LOG_TAG, "showInAppMessages: NO_ACTION_NEEDED");
                } else if (result.getResponseCode() == InAppMessageResult.InAppMessageResponseCode.SUBSCRIPTION_STATUS_UPDATED) {
                    // 订阅状态已在 Google Play 缓存中更改，重新检查已拥有的购买
                    checkOwnedPurchases();
                }
            });
        });
    }

    /**
     * Wraps either the newer ProductDetails or the legacy SkuDetails. The constructor used decides
     * which one is set, and every getter reads _new when it is present.
     */
    static class ProductInfo {
        private ProductDetails _new;
        private SkuDetails _old;

        public ProductInfo(ProductDetails details) { _new = details; }
        public ProductInfo(SkuDetails details) { _old = details; }

        public String getProductType() { return _new != null ? _new.getProductType() : _old.getType(); }
        public String getProductId() { return _new != null ? _new.getProductId() : _old.getSku(); }
        public String getTitle() { return _new != null ? _new.getTitle() : _old.getTitle(); }
        public String getDescription() { return _new != null ? _new.getDescription() : _old.getDescription(); }

        /**
         * Lookup order: legacy details, then the one-time offer, then the first pricing phase of
         * the first subscription offer.
         */
        public String getPriceCurrencyCode() {
            if (_old != null) return _old.getPriceCurrencyCode();

            if (_new == null) return null;
            if (_new.getOneTimePurchaseOfferDetails() != null)
                return _new.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();  // 商品货币代码

            ProductDetails.PricingPhase pricingPhase = getSubInfo();
            return pricingPhase != null ? pricingPhase.getPriceCurrencyCode() : null;
        }

        public String getPrice() {
            if (_old != null) return _old.getPrice();

            if (_new == null) return null;
            if (_new.getOneTimePurchaseOfferDetails() != null)
                return _new.getOneTimePurchaseOfferDetails().getFormattedPrice();  // 商品价格

            ProductDetails.PricingPhase pricingPhase = getSubInfo();
            return pricingPhase != null ? pricingPhase.getFormattedPrice() : null;
        }

        /**
         * Returns 0 when no price information is found.
         */
        public long getPriceAmountMicros() {
            if (_old != null) return _old.getPriceAmountMicros();

            if (_new == null) return 0;
            if (_new.getOneTimePurchaseOfferDetails() != null)
                return _new.getOneTimePurchaseOfferDetails().getPriceAmountMicros();  // 商品价格（微单位）

            ProductDetails.PricingPhase pricingPhase = getSubInfo();
            return pricingPhase != null ? pricingPhase.getPriceAmountMicros() : 0;
        }

        public void buy(BillingClient client, String outTradeNo) {
            if (client == null) return;

            Activity activity = KGTools.getActivity();
            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setObfuscatedAccountId(outTradeNo);
            if (_new != null) {
                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                BillingFlowParams.ProductDetailsParams.Builder pdpBuilder = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(_new);
                if (BillingClient.ProductType.SUBS.equals(_new.getProductType()) && !isEmptyList(_new.getSubscriptionOfferDetails()))
                    pdpBuilder.setOfferToken(_new.getSubscriptionOfferDetails().get(0).getOfferToken());
                productDetailsParamsList.add(pdpBuilder.build());
                builder.setProductDetailsParamsList(productDetailsParamsList);
            } else if (_old != null) {
                builder.setSkuDetails(_old);
            }
            beginPurchase(client, activity, builder);
        }

        /**
         * The launch result is ignored; the outcome arrives through onPurchasesUpdated.
         */
        private void beginPurchase(BillingClient client, final Activity activity, BillingFlowParams.Builder builder) {
            client.launchBillingFlow(activity, builder.build());
        }

        /**
         * Needs _new to be non-null; the getters call it only after checking. It picks the first
         * phase of the first offer and returns null when either list is empty.
         */
        private ProductDetails.PricingPhase getSubInfo() {
            if (!isEmptyList(_new.getSubscriptionOfferDetails())) {
                ProductDetails.PricingPhases pricingPhases = _new.getSubscriptionOfferDetails().get(0).getPricingPhases();  // 商品有多个报价，该逻辑默认使用第 1 个报价
                if (!isEmptyList(pricingPhases.getPricingPhaseList()))
                    return pricingPhases.getPricingPhaseList().get(0);
            }
            return null;
        }
    }

    /**
     * Used to chain the INAPP and SUBS detail queries.
     */
    public interface FinishListener {
        void onFinish();
    }

    /**
     * Treats null the same as an empty list.
     */
    public static <T> boolean isEmptyList(List<T> list) { return list == null || list.isEmpty(); }

    /**
     * Only checkSkuDetailsAndCallback posts its calls to the UI thread. Other callbacks arrive on
     * the calling thread or on the billing or HTTP callback thread.
     */
    public interface Delegate {
        void onInitializeSuccess(JSONArray productJson);
        void onInitializeError(ObterexError error);
        void onPurchaseSuccess(String productId, String payload);
        void onPurchaseError(ObterexError error);
    }
}
