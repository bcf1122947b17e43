/*
 * Connects the host to three outside libraries (FPDeviceFinger, SmAntiFraud and the captcha
 * library) and reports every result through one OnGuardCallback as a JSONObject carrying code,
 * message and type, plus data or validate in some cases. initWithConfig must run first: it stores
 * the callback and starts FPDeviceFinger, whose id and token are forwarded as they arrive.
 * sendMessageToSdk then parses a JSON string whose "method" selects one of three actions: show a
 * captcha on the UI thread, fetch the SmAntiFraud device id, or send an SmAntiFraud track event.
 * Captcha error codes are translated into the ERROR_ constants declared here.
 */
package com.lorlabex.guard;

import com.milavia.sdk.base.FunSdk;
import com.obterex.device.fingerprint.DeviceFingerCallback;
import com.obterex.device.fingerprint.FPDeviceFinger;
import com.ishumei.smantifraud.SmAntiFraud;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.ThreadUtil;
import com.netease.nis.captcha.Captcha;
import com.netease.nis.captcha.CaptchaConfiguration;
import com.netease.nis.captcha.CaptchaListener;

import org.json.JSONObject;

public final class KGGuard {

    /**
     * Created lazily by Instance(), but the constructor is public, so other instances can exist,
     * each with its own mCallback.
     */
    private static KGGuard INSTANCE;

    public static final String _TAG = "[sdk-log-guard]";
    
    /**
     * 未知错误
     */
    public static final int ERROR_UNKNOWN      = 1000;

    /**初始化失败*/
    public static final int ERROR_INIT_FAILED  = 1001;

    /**超时错误*/
    public static final int ERROR_TIMEOUT      = 1002;

    /**网络问题*/
    public static final int ERROR_NO_NETWORK   = 1003;

    /**请求错误*/
    public static final int ERROR_REQUEST_GET  = 1004;

    /**验证错误*/
    public static final int ERROR_VALIDATE     = 1005;

    /**数美错误*/
    public static final int ERROR_SM_GET_VALUE = 1006;
    
    /**
     * Double-checked creation: the outer check skips the lock once INSTANCE is set, and the inner
     * check stops two threads that both saw null from each creating an instance.
     */
    public static KGGuard Instance() {
        if (INSTANCE == null) {
            synchronized (KGGuard.class) {
                if (INSTANCE == null) {
                    INSTANCE = new KGGuard();
                }
            }
        }

        return INSTANCE;
    }
    
    /**
     * Written only by initWithConfig and read by every result path. The fingerprint and
     * SmAntiFraud paths call it with no null check, so initWithConfig must be given a non-null
     * callback before those results arrive. The captcha listener checks for null and drops the
     * result.
     */
    private OnGuardCallback mCallback;
    
    public KGGuard() {

    }
    
    public void initWithConfig(final String config, final OnGuardCallback callback) {

        KGLog.i(_TAG, "[KGGuard|initWithConfig]==> config: ", config);

        this.mCallback = callback;

        // The activity is handed to FunSdk before the fingerprint library starts, and this order
        // is kept in the code.
        FunSdk.setActivity(KGTools.getActivity());

        // The config string is passed through unchanged. The callback below may fire more than
        // once, once for the id and once for the token.
        FPDeviceFinger.initDeviceFinger(config, new DeviceFingerCallback() {
            @Override
            public void onDeviceId(String value) {

                JSONObject json = new JSONObject();
                JsonUtil.put(json, "code", 0);
                JsonUtil.put(json, "message", "ok");
                JsonUtil.put(json, "data", value);
                JsonUtil.put(json, "type", "fp_deviceId");

                KGGuard.this.mCallback.onCallback(json);
            }

            @Override
            public void onDeviceToken(String value) {
                JSONObject json = new JSONObject();
                JsonUtil.put(json, "code", 0);
                JsonUtil.put(json, "message", "ok");
                JsonUtil.put(json, "data", value);
                // The token is reported with the same type string as the getSmDeviceId result, so
                // a receiver sees both under "sm_device_id".
                JsonUtil.put(json, "type", "sm_device_id");

                KGGuard.this.mCallback.onCallback(json);
            }

            @Override
            public void onError(String error) {
                // Fingerprint errors are only logged and never reach mCallback.
                KGLog.d(_TAG, "FPDeviceFinger onError:" + error);
            }
        });
    }

