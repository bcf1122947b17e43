/*
 * Connects Unity script calls to the account SDK and sends every result back to one Unity
 * GameObject through UnitySendMessage. Most entry points move onto the UI thread, start a tracking
 * trace, log a start event through AccountEagle, and then call the ObterexAccount singleton.
 * Results come back in one of two ways: the shared AccountDelegate, which the open*Session methods
 * install, or callbacks passed with each call. Both deliver to the static gameObject name, so
 * setGameObject has to run before any result arrives. loginWithU8 is the exception: it builds,
 * signs and sends its own passport request instead of going through ObterexAccount.
 */
package com.obterex.sdk.unity3d;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.account.ObterexSession;
import com.obterex.sdk.account.eagle.AccountEagle;
import com.obterex.sdk.account.utils.SdkTool;
import com.obterex.sdk.internal.ObterexJsonRequest;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.NetworkUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.tools.unity.KGUnityHelper;
import com.unity3d.player.UnityPlayer;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the whole process shares one receiver name and one activity
 * reference. Each method is a separate entry point that Unity calls by name.
 */
public class ObterexAccountWrapper {

    private static final String LOG_TAG = "sdk-log-AccountWrapper";
    /**
     * Name of the Unity GameObject that receives every UnitySendMessage and sendToUnity call in
     * this class. It stays null until setGameObject runs.
     */
    private static String gameObject;
    /**
     * Written by setGameObject and loginWithU8. loginWithU8 is the only method that posts work
     * through it; the other methods find their activity through runOnUiThread.
     */
    private static Activity activity;


    private static final String KEY_IS_NEW_USER = "is_new";
    /**
     * LocalStorageUtils key under which loginWithU8 stores a small JSON object holding the fpid
     * and the account creation timestamp.
     */
    private static final String KEY_UID_CREATE_TS = "created_ts";

    // Maps the integer account type passed from Unity to the account type name.
    private static String getAccountTypeFromInt(int accountType) {
        // Each position is the integer Unity sends for that type, for example 0 is express, 7 is
        // lorlabex and 13 is hw. Reordering or inserting an entry changes the meaning of every
        // later index, so add new names only at the end. The empty entries keep unused indices in
        // place.
        String[] sAccountType = new String[]{
                "express",
                "email",
                "facebook",
                "vk",
                "wechat",
                "googleplus",
                "",
                "lorlabex",
                "",
                "",
                "",
                "twitter",
                "",
                "hw",
        };

        // The index is not range-checked here. A value below 0 or above 13 throws
        // ArrayIndexOutOfBoundsException inside the posted runnable. For example, 2 returns
        // "facebook" and 11 returns "twitter".
        return sAccountType[accountType];
    }

    /**
     * Must be called before any account call whose result should reach Unity, because every
     * callback and delegate method reads gameObject when it fires.
     */
    public static void setGameObject(String gameObjectName) {
        KGLog.i(LOG_TAG, "[ObterexAccountWrapper] setGameObject: ", gameObjectName);
        // Captures the current activity here as well, but runOnUiThread below looks up its own
        // activity through KGTools.
        activity = ContextUtils.getCurrentActivity();
        gameObject = gameObjectName;
    }

