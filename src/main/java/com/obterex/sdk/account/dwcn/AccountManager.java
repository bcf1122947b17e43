/*
 * Wraps the FP account SDK's extended login for callers that want JSON: loginWithFP starts the
 * login and, when the SDK returns an FPUser, converts it to a JSONObject and passes it to the
 * caller's AuthCallback. loginFinish closes the FP pages afterwards. Both methods log and swallow
 * any exception from the SDK, so neither throws.
 */
package com.obterex.sdk.account.dwcn;

import android.util.Log;

import com.obterex.sdk.account.FPAccountSDK;
import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.account.bean.FPUser;
import com.obterex.sdk.account.callback.FPAccountVerifyCallback;
import com.lorlabex.tools.JsonUtil;

import org.json.JSONObject;

/**
 * A single-constant enum, so every caller shares one instance; it keeps no state of its own.
 */
public enum  AccountManager {
    INSTANCE;


    public interface AuthCallback {
        void onSuccess(JSONObject data);
    }

    public void loginWithFP(AuthCallback callback) {
        try {
            FPAccountSDK.getInstance().loginEx(new FPAccountVerifyCallback() {
                @Override
                public void onSuccess(FPUser user) {
                    JSONObject data = fpUser2Json(user);
                    callback.onSuccess(data);
                }

                // The AuthCallback has no failure method, and this handler passes nothing on, so a
                // failed login never reaches the caller.
                @Override
                public void onFail(int code) {

                }
            });
        } catch (Exception e) {
            Log.w("sdk-log-account", "AccountManager.loginWithFP exception", e);
        }
    }

    public void loginFinish() {
        try {
            FPAccountSDK.getInstance().closeFPPage();
        } catch (Exception e) {
            Log.w("sdk-log-account", "AccountManager.loginFinish exception", e);
        }
    }

    private static JSONObject fpUser2Json(FPUser fpUser) {
        JSONObject data = new JSONObject();
        // The social type and the platform prefix below both come from one fixed account-type
        // constant, whatever user is passed.
        JsonUtil.put(data, "socialType", ObterexAccountType.toIntType(ObterexAccountType.LorlaBex));
        JsonUtil.put(data, "socialId", fpUser.fpUid);
        JsonUtil.put(data, "socialName", fpUser.userDisplayName);
        JsonUtil.put(data, "socialToken", fpUser.sessionKey);
        // The user id is joined to the platform prefix with a colon, so prefix "p" and uid 42 give
        // "p:42".
        JsonUtil.put(data, "platformId",
                String.format("%s:%s",
                        ObterexAccountType.LorlaBex.getSocialPlatform(),
                        fpUser.fpUid));
        return data;
    }
}