    public void sendMessageToSdk(final String message) {

        JSONObject data = JsonUtil.buildJSONObject(message);

        try {
            // A missing "method" throws a JSONException, which is caught by the outer catch and
            // only logged. A method name not matched below is ignored with no log and no callback.
            String method = data.getString("method");
            if ("displayCaptcha".equals(method)) {
                JSONObject param = data.getJSONObject("parameters");

                // Missing keys fall back to defaults: an empty captchaId, a hidden close button,
                // and "en", which maps to LANG_EN.
                final String  captchaId      = param.optString("captchaId", "");
                final boolean hideCloseBtn   = param.optBoolean("isHideCloseButton", true);
                final CaptchaConfiguration.LangType lang = getLangTypeFromGameLang(param.optString("lang", "en"));

                // Parameters are read on the calling thread, so a missing "parameters" object
                // fails here and is logged before anything is posted. Only building and showing
                // the dialog runs on the UI thread.
                ThreadUtil.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        showVerificationCode(captchaId, hideCloseBtn, lang);
                    }
                });
            } else if ("getSmDeviceId".equals(method)) {
                // Catching Throwable also traps linkage errors raised if the library cannot be
                // loaded. These are turned into an ERROR_SM_GET_VALUE callback instead of a crash.
                try {
                    SmAntiFraud.getDeviceId(new SmAntiFraud.IDeviceIdCallback() {
                        @Override
                        public void onResult(String smDeviceId) {
                            JSONObject json = new JSONObject();
                            JsonUtil.put(json, "code", 0);
                            JsonUtil.put(json, "message", "ok");
                            JsonUtil.put(json, "data", smDeviceId);
                            JsonUtil.put(json, "type", "sm_device_id");
                            
                            KGGuard.this.mCallback.onCallback(json);
                        }
                    });
                } catch (Throwable e) {
                    KGLog.w(_TAG, "[KGGuard|sendMessageToSdk|getSmDeviceId]==> getSmDeviceId failed", e);

                    JSONObject json = new JSONObject();
                    JsonUtil.put(json, "code", ERROR_SM_GET_VALUE);
                    // e.getMessage() can be null, so "message" may be missing or null in this
                    // result.
                    JsonUtil.put(json, "message", e.getMessage());
                    JsonUtil.put(json, "type", "sm_device_id");

                    mCallback.onCallback(json);
                }
            } else if ("smTrack".equals(method)) {
                // Tracking failures are only logged. This method never produces a callback on
                // success or failure.
                try {
                    JSONObject param = data.getJSONObject("parameters");
                    // optString with no default returns an empty string for a missing key, so a
                    // missing eventId or viewId is sent as "".
                    String eventId = param.optString("eventId");
                    String viewId  = param.optString("viewId");

                    SmAntiFraud.track(eventId, viewId, null);
                } catch (Throwable e) {
                    KGLog.w(_TAG, "[KGGuard|sendMessageToSdk|smTrack]==> smTrack failed", e);
                }
            }
        } catch (Exception e) {
            KGLog.e(_TAG, "[KGGuard|sendMessageToSdk]==> parse message failed", e);
        }
    }

    /**
     * sendMessageToSdk reaches this through runOnUI. The dialog cannot be closed by touching
     * outside it, and the default fallback is turned off, so failures come back only through
     * onError.
     */
    public void showVerificationCode(String captchaId, boolean hideCloseBtn, CaptchaConfiguration.LangType lang) {
        CaptchaConfiguration configuration = new CaptchaConfiguration.Builder()
                .captchaId(captchaId)
                .languageType(lang)
                .hideCloseButton(hideCloseBtn)
                .touchOutsideDisappear(false)
                .useDefaultFallback(false)
                .listener(new CaptchaListener() {

                    @Override
                    public void onReady() {
                        KGLog.i(_TAG, "[KGGuard|showVerificationCode]==> onReady");
                    }

                    @Override
                    public void onValidate(String result, String validate, String message) {
                        KGLog.i_F(_TAG, "[KGGuard|showVerificationCode|onValidate]==> " +
                                "result:{0}, validate:{1}, msg:{2}", result, validate, message);

                        if (mCallback == null) return;

                        // The result is compared without regard to case, so "True" counts as
                        // success. Only a success carries the validate token. Any other value,
                        // such as "false", is reported as ERROR_VALIDATE (1005) with no validate
                        // field.
                        if ("true".equals(result.toLowerCase())) {
                            JSONObject json = new JSONObject();
                            JsonUtil.put(json, "code", 0);
                            JsonUtil.put(json, "message", message);
                            JsonUtil.put(json, "validate", validate);
                            JsonUtil.put(json, "type", "verification_success");

                            mCallback.onCallback(json);
                        } else {
                            JSONObject json = new JSONObject();
                            JsonUtil.put(json, "code", ERROR_VALIDATE);
                            JsonUtil.put(json, "message", message);
                            JsonUtil.put(json, "type", "verification_error");

                            mCallback.onCallback(json);
                        }
                    }

                    /**
                     * captcha error
                     *
                     * @param code    error code
                     * @param message error message info
                     */
                    @Override
                    public void onError(int code, String message) {
                        KGLog.e_F(_TAG, "[KGGuard|showVerificationCode|onError]==> code: {0}, msg: {1}", code, message);

                        if (mCallback == null) return;

                        int finalErrorCode;
                        // Maps the captcha library's codes onto this class's constants. For
                        // example, 502 or 503 become ERROR_TIMEOUT (1002), 2001 becomes
                        // ERROR_NO_NETWORK (1003), and an unlisted code such as 500 becomes
                        // ERROR_UNKNOWN (1000). The library's own 1004 is a separate code space
                        // and becomes ERROR_INIT_FAILED (1001), not ERROR_REQUEST_GET.
                        switch (code) {
                            case 501: finalErrorCode = ERROR_REQUEST_GET;     break;
                            case 502:
                            case 503: finalErrorCode = ERROR_TIMEOUT;         break;
                            case 1004: finalErrorCode = ERROR_INIT_FAILED;    break;
                            case 2001: finalErrorCode = ERROR_NO_NETWORK;     break;

                            default:   finalErrorCode = ERROR_UNKNOWN;        break;
                        }

                        JSONObject json = new JSONObject();
                        JsonUtil.put(json, "code", finalErrorCode);
                        JsonUtil.put(json, "message", message);
                        JsonUtil.put(json, "type", "verification_error");

                        mCallback.onCallback(json);
                    }

                    @Override
                    public void onClose(Captcha.CloseType closeType) {
                        // Closing is only logged, so the host gets no callback when the user
                        // closes the dialog without validating.
                        KGLog.i(_TAG, "[KGGuard|showVerificationCode|onClose]==> closeType: ", closeType);
                    }
                })
                .build(KGTools.getActivity());

        // init applies the configuration, and validate then shows the captcha. Results come back
        // later through the listener above.
        Captcha.getInstance().init(configuration).validate();
    }

    private CaptchaConfiguration.LangType getLangTypeFromGameLang(String gameLang) {

        CaptchaConfiguration.LangType lang;
        // The String switch matches exactly and is case-sensitive. "zh-CN" gives LANG_ZH_CN, but
        // "zh-cn", "EN" or any unlisted code falls through to LANG_EN.
        switch (gameLang) {
            case "ar":
                lang = CaptchaConfiguration.LangType.LANG_AR;
                break;
            case "de":
                lang = CaptchaConfiguration.LangType.LANG_DE;
                break;
            case "es":
                lang = CaptchaConfiguration.LangType.LANG_ES;
                break;
            case "fr":
                lang = CaptchaConfiguration.LangType.LANG_FR;
                break;
            case "id":
                lang = CaptchaConfiguration.LangType.LANG_ID;
                break;
            case "it":
                lang = CaptchaConfiguration.LangType.LANG_IT;
                break;
            case "ko":
                lang = CaptchaConfiguration.LangType.LANG_KO;
                break;
            case "pl":
                lang = CaptchaConfiguration.LangType.LANG_PL;
                break;
            case "ru":
                lang = CaptchaConfiguration.LangType.LANG_RU;
                break;
            case "th":
                lang = CaptchaConfiguration.LangType.LANG_TH;
                break;
            case "vi":
                lang = CaptchaConfiguration.LangType.LANG_VI;
                break;
            case "pt":
                lang = CaptchaConfiguration.LangType.LANG_PT;
                break;
            case "zh-CN":
                lang = CaptchaConfiguration.LangType.LANG_ZH_CN;
                break;
            case "zh-TW":
                lang = CaptchaConfiguration.LangType.LANG_ZH_TW;
                break;
            case "ja":
                lang = CaptchaConfiguration.LangType.LANG_JA;
                break;
            case "tr":
                lang = CaptchaConfiguration.LangType.LANG_TR;
                break;

            default:
                lang = CaptchaConfiguration.LangType.LANG_EN;
                break;
        }

        return lang;
    }
    
}
