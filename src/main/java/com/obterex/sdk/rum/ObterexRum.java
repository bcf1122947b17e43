/*
 * Reports one "service_monitoring" event to BiEagle for each service request, using one shared
 * instance. The caller supplies the values directly or in a Bundle. Each value is copied under a
 * snake_case field name.
 */
package com.obterex.sdk.rum;

import android.os.Bundle;

import com.lorlabex.tools.JsonUtil;
import com.obterex.sdk.bi.eagle.BiEagle;

import org.json.JSONObject;

/**
 * Real-user monitoring: one event for each service request, reported to the BI log server.
 */
public final class ObterexRum {
    /**
     * Created when the class loads; the private constructor leaves getInstance as the only way to
     * reach it.
     */
    private static final ObterexRum instance = new ObterexRum();

    private ObterexRum() {
    }

    public static ObterexRum getInstance() {
        return instance;
    }

    /**
     * The latency, sizes and timestamps are written exactly as given, and this method does not
     * derive or check any of them.
     */
    public void traceServiceMonitoring(String serviceName, String serviceUrl, String httpStatus, int requestLatency,
                                       int requestSize, int responseSize, String targetUserId, String requestId,
                                       String gameServerId, long requestTs, long responseTs) {
        JSONObject detail = JsonUtil.put(null, "service_name", serviceName);
        JsonUtil.put(detail, "service_url", serviceUrl);
        JsonUtil.put(detail, "http_status", httpStatus);
        JsonUtil.put(detail, "request_latency", requestLatency);
        JsonUtil.put(detail, "request_size", requestSize);
        JsonUtil.put(detail, "response_size", responseSize);
        JsonUtil.put(detail, "target_user_id", targetUserId);
        JsonUtil.put(detail, "request_id", requestId);
        JsonUtil.put(detail, "game_server_id", gameServerId);
        JsonUtil.put(detail, "request_ts", requestTs);
        JsonUtil.put(detail, "response_ts", responseTs);
        BiEagle.report("service_monitoring", detail);
    }

    /** The same, with the values under the bundle's "rum…" keys. */
    public void traceServiceMonitoringWithBundle(Bundle bundle) {
        // Bundle getters return null for a missing string key and 0 for a missing int or long key,
        // so an absent value is sent as null or 0.
        traceServiceMonitoring(bundle.getString("rumServiceName"), bundle.getString("rumServiceUrl"),
                bundle.getString("rumHttpStatus"), bundle.getInt("rumRequestLatency"), bundle.getInt("rumRequestSize"),
                bundle.getInt("rumResponseSize"), bundle.getString("rumTargetUserId"), bundle.getString("rumRequestId"),
                bundle.getString("rumGameServerId"), bundle.getLong("rumRequestTs"), bundle.getLong("rumResponseTs"));
    }
}
