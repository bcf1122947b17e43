/*
 * Runs VK login through the VK SDK and turns the result into a SocialUser. login clears any VK
 * session, stores the callback and starts VK authorization with a fixed scope list. The result
 * comes back only when the host forwards its activity result to onActivityResult. A valid token
 * then triggers a users.get request, and the entry whose id matches the token's user becomes the
 * SocialUser. Success and each failure path are reported to AccountEagle and to the stored
 * callback; all failures use the VkException error.
 */
package com.obterex.sdk.social.vk;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.account.eagle.AccountEagle;
import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.social.BaseSocialHelper;
import com.obterex.sdk.social.SocialUser;
import com.obterex.sdk.utils.ContextUtils;
import com.lorlabex.tools.KGLog;
import com.vk.api.sdk.VK;
import com.vk.api.sdk.VKApiCallback;
import com.vk.api.sdk.VKApiManager;
import com.vk.api.sdk.VKApiResponseParser;
import com.vk.api.sdk.VKMethodCall;
import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;
import com.vk.api.sdk.auth.VKScope;
import com.vk.api.sdk.exceptions.VKApiException;
import com.vk.api.sdk.exceptions.VKAuthException;
import com.vk.api.sdk.internal.ApiCommand;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ObterexVkHelper extends BaseSocialHelper {

    static {
        // Runs once when the class is first loaded and logs a build-info line.
        Log.d("CI_Version",
                "DW SDK lib:com.obterex.sdk.social.vk,Version:local-build,commitId:a58c3adbd36e7e7ddb615bcf4d5a8d63fd2e02b4,buildTime:2023.09.04-14:51:55");
    }

    private final static String LOG_TAG = ObterexVkHelper.class.getSimpleName();
    /**
     * Created on the first getInstance call; later calls return the same object.
     */
    private static ObterexVkHelper instance;

    private final static String PLATFORM_NAME = "vk";
    /**
     * Replaced on each login call and read later by the auth callbacks, so only the latest
     * listener gets results.
     */
    private ObterexCallback onLoginListener = null;

    /**
     * The permissions asked for on every VK.login call.
     */
    private final List<VKScope> SCOPES = Arrays.asList(
            VKScope.FRIENDS,
            VKScope.WALL,
            VKScope.EMAIL,
            VKScope.PHONE,
            VKScope.OFFLINE
    );

    public static ObterexVkHelper getInstance() {
        if (null == instance) {
            instance = new ObterexVkHelper();
        }

        return instance;
    }

    @Override
    public void initialize(JSONObject helperConfig) throws JSONException {
        // Once isHelperInitialized reports true, later calls keep the first config and do not
        // initialize VK again.
        if (isHelperInitialized()) {
            return;
        }

        this.helperConfig = helperConfig;
        VK.initialize(ContextUtils.getCurrentActivity());
        KGLog.d(LOG_TAG,"[ObterexVkHelper|initialize]==> vk init");
    }

    @Override
    public String getHelperName() {
        return getClass().getSimpleName();
    }

    @Override
    public void login(ObterexCallback onSocialLoginListener) {
        KGLog.i(LOG_TAG,"{ObterexVkHelper.login()}");
        // A null listener is only logged. Login still goes ahead, and the null checks in the
        // callbacks drop the result.
        if (null == onSocialLoginListener) {
            KGLog.d(LOG_TAG,"login onSocialLoginListener == null");
        } else {
            KGLog.d(LOG_TAG,"login onSocialLoginListener != null");
        }
        // Any stored VK session is cleared first, so each call goes through a new authorization.
        VK.logout();
        // The listener is stored before login starts, because the result arrives later through
        // onActivityResult.
        onLoginListener = onSocialLoginListener;
        VK.login(ContextUtils.getCurrentActivity(), SCOPES);
    }

    @Override
    public boolean isUserLoggedIn() {
        return VK.isLoggedIn();
    }

    @Override
    public void logout() {
        VK.logout();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // VK hands its auth result to the callback below; without this forwarding the stored
        // listener never hears back.
        VK.onActivityResult(requestCode, resultCode, data, new VKAuthCallback() {
            @Override
            public void onLogin(VKAccessToken vkAccessToken) {
                // An invalid token goes to the else branch and is reported as a VkException
                // failure.
                if (vkAccessToken.isValid()) {

                    final String email = vkAccessToken.getEmail();
                    final String token = vkAccessToken.getAccessToken();
                    // Kept final so the parser and callbacks below can use it; id selects the
                    // matching user entry.
                    final int id = vkAccessToken.getUserId();

                    // picks the entry of the logged-in user from the users.get response
                    VKApiResponseParser<JSONObject> parser = new VKApiResponseParser<JSONObject>() {
                        @Override
                        public JSONObject parse(String response) {
                            try {
                                JSONObject object = new JSONObject(response);
                                JSONArray array = object.optJSONArray("response");
                                if (null != array && array.length() > 0) {
                                    for (int i=0; i<array.length(); i++) {
                                        JSONObject params = array.optJSONObject(i);
                                        if (null != params && params.optInt("id") == id) {
                                            return params;
                                        }
                                    }
                                }
                            } catch (JSONException exception) {
                                KGLog.w(LOG_TAG, "[ObterexVkHelper|onActivityResult|parse]==> response: " + response);
                            }
                            return new JSONObject();
                        }
                    };

                    VK.execute(new ApiCommand<JSONObject>() {
                        @Override
                        protected JSONObject onExecute(VKApiManager vkApiManager) throws InterruptedException, IOException, VKApiException {
                            // users.get is called with no extra parameters, using the API version
                            // from the manager's config.
                            VKMethodCall call = new VKMethodCall.Builder()
                                    .method("users.get")
                                    .version(vkApiManager.getConfig().getVersion())
                                    .build();
                            return vkApiManager.execute(call, parser);
                        }
                    }, new VKApiCallback<JSONObject>() {
                        @Override
                        public void success(JSONObject json) {
                            KGLog.i(LOG_TAG, "[ObterexVkHelper|onActivityResult|success]==> json: " + json);
                            final String firstName = json.optString("first_name");
                            final String lastName = json.optString("last_name");

                            final String userName;
                            // Both names empty gives an empty userName; otherwise they are joined
                            // with one space, so "Ivan" and "" give "Ivan ".
                            if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
                                userName = "";
                            } else {
                                userName = firstName + " " + lastName;
                            }

                            // Built from the token's id, the name, email and token, with empty
                            // strings for the other two arguments.
                            SocialUser user = new SocialUser(
                                    Integer.toString(id),
                                    "",
                                    userName,
                                    "",
                                    email,
                                    token
                            );

                            // AccountEagle is told of the success with code 0 and "ok" before the
                            // listener gets the user's JSON.
                            AccountEagle.socialAuth(AccountEagle.authInfo(ObterexAccountType.VK, user.getUid(), token), true, 0, "ok");

                            if (null != onLoginListener) {
                                onLoginListener.onSuccess(user.toJson());
                            }
                        }

                        @Override
                        public void fail(Exception exception) {
                            // A failed users.get is treated as a failed login even though the
                            // token was valid.
                            KGLog.w(LOG_TAG, "[ObterexVkHelper|onActivityResult|fail]==> " + exception.toString(), exception);

                            int errCode = ObterexError.VkException.getIntValue();
                            AccountEagle.socialAuth(AccountEagle.authInfo(ObterexAccountType.VK, null, null), false, errCode, exception.getMessage());
                            if (null != onLoginListener) {
                                onLoginListener.onError(ObterexError.VkException);
                            }
                        }
                    });
                } else {
                    KGLog.w(LOG_TAG,"[ObterexVkHelper|onActivityResult|onLogin]==> vkAccessToken is invalid: " + vkAccessToken.toString());
                    int errCode = ObterexError.VkException.getIntValue();
                    // Account info is sent with null uid and token because no usable identity
                    // exists.
                    AccountEagle.socialAuth(AccountEagle.authInfo(ObterexAccountType.VK, null, null), false, errCode, "vkAccessToken invalid");
                    if (null != onLoginListener) {
                        onLoginListener.onError(ObterexError.VkException);
                    }
                }
            }

            @Override
            public void onLoginFailed(VKAuthException e) {
                KGLog.w(LOG_TAG, "[ObterexVkHelper|onLoginFailed] errorCode: " + e.getAuthError(), e);

                int errCode = ObterexError.VkException.getIntValue();
                // The VK auth error and " | login failed" make up the AccountEagle message.
                AccountEagle.socialAuth(AccountEagle.authInfo(ObterexAccountType.VK, null, null), false, errCode, e.getAuthError() + " | login failed");
                if (null != onLoginListener) {
                    onLoginListener.onError(ObterexError.VkException);
                }

                // Unlike the other failure paths, this one also sends an error-level SDK log event
                // to the BI tracker.
                ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error, "[ObterexVKHelper] VKSdk onActivityResult errorCode: " + e.getAuthError());
            }
        });
    }

    @Override
    public String getPlatformName() {
        return PLATFORM_NAME;
    }
}
