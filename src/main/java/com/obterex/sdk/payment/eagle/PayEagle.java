package com.obterex.sdk.payment.eagle;

import com.lorlabex.tools.JsonUtil;
import com.obterex.sdk.account.utils.SdkTool;
import com.obterex.sdk.bi.eagle.BiEagle;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Static BI reporter of the payment steps, as AccountEagle is for the account: every event carries
 * the trace_id from createTraceId, so the events of one purchase can be matched.
 */
public final class PayEagle {

    private static String traceId;

    public static void createTraceId() {
        traceId = UUID.randomUUID().toString();
    }

    /** The purchase's fields; each event gets a fresh one, as the events' data is changed. */
    public static JSONObject buildPayInfo(String channel, String productId, String throughCargo, String price, String currency) {
        JSONObject data = new JSONObject();
        JsonUtil.put(data, "channel", SdkTool.fixNull(channel));
        JsonUtil.put(data, "product_id", SdkTool.fixNull(productId));
        JsonUtil.put(data, "through_cargo", SdkTool.fixNull(throughCargo));
        JsonUtil.put(data, "price", SdkTool.fixNull(price));
        JsonUtil.put(data, "currency", SdkTool.fixNull(currency));
        return data;
    }

    public static void init(String channel, String failedIds, boolean isSuccess, int eCode, String eMsg) {
        JSONObject data = JsonUtil.put(null, "channel", SdkTool.fixNull(channel));
        JsonUtil.put(data, "failed_product_ids", SdkTool.fixNull(failedIds));
        report("pay_init", data, isSuccess, eCode, eMsg);
    }

    public static void payStart(JSONObject payInfo) {
        JsonUtil.put(payInfo, "trace_id", SdkTool.fixNull(traceId));
        BiEagle.report("pay_start", payInfo);
    }

    public static void purchase(JSONObject payInfo, boolean isSuccess, int eCode, String eMsg) {
        report("pay_purchase", payInfo, isSuccess, eCode, eMsg);
    }

    /** http_code and result (the server's status) are always written. */
    public static void verify(JSONObject payInfo, String url, boolean isSuccess, int httpCode, int result, String eMsg) {
        JsonUtil.put(payInfo, "url", SdkTool.fixNull(url));
        JsonUtil.put(payInfo, "http_code", httpCode);
        JsonUtil.put(payInfo, "result", result);
        report("pay_verify", payInfo, isSuccess, result, eMsg);
    }

    public static void consume(JSONObject payInfo, boolean isSuccess, int eCode, String eMsg) {
        report("pay_consume", payInfo, isSuccess, eCode, eMsg);
    }

    public static void payEnd(JSONObject payInfo, boolean isSuccess, int eCode, String eMsg) {
        report("pay_end", payInfo, isSuccess, eCode, eMsg);
    }

    /** error_code and error_message are added only when isSuccess is false. */
    private static void report(String event, JSONObject data, boolean isSuccess, int eCode, String eMsg) {
        JsonUtil.put(data, "trace_id", SdkTool.fixNull(traceId));
        JsonUtil.put(data, "status", isSuccess ? "success" : "fail");
        if (!isSuccess) {
            JsonUtil.put(data, "error_code", eCode);
            JsonUtil.put(data, "error_message", eMsg);
        }
        BiEagle.report(event, data);
    }
}
