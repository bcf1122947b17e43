/*
 * Runs the account flows (login, account switch, role binding, user centre and account
 * verification) once the remote configuration is ready. init and checkInit both fetch the config
 * through FPAccountAPI, fall back to the cached config when the request fails, and set isInit.
 * Every public flow first goes through checkInit; if no config can be obtained, the flow reports
 * ERROR_CODE_NO_INIT through CallbackManager instead of opening a page. Results are stored and
 * delivered through CallbackManager's set and call methods. Per-flow isFinish flags, together with
 * FPClickUtils.isFastClick, drop repeated calls while a flow is still running.
 */
package com.obterex.sdk.account.impl;

import android.app.Activity;
import android.text.TextUtils;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunLanguageUtils;
import com.milavia.sdk.base.utils.FunViewManager;
import com.obterex.sdk.account.FPAccountSDK;
import com.obterex.sdk.account.FPInfo;
import com.obterex.sdk.account.FPRole;
import com.obterex.sdk.account.api.FPAccountAPI;
import com.obterex.sdk.account.bean.FPConfig;
import com.obterex.sdk.account.bean.FPLoginInfo;
import com.obterex.sdk.account.bean.FPResult;
import com.obterex.sdk.account.bean.FPUser;
import com.obterex.sdk.account.bean.LoginHistory;
import com.obterex.sdk.account.callback.FPAccountVerifyCallback;
import com.obterex.sdk.account.impl.ConstantInternal.ActionCode;
import com.obterex.sdk.account.impl.ConstantInternal.Code;
import com.obterex.sdk.account.impl.ConstantInternal.LoginType;
import com.obterex.sdk.account.impl.ConstantInternal.ViewGroup;
import com.obterex.sdk.account.login.base.Constant;
import com.obterex.sdk.account.login.manager.UIManager;
import com.obterex.sdk.account.presenter.FPLoadingView;
import com.obterex.sdk.account.presenter.FPLoginView;
import com.obterex.sdk.account.presenter.FPSessionLoginView;
import com.obterex.sdk.account.presenter.FPUserCenterView;
import com.obterex.sdk.account.utils.FPClickUtils;
import com.obterex.sdk.account.utils.FPToast;
import com.obterex.sdk.plugin.social.SocialFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AccountInternal {
    /**
     * Receives true once a config has been applied or when no request is needed, and false only
     * when both the remote fetch and the cache fail.
     */
    public interface OnCheckInitListener {
        void onResult(boolean isSuccess);
    }


    /**
     * Once set to true it is never cleared, so later checks skip the config request entirely.
     */
    private boolean isInit = false;
    /**
     * Guard flags, one per flow. Each is true while its flow is idle, is cleared when the flow
     * starts and is set back at the point the flow settles, so a call made in between returns at
     * once.
     */
    private boolean isFinishLoginAccount = true;
    private boolean isFinishSwitchAccount = true;
    private boolean isFinishBindRole = true;
    private boolean isFinishOpenUserCenter = true;


    public void init(FPInfo info) {
        FunLog.e("[AccountInternal|init]");
        Activity activity = FunSdk.getActivity();
        // When a request is needed, isInit and SocialFactory wait for the asynchronous answer. The
        // language setup further down runs right away without waiting.
        if (ConfigManager.getInstance().isNeedHttpRequest()) {
            FPAccountAPI.getConfig((FPResult<FPConfig> result) -> {
                if (result.code == Code.HTTP_CODE_SUCCESS && result.data != null) {
                    ConfigManager.getInstance().setConfig(result.data);
                    isInit = true;
                } else {
                    FPConfig cacheConfig = ConfigManager.getInstance().getFpConfigCache();
                    // With neither a remote nor a cached config, isInit stays false, so the next
                    // checkInit sends the request again.
                    if (cacheConfig == null) {
                        FunLog.e("[AccountInternal|init] getConfig fail: plz check server");
                    } else {
                        ConfigManager.getInstance().setConfig(cacheConfig);
                        isInit = true;
                    }
                }
                // This runs whether or not a config was obtained, so the social login types are
                // set up even after a failed init.
                SocialFactory.init(info.socialConfig, getLoginType());
            });
        } else {
            isInit = true;
            SocialFactory.init(info.socialConfig, getLoginType());
        }
        if (activity != null) {
            // The language is applied only when there is an activity and lang is non-empty.
            // getFpInfo() is read three times here and must not be null.
            if (FPAccountSDK.getInstance().getFpInfo().lang != null && !FPAccountSDK.getInstance().getFpInfo().lang.isEmpty()) {
                FunLanguageUtils.init(activity, FPAccountSDK.getInstance().getFpInfo().lang);
            }
        }
    }

    /**
     * Builds the login type codes handed to SocialFactory. Phone is always first; account login is
     * added when isShowAccountLogin is set, and WeChat when socialConfig has a "WeChat" entry with
     * a non-empty appId. For example, account login enabled and no WeChat entry gives [phone,
     * account].
     */
    private List<Integer> getLoginType() {
        List<Integer> typeList = new ArrayList<>();
        typeList.add(Constant.LoginType.KEY_LOGIN_TYPE_PHONE.code);

        //是否展示账号登录
        FPInfo info = FPAccountSDK.getInstance().getFpInfo();
        if (info != null && info.isShowAccountLogin) {
            typeList.add(Constant.LoginType.KEY_LOGIN_TYPE_ACCOUNT.code);
        }

        //是否有带 wx 信息
        try {
            // Any exception in this block, such as a null FPInfo or socialConfig, just leaves
            // WeChat out of the list.
            JSONObject config = FPAccountSDK.getInstance().getFpInfo().socialConfig.get("WeChat");
            if (config != null && !TextUtils.isEmpty(config.optString("appId"))) {
                typeList.add(Constant.LoginType.KEY_LOGIN_TYPE_WECHAT.code);
            }
        } catch (Exception e) {}

        return typeList;
    }


    /**
     * 检查初始化状态
     * 1、如果已经初始化成功了，则直接回调
     * 2、如果没有初始化，
     * 2.1 不需要远程获取配置，则回调成功
     * 2.2 需要远程获取配置，请求接口
     * 2.2.1 远程请求成功，则保存配置，并回调成功
     * 2.2.2 远程请求失败，尝试使用本地缓存配置
     * 2.2.2.1 读取本地缓存成功，则使用缓存配置，并回调成功
     * 2.2.2.2 读取本地缓存失败，则回调失败，并提示检查服务器
     *
     * @param listener 初始化结果回调，可为空
     */
    private void checkInit(OnCheckInitListener listener) {
        // The listener may run synchronously (already initialised, or no request needed) or later
        // from the request callback, so callers must not assume the code after checkInit runs
        // before it.
        if (isInit) {
            if (listener != null) {
                listener.onResult(true);
            }
        } else {
            if (ConfigManager.getInstance().isNeedHttpRequest()) {
                FPAccountAPI.getConfig((FPResult<FPConfig> result) -> {
                    if (result.code == Code.HTTP_CODE_SUCCESS && result.data != null) {
                        ConfigManager.getInstance().setConfig(result.data);
                        isInit = true;
                        if (listener != null) {
                            listener.onResult(true);
                        }
                    } else {
                        FPConfig cacheConfig = ConfigManager.getInstance().getFpConfigCache();
                        if (cacheConfig == null) {
                            if (listener != null) {
                                listener.onResult(false);
                            }
                            // isFinish flags are left to the listener; isInit stays false so a
                            // later flow retries the request.
                            FunLog.e("[AccountInternal|checkInit] getConfig fail: plz check server");
                        } else {
                            FunLog.e("[AccountInternal|checkInit] getConfig fail: start use cache");
                            ConfigManager.getInstance().setConfig(cacheConfig);
                            isInit = true;
                            if (listener != null) {
                                listener.onResult(true);
                            }
                        }
                    }
                });
            } else {
                isInit = true;
                if (listener != null) {
                    listener.onResult(true);
                }
            }
        }
    }

    /**
     * Tries the saved session first and opens the login page only when there is none.
     */
    public void login(FPAccountVerifyCallback listener) {
        FunLog.e("[AccountInternal|verify]");
        CallbackManager.getInstance().attachLoginCallback(listener);
        // The callback was already attached above, so a call dropped here still leaves its
        // listener attached.
        if (FPClickUtils.isFastClick() || !isFinishLoginAccount) {
            FunLog.e("[AccountInternal|switchAccount] fast click");
            return;
        }
        isFinishLoginAccount = false;
        checkInit((boolean isSuccess) -> {
            if (isSuccess) {
                LoginHistory loginHistory = AccountManager.getInstance().getCurrentLogin();
                // No saved session, so the login page opens.
                if (loginHistory == null) {
                    FPLoginView.showLoginView(ActionCode.PAGE_TYPE_LOGIN, null, ConfigManager.getInstance().getDefaultLoginType(), true);
                } else {
                    // On success the result goes straight to the login callback. On failure the
                    // flow falls through to switchAccount with isFromAccount false, which attaches
                    // the same listener as the switch callback and opens the switch page.
                    FPAccountAPI.sessionLogin(loginHistory.type, loginHistory.session, (FPResult<FPUser> result) -> {
                        if (result.code == Code.HTTP_CODE_SUCCESS) {
                            AccountManager.getInstance().loginSuccess(null, result.data);
                            CallbackManager.getInstance().setLoginAccountSuccess();
                            CallbackManager.getInstance().callLoginAccount();
                        } else {
                            switchAccount(false, listener);
                        }
                    });
                }
                // The flag is reset once the page is shown or the session request is sent, not
                // when that request answers.
                isFinishLoginAccount = true;
            } else {
                isFinishLoginAccount = true;
                CallbackManager.getInstance().setLoginAccountFail(Code.ERROR_CODE_NO_INIT);
                CallbackManager.getInstance().callLoginAccount();
            }
        });
    }



    /**
     * Uses the same guard and init check as login, but passes the default login type to
     * UIManager.handleLogin instead of trying a saved session.
     */
    public void loginEx(FPAccountVerifyCallback listener) {
        FunLog.e("[AccountInternal|verify]");
        CallbackManager.getInstance().attachLoginCallback(listener);
        if (FPClickUtils.isFastClick() || !isFinishLoginAccount) {
            FunLog.e("[AccountInternal|switchAccount] fast click");
            return;
        }
      
        isFinishLoginAccount = false;
        checkInit((boolean isSuccess) -> {
            if (isSuccess) {
                UIManager.getInstance().handleLogin(ConfigManager.getInstance().getDefaultLoginType());
                isFinishLoginAccount = true;
            } else {
                isFinishLoginAccount = true;
                CallbackManager.getInstance().setLoginAccountFail(Code.ERROR_CODE_NO_INIT);
                CallbackManager.getInstance().callLoginAccount();
            }
        });

    }

    public void switchAccount(boolean isFromAccount, FPAccountVerifyCallback listener) {
        // Guarded only by its own flag, without the fast-click check, so a call from login's
        // failed session request is not dropped as a fast click.
        if (!isFinishSwitchAccount) {
            FunLog.e("[AccountInternal|switchAccount] fast click");
            return;
        }
        isFinishSwitchAccount = false;
        FunLog.e("[AccountInternal|switchAccount]");
        CallbackManager.getInstance().attachSwitchCallback(listener);
        checkInit((isSuccess) -> {
            if (isSuccess) {
                LoginHistory loginHistory = AccountManager.getInstance().getCurrentLogin();
                // The saved session is retried only when isFromAccount is true; otherwise the
                // switch page opens directly.
                if (loginHistory != null && isFromAccount) {
                    FPLoadingView.showView();
                    FPAccountAPI.sessionLogin(loginHistory.type, loginHistory.session, (FPResult<FPUser> result) -> {
                        // The loading view is dismissed before the result is checked, so it closes
                        // on both success and failure.
                        FPLoadingView.dismissView();
                        if (result.code == Code.HTTP_CODE_SUCCESS) {
                            AccountManager.getInstance().loginSuccess(null, result.data);
                            CallbackManager.getInstance().setSwitchAccountSuccess();
                            CallbackManager.getInstance().callSwitchAccount();
                        } else {
                            // With any saved history the page opens on quick login; with none, it
                            // opens on the config's default type. The else branch below follows
                            // the same rule.
                            if (AccountManager.getInstance().getLoginHistory().size() > 0) {
                                FPLoginView.showLoginView(ActionCode.PAGE_TYPE_SWITCH, null, LoginType.KEY_LOGIN_QUICK_LOGIN, true);
                            } else {
                                FPLoginView.showLoginView(ActionCode.PAGE_TYPE_SWITCH, null, ConfigManager.getInstance().getDefaultLoginType(), true);
                            }
                        }
                        // In this branch the flag is reset only when the session request answers,
                        // so further switch calls are ignored while the request is in flight.
                        isFinishSwitchAccount = true;
                    });
                } else {
                    if (AccountManager.getInstance().getLoginHistory().size() > 0) {
                        FPLoginView.showLoginView(ActionCode.PAGE_TYPE_SWITCH, null, LoginType.KEY_LOGIN_QUICK_LOGIN, true);
                    } else {
                        FPLoginView.showLoginView(ActionCode.PAGE_TYPE_SWITCH, null, ConfigManager.getInstance().getDefaultLoginType(), true);
                    }
                    isFinishSwitchAccount = true;
                }
            } else {
                isFinishSwitchAccount = true;
                CallbackManager.getInstance().setSwitchAccountFail(Code.ERROR_CODE_NO_INIT);
                CallbackManager.getInstance().callSwitchAccount();
            }
        });
    }

    public void bindRole(FPRole role, FPAccountVerifyCallback listener) {
        if (FPClickUtils.isFastClick() || !isFinishBindRole) {
            FunLog.e("[AccountInternal|bindRole] fast click");
            return;
        }
        isFinishBindRole = false;
        FunLog.d("[AccountInternal|bindRole]");
        CallbackManager.getInstance().attachBindCallback(listener);
        checkInit((isSuccess) -> {
            if (isSuccess) {
                // The current login is cleared before the bind page opens, whatever the page's
                // outcome turns out to be.
                AccountManager.getInstance().clearCurrentLogin();
                if (AccountManager.getInstance().getLoginHistory().size() > 0) {
                    FPLoginView.showLoginView(ActionCode.PAGE_TYPE_BIND_ROLE, role, LoginType.KEY_LOGIN_QUICK_LOGIN, true);
                } else {
                    FPLoginView.showLoginView(ActionCode.PAGE_TYPE_BIND_ROLE, role, ConfigManager.getInstance().getDefaultLoginType(), true);
                }
                isFinishBindRole = true;
                // The result is discarded; the call is made only for whatever state isFastClick
                // updates.
                FPClickUtils.isFastClick();
            } else {
                isFinishBindRole = true;
                CallbackManager.getInstance().setBindRoleFail(Code.ERROR_CODE_NO_INIT);
                CallbackManager.getInstance().callBindRole();
            }
        });
    }

    /**
     * Opens user-centre page pageId for fpUid, logging into that account first. A saved session
     * for fpUid is tried; if it is missing or rejected, the login info for fpUid is fetched and a
     * session login view in mode 1 is shown instead. No callback is attached, so a failed info
     * request surfaces only as a toast.
     */
    public void openUserCenter(long fpUid, long pageId) {
        FunLog.d("[AccountInternal|openUserCenter]");
        if (FPClickUtils.isFastClick() || !isFinishOpenUserCenter) {
            FunLog.e("[AccountInternal|openUserCenter] fast click");
            return;
        }
        isFinishOpenUserCenter = false;
        checkInit((isSuccess) -> {
            if (isSuccess) {
                List<LoginHistory> loginHistoryList = AccountManager.getInstance().getLoginHistory();
                LoginHistory targetLogin = null;
                // There is no break, so if the history has duplicate fpUid entries, the last one
                // wins.
                for (LoginHistory loginHistory : loginHistoryList) {
                    if (loginHistory.fpUid == fpUid) {
                        targetLogin = loginHistory;
                    }
                }
                if (targetLogin != null) {
                    FPAccountAPI.sessionLogin(targetLogin.type, targetLogin.session, (FPResult<FPUser> result) -> {
                        if (result.code == Code.HTTP_CODE_SUCCESS) {
                            // The guard is reset before loginSuccess and the page open, and only
                            // when the session request answers.
                            isFinishOpenUserCenter = true;
                            AccountManager.getInstance().loginSuccess(null, result.data);
                            FPUserCenterView.showView(pageId);
                        } else {
                            //登录失败去对应 fpUid 登录
                            FPAccountAPI.getLoginInfo(fpUid, (FPResult<FPLoginInfo> infoResult) -> {
                                // A rejected saved session is handled the same way as having no
                                // saved session: the login info is fetched by fpUid.
                                isFinishOpenUserCenter = true;
                                if (infoResult.code == Code.HTTP_CODE_SUCCESS) {
                                    FPSessionLoginView.showLoginView(1, fpUid, pageId, infoResult.data);
                                } else {
                                    FPToast.show(infoResult.msg, false);
                                }
                            });
                        }

                    });
                } else {
                    //本地没有，则获取登录信息
                    FPAccountAPI.getLoginInfo(fpUid, (FPResult<FPLoginInfo> result) -> {
                        // The guard is reset before the result is checked, so both the success
                        // path and the toast path free the flow.
                        isFinishOpenUserCenter = true;
                        if (result.code == Code.HTTP_CODE_SUCCESS) {
                            FPSessionLoginView.showLoginView(1, fpUid, pageId, result.data);
                        } else {
                            FPToast.show(result.msg, false);
                        }
                    });
                }
            } else {
                isFinishOpenUserCenter = true;
                CallbackManager.getInstance().setBindRoleFail(Code.ERROR_CODE_NO_INIT);
            }
        });
    }

    /**
     * Has no guard flag and tries no saved session. It always fetches the login info for fpUid and
     * shows the session login view in mode 2 with page id -1.
     */
    public void verifyAccount(long fpUid, FPAccountVerifyCallback listener) {
        CallbackManager.getInstance().attachVerifyCallback(listener);
        checkInit((isSuccess) -> {
            if (isSuccess) {
                FPAccountAPI.getLoginInfo(fpUid, (FPResult<FPLoginInfo> result) -> {
                    if (result.code == Code.HTTP_CODE_SUCCESS) {
                        FPSessionLoginView.showLoginView(2, fpUid, -1L, result.data);
                    } else {
                        FPToast.show(result.msg, false);
                        // The server's own result code, not a local constant, is what the verify
                        // callback receives.
                        CallbackManager.getInstance().setVerifyAccountFail(result.code);
                        CallbackManager.getInstance().callVerifyAccount();
                    }
                });
            } else {
                CallbackManager.getInstance().setVerifyAccountFail(Code.ERROR_CODE_NO_INIT);
                CallbackManager.getInstance().callVerifyAccount();
            }
        });
    }

    /**
     * Closes every view registered under ViewGroup.GROUP_ID; it does not reset any of the isFinish
     * flags.
     */
    public void closeFPPage() {
        FunViewManager.closeAllView(ViewGroup.GROUP_ID);
    }

}
