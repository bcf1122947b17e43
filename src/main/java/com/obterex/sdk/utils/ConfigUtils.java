/*
 * Loads the game's remote configuration and keeps it in the static configSet, with a copy stored
 * in LocalStorageUtils under a meta ID. loadConfig builds that meta ID from game id, environment,
 * config version and game version. On a match with the stored ID it answers from the cache and
 * then starts asyncLoadConfig, which refreshes the cache in the background. Otherwise
 * loadRemoteConfig fetches from the server and falls back to the cache only on connection errors.
 * Both requests post the same form fields, signed by makeSignature in the Authorization header.
 */
package com.obterex.sdk.utils;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.eagle.CoreEagle;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.http.Callback;
import com.lorlabex.tools.http.KGRequest;
import com.lorlabex.tools.http.KGRequestBody;
import com.lorlabex.tools.http.KGResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigUtils {

    /**
     * Storage keys for the cached config JSON, the meta ID it was fetched for, and the first
     * server timestamp kept by saveAppInstallTS.
     */
    private static final String KEY_CONFIG = "config_set";
    private static final String KEY_CONFIG_META_ID = "config_meta_id";
    private static final String KEY_FPCS_APP_INSTALL_TS = "fp_fpcs_app_install_ts";

    /**
     * Config last loaded from cache or server. It is null before any load sets it and is replaced
     * in place by each successful load.
     */
    private static JSONObject configSet;
    /**
     * Meta ID computed by the latest loadConfig call. Both fetch paths read it when their response
     * arrives and store it beside the config, so the next loadConfig can tell whether the cache
     * still matches.
     */
    private static String configMetaID;
    /**
     * Attempts left for asyncLoadConfig. loadConfig sets it to 3 and each attempt decrements it
     * before sending, so failures retry until it reaches 0, giving three attempts in all.
     */
    private static int asyncLoadConfigFlag = 0;

    /**
     * Called by loadConfig's cache path or by loadRemoteConfig's callbacks. The background refresh
     * in asyncLoadConfig never calls it.
     */
    public interface OnLoadConfigListener {
        void onSuccess(JSONObject configSet);
        void onError(ObterexError error);
    }

    /**
     * Call the config center interface to load config.
     */
    public static void loadConfig(final OnLoadConfigListener listener) {
        // The cache is used only when both stored values exist and the stored meta ID equals the
        // fresh one. For example, a stored "g1-prod-4.0-1.2.0" against a computed
        // "g1-prod-4.0-1.3.0" after an app update forces a remote load.
        try {
            String localMetaID = LocalStorageUtils.retrieve(KEY_CONFIG_META_ID, null);
            String localConfig = LocalStorageUtils.retrieve(KEY_CONFIG, null);
            configMetaID = getConfigMetaID(ContextUtils.getGameId(),
                    RuntimeConstantsUtils.getEnvironment(), RuntimeConstantsUtils.getConfigVersion(),
                    DeviceUtils.getGameVersionName(ContextUtils.getCurrentActivity()));
            if (configMetaID == null || localMetaID == null || localConfig == null ||
                    !configMetaID.equals(localMetaID)) {
                loadRemoteConfig(listener);
                return;
            }
            configSet = new JSONObject(localConfig);
            listener.onSuccess(configSet);
            KGLog.i("sdk-log-core", "ConfigUtils.loadConfig: load config from cache success");
        } catch (JSONException e) {
            KGLog.e("sdk-log-core", "[ConfigUtils|loadConfig]==> data parse failed", e);
            loadRemoteConfig(listener);
            return;
        }
        // Reached only after a cache hit. The caller already has the cached config, so three
        // background attempts refresh storage and configSet for later getConfigSet calls without
        // notifying the listener.
        asyncLoadConfigFlag = 3;
        asyncLoadConfig();
    }

    /**
     * Write-once: the first non-null timestamp is kept and any later value is ignored. The stored
     * value therefore comes from the first 3.0 or 4.0 response that carried ts.
     */
    private static void saveAppInstallTS(String timestamp) {
        String appInstallTS = LocalStorageUtils.retrieve(KEY_FPCS_APP_INSTALL_TS, null);
        if (appInstallTS != null){
            return;
        }

        if (timestamp != null){
            LocalStorageUtils.save(KEY_FPCS_APP_INSTALL_TS, timestamp);
        }
    }

    /**
     * Returns the stored timestamp string, or null if no 3.0 or 4.0 response has carried ts yet.
     */
    public static String getAppInstallTs() {
        return LocalStorageUtils.retrieve(KEY_FPCS_APP_INSTALL_TS, null);
    }

    /**
     * Joins the four parts with dashes. String.format writes a null part as "null", so the result
     * is never null.
     */
    private static String getConfigMetaID(String gameId, String environment, String configVersion, String gameVersion) {
        return String.format("%s-%s-%s-%s", gameId, environment, configVersion, gameVersion);
    }

    private static void loadRemoteConfig(final OnLoadConfigListener listener){
        Activity activity = ContextUtils.getCurrentActivity();
        final String configVersion = RuntimeConstantsUtils.getConfigVersion();
        // The same map fills the form body and is signed by makeSignature, so any field added here
        // is covered by the signature.
        HashMap<String, String> params = new HashMap<>();
        params.put("game_id", ContextUtils.getGameId());
        params.put("version", configVersion);
        params.put("environment", RuntimeConstantsUtils.getEnvironment());
        params.put("game_version", DeviceUtils.getGameVersionName(activity));
        params.put("android_id", DeviceUtils.getAndroidId(activity));
        params.put("device", "android");
        params.put("domain", ContextUtils.getDomain());
        KGLog.i("sdk-log-core", "[ConfigUtils.loadRemoteConfig]==> Request parameters: ", params);
        final String configApi = RuntimeConstantsUtils.getConfigEndpoint();

        //RUM
        String rumTargetUserId = params.toString();
        String rumRequestId = UUID.randomUUID().toString();
        long rumRequestTs = System.currentTimeMillis();

        KGRequestBody body = new KGRequestBody();
        for (Map.Entry<String, String> stringStringEntry : params.entrySet()) {
            body.add(stringStringEntry.getKey(), stringStringEntry.getValue());
        }

        new KGRequest()
                .url(configApi)
                .post()
                .body(body)
                .addHeader("Authorization", makeSignature(params))
                .callback(new Callback() {

                    @Override
                    public void onResponse(KGResponse response) {
                        KGLog.i("sdk-log-core", "[ConfigUtils.loadRemoteConfig|onResponse]==> ", response.string());
                        JSONObject responseJson = response.toJSONObject();
                        try {
                            // Any status other than 1 is reported as InvalidConfigRequestData,
                            // leaving configSet and the cache untouched.
                            int status = responseJson.getInt("status");
                            if (status != 1) {
                                Log.w("sdk-log-core", "[ConfigUtils.loadRemoteConfig|onResponse]==> Invalid configuration response: " + responseJson);
                                int errorCode = ObterexError.InvalidConfigRequestData.getIntValue();
                                CoreEagle.configServer(configApi, false, 200, errorCode, "statusCode:" + status);
                                listener.onError(ObterexError.InvalidConfigRequestData);
                                return;
                            }
                            // Versions 3.0 and 4.0 carry config_set as an AES-encrypted string,
                            // decrypted with the game key. Other versions carry it as a plain JSON
                            // object. A ts of 0 or below is replaced by the current time for
                            // saveApkOpenTime, but the raw string still goes to saveAppInstallTS.
                            if ("4.0".equals(configVersion) || "3.0".equals(configVersion)) {
                                if (responseJson.has("ts")) {
                                    saveAppInstallTS(responseJson.getString("ts"));
                                    long originTS = responseJson.getLong("ts");
                                    long realTS = originTS <= 0 ? System.currentTimeMillis() : originTS;
                                    SystemUtil.saveApkOpenTime(realTS);
                                }
                                String decryptConfig = DeviceUtils.decryptAES(responseJson.getString("config_set"), ContextUtils.getGameKey());
                                configSet = new JSONObject(decryptConfig);
                            } else {
                                configSet = responseJson.getJSONObject("config_set");
                            }
                            // Cache and meta ID are written before the listener is told, so a
                            // later loadConfig with the same meta ID can reuse this result.
                            LocalStorageUtils.save(KEY_CONFIG, configSet.toString());
                            LocalStorageUtils.save(KEY_CONFIG_META_ID, configMetaID);
                            CoreEagle.configServer(configApi, true, 200, 0, "ok");
                            listener.onSuccess(configSet);
                        } catch (Exception e) {
                            Log.w("sdk-log-core", "[ConfigUtils.loadRemoteConfig|catch]==> data parse failed", e);
                            int errorCode = ObterexError.FailedToParseConfig.getIntValue();
                            CoreEagle.configServer(configApi, false, 200, errorCode, "onResponse.catch:" + e);
                            listener.onError(ObterexError.FailedToParseConfig);
                        }
                    }

                    @Override
                    public void onError(KGResponse response) {
                        Log.w("sdk-log-core", "[ConfigUtils.loadRemoteConfig|onError]==> " + response.toString());
                        long rumResponseTs = System.currentTimeMillis();
                        int rumRequestLatency = (int) (rumResponseTs - rumRequestTs);
                        Bundle bundle = new Bundle();
                        bundle.putString("rumServiceName", "load_config");
                        bundle.putString("rumServiceUrl", configApi);
                        bundle.putString("rumHttpStatus", "connect_error");
                        bundle.putInt("rumRequestLatency", rumRequestLatency);
                        bundle.putInt("rumRequestSize", 0);
                        bundle.putInt("rumResponseSize", 0);
                        bundle.putString("rumTargetUserId", rumTargetUserId);
                        bundle.putString("rumRequestId", rumRequestId);
                        bundle.putString("rumGameServerId", "sdk");
                        bundle.putLong("rumRequestTs", rumRequestTs);
                        bundle.putLong("rumResponseTs", rumResponseTs);
                        ObterexSdk.callApi("rum.traceServiceMonitoringWithBundle", new Class[]{Bundle.class}, new Object[]{bundle});
                        int errorCode = ObterexError.FailedToConnectToConfigServer.getIntValue();
                        CoreEagle.configServer(configApi, false, response.code(), errorCode, "onError:" + response);
                        String localConfig = LocalStorageUtils.retrieve(KEY_CONFIG, null);
                        if (localConfig != null) {
                            try {
                                configSet = new JSONObject(localConfig);
                                listener.onSuccess(configSet);
                            } catch (JSONException e) {
                                KGLog.e("sdk-log-core", "[ConfigUtils.loadRemoteConfig|onError|catch]==> build JSONObject failed", e);
                                listener.onError(ObterexError.FailedToConnectToConfigServer);
                            }
                        } else {
                            KGLog.e("sdk-log-core", "[ConfigUtils.loadRemoteConfig|onError] " +
                                    "Can neither load config from server nor load config from local cache");
                            listener.onError(ObterexError.FailedToConnectToConfigServer);
                        }
                    }
                }).timeout(20 * 1000).start();
    }

    /**
     * Decrementing before sending means each callback's retry check sees the attempts still left.
     * Starting from 3, the calls run with 2, 1 and 0 remaining, and only the third failure is
     * passed to CoreEagle.configServer.
     */
    private static void asyncLoadConfig(){
        KGLog.i("sdk-log-core",
                "ConfigUtils.asyncLoadConfig: Async load config request asyncLoadConfigFlag: ", asyncLoadConfigFlag);
        asyncLoadConfigFlag--;
        Activity activity = ContextUtils.getCurrentActivity();
        final String configVersion = RuntimeConstantsUtils.getConfigVersion();
        HashMap<String, String> params = new HashMap<>();
        params.put("game_id", ContextUtils.getGameId());
        params.put("version", configVersion);
        params.put("environment", RuntimeConstantsUtils.getEnvironment());
        params.put("game_version", DeviceUtils.getGameVersionName(activity));
        params.put("android_id", DeviceUtils.getAndroidId(activity));
        params.put("device", "android");
        params.put("domain", ContextUtils.getDomain());
        KGLog.i("sdk-log-core", "[ConfigUtils.asyncLoadConfig]==> Request parameters: ", params);
        final String configApi = RuntimeConstantsUtils.getConfigEndpoint();
        // Body fields match the params map one for one, so the Authorization signature covers
        // exactly what is posted.
        KGRequestBody body = new KGRequestBody()
                .add("game_id", ContextUtils.getGameId())
                .add("version", configVersion)
                .add("environment", RuntimeConstantsUtils.getEnvironment())
                .add("game_version", DeviceUtils.getGameVersionName(activity))
                .add("android_id", DeviceUtils.getAndroidId(activity))
                .add("device", "android")
                .add("domain", ContextUtils.getDomain());
        new KGRequest()
                .url(configApi)
                .body(body)
                .addHeader("Authorization", makeSignature(params))
                .post()
                .callback(new Callback() {

                    @Override
                    public void onResponse(KGResponse response) {
                        KGLog.i("sdk-log-core", "[ConfigUtils.asyncLoadConfig|onResponse]==> ", response);
                        JSONObject responseJson = response.toJSONObject();
                        try {
                            int status = responseJson.getInt("status");
                            // A bad status retries while attempts remain. Unlike loadRemoteConfig,
                            // this path calls no listener and reads no cache.
                            if (status != 1) {
                                Log.w("sdk-log-core", "ConfigUtils.asyncLoadConfig -> Invalid configuration response: " + responseJson);
                                if(asyncLoadConfigFlag != 0) {
                                    asyncLoadConfig();
                                } else {
                                    String errorMsg = "asyncLoadConfig.onResponse:" + response;
                                    CoreEagle.configServer(configApi, false, 200, status, errorMsg);
                                }
                                return;
                            }
                            // Same decoding rules as loadRemoteConfig. On success configSet is
                            // also replaced in memory, so getConfigSet returns the refreshed
                            // config afterwards.
                            if ("4.0".equals(configVersion) || "3.0".equals(configVersion)) {
                                if (responseJson.has("ts")) {
                                    saveAppInstallTS(responseJson.getString("ts"));
                                    long originTS = responseJson.getLong("ts");
                                    long realTS = originTS <= 0 ? System.currentTimeMillis() : originTS;
                                    SystemUtil.saveApkOpenTime(realTS);
                                }
                                String decryptConfig = DeviceUtils.decryptAES(responseJson.getString("config_set"), ContextUtils.getGameKey());
                                configSet = new JSONObject(decryptConfig);
                            } else {
                                configSet = responseJson.getJSONObject("config_set");
                            }
                            // configMetaID here is whatever the latest loadConfig computed by the
                            // time this response arrives.
                            LocalStorageUtils.save(KEY_CONFIG, configSet.toString());
                            LocalStorageUtils.save(KEY_CONFIG_META_ID, configMetaID);
                            KGLog.i("sdk-log-core", "[ConfigUtils.asyncLoadConfig|onResponse] async config from server success");
                            CoreEagle.configServer(configApi, true, 200, 0, null);
                        } catch (Exception e) {
                            Log.w("sdk-log-core", "[ConfigUtils.asyncLoadConfig|catch]==> data parse failed", e);
                            if(asyncLoadConfigFlag != 0) {
                                asyncLoadConfig();
                            } else {
                                String errorMsg = "asyncLoadConfig.onResponse.catch:" + response;
                                CoreEagle.configServer(configApi, false, 200, -1, errorMsg);
                            }
                        }
                    }

                    @Override
                    public void onError(KGResponse response) {
                        Log.w("sdk-log-core", "[ConfigUtils.asyncLoadConfig|onError]==> Can neither load config from server: " + response);
                        // Connection errors follow the same retry rule. Only the last attempt
                        // reports, using the HTTP code from the response.
                        if(asyncLoadConfigFlag != 0) {
                            asyncLoadConfig();
                        } else {
                            String errorMsg = "asyncLoadConfig.onError.catch:" + response;
                            CoreEagle.configServer(configApi, false, response.code(), -1, errorMsg);
                        }
                    }
                }).timeout(20 * 1000).start();
    }

    /**
     * Returns the shared object itself, not a copy. Callers see a later replacement only by
     * calling again, and get null before any load.
     */
    public static JSONObject getConfigSet() {
        return configSet;
    }

    /**
     * Values are joined in ascending key order, each followed by '#', then the game key is
     * appended and the whole is hashed with DeviceUtils.md5; keys themselves are not included. For
     * {b=2, a=1} the source is "1#2#" plus the game key, and the header reads "FP " + game id +
     * ":" + hash.
     */
    public static String makeSignature(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();

        Set<String> keySet = new TreeSet<>(params.keySet());
        for (String key : keySet) {
            String value = params.get(key);
            sb.append(value).append('#');
        }

        String signSource = sb.append(ContextUtils.getGameKey()).toString();
        String signature = DeviceUtils.md5(signSource);

        // The builder is cleared and reused to assemble the header value.
        sb.setLength(0);
        sb.append("FP ").append(ContextUtils.getGameId());
        sb.append(':').append(signature);
        return sb.toString();
    }

}
