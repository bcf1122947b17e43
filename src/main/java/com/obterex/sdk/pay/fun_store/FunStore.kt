/*
 * Turns JSON commands from a host into store payment actions and reports every outcome back
 * through one host callback. initSdk stores the callback and asks ApiUtil to initialise. The init
 * result saves the returned Config and is forwarded with type "init". callSdk dispatches on the
 * "method" field to open the store, fetch product info or close all views. Opening the store
 * either answers at once with a preset pay type or asks ApiUtil for product info and shows
 * FunStoreView on success. Every reply is a JSON object with code, message, type and data, and is
 * sent only when a callback has been set.
 */
package com.obterex.sdk.pay.fun_store

import com.milavia.sdk.base.FunSdk
import com.milavia.sdk.base.log.FunLog
import com.milavia.sdk.base.utils.FunJson
import com.milavia.sdk.base.utils.FunViewManager
import com.obterex.sdk.pay.fun_store.data.Config
import com.obterex.sdk.pay.fun_store.data.PayInfo
import com.obterex.sdk.pay.fun_store.utils.ApiUtil
import com.obterex.sdk.pay.fun_store.utils.Eagle
import com.obterex.sdk.pay.fun_store.views.FunStoreView

import org.json.JSONObject

/**
 * The private constructor means the only instance is the one returned by get().
 */
class FunStore private constructor() {

    /**
     * Starts at -1, which matches no pay constant, so openFunStore takes the selection branch
     * until module code sets this to PAY_IAP or PAY_FUNSTORE.
     */
    internal var defPayType: Int = -1
    /**
     * Set by initSdk. While it is null, every reply and bi report is silently dropped.
     */
    internal var backHandler: ((JSONObject) -> Unit)? = null
    /**
     * Null until the init API answers. openFunStore then falls back to "external" for openType.
     */
    internal var config: Config? = null

    companion object {
        const val TAG = "[funStore]"

        /**
         * These values are sent as data.payType in "openFunStore" replies.
         */
        const val PAY_CANCEL  = 0;      // 取消支付
        const val PAY_IAP     = 1;      // iap支付
        const val PAY_FUNSTORE= 2;      // funStore支付

        /**
         * Runs when the class is first initialised, for example on the first get(), so version
         * info is logged once.
         */
        init {
            // 输出Sdk版本信息
            SdkInfo.print()
        }

        private val sInstance: FunStore = FunStore()

        @JvmStatic
        fun get(): FunStore {
            return sInstance
        }
    }

    /**
     * 初始化Sdk
     * @param configJson
     * @param handler
     */
    fun initSdk(configJson: JSONObject, handler: ((JSONObject) -> Unit)?) {
        FunLog.d("$TAG >> FunStore::initSdk > config: {0}", configJson)
        // Stored before askInit so the init result, and every later reply, can reach the host.
        backHandler = handler
        ApiUtil.askInit(configJson, this::handleInitApiRet)
    }

    /**
     * 调用sdk
     */
    fun callSdk(msgJson: JSONObject) {
        FunLog.d("$TAG >> FunStore::callSdk > msgJson: {0}", msgJson)

        // Any method value not listed below matches no branch and does nothing.
        val method = FunJson.optString(msgJson,"method");
        when(method)  {
            "openFunStore" ->  openFunStore(msgJson);
            "getFunStoreProductInfo" -> getFunStoreProductInfo(msgJson);
            "cleanAllView" -> closeAllView(); // 关闭所有sdk页面
        }
    }

