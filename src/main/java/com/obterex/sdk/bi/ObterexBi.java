package com.obterex.sdk.bi;

import com.lorlabex.tools.JsonUtil;
import com.obterex.sdk.bi.eagle.BiEagle;

import org.json.JSONObject;

/**
 * The BI module's face: SDK log events, reported to the BI log server.
 */
public final class ObterexBi {
    public enum SDKLogLevel { debug, info, warn, error }

    private static final ObterexBi instance = new ObterexBi();

    private ObterexBi() {
    }

    public static ObterexBi getInstance() {
        return instance;
    }

    public void traceSDKLogEvent(SDKLogLevel level, String message) {
        JSONObject detail = JsonUtil.put(null, "level", level.name());
        JsonUtil.put(detail, "message", message);
        BiEagle.report("sdk_log", detail);
    }
}
