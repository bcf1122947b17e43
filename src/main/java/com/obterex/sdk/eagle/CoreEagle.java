/*
 * Builds analytics events for SDK startup and config-server fetch outcomes and passes them to
 * BiEagle.report under fixed event names. Each event carries a success or fail status, and error
 * details are added only on failure.
 */
package com.obterex.sdk.eagle;

import com.obterex.sdk.bi.eagle.BiEagle;
import com.lorlabex.tools.JsonUtil;

import org.json.JSONObject;

public final class CoreEagle {
    public static void sdkInit(boolean isSuccess, int errorCode, String errorMsg) {
        JSONObject event = new JSONObject();
        JsonUtil.put(event, "status", isSuccess ? "success" : "fail");
        // On success errorCode and errorMsg are ignored, so callers may pass placeholder values.
        if (!isSuccess) {
            JsonUtil.put(event, "error_code", errorCode);
            JsonUtil.put(event, "error_message", errorMsg);
        }
        BiEagle.report("sdk_init", event);
    }

    public static void configServer(String url, boolean isSuccess, int httpCode, int errorCode, String errorMsg) {
        JSONObject event = new JSONObject();
        JsonUtil.put(event, "status", isSuccess ? "success" : "fail");
        JsonUtil.put(event, "url", url);
        // The url is sent in both cases, but httpCode is recorded only on failure, next to the
        // error fields.
        if (!isSuccess) {
            JsonUtil.put(event, "error_code", errorCode);
            JsonUtil.put(event, "error_message", errorMsg);
            JsonUtil.put(event, "http_code", httpCode);
        }
        BiEagle.report("config_server", event);
    }
}
