/*
 * Opens account web pages (login, register, or an FAQ page) inside a KGAccountView when the host
 * sends a message. initKGSocial must run first: it copies four required values into a Config and
 * sets initialized. sendMessage then builds the page URL with Config.buildUrl and shows the view,
 * but only if none is already open. The stored callback is exposed through getCallback so other
 * code can report results back to the host.
 */
package com.lorlabex.kgsocial;

import android.app.Activity;

import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;

import org.json.JSONException;
import org.json.JSONObject;

public class KGSocial {

    public static final int CALLBACK_LOGIN_SUCCEED    = 1001;
    public static final int CALLBACK_REGISTER_SUCCEED = 1002;

    private static final String SDK_VERSION_CODE = "1.0";
    
    private static KGSocial INSTANCE;

    /**
     * Created on first call with no locking. The private constructor means this is the only way to
     * get an instance.
     */
    public static KGSocial getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new KGSocial();
        }

        return INSTANCE;
    }
    
    static final String _TAG = "[sdk-log-KGSocial]";

    private Config mConfig;

    private boolean      initialized;
    private KGSocialCallback mCallback;
    
    private KGSocial() {
        KGLog.i(_TAG, "[KGSocial] ==> sdk_version=" + SDK_VERSION_CODE + " & build_code=19.09.29_14:03");
    }
    
    /**
     * Each call replaces the callback and the Config. If any of the four keys is missing,
     * getString throws and initialized becomes false. The new callback is still kept, and the
     * Config may be partly filled.
     */
    public void initKGSocial(JSONObject data, KGSocialCallback callback) {
        this.mCallback = callback;
        mConfig = new Config(SDK_VERSION_CODE);

        try {
            mConfig.gameId    = data.getString("gameId");
            mConfig.baseUrl   = data.getString("kgSocialBaseUrl");
            mConfig.deviceId  = data.getString("deviceId");
            mConfig.deviceName = data.getString("deviceName");

            initialized = true;
            KGLog.i(_TAG, "[KGSocial | initKGSocial] ==> KGSocial load init config succeed: " + data.toString());
        } catch (JSONException e) {
            initialized = false;
            KGLog.w(_TAG, "[KGSocial | initKGSocial] ==> KGSocial init config parse failed", e);
        }
    }
    
    public void sendMessage(final Activity activity, JSONObject data) {
        KGLog.i(_TAG, "[KGSocial | sendMessage] ==> " + data.toString());
        
        if (initialized) {
            // While a KGAccountView is already open, the message is dropped with no log, so a
            // second view is never stacked on top.
            if (KGWindowManager.getNativeWindow(KGAccountView.class) == null) {
                String method = data.optString("method");
                // optString gives "" for a missing key. buildUrl skips only null values, so a
                // missing lang is still sent as "lang=".
                String lang   = data.optString("lang");

                String openUrl = null;
                if ("login".equals(method)) {
                    // Without "defaultKGAccount" the login URL carries "defaultKGAccount=" with an
                    // empty value.
                    String defaultKGAccount = data.optString("defaultKGAccount");
                    openUrl = mConfig.buildUrl(
                            "/login_client",
                            "type", "sdkLogin",
                            "defaultKGAccount", defaultKGAccount,
                            "lang", lang
                    );
                } else if ("register".equals(method)) {
                    openUrl = mConfig.buildUrl(
                            "/client/register",
                            "type", "sdkRegister",
                            "lang", lang
                    );
                } else if ("whatIsKGAccount".equals(method)) {
                    openUrl = mConfig.buildUrl("/client/faq", "lang", lang);
                } else {
                    KGLog.w(_TAG, "[KGSocial | sendMessage] ==> no such method:" + method);
                }

                if (openUrl != null) {
                    // The view is built with the finished URL. For example, method
                    // "whatIsKGAccount" with lang "en" opens baseUrl + "/client/faq" with lang=en
                    // added after the fixed query values.
                    KGTools.showKGView(activity, new KGAccountView(activity, openUrl));
                } else {
                    KGLog.w(_TAG, "[KGSocial | sendMessage] ==> open window failed, openUrl is null");
                }
            }
        } else {
            KGLog.w(_TAG, "[KGSocial | sendMessage] ==> KGSocial config initialize failed");
        }
    }
    
    public KGSocialCallback getCallback() {
        return this.mCallback;
    }
    
    public interface KGSocialCallback {
        void onKGSocialCallback(JSONObject data);
    }
}
