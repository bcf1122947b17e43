/*
 * Picks and launches the account SDK's login flow. handleLogin chooses password, WeChat or phone
 * login from a type code, and the phone path may also start a one-key carrier login after a delay.
 * A successful WeChat or phone-token login is reported to AccountManager and CallbackManager and
 * closes the user-center views, while a failed one shows a toast. One shared instance holds a flag
 * that limits the one-key attempt to a single try until setFirstPhoneLogin resets it.
 */
package com.obterex.sdk.account.login.manager;

import android.os.Handler;
import android.text.TextUtils;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunViewManager;
import com.milavia.sdk.base.utils.thread.ThreadUtil;
import com.obterex.sdk.account.FPAccountSDK;
import com.obterex.sdk.account.api.FPAccountAPI;
import com.obterex.sdk.account.bean.FPUser;
import com.obterex.sdk.account.impl.AccountManager;
import com.obterex.sdk.account.impl.CallbackManager;
import com.obterex.sdk.account.impl.ConfigManager;
import com.obterex.sdk.account.impl.ConstantInternal;
import com.obterex.sdk.account.login.base.Constant;
import com.obterex.sdk.account.login.viewmodel.PhoneModel;
import com.obterex.sdk.account.login.viewmodel.PwdModel;
import com.obterex.sdk.account.utils.FPToast;
import com.obterex.sdk.plugin.social.SocialFactory;

public class UIManager {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static UIManager instance = new UIManager();

    private boolean isCheck;

    /**
     * Starts true so the first phone login can try one-key login; mobileLogin clears it before
     * scheduling the attempt.
     */
    private boolean isFirstPhoneLogin = true;

    public static UIManager getInstance() {
        return instance;
    }

    /**
     * Only handleLogin sets this, when a WeChat appId is non-empty; it is static so callers can
     * read it without the instance.
     */
    public static boolean isShowWx = false;

    private void handlePhoneLogin() {
        PhoneModel phoneModel = new PhoneModel(FunSdk.getActivity());
        // The model is built on the calling thread, but its onCreate is posted to the UI thread.
        ThreadUtil.runOnUI(phoneModel::onCreate);
    }

    private void handlePwdLogin() {
        PwdModel pwdModel = new PwdModel(FunSdk.getActivity());
        ThreadUtil.runOnUI(pwdModel::onCreate);
    }

    public void handleLogin(int loginDefaultType) {
        try {
            // If socialConfig has no WeChat entry, or appId is not a String, the exception is
            // caught and logged and isShowWx keeps its previous value.
            if (!TextUtils.isEmpty((String) FPAccountSDK.getInstance().getFpInfo().socialConfig.get("WeChat").get("appId"))) {
                isShowWx = true;
            }
        } catch (Exception e) {
            FunLog.d("UIManager handleLogin err:" + e.getMessage());
        }

        // Any code other than the account or WeChat codes falls through to phone login.
        if (loginDefaultType == Constant.LoginType.KEY_LOGIN_TYPE_ACCOUNT.code) {
            handlePwdLogin();
        } else if (loginDefaultType == Constant.LoginType.KEY_LOGIN_TYPE_WECHAT.code) {
            handleWechatLogin();
        } else {
            handlePhoneLogin();
            mobileLogin();
        }
    }

    private void mobileLogin() {
        boolean useOneKeyLogin = true;
        // One-key login needs a loaded config with enableQuickLogin set; a null config disables
        // it.
        if (ConfigManager.getInstance().getConfig() == null || !ConfigManager.getInstance().getConfig().enableQuickLogin) {
            useOneKeyLogin = false;
        }
        // A phone social-login plugin must also be registered, and the attempt runs only while
        // isFirstPhoneLogin is true.
        if (SocialFactory.getSocialLogin(Constant.LoginType.KEY_LOGIN_TYPE_PHONE.code) != null && isFirstPhoneLogin && useOneKeyLogin
        ) {
            isFirstPhoneLogin = false;
            // The no-argument Handler posts to the calling thread's Looper and runs the auth 500
            // ms later.
            new Handler().postDelayed(() -> {
                SocialFactory.auth(Constant.LoginType.KEY_LOGIN_TYPE_PHONE.code, (success, message, jsonObject) -> {
                    if (success) {
                        // 0: phone token login, 114: switch to password login, 11: switch to WeChat login
                        int loginType = jsonObject.optInt("loginType", 0);
                        // A loginType outside these three cases is ignored with no feedback.
                        switch (loginType) {
                            case 0:
                                // If the auth JSON has no token or carrier, optString gives "" and
                                // optInt gives 0, and these are still sent.
                                FPAccountAPI.authloginWithPhoneToken(
                                        result -> {
                                            // A success code alone is not enough; a null data also
                                            // falls to the toast branch.
                                            if (result.code == ConstantInternal.Code.HTTP_CODE_SUCCESS && result.data != null) {
                                                AccountManager.getInstance().loginSuccess(null, (FPUser) result.data);
                                                CallbackManager.getInstance().setLoginAccountSuccess();
                                                CallbackManager.getInstance().callLoginAccount();
                                                FunViewManager.closeAllView("fp-user-center");
                                            } else {
                                                FPToast.show(result.msg, false);
                                            }
                                        },
                                        jsonObject.optString("token"),
                                        jsonObject.optInt("carrier")
                                );
                                break;
                            case ConstantInternal.LoginType.KEY_LOGIN_TYPE_ACCOUNT:
                                handlePwdLogin();
                                break;
                            case ConstantInternal.LoginType.KEY_LOGIN_TYPE_WX:
                                handleWechatLogin();
                                break;
                        }
                    } else {
                        // A failed one-key auth is only logged, leaving the user on the phone
                        // login view.
                        FunLog.w("", "一键登录失败:" + message);
                    }
                });
            }, 500);
        }
    }

    private void handleWechatLogin() {
        SocialFactory.auth(Constant.LoginType.KEY_LOGIN_TYPE_WECHAT.code, (success, message, jsonObject) -> {
            FunLog.w("", "success:" + success + " jsonObject:" + jsonObject);

            if (success) {
                // The whole WeChat auth JSON is forwarded to the server login.
                FPAccountAPI.socialLogin(ConstantInternal.LoginType.KEY_LOGIN_TYPE_WX, jsonObject, result -> {

                    if (result.code == ConstantInternal.Code.HTTP_CODE_SUCCESS && result.data != null) {
                        AccountManager.getInstance().loginSuccess(null, (FPUser) result.data);
                        CallbackManager.getInstance().setLoginAccountSuccess();
                        CallbackManager.getInstance().callLoginAccount();
                        FunViewManager.closeAllView("fp-user-center");
                    } else {
                        FPToast.show(result.msg, false);
                    }
                });
            } else {
                // An auth failure, for example a cancelled WeChat authorization, shows its message
                // as a toast.
                FPToast.show(message, false);
            }
        });
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean check) {
        isCheck = check;
    }

    public boolean isFirstPhoneLogin() {
        return isFirstPhoneLogin;
    }

    /**
     * Setting this back to true lets the next phone login try one-key login again.
     */
    public void setFirstPhoneLogin(boolean firstPhoneLogin) {
        isFirstPhoneLogin = firstPhoneLogin;
    }
}
