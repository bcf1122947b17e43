/*
 * Singleton payment module that reads a pay channel from activity metadata, then on initialize
 * creates one helper per configured adapter by reflection and keeps them in a map keyed by the
 * lowercased adapter name. The "payment" object in ObterexSdk.defaultConfigString takes priority
 * over the config passed in, and an extra "fpiap" helper is added when both the package channel
 * and the pay channel call for it. User and lifecycle callbacks are then forwarded to every
 * registered helper, and setModuleInitialized(false) tears them down.
 */
package com.obterex.sdk.payment;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.ReflectionUtils;
import com.lorlabex.tools.KGLog;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObterexPayment extends BaseModule {
    private static final String LOG_TAG;
    private static final ObterexPayment instance;
    private Map<String, BasePaymentHelper> paymentHelpers = new HashMap<>();
    /**
     * Stays as the value only when the metadata lookup in the constructor throws.
     */
    private String mPayChannel = "GoogleIap";

    static {
        Log.d("CI_Version", "DW SDK lib:com.obterex.sdk.payment,Version:local-build,commitId:a58c3adbd36e7e7ddb615bcf4d5a8d63fd2e02b4,buildTime:2023.09.04-14:47:25");
        LOG_TAG = ObterexPayment.class.getSimpleName();
        // The instance is created when the class loads, so the PayChannel metadata is read once,
        // the first time this class is used.
        instance = new ObterexPayment();
    }

    private ObterexPayment() {
        try {
            mPayChannel = DeviceUtils.getAndroidActivityMetadataValue("PayChannel");
        } catch (Throwable e) {
        }
    }

    public static ObterexPayment getInstance() {
        return instance;
    }

    public void initialize(JSONObject config) throws Exception {
        // isObterexIap is set before the initialized check, so even repeated calls can set it. It
        // needs both an "obterex" package channel and the fpiap helper class to be present.
        if (ObterexSdk.getPackageChannel().contains("obterex") && ReflectionUtils.classExists("com.obterex.sdk.payment.fpiap.ObterexFpiapHelper")) {
            ObterexSdk.isObterexIap = true;
        }
        // config must be non-null even when the default config will replace it, because it is
        // logged here first.
        KGLog.i(LOG_TAG, "[ObterexPayment]initialize==> config: " +config.toString());
        if (isModuleInitialized()) return;
        KGLog.e(LOG_TAG, "init ObterexIap isObterexIap:" + ObterexSdk.isObterexIap);

        // The default config is used only if it has a "payment" key; otherwise control falls
        // through to the passed config. A parse error is rethrown rather than falling back.
        if (ObterexSdk.defaultConfigString != null) {
            try {
                JSONObject defaultConfigJson = new JSONObject(ObterexSdk.defaultConfigString);
                KGLog.i(LOG_TAG, "[ObterexPayment]initialize==> defaultConfig: " +defaultConfigJson.toString());
                if (defaultConfigJson.has("payment")) {
                    config = defaultConfigJson.getJSONObject("payment");
                    JSONArray adapters = config.getJSONArray("adapters");
                    for (int i = 0; i < adapters.length(); i++) {
                        try {
                            // Names are lowercased, e.g. "FpIap" becomes "fpiap", so the matching
                            // config key must be written in lowercase.
                            String adapter = adapters.getString(i).toLowerCase();
                            if (config.has(adapter)) {
                                JSONObject adapterConfig = config.getJSONObject(adapter);

                                BasePaymentHelper helper = getHelper(adapter);
                                helper.initialize(adapterConfig);
                                paymentHelpers.put(adapter, helper);
                            } else {
                                KGLog.e(LOG_TAG, "Payment adapter config error, please check !!!");
                            }
                        } catch (Exception e) {
                            KGLog.w(LOG_TAG, "Payment adapter config error", e);
                        }
                    }

                    try {
                        // Registered with an empty config only when the pay channel is exactly
                        // "FpIap"; its map entry replaces any "fpiap" entry made from the adapters
                        // list.
                        if (ObterexSdk.isObterexIap && TextUtils.equals("FpIap", mPayChannel)) {
                            BasePaymentHelper helper = getHelper("fpiap");
                            helper.initialize(new JSONObject());
                            paymentHelpers.put("fpiap", helper);
                        }
                    } catch (Throwable e) {
                        KGLog.e(LOG_TAG, "init ObterexIap error:", e);
                    }
                    KGLog.i(LOG_TAG, "Enabled helpers: " + paymentHelpers.keySet());

                    // moduleConfig becomes the default "payment" object, not the config passed by
                    // the caller.
                    moduleConfig = config;
                    moduleInitialized = true;
                    return;
                }
            } catch (Throwable e) {
                e.printStackTrace();
                throw e;
            }
        }

        try {
            JSONArray adapters = config.getJSONArray("adapters");
            for (int i = 0; i < adapters.length(); i++) {
                try {
                    String adapter = adapters.getString(i).toLowerCase();
                    if (config.has(adapter)) {
                        JSONObject adapterConfig = config.getJSONObject(adapter);

                        BasePaymentHelper helper = getHelper(adapter);
                        helper.initialize(adapterConfig);
                        paymentHelpers.put(adapter, helper);
                    } else {
                        KGLog.e(LOG_TAG, "Payment adapter config error, please check !!!");
                    }
                } catch (Exception e) {
                    KGLog.w(LOG_TAG, "Payment adapter config error", e);
                }
            }
            KGLog.i(LOG_TAG, "Enabled helpers: " + paymentHelpers.keySet());

            try {
                if (ObterexSdk.isObterexIap && TextUtils.equals("FpIap", mPayChannel)) {
                    BasePaymentHelper helper = getHelper("fpiap");
                    helper.initialize(new JSONObject());
                    paymentHelpers.put("fpiap", helper);
                }
            } catch (Throwable e) {
                KGLog.e(LOG_TAG, "init ObterexIap error:", e);
            }

            moduleConfig = config;
            moduleInitialized = true;
        } catch (Throwable e) {
            e.printStackTrace();
            throw e;
        }
    }

    public void setModuleInitialized(boolean moduleInitialized) {
        try {
            super.setModuleInitialized(moduleInitialized);
            // Only a reset to false tears down helpers: each is marked uninitialized, which drops
            // its config, and then the map is emptied so a later initialize builds them again.
            if (moduleInitialized) return;

            for (BasePaymentHelper paymentHelper : paymentHelpers.values()) {
                paymentHelper.setInitialized(false);
            }
            paymentHelpers.clear();
        } catch (Throwable throwable) {
            Log.w(LOG_TAG, "setModuleInitialized error", throwable);
        }
    }

    private BasePaymentHelper getHelper(String adapter) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        String lowerCaseAdapter = adapter.toLowerCase();
        // For "fpiap" this gives com.obterex.sdk.payment.fpiap.ObterexFpiapHelper, with the first
        // letter capitalized and the rest lowercase. An empty name throws at charAt, and
        // initialize skips that adapter.
        String className = String.format("com.obterex.sdk.payment.%s.Obterex%c%sHelper", lowerCaseAdapter, Character.toUpperCase(lowerCaseAdapter.charAt(0)), lowerCaseAdapter.substring(1));
        // Each helper class must have a static getInstance; if the class or method is missing,
        // initialize logs the error and skips that adapter.
        return (BasePaymentHelper) ReflectionUtils.invokeStaticMethod(className, "getInstance", null);
    }

    public void onDestroy() {
        // The map is a HashMap, so helpers receive each forwarded callback in no fixed order.
        for (String name : paymentHelpers.keySet()) {
            paymentHelpers.get(name).onDestroy();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (String name : paymentHelpers.keySet()) {
            paymentHelpers.get(name).onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onUserLogin(String userId) {
        for (String name : paymentHelpers.keySet()) {
            paymentHelpers.get(name).onUserLogin(userId);
        }
    }

    public void onUserLogout() {
        for (String name : paymentHelpers.keySet()) {
            paymentHelpers.get(name).onUserLogout();
        }
    }

    public void onPause() {
        for (String name : paymentHelpers.keySet()) {
            paymentHelpers.get(name).onPause();
        }
    }

    public void onResume() {
        for (String name : paymentHelpers.keySet()) {
            paymentHelpers.get(name).onResume();
        }
    }

    public void onStart() {
        for (String name : paymentHelpers.keySet()) {
            paymentHelpers.get(name).onStart();
        }
    }

    /**
     * Returns true regardless of which helpers are registered.
     */
    public boolean isUserLoginRequired() {
        return true;
    }


}
