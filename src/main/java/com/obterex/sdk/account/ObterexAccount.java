package com.obterex.sdk.account;

import android.app.Activity;
import android.app.AlertDialog;

import com.android.volley.Response;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.ThreadUtil;
import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.account.eagle.AccountEagle;
import com.obterex.sdk.internal.ObterexJsonRequest;
import com.obterex.sdk.social.BaseSocialHelper;
import com.obterex.sdk.utils.ConfigUtils;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.NetworkUtils;
import com.obterex.sdk.utils.ReflectionUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account module: the player's passport session (open, log in, register, bind, log out,
 * refresh its key), kept in local storage across restarts, and its plain native screens. Each
 * passport call is one signed form POST built as ObterexAccountWrapper.loginWithU8 builds its own;
 * a social type signs in first through its helper com.obterex.sdk.social.&lt;name&gt;.Obterex&lt;Name&gt;Helper.
 * Results go to the Delegate (the Unity wrapper's), or to the call's own callback.
 */
public final class ObterexAccount {
    private static final String LOG_TAG = "sdk-log-account";
    private static final String KEY_SESSION = "obterex_session";
    private static final String KEY_UID_CREATE_TS = "created_ts";
    private static final ObterexAccount instance = new ObterexAccount();

    public interface Delegate {
        void onOpenSession(boolean isLoggedIn);

        void onOpenSession(boolean isLoggedIn, ObterexError error);

        void onLoginSuccess(ObterexSession session);

        void onLoginError(ObterexError error);

        void onLogout();

        void onBindAccountSuccess(ObterexSession session);

        void onBindAccountError(ObterexError error);

        void onUnbindAccountSuccess(ObterexSession session);

        void onUnbindAccountError(ObterexError error);

        void onResetPasswordPending(String email);

        void onResetPasswordError(ObterexError error);

        void onCloseUserCenter();

        void onSwitchAccountError(ObterexError error, ObterexSession session);

        void onGetCurrentUserSocialInfo(String socialType, String openId);

        void onAccountManagerCallback(JSONObject jsonObject);
    }

    /** A social sign-in's answer: the platform user's JSON, or the session's after a login. */
    public interface AuthCallback extends ObterexCallback {
    }

    public interface OnCallback<S, E> {
        boolean onSuccess(S data);

        boolean onError(E error);
    }

    private Delegate delegate;
    private ObterexSession session;

    private ObterexAccount() {
    }

    public static ObterexAccount getInstance() {
        return instance;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void openSession() {
        open(null);
    }

    public void openGlobalSession() {
        open("global_endpoint");
    }

    public void openCNSession() {
        open("cn_endpoint");
    }

    /**
     * Checks the stored session with the passport (the region's endpoint of the config set when
     * given): valid, it is current again; refused, it is dropped; unreachable, it stays stored.
     */
    private void open(String region) {
        JSONObject passport = ConfigUtils.getConfigSet() == null ? null : ConfigUtils.getConfigSet().optJSONObject("passport");
        if (region != null && passport != null && passport.has(region)) {
            RuntimeConstantsUtils.setPassportClientEndpoint(passport.optString(region));
        }
        session = null;
        final ObterexSession stored = ObterexSession.fromJsonString(LocalStorageUtils.retrieve(KEY_SESSION, null));
        if (stored == null) {
            delegate.onOpenSession(false);
            return;
        }
        passport("check_session", sessionParams(stored), new ObterexCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                delegate.onOpenSession(startSession(data, stored.type) != null);
            }

            @Override
            public void onError(ObterexError error) {
                if (error == ObterexError.FailedToConnectToAccountServer) {
                    delegate.onOpenSession(false, error);
                } else {
                    keep(null);
                    delegate.onOpenSession(false);
                }
            }
        });
    }

    public void cleanSession() {
        keep(null);
        ContextUtils.setCurrentUser(null);
    }

    public boolean isUserLoggedIn() {
        return session != null;
    }

    public ObterexSession getSession() {
        return session;
    }

    /** The current session's social platform and its id there; null id when it is not social. */
    public void getCurrentUserSocialInfo() {
        String social = session != null && session.type != null && session.type.getGroup() == ObterexAccountType.Group.Social
                ? session.type.getSocialPlatform() : null;
        delegate.onGetCurrentUserSocialInfo(social, social == null ? null : session.bindings.optString(social, null));
    }

    /**
     * The current (else the stored) session while the passport still takes it, else this device's
     * express (guest) account.
     */
    public void login() {
        final ObterexSession stored = session != null ? session
                : ObterexSession.fromJsonString(LocalStorageUtils.retrieve(KEY_SESSION, null));
        if (stored == null) {
            login(ObterexAccountType.Express);
            return;
        }
        final ObterexCallback answer = loginAnswer(stored.type, false);
        passport("check_session", sessionParams(stored), new ObterexCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                answer.onSuccess(data);
            }

            @Override
            public void onError(ObterexError error) {
                if (error == ObterexError.FailedToConnectToAccountServer) {
                    answer.onError(error);
                } else {
                    login(ObterexAccountType.Express);
                }
            }
        });
    }

    public void login(ObterexAccountType type) {
        login(type, null);
    }

    /** Express: this device's account; email: params email and password; social: through its helper. */
    public void login(ObterexAccountType type, Map<String, String> params) {
        login(type, params, loginAnswer(type, false));
    }

    private void login(final ObterexAccountType type, Map<String, String> params, final ObterexCallback answer) {
        if (type == ObterexAccountType.Express) {
            passport("login_express", device(), answer);
        } else if (type == ObterexAccountType.Email) {
            passport("login_email", params, answer);
        } else {
            socialSignIn(type, new ObterexCallback() {
                @Override
                public void onSuccess(JSONObject user) {
                    loginWithSocialUser(user, null, answer);
                }

                @Override
                public void onError(ObterexError error) {
                    answer.onError(error);
                }
            });
        }
    }

    /** A login of that type that replaces the current session; failing, the current one is kept. */
    public void switchAccount(ObterexAccountType type) {
        login(type, null, loginAnswer(type, true));
    }

    /** A new express account, which becomes this device's. */
    public void createNewExpressAccount() {
        createNewExpressAccount(ContextUtils.getGameId(), ContextUtils.getGameKey());
    }

    public void createNewExpressAccount(String gameId, String gameKey) {
        createNewExpressAccount(RuntimeConstantsUtils.getPassportClientEndpoint(), gameId, gameKey, null, null);
    }

    /** A new express account for that game (id, key) on that passport endpoint, channel and BI app id given. */
    public void createNewExpressAccount(String passport, String gameId, String gameKey, String pkgChannel, String biAppId) {
        Map<String, String> params = device();
        params.put("create", "1");
        if (pkgChannel != null) {
            params.put("pkg_channel", pkgChannel);
        }
        if (biAppId != null) {
            params.put("bi_app_id", biAppId);
        }
        passport(passport, gameId, gameKey, "login_express", params, loginAnswer(ObterexAccountType.Express, false));
    }

    /** A new account on the passport: the passport's own account is what an express account is. */
    public void createAccountInFP() {
        createNewExpressAccount();
    }

    public void createAccountInFP(String passport, String gameId, String gameKey, String pkgChannel, String biAppId) {
        createNewExpressAccount(passport, gameId, gameKey, pkgChannel, biAppId);
    }

    /** Registers the email and logs its new account in. */
    public void register(String email, String password) {
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);
        passport("register_email", params, loginAnswer(ObterexAccountType.Email, false));
    }

    public void resetPassword(final String email) {
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        passport("reset_password", params, new ObterexCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                delegate.onResetPasswordPending(email);
            }

            @Override
            public void onError(ObterexError error) {
                delegate.onResetPasswordError(error);
            }
        });
    }

    /** Logs in the account fpid with a social user that auth answered (socialInfo: its JSON). */
    public void socialLogin(String fpid, String socialInfo) {
        JSONObject user = JsonUtil.buildJSONObject(socialInfo);
        loginWithSocialUser(user, fpid, loginAnswer(ObterexAccountType.fromString(user.optString("social_type")), false));
    }

    /** Clears the session and the platform's own login, then tells the delegate. */
    public void logout() {
        BaseSocialHelper helper = session == null ? null : helper(session.type);
        if (helper != null) {
            helper.logout();
        }
        cleanSession();
        delegate.onLogout();
    }

    /** A chooser of the bindable (social) types; binds the chosen one. */
    public void bind() {
        chooser("Bind account", type -> bind(type, null));
    }

    /** Binds an email (params email and password) or the platform's user to the current account. */
    public void bind(final ObterexAccountType type, Map<String, String> params) {
        final ObterexCallback answer = new ObterexCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                delegate.onBindAccountSuccess(update(data));
            }

            @Override
            public void onError(ObterexError error) {
                delegate.onBindAccountError(error);
            }
        };
        if (session == null) {
            answer.onError(ObterexError.AccountNotLoggedIn);
        } else if (type == ObterexAccountType.Email) {
            Map<String, String> bind = sessionParams(session);
            bind.put("social_type", type.getSocialPlatform());
            bind.put("platform_id", text(params, "email"));
            bind.put("password", text(params, "password"));
            passport("bind", bind, answer);
        } else {
            socialSignIn(type, new ObterexCallback() {
                @Override
                public void onSuccess(JSONObject user) {
                    Map<String, String> bind = sessionParams(session);
                    bind.put("social_type", type.getSocialPlatform());
                    bind.put("platform_id", user.optString("uid"));
                    bind.put("access_token", user.optString("access_token"));
                    passport("bind", bind, answer);
                }

                @Override
                public void onError(ObterexError error) {
                    answer.onError(error);
                }
            });
        }
    }

    public void unbind(ObterexAccountType type) {
        unbind(type, null);
    }

    /** Unbinds that type's account (when given, the one with that platform id or email). */
    public void unbind(ObterexAccountType type, String platformIdOrEmail) {
        if (session == null || type == null) {
            delegate.onUnbindAccountError(session == null ? ObterexError.AccountNotLoggedIn : ObterexError.AccountNotBound);
            return;
        }
        Map<String, String> params = sessionParams(session);
        params.put("social_type", type.getSocialPlatform());
        if (platformIdOrEmail != null) {
            params.put("platform_id", platformIdOrEmail);
        }
        passport("unbind", params, new ObterexCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                delegate.onUnbindAccountSuccess(update(data));
            }

            @Override
            public void onError(ObterexError error) {
                delegate.onUnbindAccountError(error);
            }
        });
    }

    /** Signs in with the platform only: its user's JSON, with "social_type". */
    public void auth(ObterexAccountType type, AuthCallback callback) {
        socialSignIn(type, callback);
    }

    /** Signs in with the platform, then logs its account in: the session's JSON. */
    public void authAndLoginWithSocial(final ObterexAccountType type, final AuthCallback callback) {
        login(type, null, new ObterexCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                ObterexSession started = startSession(data, type);
                if (started != null) {
                    callback.onSuccess(started.toJson());
                } else {
                    callback.onError(ObterexError.FailedToParseAccountResponse);
                }
            }

            @Override
            public void onError(ObterexError error) {
                callback.onError(error);
            }
        });
    }

    /** MG sign-in has no code in this SDK. */
    public void authAndLoginWithMG(AuthCallback callback) {
        callback.onError(ObterexError.MGLoginUnavailable);
    }

    /** The FP account window belongs to the CN account module, which this build leaves out. */
    public void authAndLoginWithFP(AuthCallback callback) {
        callback.onError(ObterexError.FPLoginUnavailable);
    }

    /** A new session key from the passport; the session's JSON. */
    public void refreshSessionKey(final ObterexCallback callback) {
        if (session == null) {
            callback.onError(ObterexError.AccountNotLoggedIn);
            return;
        }
        passport("refresh_session_key", sessionParams(session), new ObterexCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                callback.onSuccess(update(data).toJson());
            }

            @Override
            public void onError(ObterexError error) {
                callback.onError(error);
            }
        });
    }

    public String getFpUserSessionKey() {
        return session == null ? "" : session.sessionKey;
    }

    /** Posts the current fpid and session key, signed, to the url: its JSON answer, or the error's. */
    public void verifyCurrentAccount(String url, final OnCallback<JSONObject, JSONObject> callback) {
        if (session == null) {
            callback.onError(JsonUtil.buildJSONObject(ObterexError.AccountNotLoggedIn.toJsonString()));
            return;
        }
        send(url, ContextUtils.getGameId(), ContextUtils.getGameKey(), sessionParams(session), callback::onSuccess,
                error -> callback.onError(JsonUtil.buildJSONObject(ObterexError.FailedToConnectToAccountServer.toJsonString())));
    }

    /** A dialog with the account; switch (a chooser), log out, and close (onCloseUserCenter). */
    public void showUserCenter() {
        if (session == null) {
            delegate.onLoginError(ObterexError.AccountNotLoggedIn);
            return;
        }
        new AlertDialog.Builder(ContextUtils.getCurrentActivity())
                .setTitle("User centre")
                .setMessage(describe())
                .setPositiveButton("Switch account", (dialog, which) -> chooser("Switch account", this::switchAccount))
                .setNeutralButton("Log out", (dialog, which) -> logout())
                .setNegativeButton("Close", (dialog, which) -> delegate.onCloseUserCenter())
                .setCancelable(false)
                .show();
    }

    /** A dialog with the account; bind, log out and close, each action told to onAccountManagerCallback. */
    public void showAccountManagerView() {
        ThreadUtil.runOnUI(() -> new AlertDialog.Builder(ContextUtils.getCurrentActivity())
                .setTitle("Account manager")
                .setMessage(session == null ? "Not logged in" : describe())
                .setPositiveButton("Bind account", (dialog, which) -> managerAction("bind", this::bind))
                .setNeutralButton("Log out", (dialog, which) -> managerAction("logout", this::logout))
                .setNegativeButton("Close", (dialog, which) -> managerAction("close", null))
                .setCancelable(false)
                .show());
    }

    private void managerAction(String action, Runnable then) {
        JSONObject json = JsonUtil.put(null, "action", action);
        JsonUtil.put(json, "fpid", session == null ? "" : session.fpid);
        delegate.onAccountManagerCallback(json);
        if (then != null) {
            then.run();
        }
    }

    private String describe() {
        StringBuilder bound = new StringBuilder();
        for (Iterator<String> keys = session.bindings.keys(); keys.hasNext(); ) {
            String key = keys.next();
            bound.append(bound.length() == 0 ? "" : ", ").append(key).append(' ').append(session.bindings.optString(key));
        }
        return "FPID: " + session.fpid + "\nLogged in with: " + (session.type == null ? "" : session.type.getSocialPlatform())
                + "\nBound accounts: " + (bound.length() == 0 ? "none" : bound);
    }

    /** A chooser of the social types that have a helper. */
    private void chooser(String title, final Consumer<ObterexAccountType> chosen) {
        final List<ObterexAccountType> types = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (ObterexAccountType type : ObterexAccountType.values()) {
            if (helper(type) != null) {
                types.add(type);
                names.add(type.getSocialPlatform());
            }
        }
        new AlertDialog.Builder(ContextUtils.getCurrentActivity())
                .setTitle(title)
                .setItems(names.toArray(new String[0]), (dialog, which) -> chosen.accept(types.get(which)))
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** The type's social helper, found by its name; null for a type without one. */
    private static BaseSocialHelper helper(ObterexAccountType type) {
        if (type == null || type.getGroup() != ObterexAccountType.Group.Social) {
            return null;
        }
        String name = type.getSocialPlatform();
        String className = String.format("com.obterex.sdk.social.%s.Obterex%c%sHelper",
                name, Character.toUpperCase(name.charAt(0)), name.substring(1));
        try {
            return (BaseSocialHelper) ReflectionUtils.invokeStaticMethod(className, "getInstance", null);
        } catch (Throwable e) {
            KGLog.d(LOG_TAG, "ObterexAccount: no social helper ", className);
            return null;
        }
    }

    /** Signs in through the type's helper: its user's JSON with "social_type", or the error. */
    private static void socialSignIn(final ObterexAccountType type, final ObterexCallback callback) {
        BaseSocialHelper helper = helper(type);
        if (helper == null) {
            callback.onError(ObterexError.SocialHelperUnavailable);
            return;
        }
        helper.login(new ObterexCallback() {
            @Override
            public void onSuccess(JSONObject user) {
                callback.onSuccess(JsonUtil.put(user, "social_type", type.getSocialPlatform()));
            }

            @Override
            public void onError(ObterexError error) {
                callback.onError(error);
            }
        });
    }

    /** The passport login of a platform user (when fpid is given, it must be that account's). */
    private void loginWithSocialUser(JSONObject user, String fpid, ObterexCallback answer) {
        Map<String, String> params = new HashMap<>();
        params.put("social_type", user.optString("social_type"));
        params.put("platform_id", user.optString("uid"));
        params.put("access_token", user.optString("access_token"));
        if (fpid != null) {
            params.put("fpid", fpid);
        }
        passport("login_with_sns", params, answer);
    }

    /** A login's answer to the delegate: the new session, or the error (switching: the kept session). */
    private ObterexCallback loginAnswer(final ObterexAccountType type, final boolean switching) {
        return new ObterexCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                ObterexSession started = startSession(data, type);
                if (started != null) {
                    delegate.onLoginSuccess(started);
                } else {
                    onError(ObterexError.FailedToParseAccountResponse);
                }
            }

            @Override
            public void onError(ObterexError error) {
                if (switching) {
                    delegate.onSwitchAccountError(error, session);
                } else {
                    delegate.onLoginError(error);
                }
            }
        };
    }

    /**
     * Takes the passport's login answer as loginWithU8 does (the current user, created_ts saved,
     * a new user logged) and keeps its session; null when the answer lacks its fields.
     */
    private ObterexSession startSession(JSONObject data, ObterexAccountType type) {
        try {
            String fpid = data.getString("fpid");
            String sessionKey = data.getString("session_key");
            ObterexSdk.logUserLogin(fpid);
            if (data.has("created_ts") && !"0".equals(data.getString("created_ts"))) {
                JSONObject created = new JSONObject().put("fpid", fpid).put("created_ts", Long.parseLong(data.getString("created_ts"), 10));
                LocalStorageUtils.save(KEY_UID_CREATE_TS, created.toString());
            }
            boolean isNew = data.optBoolean("is_new");
            if (isNew) {
                ObterexSdk.logNewUser(fpid);
            }
            keep(new ObterexSession(fpid, sessionKey, isNew, type, data.optJSONObject("bindings")));
            return session;
        } catch (JSONException | NumberFormatException e) {
            KGLog.w(LOG_TAG, "ObterexAccount: bad login answer ", data, e);
            return null;
        }
    }

    /** The current session with the passport's answer's key and bindings. */
    private ObterexSession update(JSONObject data) {
        keep(new ObterexSession(session.fpid, data.optString("session_key", session.sessionKey), session.newUser,
                session.type, data.optJSONObject("bindings")));
        return session;
    }

    private void keep(ObterexSession current) {
        session = current;
        LocalStorageUtils.save(KEY_SESSION, current == null ? null : current.toJsonString());
    }

    private static String text(Map<String, String> params, String key) {
        return params == null || params.get(key) == null ? "" : params.get(key);
    }

    private static Map<String, String> sessionParams(ObterexSession session) {
        Map<String, String> params = new HashMap<>();
        params.put("fpid", session.fpid);
        params.put("session_key", session.sessionKey);
        return params;
    }

    private static Map<String, String> device() {
        Map<String, String> params = new HashMap<>();
        params.put("device_id", DeviceUtils.getDeviceUUID(ContextUtils.getCurrentActivity()));
        return params;
    }

    private static void passport(String method, Map<String, String> params, ObterexCallback callback) {
        passport(RuntimeConstantsUtils.getPassportClientEndpoint(), ContextUtils.getGameId(), ContextUtils.getGameKey(),
                method, params, callback);
    }

    /** One passport request: the answer's data when its status is 1, else its error code's error. */
    private static void passport(String url, String gameId, String gameKey, String method, Map<String, String> params,
            final ObterexCallback callback) {
        Map<String, String> parameters = params == null ? new HashMap<>() : new HashMap<>(params);
        parameters.put("method", method);
        send(url, gameId, gameKey, parameters, response -> {
            JSONObject data = null;
            ObterexError error = ObterexError.FailedToParseAccountResponse;
            try {
                if (response.getInt("status") == 1) {
                    data = response.getJSONObject("data");
                } else {
                    error = ObterexError.fromCode(response.getInt("error"));
                }
            } catch (JSONException e) {
                KGLog.w(LOG_TAG, "ObterexAccount: bad passport answer ", response);
            }
            answer(method, gameId, 200, data, error, callback);
        }, error -> {
            KGLog.w(LOG_TAG, "ObterexAccount: passport unreachable ", url, error);
            answer(method, gameId, error.networkResponse == null ? 0 : error.networkResponse.statusCode, null,
                    ObterexError.FailedToConnectToAccountServer, callback);
        });
    }

    /** Reports a login's or a session check's outcome to BI, then answers the callback. */
    private static void answer(String method, String gameId, int httpCode, JSONObject data, ObterexError error,
            ObterexCallback callback) {
        if (method.startsWith("login_") || method.startsWith("register_")) {
            AccountEagle.loginPassport(method, gameId, data != null, httpCode, error.getIntValue(), error.getErrorMsg());
        } else if ("check_session".equals(method)) {
            AccountEagle.checkToken(data != null);
        }
        if (data != null) {
            callback.onSuccess(data);
        } else {
            callback.onError(error);
        }
    }

    /** Adds the base parameters, signs them all and posts them (20 s, one try). */
    private static void send(String url, String gameId, String gameKey, Map<String, String> parameters,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        buildBaseParameters(parameters, gameId);
        KGLog.i(LOG_TAG, "ObterexAccount request ", url, " method=", parameters.get("method"));
        ObterexJsonRequest request = new ObterexJsonRequest(url, parameters, listener, errorListener);
        request.setAuth(makeSignatureV3(parameters, gameId, gameKey));
        request.setTimeoutMillis(20 * 1000);
        NetworkUtils.add(request);
    }

    /** As the wrapper's: language, device ids, game id and the session_refreshable flag. */
    private static void buildBaseParameters(Map<String, String> parameters, String gameId) {
        Activity act = ContextUtils.getCurrentActivity();
        if (!parameters.containsKey("l")) {
            parameters.put("l", DeviceUtils.getLanguage(Locale.getDefault()));
        }
        String imei = DeviceUtils.getDeviceId(act);
        if (imei != null) {
            parameters.put("imei", imei);
        }
        String androidId = DeviceUtils.getAndroidId(act);
        if (androidId != null) {
            String macAddress = DeviceUtils.getMacAddress(act);
            parameters.put("android_id", androidId);
            parameters.put("origin_guid", DeviceUtils.md5(macAddress != null ? androidId + macAddress : androidId));
        }
        parameters.put("game_id", gameId);
        if (ObterexSdk.accountSessionRefreshable) {
            parameters.put("session_refreshable", "true");
        }
    }

    /** "FP &lt;gameId&gt;:" HMAC-SHA256 (game key) of the parameters' key=value pairs joined by '&amp;', in the map's order. */
    private static String makeSignatureV3(Map<String, String> parameters, String gameId, String gameKey) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(entry.getKey()).append("=").append(entry.getValue());
        }
        try {
            return "FP " + gameId + ":" + DeviceUtils.encryptHmacSha256(sb.toString(), gameKey);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            KGLog.w(LOG_TAG, "ObterexAccount: cannot sign", e);
            return null;
        }
    }
}