    /**
     * 打开funStore
     */
    private fun openFunStore(msgJson: JSONObject) {

        // 订单信息
        val productId = FunJson.optString(msgJson, "product_id");
        val payinfo = PayInfo(productId)
        payinfo.iapPrice = FunJson.optString(msgJson, "display_price");
        payinfo.orderId = FunJson.optString(msgJson, "order_id");

        // 直接iap支付
        if( defPayType == PAY_IAP ) {
            // 回调支付方式
            backOpenFunStoreRet(PAY_IAP, "", payinfo.productId);
            // The third argument is true in both preset branches and false in the fallback after a
            // failed product lookup.
            Eagle.payType(payinfo, PAY_IAP, true);

            // The bi event records which pay method was used. no_reminder is 1 when a preset type
            // skipped the choice and 0 in the fallback below.
            val biJson = JSONObject()
            biJson.put("pay_method", "google")
            biJson.put("iap_product", payinfo.productId)
            biJson.put("order_id", payinfo.orderId)
            biJson.put("base_price", payinfo.iapPrice)
            biJson.put("base_price_1", payinfo.funStorePrice)
            biJson.put("no_reminder", 1); // 不再提醒
            this.biReport("select_payment_method",biJson)
            return;
        }
        // 直接funStore支付
        else if( defPayType == PAY_FUNSTORE ) {
            // Used when config is still null or its openType is null, for example before init has
            // returned.
            val openType = config?.openType ?: "external";
            // 回调支付方式
            backOpenFunStoreRet(PAY_FUNSTORE, openType, payinfo.productId);
            Eagle.payType(payinfo, PAY_FUNSTORE, true);

            val biJson = JSONObject()
            biJson.put("pay_method", "obterex_store")
            biJson.put("iap_product", payinfo.productId)
            biJson.put("order_id", payinfo.orderId)
            biJson.put("base_price", payinfo.iapPrice)
            biJson.put("base_price_1", payinfo.funStorePrice)
            biJson.put("no_reminder", 1); // 不再提醒
            this.biReport("select_payment_method",biJson)
            return;
        }
        // 选择支付
        else {
            val extend = FunJson.optJObject(msgJson, "extend");
            // This is asynchronous. On success the view is shown and no openFunStore reply is sent
            // here. On failure the host is told to pay with IAP.
            ApiUtil.askProductInfo(payinfo, extend!!) { ok, msg, info: PayInfo, _: JSONObject ->
                if( ok ) {
                    // 提醒支付
                    val ctx = FunSdk.getActivity();
                    // Shown with the info returned by the API rather than the request's payinfo.
                    FunStoreView.show(ctx, info);
                } else {
                    // 回调iap支付
                    backOpenFunStoreRet(PAY_IAP, "", info.productId);

                    Eagle.payType(payinfo, PAY_IAP, false);

                    val biJson = JSONObject()
                    biJson.put("pay_method", "google")
                    biJson.put("iap_product", payinfo.productId)
                    biJson.put("order_id", payinfo.orderId)
                    biJson.put("base_price", payinfo.iapPrice)
                    biJson.put("base_price_1", payinfo.funStorePrice)
                    biJson.put("no_reminder", 0); // 是否提醒
                    this.biReport("select_payment_method",biJson)
                }
            }
        }
    }

    /**
     * 获取FunStore产品信息
     */
    private fun getFunStoreProductInfo(msgJson: JSONObject) {
        val productId = FunJson.optString(msgJson, "product_id");
        val payinfo = PayInfo(productId)
        payinfo.iapPrice = FunJson.optString(msgJson, "display_price");
        payinfo.orderId = FunJson.optString(msgJson, "order_id");

        val extend = FunJson.optJObject(msgJson, "extend");
        // The lambda's payinfo parameter shadows the outer one. The API's retData is passed
        // through unchanged as the reply's data.
        ApiUtil.askProductInfo(payinfo, extend!!) { ok, message, payinfo: PayInfo, retData:JSONObject   ->
            val jsonData = JSONObject();
            jsonData.put("code", if(ok) 1 else 0);
            jsonData.put("message", message);
            jsonData.put("type", "getFunStoreProductInfo");
            jsonData.put("data", retData);

            backHandler?.invoke(jsonData);
        }
    }

    /**
     * 关闭所有页面
     */
    private fun closeAllView() {
        // Closes the views registered under this module's name, "fp.obterex.payment-funstore".
        FunViewManager.closeAllView(SdkInfo.name());
    }

    /**
     * 处理初始化结果
     */
    private fun handleInitApiRet(ok: Boolean, message:String, config: Config, data:JSONObject) {
        // 保存状态数据
        val callback = this.backHandler
        // Saved even when ok is false, so a failed init still replaces any earlier config.
        this.config = config;

        // 回调
        val jsonData = JSONObject();
        // Maps ok to 1 or 0, the same convention the getFunStoreProductInfo reply uses.
        jsonData.put("code", if(ok) 1 else 0);
        jsonData.put("message", message);
        jsonData.put("type", "init");
        jsonData.put("data", data);

        callback?.invoke(jsonData);
    }

    /**
     * 回调 - 打开funStore
     */
    internal fun backOpenFunStoreRet(payType: Int, openType:String, productId:String) {
        // 回调
        val jsonData = JSONObject();
        // Always 1, because this reports the chosen pay type. For example, an IAP choice gives
        // data {payType: 1, openType: "", productId: ...}.
        jsonData.put("code", 1);
        jsonData.put("message", "ok");
        jsonData.put("type", "openFunStore");
        val retData = JSONObject();
        retData.put("payType", payType)
        retData.put("openType", openType);
        retData.put("productId", productId);
        jsonData.put("data", retData);

        backHandler?.invoke(jsonData);
    }

    /**
     * 运营数据上报
     */
    internal fun biReport(event: String, dataJson: JSONObject) {
        // Writes "event" into the caller's own dataJson object before wrapping it with type "bi".
        FunJson.put(dataJson, "event", event);

        val jsonData = JSONObject();
        jsonData.put("code", 1);
        jsonData.put("message", "ok");
        jsonData.put("type", "bi");
        jsonData.put("data", dataJson);

        backHandler?.invoke(jsonData);
    }
}
