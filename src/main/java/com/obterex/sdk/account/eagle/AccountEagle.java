/*
 * Sends account-flow analytics events through BiEagle.report, and stamps every event with one
 * shared trace id so that events from the same flow can be matched. createTraceId sets that id and
 * must run before the events it should cover; until then, events carry whatever SdkTool.fixNull
 * returns for null. Most reporters build a fresh JSONObject from their arguments. socialAuth
 * instead adds its fields to an object the caller supplies. authInfo only builds a channel, social
 * id and token object and does not report it.
 */
package com.obterex.sdk.account.eagle;

import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.account.utils.SdkTool;
import com.obterex.sdk.bi.eagle.BiEagle;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.lorlabex.tools.JsonUtil;

import java.util.UUID;

import org.json.JSONObject;

public final class AccountEagle {

    /**
     * Static, so the whole process has one current id, and every reporter reads it until
     * createTraceId replaces it.
     */
    private static String traceId;

    public static void createTraceId() {
        // Each call makes a new random UUID, so events sent after a second call no longer share an
        // id with earlier ones.
        traceId = UUID.randomUUID().toString();
    }

    public static String traceID() {
        return SdkTool.fixNull(traceId);
    }

    /**
     * status depends only on the flag; this event never carries an error code or message.
     */
    public static void checkToken(boolean isSuccess) {
        JSONObject data = new JSONObject();
        JsonUtil.put(data, "trace_id", SdkTool.fixNull(traceId));
        JsonUtil.put(data, "status", isSuccess ? "success" : "fail");
        BiEagle.report("check_token", data);
    }

    /**
     * http_code is always written from httpCode. error_code and error_message are added only when
     * isSuccess is false.
     */
    public static void loginPassport(String action, String gameId, boolean isSuccess, int httpCode, int eCode, String eMsg) {
        // Every value except http_code and the error fields is either a fixed string or passed
        // through fixNull, so null action or gameId still yields a complete object.
        JSONObject data = new JSONObject();
        JsonUtil.put(data, "status", isSuccess ? "success" : "fail");
        JsonUtil.put(data, "trace_id", SdkTool.fixNull(traceId));
        // The endpoint is read when the event is built, so the url reflects the configuration in
        // effect at report time.
        JsonUtil.put(data, "url", RuntimeConstantsUtils.getPassportClientEndpoint());
        JsonUtil.put(data, "action", SdkTool.fixNull(action));
        JsonUtil.put(data, "game_id", SdkTool.fixNull(gameId));
        JsonUtil.put(data, "http_code", httpCode);
        if (!isSuccess) {
            JsonUtil.put(data, "error_code", eCode);
            JsonUtil.put(data, "error_message", eMsg);
        }
        BiEagle.report("login_passport", data);
    }

    public static void loginStart(String action, String channel) {
        JSONObject data = new JSONObject();
        JsonUtil.put(data, "trace_id", SdkTool.fixNull(traceId));
        JsonUtil.put(data, "channel", SdkTool.fixNull(channel));
        JsonUtil.put(data, "action", SdkTool.fixNull(action));
        BiEagle.report("login_start", data);
    }

    public static void logout() {
        JSONObject data = new JSONObject();
        JsonUtil.put(data, "trace_id", SdkTool.fixNull(traceId));
        BiEagle.report("logout", data);
    }

    // 比较特殊，因为要附加Channel自己的信息
    public static void socialAuth(JSONObject data, boolean isSuccess, int eCode, String eMsg) {
        // A null payload becomes an empty object. A non-null payload is changed in place, so the
        // caller's own object gains trace_id, status and any error fields.
        if (data == null) {
            data = new JSONObject();
        }
        JsonUtil.put(data, "trace_id", SdkTool.fixNull(traceId));
        JsonUtil.put(data, "status", isSuccess ? "success" : "fail");
        if (!isSuccess) {
            JsonUtil.put(data, "error_code", eCode);
            JsonUtil.put(data, "error_message", eMsg);
        }
        BiEagle.report("social_auth", data);
    }

    public static void bind(String channel) {
        JSONObject data = new JSONObject();
        JsonUtil.put(data, "trace_id", SdkTool.fixNull(traceId));
        JsonUtil.put(data, "channel", SdkTool.fixNull(channel));
        BiEagle.report("bind", data);
    }

    public static void unbind(String channel) {
        JSONObject data = new JSONObject();
        JsonUtil.put(data, "trace_id", SdkTool.fixNull(traceId));
        JsonUtil.put(data, "channel", SdkTool.fixNull(channel));
        BiEagle.report("unbind", data);
    }

    /**
     * This is only a payload builder and reports nothing itself. The channel is the BI name of the
     * account type, and a null id or token is replaced by fixNull's value.
     */
    public static JSONObject authInfo(ObterexAccountType accountType, String socialId, String socialToken) {
        JSONObject data = new JSONObject();
        JsonUtil.put(data, "channel", SdkTool.toBiName(accountType));
        JsonUtil.put(data, "social_id", SdkTool.fixNull(socialId));
        JsonUtil.put(data, "access_token", SdkTool.fixNull(socialToken));
        return data;
    }
}
