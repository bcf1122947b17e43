/*
 * Sends one analytics event straight to the BI log server, outside the regular event queue. report
 * reads the server URL, app tag and key from ObterexSdk on the calling thread and hands the work
 * to ThreadUtil.start. On that thread, reportOnThread wraps the caller's detail in a fixed
 * envelope, and sendRequest posts it as JSON to a signed URL. Nothing is stored: on a missing
 * config, or a failed post after its retry, the code logs a warning and the event is lost.
 */
package com.obterex.sdk.bi.eagle;

import android.os.Build;
import android.text.TextUtils;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.bi.BiEventQueue;
import com.obterex.sdk.bi.utils.BiTool;
import com.obterex.sdk.utils.ContextUtils;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.tools.http.Callback;
import com.lorlabex.tools.http.KGRequest;
import com.lorlabex.tools.http.KGRequestBody;
import com.lorlabex.tools.http.KGResponse;

import dw.sdk.bi.Version;

import org.json.JSONObject;

public final class BiEagle {

    private static final String TAG = "[sdk-log-eagle]";

    public static void report(String event, JSONObject detail) {
        String url = ObterexSdk.biLogServerUrl;
        String tag = ObterexSdk.biAppTag;
        String appKey = ObterexSdk.biAppKey;
        // All three settings must be non-empty; otherwise the event is dropped here, before any
        // work is handed off, and is not kept for later.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(tag) || TextUtils.isEmpty(appKey)) {
            KGLog.w(TAG, "BiEagle.report: bi config not found");
            return;
        }
        // The three values are captured now, so a config change after this call does not affect
        // this report.
        ThreadUtil.start(() -> reportOnThread(url, tag, appKey, event, detail));
    }

    private static void reportOnThread(String url, String tag, String appKey, String event, JSONObject detail) {
        // A null detail becomes an empty object; a non-null one is filled in place, so the
        // caller's JSONObject gains these keys.
        if (detail == null) {
            detail = new JSONObject();
        }
        // These four identity keys are added only when the caller did not supply them, while the
        // keys from os onward overwrite any caller value with the SDK's own.
        if (!detail.has("game_id")) {
            JsonUtil.put(detail, "game_id", BiTool.fixNull(ContextUtils.gameId));
        }
        if (!detail.has("pkg_channel")) {
            JsonUtil.put(detail, "pkg_channel", BiTool.fixNull(ObterexSdk.getPackageChannel()));
        }
        if (!detail.has("device_id")) {
            JsonUtil.put(detail, "device_id", BiTool.deviceId());
        }
        if (!detail.has("user_id")) {
            JsonUtil.put(detail, "user_id", BiTool.gameUid());
        }
        JsonUtil.put(detail, "os", "Android");
        JsonUtil.put(detail, "app_version", BiTool.APP_VERSION);
        JsonUtil.put(detail, "sdk_version", Version.sdkVersion());
        JsonUtil.put(detail, "device_type", android.os.Build.MODEL);
        JsonUtil.put(detail, "country_code", BiTool.CountryCode);
        JsonUtil.put(detail, "fp_device_id", BiTool.fixNull(ObterexSdk.fp_device_token));

        JSONObject body = new JSONObject();
        JsonUtil.put(body, "event", event);
        JsonUtil.put(body, "index", BiTool.eagleIndexAndIncrement());
        JsonUtil.put(body, "uid", BiTool.currentUid());
        JsonUtil.put(body, "app_id", BiEventQueue.getAppTag());
        JsonUtil.put(body, "data_version", "2.0");
        JsonUtil.put(body, "log_source", "dw-sdk");
        JsonUtil.put(body, "event_ts", BiTool.currentTime());
        JsonUtil.put(body, "launch_id", BiTool.LaunchID);
        JsonUtil.put(body, "detail", detail);

        sendRequest(url, tag, appKey, body);
    }

    private static void sendRequest(String url, String tag, String appKey, JSONObject params) {
        StringBuilder buffer = new StringBuilder();
        // The suffix is applied before signing, so the tag parameter and the signature both use
        // it: tag abc goes out as tag=abc.eagle.
        tag += ".eagle";
        long ts = System.currentTimeMillis();
        url = buffer.append(url).append("?tag=").append(tag).append("&timestamp=").append(ts).append("&num=1")
            .append("&signature=").append(BiTool.sign(tag, ts, appKey)).toString();
        String requestBody = params.toString();
        buffer.setLength(0);
        buffer.append("[BiEagle.sendRequest] url:").append(url).append('\n').append("body:").append(requestBody);
        KGLog.d(TAG, buffer.toString());

        KGRequestBody body = new KGRequestBody().json(requestBody);
        // startOnCurrentThread runs the request on the thread that called reportOnThread, with a
        // 10000 timeout and one retry 1000 later. Both callbacks only log, so the caller never
        // learns the outcome.
        new KGRequest().url(url).body(body).timeout(10000).backOnThread().callback(new Callback() {
            @Override
            public void onResponse(KGResponse response) {
                KGLog.d(TAG, "BiEagle.sendRequest.onSuccess: " + response.message());
            }

            @Override
            public void onError(KGResponse response) {
                KGLog.w(TAG, "BiEagle.sendRequest.onError:" + response);
            }
        }).post().retryCount(1).retryInterval(1000).startOnCurrentThread();
    }
}