    /**
     * Opens the default session. The other open*Session variants follow the same steps and differ
     * only in the ObterexAccount method they call at the end.
     */
    public static void openSession() {
        KGLog.i(LOG_TAG, "[ObterexAccountWrapper] openSession");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Tracking errors of any kind, including Errors, are caught and logged at
                    // debug level, so a tracking failure never stops the session from opening.
                    AccountEagle.createTraceId();
                } catch (Throwable e) {
                    Log.d(LOG_TAG, "ObterexAccountWrapper.openSession: AccountEagle.createTraceId error", e);
                }
                // A new AccountDelegate is installed on every open call and before the open
                // request, so the open-session result and later login, bind and logout events are
                // all sent to Unity. The delegate is only set in the three open*Session methods.
                ObterexAccount.getInstance().setDelegate(new AccountDelegate());
                ObterexAccount.getInstance().openSession();
            }
        });
    }

    public static void openGlobalSession() {
        KGLog.i(LOG_TAG, "[ObterexAccountWrapper] openGlobalSession");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AccountEagle.createTraceId();
                } catch (Throwable e) {
                    Log.d(LOG_TAG, "ObterexAccountWrapper.openGlobalSession: AccountEagle.createTraceId error", e);
                }
                ObterexAccount.getInstance().setDelegate(new AccountDelegate());
                // Same as openSession except for this call.
                ObterexAccount.getInstance().openGlobalSession();
            }
        });
    }

    public static void openCNSession() {
        KGLog.i(LOG_TAG, "[ObterexAccountWrapper] openCNSession");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AccountEagle.createTraceId();
                } catch (Throwable e) {
                    Log.d(LOG_TAG, "ObterexAccountWrapper.openCNSession: AccountEagle.createTraceId error", e);
                }
                ObterexAccount.getInstance().setDelegate(new AccountDelegate());
                // Same as openSession except for this call.
                ObterexAccount.getInstance().openCNSession();
            }
        });
    }

    /**
     * Neither starts a trace nor changes the delegate; it only forwards to ObterexAccount on the
     * UI thread.
     */
    public static void cleanSession() {
        KGLog.i(LOG_TAG, "[ObterexAccountWrapper] cleanSession");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObterexAccount.getInstance().cleanSession();
            }
        });
    }

    /**
     * Runs on the calling thread, not the UI thread. It queries the singleton twice, once for the
     * log line and once for the return value.
     */
    public static boolean isUserLoggedIn() {
        KGLog.i(LOG_TAG, "ObterexAccountWrapper|isUserLoggedIn: ", ObterexAccount.getInstance().isUserLoggedIn());
        return ObterexAccount.getInstance().isUserLoggedIn();
    }

    /**
     * Called directly on the calling thread. The answer does not come back as a return value; it
     * arrives through AccountDelegate.onGetCurrentUserSocialInfo, which needs a delegate set by an
     * open*Session call.
     */
    public static void getCurrentUserSocialInfo() {
        ObterexAccount.getInstance().getCurrentUserSocialInfo();
    }

    public static void login() {
        KGLog.i(LOG_TAG, "[ObterexAccountWrapper] login");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    AccountEagle.createTraceId();
                    // With no account type chosen, the start event is logged with an empty channel
                    // name.
                    AccountEagle.loginStart("login", "");
                } catch (Throwable e) {
                    Log.d(LOG_TAG, "ObterexAccountWrapper.login: call AccountEagle error", e);
                }

                ObterexAccount.getInstance().login();
            }
        });
    }

    /**
     * loginType uses the local table in getAccountTypeFromInt, not the enum's own integer mapping.
     */
    public static void login(final int loginType) {
        KGLog.i(LOG_TAG, "[ObterexAccountWrapper] login type: ", loginType);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // For example, loginType 11 maps to "twitter" and then to its enum value, which is
                // also turned into a tracking name for the start event.
                ObterexAccountType accountType = ObterexAccountType.fromString(getAccountTypeFromInt(loginType));

                try {
                    AccountEagle.createTraceId();
                    AccountEagle.loginStart("login", SdkTool.toBiName(accountType));
                } catch (Throwable e) {
                    Log.d(LOG_TAG, "ObterexAccountWrapper.login: call AccountEagle error", e);
                }

                ObterexAccount.getInstance().login(accountType);
            }
        });
    }

    /**
     * Email login logs no tracking event. The password is masked in the log line, and the
     * credentials reach ObterexAccount as a map with the keys "email" and "password".
     */
    public static void loginWithEmail(final String email, final String password) {
        KGLog.i(LOG_TAG, "[ObterexAccountWrapper] " + "loginWithEmail: " + " email=" + email + " password=***");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Map<String, String> params = new HashMap<>();

                params.put("email", email);
                params.put("password", password);

                ObterexAccount.getInstance().login(ObterexAccountType.Email, params);
            }
        });
    }

    /**
     * Each createNewExpressAccount overload logs the same "create_account" start event with an
     * empty channel before forwarding its arguments unchanged.
     */
    public static void createNewExpressAccount() {
        KGLog.i(LOG_TAG, "[ObterexAccountWrapper] createNewExpressAccount");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AccountEagle.createTraceId();
                    AccountEagle.loginStart("create_account", "");
                } catch (Throwable e) {
                    Log.d(LOG_TAG, "ObterexAccountWrapper.createNewExpressAccount: call AccountEagle error", e);
                }
                ObterexAccount.getInstance().createNewExpressAccount();
            }
        });
    }

    public static void createNewExpressAccount(final String id, final String key) {
        KGLog.i(LOG_TAG, "[ObterexAccountWrapper|createNewExpressAccount]" + " id: " + id + " key: ***");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AccountEagle.createTraceId();
                    AccountEagle.loginStart("create_account", "");
                } catch (Throwable e) {
                    Log.d(LOG_TAG, "ObterexAccountWrapper.createNewExpressAccount: call AccountEagle error", e);
                }
                ObterexAccount.getInstance().createNewExpressAccount(id, key);
            }
        });
    }

    public static void createNewExpressAccount(
            final String passport,
            final String gameId,
            final String gameKey,
            final String pkgChannel,
            final String biAppId) {
        // The game key is masked in this log line, while the passport, id, channel and app id are
        // written out in full.
        KGLog.i(LOG_TAG, "[ObterexAccountWrapper|createNewExpressAccount]" + " passport:" + passport + " id:" + gameId + " key:***" + " channel:" + pkgChannel + " appId:" + biAppId);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AccountEagle.createTraceId();
                    AccountEagle.loginStart("create_account", "");
                } catch (Throwable e) {
                    Log.d(LOG_TAG, "ObterexAccountWrapper.createNewExpressAccount: call AccountEagle error", e);
                }
                ObterexAccount.getInstance().createNewExpressAccount(passport, gameId, gameKey, pkgChannel, biAppId);
            }
        });
    }

    public static void createNewAccountInFp() {
        KGLog.i(LOG_TAG, "[ObterexAccountWrapper] createNewAccountInFp");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AccountEagle.createTraceId();
                    // Account creation in FP is tracked as a "login" start on the "cn-fp" channel.
                    AccountEagle.loginStart("login", "cn-fp");
                } catch (Throwable e) {
                    Log.d(LOG_TAG, "ObterexAccountWrapper.createNewAccountInFp: call AccountEagle error", e);
                }
                ObterexAccount.getInstance().createAccountInFP();
            }
        });
    }

    public static void createNewAccountInFp(
            final String passport,
            final String gameId,
            final String gameKey,
            final String pkgChannel,
            final String biAppId) {
        KGLog.i(LOG_TAG, "[ObterexAccountWrapper|createNewAccountInFp]" + " passport:" + passport + " id:" + gameId + " key:***" + " channel:" + pkgChannel + " appId:" + biAppId);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Unlike the no-argument overload, this one calls only loginStart and does not
                    // call createTraceId first.
                    AccountEagle.loginStart("login", "cn-fp");
                } catch (Throwable e) {
                    Log.d(LOG_TAG, "ObterexAccountWrapper.createNewAccountInFp: call AccountEagle error", e);
                }
                ObterexAccount.getInstance().createAccountInFP(passport, gameId, gameKey, pkgChannel, biAppId);
            }
        });
    }

    /**
     * No tracking event and no arguments are logged; the email and password go straight to
     * ObterexAccount.register.
     */
    public static void registerWithEmail(final String email, final String password) {
        KGLog.i(LOG_TAG, "ObterexAccountWrapper|registerWithEmail ");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObterexAccount.getInstance().register(email, password);
            }
        });
    }

    /**
     * The outcome comes back through AccountDelegate.onResetPasswordPending or
     * onResetPasswordError.
     */
    public static void resetPassword(final String email) {
        KGLog.i(LOG_TAG, "ObterexAccountWrapper|resetPassword ");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObterexAccount.getInstance().resetPassword(email);
            }
        });
    }

    public static void logout() {
        KGLog.i(LOG_TAG, "[ObterexAccountWrapper] logout");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    AccountEagle.createTraceId();
                    // The tracking logout event is logged before the account logout. Unity then
                    // receives OnAccountLogout from the delegate.
                    AccountEagle.logout();
                } catch (Throwable e) {
                    Log.d(LOG_TAG, "ObterexAccountWrapper.logout: call AccountEagle error", e);
                }

                ObterexAccount.getInstance().logout();
            }
        });
    }

    /**
     * The no-argument bind logs no tracking event and leaves the choice of account type to
     * ObterexAccount.
     */
    public static void bind() {
        KGLog.i(LOG_TAG, "[ObterexAccountWrapper] bind");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObterexAccount.getInstance().bind();
            }
        });
    }

    public static void bind(final int accountType) {
        // An empty paramsJson takes the null-params path in the two-argument overload.
        bind(accountType, "");
    }

    /**
     * paramsJson is an optional JSON object string. Its top-level fields become the extra bind
     * parameters.
     */
    public static void bind(final int accountType, final String paramsJson) {
        KGLog.i(LOG_TAG, "[ObterexAccountWrapper] " + "bind: " + " type=" + accountType + " paramJson=" + paramsJson);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                ObterexAccountType type = ObterexAccountType.fromString(getAccountTypeFromInt(accountType));


                try {
                    AccountEagle.createTraceId();
                    AccountEagle.bind(SdkTool.toBiName(type));
                } catch (Throwable e) {
                    Log.d(LOG_TAG, "ObterexAccountWrapper.bind: call AccountEagle error", e);
                }

                // TextUtils.isEmpty treats both null and "" as empty, so either one sends null
                // params instead of parsing.
                if (TextUtils.isEmpty(paramsJson)) {
                    ObterexAccount.getInstance().bind(type, null);
                } else {
                    // For example, "{\"token\":\"abc\"}" becomes a map with a single entry, token
                    // to abc.
                    ObterexAccount.getInstance().bind(type, JsonUtil.toMap(JsonUtil.buildJSONObject(paramsJson)));
                }
            }
        });
    }

    /**
     * Logs a tracking unbind event for the mapped type, then unbinds. The result arrives through
     * onUnbindAccountSuccess or onUnbindAccountError on the delegate.
     */
    public static void unbind(final int accountType) {
        KGLog.i(LOG_TAG, "[ObterexAccountWrapper] unbind type: ", accountType);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                ObterexAccountType type = ObterexAccountType.fromString(getAccountTypeFromInt(accountType));

                try {
                    AccountEagle.createTraceId();
                    AccountEagle.unbind(SdkTool.toBiName(type));
                } catch (Throwable e) {
                    Log.d(LOG_TAG, "ObterexAccountWrapper.unbind: call AccountEagle error", e);
                }

                ObterexAccount.getInstance().unbind(type);
            }
        });
    }

    /**
     * Same as the one-argument unbind, but passes a platform id or email so ObterexAccount knows
     * which binding of that type to remove.
     */
    public static void unbind(final int accountType, final String platformIdOrEmail) {
        KGLog.i(LOG_TAG, "[ObterexAccountWrapper] unbind type = " + accountType + " platformIdOrEmail = " + platformIdOrEmail);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                ObterexAccountType type = ObterexAccountType.fromString(getAccountTypeFromInt(accountType));

                try {
                    AccountEagle.createTraceId();
                    AccountEagle.unbind(SdkTool.toBiName(type));
                } catch (Throwable e) {
                    Log.d(LOG_TAG, "ObterexAccountWrapper.unbind: call AccountEagle error", e);
                }

                ObterexAccount.getInstance().unbind(type, platformIdOrEmail);
            }
        });
    }

    /**
     * The delegate's onCloseUserCenter fires when the user center closes and sends the current
     * session to Unity.
     */
    public static void showUserCenter() {
        KGLog.i(LOG_TAG, "[ObterexAccountWrapper] showUserCenter");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObterexAccount.getInstance().showUserCenter();
            }
        });
    }

    public static void socialAuth(int index) {
        KGLog.i(LOG_TAG, "[ObterexAccountWrapper] socialAuth:" + index);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // This uses ObterexAccountType.fromIntType, not getAccountTypeFromInt. The index
                // here follows that enum's numbering, not the local table.
                final ObterexAccountType type = ObterexAccountType.fromIntType(index);

                try {
                    AccountEagle.createTraceId();
                    AccountEagle.loginStart("social_auth", SdkTool.toBiName(type));
                } catch (Throwable e) {
                    Log.d(LOG_TAG, "ObterexAccountWrapper.socialAuth: call AccountEagle error", e);
                }

                // Results go through this callback, passed with the call, rather than the
                // delegate: success goes to OnSocialAuthSuccessCallback and failure to
                // OnSocialAuthErrorCallback, each as a JSON string.
                ObterexAccount.getInstance().auth(type, new ObterexAccount.AuthCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        String resultJsonStr = result.toString();
                        KGLog.i(LOG_TAG, "[ObterexAccountWrapper] onSuccess: ", resultJsonStr);
                        UnityPlayer.UnitySendMessage(gameObject, "OnSocialAuthSuccessCallback", resultJsonStr);
                    }

                    @Override
                    public void onError(ObterexError error) {
                        String errorJsonStr = error.toJsonString();
                        KGLog.i(LOG_TAG, "[ObterexAccountWrapper] onError: ", errorJsonStr);
                        UnityPlayer.UnitySendMessage(gameObject, "OnSocialAuthErrorCallback", errorJsonStr);
                    }
                });
            }
        });
    }

    /**
     * Only a trace id is started here; no loginStart event is logged. Both strings are passed to
     * ObterexAccount unchanged.
     */
    public static void socialLogin(String fpid, String socialInfo) {
        KGLog.i(LOG_TAG, "[ObterexAccountWrapper|socialLogin]" + " fpid: " + fpid + " info: " + socialInfo);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    AccountEagle.createTraceId();
                } catch (Throwable e) {
                    Log.d(LOG_TAG, "ObterexAccountWrapper.socialLogin: call AccountEagle error", e);
                }

                ObterexAccount.getInstance().socialLogin(fpid, socialInfo);
            }
        });
    }

    /**
     * Runs on the calling thread. Results come back through the delegate's
     * onAccountManagerCallback.
     */
    public static void showAccountManagerView() {
        KGLog.i(LOG_TAG, "[ObterexAccountWrapper | showAccountManagerView] ==> show account manager view...");
        ObterexAccount.getInstance().showAccountManagerView();
    }


    public static void switchAccount(int index) {

        KGLog.i(LOG_TAG, "[ObterexAccountWrapper|switchAccount]" + " type: ", index);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // switchAccount uses the local table, as login and bind do, not the enum numbering
                // that socialAuth uses.
                final ObterexAccountType type = ObterexAccountType.fromString(getAccountTypeFromInt(index));

                try {
                    AccountEagle.createTraceId();
                    AccountEagle.loginStart("switch_account", SdkTool.toBiName(type));
                } catch (Throwable e) {
                    Log.d(LOG_TAG, "ObterexAccountWrapper.switchAccount: call AccountEagle error", e);
                }

                ObterexAccount.getInstance().switchAccount(type);
            }
        });
    }

    /**
     * Logs in with U8 credentials by calling the passport endpoint directly. Success sends fpid,
     * session_key and is_new_user to OnAccountLoginSuccess; every failure path sends an
     * ObterexError JSON to OnAccountLoginError.
     */
    public static void loginWithU8(String u8AppId, String u8UserId, String u8AccessToken) {
        KGLog.i(LOG_TAG, "loginWithU8 u8AppId = " + u8AppId + " u8UserId" + u8UserId + " u8AccessToken = ***");
        // The activity is looked up again here and used directly, rather than through the
        // runOnUiThread helper.
        activity = ContextUtils.getCurrentActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("method", "login_with_sns");
                parameters.put("social_type", "u8");
                // The U8 user id is given a "u8:" prefix; for example, user id 42 becomes "u8:42".
                parameters.put("platform_id", String.format("u8:%s", u8UserId));
                parameters.put("access_token", u8AccessToken);
                parameters.put("u8_app_id", u8AppId);

                // Adds the language, device ids, game_id and the optional session_refreshable
                // flag. This has to happen before signing, because the signature covers every
                // entry in the map.
                buildBaseParameters(parameters);

                String url = RuntimeConstantsUtils.getPassportClientEndpoint();

                KGLog.i("ObterexAccountWrapper", "ObterexAccountWrapper request url = " + url);
                // The map is copied so that only the logged copy has its access token masked; the
                // request still sends the real token.
                Map<String, String> logged = new HashMap<String, String>(parameters);
                logged.put("access_token", "***");
                KGLog.i("ObterexAccountWrapper", "ObterexAccountWrapper request params = " + logged.toString());

                final ObterexJsonRequest request = new ObterexJsonRequest(url, parameters,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                KGLog.i("ObterexAccountWrapper", "ObterexAccountWrapper request callback response = " + response.toString());

                                try {
                                    // Status 1 means success. Any other value is turned into an
                                    // ObterexError through the numeric "error" field.
                                    int status = response.getInt("status");
                                    if (status == 1) {
                                        JSONObject data = response.getJSONObject("data");
                                        // The login is reported to the SDK before the response is
                                        // checked for session_key.
                                        ObterexSdk.logUserLogin(data.getString("fpid"));

                                        // A created_ts of "0" or a missing one is not stored.
                                        // Otherwise it is parsed as a base-10 long, so
                                        // "1700000000" is stored as the number 1700000000 next to
                                        // the fpid.
                                        if (data.has("created_ts") && !"0".equals(data.getString("created_ts"))) {
                                            JSONObject jsonObject = new JSONObject();
                                            jsonObject.put("fpid", data.getString("fpid"));
                                            jsonObject.put("created_ts", Long.parseLong(data.getString("created_ts"), 10));
                                            KGLog.i("ObterexAccountWrapper", "created_ts:" + jsonObject.toString());
                                            LocalStorageUtils.save(KEY_UID_CREATE_TS, jsonObject.toString());
                                        }
                                        // Only a true "is_new" value triggers logNewUser.
                                        // getBoolean throws JSONException if the value is not a
                                        // boolean, and the outer catch reports that as a parse
                                        // failure.
                                        if (data.has("is_new") && data.getBoolean("is_new")) {
                                            KGLog.i("ObterexAccountWrapper", "log new user");
                                            ObterexSdk.logNewUser(data.getString("fpid"));
                                        }
                                        // Unlike the guarded checks above, "session_key" is
                                        // required here. If it is missing, Unity gets
                                        // OnAccountLoginError, even though logUserLogin has
                                        // already run. A missing "is_new" counts as not new.
                                        JSONObject sessionJsonObj = new JSONObject();
                                        try {
                                            sessionJsonObj.put("fpid", data.getString("fpid"));
                                            sessionJsonObj.put("session_key", data.getString("session_key"));
                                            // Booleans are sent to Unity as the strings "1" and
                                            // "0", not as JSON true and false.
                                            sessionJsonObj.put("is_new_user", data.optBoolean("is_new") ? "1" : "0");

                                            KGLog.i("ObterexAccountWrapper", "login success sessionJsonObj = " + sessionJsonObj.toString());
                                            UnityPlayer.UnitySendMessage(gameObject, "OnAccountLoginSuccess", sessionJsonObj.toString());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            ObterexError error = ObterexError.FailedToParseAccountResponse;
                                            UnityPlayer.UnitySendMessage(gameObject, "OnAccountLoginError", error.toJsonString());
                                        }
                                    } else {
                                        ObterexError error = ObterexError.fromCode(response.getInt("error"));
                                        KGLog.i("ObterexAccountWrapper", "login error = " + error.toJsonString());
                                        UnityPlayer.UnitySendMessage(gameObject, "OnAccountLoginError", error.toJsonString());
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    ObterexError error = ObterexError.FailedToParseAccountResponse;
                                    KGLog.i("ObterexAccountWrapper", "login error = " + error.toJsonString());
                                    UnityPlayer.UnitySendMessage(gameObject, "OnAccountLoginError", error.toJsonString());
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Volley network errors, timeouts and HTTP error responses are all
                                // reported to Unity as FailedToConnectToAccountServer.
                                error.printStackTrace();
                                KGLog.i("ObterexAccountWrapper", "ObterexAccountWrapper FailedToConnectToAccountServer = " + error.toString());
                                ObterexError e = ObterexError.FailedToConnectToAccountServer;
                                KGLog.i("ObterexAccountWrapper", "login error = " + e.toJsonString());
                                UnityPlayer.UnitySendMessage(gameObject, "OnAccountLoginError", e.toJsonString());
                            }
                        });

                KGLog.i("ObterexAccountWrapper", "makeSignatureV3(parameters):" + makeSignatureV3(parameters));

                // The signature goes into the request's auth field. If makeSignatureV3 fails, it
                // returns null, and that null is what gets passed here.
                request.setAuth(makeSignatureV3(parameters));
                // The timeout is 20 seconds, that is 20 * 1000 = 20000 ms.
                request.setTimeoutMillis(20 * 1000);
                NetworkUtils.add(request);
            }
        });
    }

    /**
     * MG login success goes to OnSocialAuthSuccessCallback, as socialAuth does, but failure goes
     * to OnAccountLoginError, not to OnSocialAuthErrorCallback.
     */
    public static void loginWithMG() {
        KGLog.i(LOG_TAG, "ObterexAccountWrapper.loginWithMG");
        // This posts through ThreadUtil.runOnUI instead of the activity-based runOnUiThread
        // helper.
        ThreadUtil.runOnUI(() -> {
            try {
                AccountEagle.createTraceId();
                AccountEagle.loginStart("login", "mg");
            } catch (Throwable e) {
                Log.d(LOG_TAG, "ObterexAccountWrapper.loginWithMG: call AccountEagle error", e);
            }

            ObterexAccount.getInstance().authAndLoginWithMG(new ObterexAccount.AuthCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    String resultJsonStr = result.toString();
                    KGLog.i(LOG_TAG, "[loginWithMG] onSuccess: ", resultJsonStr);
                    UnityPlayer.UnitySendMessage(gameObject, "OnSocialAuthSuccessCallback", resultJsonStr);
                }

                @Override
                public void onError(ObterexError error) {
                    String errorJsonStr = error.toJsonString();
                    KGLog.i(LOG_TAG, "[loginWithMG] onError: ", errorJsonStr);
                    UnityPlayer.UnitySendMessage(gameObject, "OnAccountLoginError", errorJsonStr);
                }
            });
        });
    }

    /**
     * The type lookup and the group check run on the calling thread; only the login itself is
     * posted to the UI thread.
     */
    public static void loginWithSocial(int socialInt) {
        ObterexAccountType type = ObterexAccountType.fromIntType(socialInt);
        KGLog.i(LOG_TAG, "[ObterexAccountWrapper.loginWithSocial]:" + type.getSocialPlatform());

        // Only types in the Social group are accepted. Any other type fails right away with
        // ErrorUnspecific, and no tracking event is logged.
        if (type.getGroup() != ObterexAccountType.Group.Social) {
            KGLog.i(LOG_TAG, "[ObterexAccountWrapper.loginWithSocial]:" + type.getSocialPlatform() + " not social");
            UnityPlayer.UnitySendMessage(gameObject, "OnAccountLoginError", ObterexError.ErrorUnspecific.toJsonString());
            return;
        }

        ThreadUtil.runOnUI(() -> {
            try {
                AccountEagle.createTraceId();
                AccountEagle.loginStart("login", type.getSocialPlatform());
            } catch (Throwable e) {
                Log.d(LOG_TAG, "[ObterexAccountWrapper.loginWithSocial]: call AccountEagle error", e);
            }

            ObterexAccount.getInstance().authAndLoginWithSocial(type, new ObterexAccount.AuthCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    String resultJsonStr = result.toString();
                    KGLog.i(LOG_TAG, "[ObterexAccountWrapper.loginWithSocial] onSuccess: ", resultJsonStr);
                    UnityPlayer.UnitySendMessage(gameObject, "OnSocialAuthSuccessCallback", resultJsonStr);
                }

                @Override
                public void onError(ObterexError error) {
                    String errorJsonStr = error.toJsonString();
                    KGLog.i(LOG_TAG, "[ObterexAccountWrapper.loginWithSocial] onError: ", errorJsonStr);
                    UnityPlayer.UnitySendMessage(gameObject, "OnAccountLoginError", errorJsonStr);
                }
            });
        });
    }

    /**
     * Success and failure go to the same Unity methods as loginWithMG and loginWithSocial.
     */
    public static void loginWithFPWindow() {
        KGLog.i(LOG_TAG, "ObterexAccountWrapper.loginWithFPWindow");
        ThreadUtil.runOnUI(new Runnable() {
            @Override
            public void run() {
                try {
                    AccountEagle.createTraceId();
                    AccountEagle.loginStart("login", "fp_window");
                } catch (Throwable e) {
                    Log.d(LOG_TAG, "ObterexAccountWrapper.loginWithFPWindow: call AccountEagle error", e);
                }

                ObterexAccount.getInstance().authAndLoginWithFP(new ObterexAccount.AuthCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        String resultJsonStr = result.toString();
                        KGLog.i(LOG_TAG, "[loginWithFPWindow] onSuccess: ", resultJsonStr);
                        UnityPlayer.UnitySendMessage(gameObject, "OnSocialAuthSuccessCallback", resultJsonStr);
                    }

                    @Override
                    public void onError(ObterexError error) {
                        String errorJsonStr = error.toJsonString();
                        KGLog.i(LOG_TAG, "[loginWithFPWindow] onError: ", errorJsonStr);
                        UnityPlayer.UnitySendMessage(gameObject, "OnAccountLoginError", errorJsonStr);
                    }
                });
            }
        });
    }

    /**
     * Runs on the calling thread. The refreshed session JSON or the error JSON goes to its own
     * pair of Unity methods.
     */
    public static void refreshSessionKey() {
        ObterexAccount.getInstance().refreshSessionKey(new ObterexCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                String resultJsonStr = result.toString();
                KGLog.i(LOG_TAG, "[refreshToken] onSuccess: ", resultJsonStr);
                UnityPlayer.UnitySendMessage(gameObject, "OnRefreshSessionKeySuccessCallback", resultJsonStr);
            }

            @Override
            public void onError(ObterexError error) {
                String errorJsonStr = error.toJsonString();
                KGLog.i(LOG_TAG, "[refreshToken] onError: ", errorJsonStr);
                UnityPlayer.UnitySendMessage(gameObject, "OnRefreshSessionKeyErrorCallback", errorJsonStr);
            }
        });
    }

    /**
     * Any Throwable from the SDK is logged as a warning and turned into an empty string, so the
     * caller cannot tell a failure apart from an empty key.
     */
    public static String getFpUserSessionKey() {
        KGLog.d(LOG_TAG, "ObterexAccountWrapper.getFpUserSessionKey");
        try {
            return ObterexAccount.getInstance().getFpUserSessionKey();
        } catch (Throwable e) {
            Log.w(LOG_TAG, "ObterexAccountWrapper.getFpUserSessionKey error", e);
            return "";
        }
    }

    public static void verifyCurrentFPAccount(String url) {

        try {

            // Both outcomes are sent to the same Unity method, so the receiver has to read the
            // JSON payload to tell success from error. Both handlers return true.
            ObterexAccount.getInstance().verifyCurrentAccount(url, new ObterexAccount.OnCallback<JSONObject, JSONObject>() {
                @Override
                public boolean onSuccess(JSONObject data) {

                    String result = data.toString();
                    KGLog.i(LOG_TAG, "ObterexAccountWrapper.verifyCurrentFPAccount.success: ", result);
                    KGUnityHelper.sendToUnity(gameObject, "OnVerifyFPAccountCallBack", result);

                    return true;
                }

                @Override
                public boolean onError(JSONObject error) {

                    String result = error.toString();
                    KGLog.i(LOG_TAG, "ObterexAccountWrapper.verifyCurrentFPAccount.error: ", result);
                    KGUnityHelper.sendToUnity(gameObject, "OnVerifyFPAccountCallBack", result);

                    return true;
                }
            });

        } catch (Throwable t) {
            Log.w(LOG_TAG, "ObterexAccountWrapper.verifyCurrentFPAccount error", t);
        }
    }

    /**
     * Adds common device and game fields to the request map in place, overwriting earlier values
     * for every key except "l".
     */
    private static void buildBaseParameters(Map<String, String> parameters) {
        Activity act = ContextUtils.getCurrentActivity();
        // A language the caller already set is kept; otherwise the default locale's language is
        // used.
        if (!parameters.containsKey("l")) {
            parameters.put("l", DeviceUtils.getLanguage(Locale.getDefault()));
        }
        // The "imei" entry is added only when DeviceUtils returns a non-null id.
        String imei = DeviceUtils.getDeviceId(act);
        if (imei != null) {
            parameters.put("imei", imei);
        }
        String androidId = DeviceUtils.getAndroidId(act);
        String macAddress = DeviceUtils.getMacAddress(act);
        String originalGuid = null;
        // Without an Android id, neither "android_id" nor "origin_guid" is added. With one,
        // origin_guid is the MD5 of the Android id followed by the MAC address, or of the Android
        // id alone when there is no MAC address.
        if (androidId != null) {
            if (macAddress != null) {
                originalGuid = androidId + macAddress;
            } else {
                originalGuid = androidId;
            }
            parameters.put("android_id", androidId);
            if (originalGuid != null) {
                parameters.put("origin_guid", DeviceUtils.md5(originalGuid));
            }
        }
        parameters.put("game_id", ContextUtils.getGameId());
        // The flag is added only when it is set; otherwise the key is left out rather than sent as
        // "false".
        if (ObterexSdk.accountSessionRefreshable) {
            parameters.put("session_refreshable", "true");
        }
    }

    /**
     * Joins every entry as key=value with "&" between entries, in the map's iteration order, and
     * signs the result with HMAC-SHA256 using the game key. For example, {a=1, b=2} is signed as
     * "a=1&b=2".
     */
    private static String makeSignatureV3(Map<String, String> parameters) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            // Keys and values are written as they are, without URL encoding.
            sb.append(entry.getKey()).append("=").append(entry.getValue());
        }
        try {
            String messageSignature = DeviceUtils.encryptHmacSha256(sb.toString(), ContextUtils.getGameKey());
            // The result looks like "FP <gameId>:<signature>"; for game id 123 it reads "FP 123:"
            // followed by the HMAC value.
            return String.format("%s%s:%s", "FP ", ContextUtils.getGameId(), messageSignature);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            e.printStackTrace();
            // Returns null when the HMAC algorithm is unavailable or the game key is rejected as a
            // key.
            return null;
        }
    }

    /**
     * Posts the runnable to the activity returned by KGTools. If there is no activity, the
     * runnable is dropped and nothing is logged or sent to Unity.
     */
    private static void runOnUiThread(Runnable runnable) {
        Activity activity = KGTools.getActivity();
        if (null != activity) {
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * This forwards every ObterexAccount event to a fixed Unity method on gameObject, passing the
     * payload as a JSON string or a plain string.
     */
    static class AccountDelegate implements ObterexAccount.Delegate {
        @Override
        public void onOpenSession(boolean isLoggedIn) {
            KGLog.i(LOG_TAG, "[ObterexAccountWrapper] onOpenSession: ", isLoggedIn);
            // The JSON is built by hand as {"is_logged_in":true} or {"is_logged_in":false}.
            String json = isLoggedIn ? "{\"is_logged_in\":" + "true" + "}" : "{\"is_logged_in\":" + "false" + "}";
            UnityPlayer.UnitySendMessage(gameObject, "OnAccountOpenSession", json);
        }

        @Override
        public void onOpenSession(boolean isLoggedIn, ObterexError error) {
            KGLog.i(LOG_TAG, "[ObterexAccountWrapper] onOpenSession: ", isLoggedIn, error.getIntValue());
            // json starts as null and is replaced by each JsonUtil.put result. The error is stored
            // as a JSON string nested inside the "error_msg" field.
            JSONObject json = null;
            json = JsonUtil.put(json, "is_logged_in", isLoggedIn);
            json = JsonUtil.put(json, "error_msg", error.toJsonString());
            UnityPlayer.UnitySendMessage(gameObject, "OnAccountOpenSession", json.toString());
        }

        @Override
        public void onLoginSuccess(ObterexSession session) {
            String sessionJson = session.toJsonString();
            KGLog.i(LOG_TAG, "[ObterexAccountWrapper] onLoginSuccess: ", sessionJson);
            // Delivers the session JSON from both the delegate-driven logins and the
            // ObterexAccount-driven express and email logins to the same Unity method that
            // loginWithU8 uses.
            UnityPlayer.UnitySendMessage(gameObject, "OnAccountLoginSuccess", sessionJson);
        }

        @Override
        public void onLoginError(ObterexError error) {
            String errorJson = error.toJsonString();
            KGLog.i(LOG_TAG, "[ObterexAccountWrapper] onLoginError: ", errorJson);
            UnityPlayer.UnitySendMessage(gameObject, "OnAccountLoginError", errorJson);
        }

        @Override
        public void onLogout() {
            KGLog.i(LOG_TAG, "[ObterexAccountWrapper] onLogout");
            // Logout carries no data, so Unity receives an empty string.
            UnityPlayer.UnitySendMessage(gameObject, "OnAccountLogout", "");
        }

        @Override
        public void onBindAccountSuccess(ObterexSession session) {
            String sessionJson = session.toJsonString();
            KGLog.i(LOG_TAG, "[ObterexAccountWrapper] onBindAccountSuccess: ", sessionJson);
            UnityPlayer.UnitySendMessage(gameObject, "OnAccountBindAccountSuccess", sessionJson);
        }

        @Override
        public void onBindAccountError(ObterexError error) {
            String errorJson = error.toJsonString();
            KGLog.i(LOG_TAG, "[ObterexAccountWrapper] onBindAccountError: ", errorJson);
            UnityPlayer.UnitySendMessage(gameObject, "OnAccountBindAccountError", errorJson);
        }

        @Override
        public void onUnbindAccountSuccess(ObterexSession session) {
            String sesssionJson = session.toJsonString();
            KGLog.i(LOG_TAG, "[ObterexAccountWrapper] onUnbindAccountSuccess: ", sesssionJson);
            UnityPlayer.UnitySendMessage(gameObject, "OnAccountUnbindAccountSuccess", sesssionJson);
        }

        @Override
        public void onUnbindAccountError(ObterexError error) {
            String errorJson = error.toJsonString();
            KGLog.i(LOG_TAG, "[ObterexAccountWrapper] onUnbindAccountError: ", errorJson);
            UnityPlayer.UnitySendMessage(gameObject, "OnAccountUnbindAccountError", errorJson);
        }

        @Override
        public void onResetPasswordPending(String email) {
            KGLog.i(LOG_TAG, "[ObterexAccountWrapper] onResetPasswordPending: ", email);
            // A pending reset counts as success for Unity, and the payload is the plain email, not
            // JSON.
            UnityPlayer.UnitySendMessage(gameObject, "OnAccountResetPasswordSuccess", email);
        }

        @Override
        public void onResetPasswordError(ObterexError error) {
            String errorJson = error.toJsonString();
            KGLog.i(LOG_TAG, "[ObterexAccountWrapper] onResetPasswordError: ", errorJson);
            UnityPlayer.UnitySendMessage(gameObject, "OnAccountResetPasswordError", errorJson);
        }

        @Override
        public void onCloseUserCenter() {
            // The session is read from the singleton when the user center closes, because this
            // callback has no parameters.
            String json = ObterexAccount.getInstance().getSession().toJsonString();
            KGLog.i(LOG_TAG, "[ObterexAccountWrapper] onCloseUserCenter: ", json);
            UnityPlayer.UnitySendMessage(gameObject, "OnAccountCloseUserCenter", json);
        }

        @Override
        public void onSwitchAccountError(ObterexError error, ObterexSession session) {
            String errorJson = error.toJsonString();
            KGLog.i(LOG_TAG, "[ObterexAccountWrapper] onSwitchAccountError: ", errorJson);
            // The session argument is not forwarded; Unity receives only the error JSON.
            UnityPlayer.UnitySendMessage(gameObject, "OnAccountSwitchAccountError", errorJson);
        }

        @Override
        public void onGetCurrentUserSocialInfo(String socialType, String openId) {
            KGLog.i(LOG_TAG, "[ObterexAccountWrapper] onGetCurrentUserSocialInfo: ", openId);
            // A null openId is sent as the literal string "error". The socialType argument is not
            // forwarded in either case.
            if (openId == null) {
                UnityPlayer.UnitySendMessage(gameObject, "OnGetCurrentUserSocialInfo", "error");
            } else {
                UnityPlayer.UnitySendMessage(gameObject, "OnGetCurrentUserSocialInfo", openId);
            }
        }

        @Override
        public void onAccountManagerCallback(JSONObject jsonObject) {
            // The JSON object is forwarded unchanged, as a string.
            UnityPlayer.UnitySendMessage(gameObject, "OnAccountManagerCallback", jsonObject.toString());
        }
    }
}
