package com.obterex.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.obterex.device.fingerprint.DeviceFingerCallback;
import com.obterex.device.fingerprint.FPDeviceFinger;
import com.obterex.sdk.bi.eagle.BiEagle;
import com.obterex.sdk.bi.utils.BiTool;
import com.obterex.sdk.eagle.CoreEagle;
import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.payment.ObterexPayment;
import com.obterex.sdk.social.BaseSocialHelper;
import com.obterex.sdk.utils.ConfigUtils;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.ReflectionUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK's start and its shared state: the host calls {@link #initialize} once with its activity;
 * the config set then gives the BI fields, the passport endpoint and the payment server, and
 * starts the payment module and the social helpers.
 */
public final class ObterexSdk {
    private static final String LOG_TAG = "sdk-log-core";

    public static String biLogServerUrl;
    public static String biAppTag;
    public static String biAppKey;
    public static String paymentServerEndpointV2;
    /** The SM device token the device-fingerprint module hands to the listener registered below. */
    public static String fp_device_token;
    /** A config set the game builds in, used by the payment module in place of the loaded one. */
    public static String defaultConfigString;
    public static boolean isObterexIap;
    public static boolean accountSessionRefreshable;
    /** The social helpers the start initialised. */
    private static final Set<BaseSocialHelper> socialHelpers = new LinkedHashSet<>();

    /** Hands the host activity's start, resume, pause and end on to the payment module's hooks. */
    private static final Application.ActivityLifecycleCallbacks HOST_HOOKS = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle state) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (activity == ContextUtils.getCurrentActivity()) ObterexPayment.getInstance().onStart();
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (activity == ContextUtils.getCurrentActivity()) ObterexPayment.getInstance().onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (activity == ContextUtils.getCurrentActivity()) ObterexPayment.getInstance().onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle state) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (activity == ContextUtils.getCurrentActivity()) ObterexPayment.getInstance().onDestroy();
        }
    };

    /** Registered once: the module keeps every listener it is given, so a second start would add a second. */
    static {
        FPDeviceFinger.registerCallback(new DeviceFingerCallback() {
            @Override
            public void onDeviceId(String value) {
            }

            @Override
            public void onDeviceToken(String value) {
                fp_device_token = value;
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    private ObterexSdk() {
    }

    /**
     * Reads the settings, loads the config set and sets the modules going; the callback gets the
     * config set, or the error that stopped the start.
     */
    public static void initialize(Activity activity, final ObterexCallback callback) {
        ContextUtils.initialize(activity);
        activity.getApplication().unregisterActivityLifecycleCallbacks(HOST_HOOKS);
        activity.getApplication().registerActivityLifecycleCallbacks(HOST_HOOKS);
        BiTool.APP_VERSION = DeviceUtils.getGameVersionName(activity);
        ConfigUtils.loadConfig(new ConfigUtils.OnLoadConfigListener() {
            @Override
            public void onSuccess(JSONObject configSet) {
                applyConfig(configSet);
                CoreEagle.sdkInit(true, 0, null);
                callback.onSuccess(configSet);
            }

            @Override
            public void onError(ObterexError error) {
                KGLog.w(LOG_TAG, "ObterexSdk.initialize failed: ", error.toJsonString());
                CoreEagle.sdkInit(false, error.getIntValue(), error.getErrorMsg());
                callback.onError(error);
            }
        });
    }

    private static void applyConfig(JSONObject configSet) {
        JSONObject bi = section(configSet, "bi");
        biLogServerUrl = bi.optString("log_server_url", null);
        biAppTag = bi.optString("app_tag", null);
        biAppKey = bi.optString("app_key", null);
        RuntimeConstantsUtils.setPassportClientEndpoint(section(configSet, "passport").optString("client_endpoint", null));
        accountSessionRefreshable = section(configSet, "account").optBoolean("session_refreshable");
        JSONObject payment = section(configSet, "payment");
        paymentServerEndpointV2 = payment.optString("server_endpoint_v2", null);
        try {
            ObterexPayment.getInstance().initialize(payment);
        } catch (Exception e) {
            KGLog.w(LOG_TAG, "ObterexSdk: payment not started", e);
        }
        JSONObject social = section(configSet, "social");
        JSONArray adapters = social.optJSONArray("adapters");
        for (int i = 0; adapters != null && i < adapters.length(); i++) {
            String name = adapters.optString(i).toLowerCase(Locale.US);
            String className = String.format("com.obterex.sdk.social.%s.Obterex%c%sHelper",
                    name, Character.toUpperCase(name.charAt(0)), name.substring(1));
            try {
                Object helper = ReflectionUtils.invokeStaticMethod(className, "getInstance", null);
                ReflectionUtils.invokeInstanceMethod(helper, "initialize", new Class[]{JSONObject.class}, social.optJSONObject(name));
                socialHelpers.add((BaseSocialHelper) helper);
            } catch (Throwable e) {
                KGLog.w(LOG_TAG, "ObterexSdk: social helper not started: ", className, e);
            }
        }
    }

    /** The host activity hands its results here; they go to the payment module and the social helpers. */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        ObterexPayment.getInstance().onActivityResult(requestCode, resultCode, data);
        for (BaseSocialHelper helper : socialHelpers) {
            helper.onActivityResult(requestCode, resultCode, data);
        }
    }

    private static JSONObject section(JSONObject configSet, String name) {
        JSONObject section = configSet.optJSONObject(name);
        return section != null ? section : new JSONObject();
    }

    /** The manifest's package channel, "" when unset. */
    public static String getPackageChannel() {
        String channel = DeviceUtils.getAndroidActivityMetadataValue("PackageChannel");
        return channel == null ? "" : channel;
    }

    /**
     * Calls "module.method" on the module's singleton, com.obterex.sdk.module.ObterexModule
     * (e.g. "rum.traceServiceMonitoringWithBundle" on ObterexRum), by reflection; returns its
     * result, or null when the call failed (logged).
     */
    public static Object callApi(String api, Class<?>[] types, Object[] args) {
        int dot = api.indexOf('.');
        String module = api.substring(0, dot);
        String className = String.format("com.obterex.sdk.%s.Obterex%c%s",
                module, Character.toUpperCase(module.charAt(0)), module.substring(1));
        try {
            Object instance = ReflectionUtils.invokeStaticMethod(className, "getInstance", null);
            return ReflectionUtils.invokeInstanceMethod(instance, api.substring(dot + 1), types, args);
        } catch (Throwable e) {
            KGLog.w(LOG_TAG, "ObterexSdk.callApi failed: ", api, e);
            return null;
        }
    }

    /** Makes the user current and tells the modules. */
    public static void logUserLogin(String userId) {
        ContextUtils.setCurrentUser(new UserInfo(userId));
        ObterexPayment.getInstance().onUserLogin(userId);
    }

    public static void logNewUser(String userId) {
        BiEagle.report("new_user", JsonUtil.put(null, "user_id", userId));
    }

    public static void logPayment(String productId, String orderId, String throughCargo, JSONObject purchaseData) {
        JSONObject detail = JsonUtil.put(null, "product_id", productId);
        JsonUtil.put(detail, "order_id", orderId);
        JsonUtil.put(detail, "through_cargo", throughCargo);
        JsonUtil.put(detail, "purchase_data", purchaseData);
        BiEagle.report("payment", detail);
    }
}
