/*
 * Runs a WeChat OAuth login. initialize reads the app id and key from a JSON config and registers
 * the app with the WeChat SDK. login sends an auth request to the installed WeChat client, and
 * onResp receives the client's reply and passes its code on. The code is exchanged over HTTP for
 * an access token and openid, and these are used to fetch the user profile, which becomes a
 * SocialUser reported to loginCallback and to AccountEagle. State lives on one lazily created
 * instance, so the WeChat entry point reaches it through getInstance.
 */
package com.obterex.sdk.social.wechat;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.account.eagle.AccountEagle;
import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.internal.ObterexStringRequest;
import com.obterex.sdk.social.BaseSocialHelper;
import com.obterex.sdk.social.SocialUser;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.NetworkUtils;
import com.lorlabex.tools.KGLog;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public final class ObterexWechatHelper extends BaseSocialHelper {

    private static final String LOG_TAG = "sdk-log-wechat";

    private static ObterexWechatHelper instance;
    /**
     * Creates the instance on the first call and reuses it afterwards, so the version banner is
     * printed only once, at creation.
     */
    public static ObterexWechatHelper getInstance() {
        if (null == instance) {
            instance = new ObterexWechatHelper();
            Version.print();
        }
        return instance;
    }

    /**
     * These are static, so every instance shares them; setInitialized(false) clears them.
     */
    private static String APP_ID;
    private static String APP_SECRET;
    public IWXAPI api = null;
    /**
     * These fill in during a login: the auth code comes from onResp, then the token and openid
     * come from the token exchange in getWechatUserInfo.
     */
    private String authCode = null;
    private String authToken = null;
    private String authOpenId = null;
    private SocialUser user;

    /**
     * login sets this, and the asynchronous responses below read it only when they arrive. A
     * second login before the first finishes therefore sends the first flow's result to the newer
     * callback.
     */
    public ObterexCallback loginCallback = null;

    @Override
    public void initialize(JSONObject config) throws Exception {
        // Calls made after a successful setup are ignored until setInitialized(false) clears the
        // flag.
        if(isHelperInitialized()){
            return;
        }
        KGLog.i(LOG_TAG, "ObterexWechatHelper.initialize config keys = "+config.names());
        // getString throws if either key is missing, and that exception leaves initialize. Keys
        // that are present but empty are caught below and leave the helper uninitialized, with api
        // still null.
        APP_ID = config.getString("app_id");
        APP_SECRET = config.getString("app_key");

        if (TextUtils.isEmpty(APP_ID) || TextUtils.isEmpty(APP_SECRET)) {
            Log.w(LOG_TAG,"ObterexWechatHelper.initialize: wechar appid or appkey not set");
            return;
        }
        KGLog.d(LOG_TAG,"ObterexWechatHelper.initialize # appid"+ APP_ID + ";appKey***");
        // login dereferences api, so it depends on initialize having reached this point.
        this.api = WXAPIFactory.createWXAPI(ContextUtils.getCurrentActivity(), APP_ID);
        this.api.registerApp(APP_ID);
        this.helperConfig = config;

        this.helperInitialized = true;
    }


    @Override
    public void setInitialized(boolean isInitialized) {
        try{
            super.setInitialized(isInitialized);
            // Resetting to false drops the credentials and all login state and unregisters the app
            // from WeChat, but keeps the api object. Any error here is logged and swallowed.
            if(!isInitialized){
                APP_ID = null;
                APP_SECRET = null;
                authCode = null;
                authToken = null;
                authOpenId = null;
                user = null;
                if(api != null){
                    api.unregisterApp();
                }
            }
        }catch (Throwable throwable){
            Log.w(LOG_TAG,"ObterexWechatHelper.setInitialized error",throwable);
        }
    }

    @Override
    public void login(ObterexCallback callback) {
        KGLog.i(LOG_TAG, "ObterexWechatHelper.login.");
        this.loginCallback = callback;

        // The fixed state value is what onResp checks, so it accepts only replies to this request.
        if (api.isWXAppInstalled()) {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "fp_wechat_sdk";
            api.sendReq(req);
        } else {
            // Without the WeChat client, the user sees a toast, the failure is recorded with
            // AccountEagle, and the callback gets WechatLoginFailed at once.
            Toast.makeText(ContextUtils.getCurrentActivity(), "请安装微信客户端", Toast.LENGTH_LONG).show();
            int code = ObterexError.WechatLoginFailed.getIntValue();
            AccountEagle.socialAuth(AccountEagle.authInfo(ObterexAccountType.WeChat, null, null), false, code, "not installed wechat");
            ObterexWechatHelper.getInstance().loginCallback.onError(ObterexError.WechatLoginFailed);
        }
    }

    @Override
    public String getPlatformName() {
        return "wx";
    }

    /**
     * onResp calls this with the code of a successful auth. A null code ends the flow with no
     * callback.
     */
    public void onReceivedWechatAuthCode(String code) {
        KGLog.i(LOG_TAG, "ObterexWechatHelper.onReceivedWechatAuthCode: setWechatAuthCode code = " + code);
        this.authCode = code;

        if (this.authCode != null) {
            requestWechatTokenWithCode(this.authCode);
        }
    }

    @Override
    public void logout() {

    }

    @Override
    public boolean isUserLoggedIn() {
        return true;
    }

    /**
     * Exchanges the auth code for a token with a GET to the WeChat OAuth endpoint. The raw
     * response body goes to getWechatUserInfo unparsed, and a network error reports
     * WechatGetUserDataFailed.
     */
    public void requestWechatTokenWithCode(String code) {
        String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid="
                + APP_ID
                + "&secret="
                + APP_SECRET
                + "&code="
                + code
                + "&grant_type=authorization_code";
        KGLog.i(LOG_TAG, "ObterexWechatHelper.requestWechatTokenWithCode appid = " + APP_ID);

        ObterexStringRequest stringRequest = new ObterexStringRequest(Request.Method.GET, url, null,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String tokenResponse) {

                        KGLog.i(LOG_TAG, "ObterexWechatHelper.requestWechatTokenWithCode response received");
                        getWechatUserInfo(tokenResponse);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                int code = ObterexError.WechatGetUserDataFailed.getIntValue();
                AccountEagle.socialAuth(AccountEagle.authInfo(ObterexAccountType.WeChat, null, null), false, code, error.toString());
                if (loginCallback != null) {
                    loginCallback.onError(ObterexError.WechatGetUserDataFailed);
                }
                ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error, "[ObterexWechatHelper] requestWechatTokenWithCode onErrorResponse error = "
                        + error.toString());
            }
        });
        // The timeout is 20 seconds. The request runs only after NetworkUtils queues it, and this
        // method returns before any response arrives.
        stringRequest.setTimeoutMillis(20000);
        NetworkUtils.add(stringRequest);
    }

    /**
     * Reads access_token and openid from the token reply into fields, then requests the profile. A
     * reply without either key, such as an error body, makes getString throw, and the outer catch
     * reports WechatGetUserDataFailed.
     */
    public void getWechatUserInfo(String tokenResponse) {
        try {
            JSONObject resObject = new JSONObject(tokenResponse);
            this.authToken = resObject.getString("access_token");
            this.authOpenId = resObject.getString("openid");
            String url = "https://api.weixin.qq.com/sns/userinfo?openid="
                    + this.authOpenId
                    + "&access_token="
                    + this.authToken;
            KGLog.i(LOG_TAG, "ObterexWechatHelper.getWechatUserInfo openid = " + this.authOpenId);

            ObterexStringRequest stringRequest = new ObterexStringRequest(Request.Method.GET, url, null,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            try {
                                // the response arrives decoded as ISO-8859-1; re-decode it as UTF-8
                                String newResponse = new String(response.getBytes("ISO-8859-1"), "UTF-8");

                                KGLog.i(LOG_TAG, "ObterexWechatHelper.getWechatUserInfo response = " + newResponse);

                                JSONObject res = new JSONObject(newResponse);
                                // openid, nickname, sex and headimgurl must all be present, or
                                // getString throws into the catch below and the callback gets
                                // WechatGetUserDataFailed.
                                String userId = res.getString("openid");
                                String userName = res.getString("nickname");
                                KGLog.i(LOG_TAG, "ObterexWechatHelper.getWechatUserInfo userName = " + userName);
                                String userSex = res.getString("sex");
                                // The token comes from the earlier exchange, not from this reply.
                                String accToken = authToken;
                                String accAvatar = res.getString("headimgurl");
                                user = new SocialUser(userId, accAvatar, userName, userSex, "", accToken);
                                KGLog.i(LOG_TAG, "ObterexWechatHelper.getWechatUserInfo # Wechat get user info"
                                        + " userId = " + userId);
                                // Success is recorded with AccountEagle before the callback
                                // receives the user's JSON.
                                AccountEagle.socialAuth(AccountEagle.authInfo(ObterexAccountType.WeChat, userId, accToken), true, 0, "ok");
                                if (loginCallback != null) {
                                    loginCallback.onSuccess(user.toJson());
                                }
                            } catch (Exception e) {
                                KGLog.w(LOG_TAG, "ObterexWechatHelper.getWechatUserInfo.onResponse.catch", e);
                                int code = ObterexError.WechatGetUserDataFailed.getIntValue();
                                AccountEagle.socialAuth(AccountEagle.authInfo(ObterexAccountType.WeChat, null, null), false, code, e.getMessage());
                                if(loginCallback != null){
                                    loginCallback.onError(ObterexError.WechatGetUserDataFailed);
                                }
                                ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error, "[ObterexWechatHelper] getWechatUserInfo onResponse2 exception");
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    int code = ObterexError.WechatGetUserDataFailed.getIntValue();
                    AccountEagle.socialAuth(AccountEagle.authInfo(ObterexAccountType.WeChat, null, null), false, code, error.getMessage());
                    if(loginCallback != null){
                        loginCallback.onError(ObterexError.WechatGetUserDataFailed);
                    }
                    ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error, "[ObterexWechatHelper] getWechatUserInfo onErrorResponse = "
                            + error.toString());
                }
            });
            stringRequest.setTimeoutMillis(20000);
            NetworkUtils.add(stringRequest);

        } catch (Exception e) {
            Log.w(LOG_TAG,"ObterexWechatHelper.getWechatUserInfo.catch error",e);
            int code = ObterexError.WechatGetUserDataFailed.getIntValue();
            AccountEagle.socialAuth(AccountEagle.authInfo(ObterexAccountType.WeChat, null, null), false, code, e.getMessage());
            if(loginCallback != null){
                loginCallback.onError(ObterexError.WechatGetUserDataFailed);
            }
            ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error, "[ObterexWechatHelper] getWechatUserInfo onResponse1 exception");
        }
    }

    /**
     * Hands an intent to the WeChat SDK, which dispatches it to eventHandler. Nothing happens if
     * initialize never created api.
     */
    public void handleIntent(Intent intent, IWXAPIEventHandler eventHandler) {
        if (api != null) {
            api.handleIntent(intent, eventHandler);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        KGLog.i(LOG_TAG, "ObterexWechatHelper.onActivityResult: " + requestCode + " & " + resultCode);
    }

    /**
     * Only SendAuth replies that carry the state value set in login are handled; any other reply
     * returns with no callback.
     */
    public void onResp(BaseResp baseResp) {
        if(! (baseResp instanceof SendAuth.Resp)){
            return;
        }

        SendAuth.Resp resp = (SendAuth.Resp)baseResp;

        if(!"fp_wechat_sdk".equals(resp.state)){
            return;
        }

        // A denied or cancelled auth maps to WechatUserCancel, ERR_OK continues the flow with the
        // code, and every other error code maps to WechatLoginFailed.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED: // 	发送	被自己拒绝
            case BaseResp.ErrCode.ERR_USER_CANCEL://用户取消
                ObterexWechatHelper.getInstance().loginCallback.onError(ObterexError.WechatUserCancel);
                break;
            case BaseResp.ErrCode.ERR_OK: //成功
                String code = resp.code;
                Log.i(LOG_TAG, "ObterexWechatHelper.onResp # WXEntryActivity onResp code = "
                        + code + " state = " + resp.state + " url = " + resp.url + " lang = "
                        + resp.lang + " country = " + resp.country);
                ObterexWechatHelper.getInstance().onReceivedWechatAuthCode(code);
                break;
            default:
                ObterexWechatHelper.getInstance().loginCallback.onError(ObterexError.WechatLoginFailed);
                break;
        }
    }

}
