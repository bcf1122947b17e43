/*
 * Keeps a registry of social-login helpers keyed by login type and routes login and logout
 * requests to them. init loads each configured helper by reflection, keeps only those whose type
 * is in the supported list, and passes each one its config. auth and logout look the helper up in
 * this map and run the call on the UI thread. support and getSocialLogin answer from the same map,
 * so they only see helpers after init has registered them.
 */
package com.obterex.sdk.plugin.social;

import android.text.TextUtils;

import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunReflect;
import com.milavia.sdk.base.utils.FunResUtil;
import com.milavia.sdk.base.utils.thread.ThreadUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  工厂类：用于创建社交登录实例以及包含社交登录的一些业务逻辑
 */
public class SocialFactory {
    /**
     * %1$s takes the key of the data map, so key "Vk" loads
     * com.obterex.sdk.account.social.impl.VkHelper through its static getInstance().
     */
    private static final String SOCIAL_CLASS_NAME = "com.obterex.sdk.account.social.impl.%1$sHelper";
    /**
     * Filled only by init and read by the lookup methods; access goes through synchronized static
     * methods.
     */
    private static final Map<Integer, ISocialLogin> SOCIAL_TYPES = new HashMap<>();

    /**
     * 初始化接口类
     *
     * @param data 各社交登录的配置，key 为实现类名前缀
     * @param type 支持的登录 type 列表
     */
    public synchronized static void init(Map<String, JSONObject> data, List<Integer> type) {
        // A null map or type list leaves the registry unchanged.
        if (null == data || null == type) {
            return;
        }

        // One array of the supported types is built once and the same instance is put into every
        // helper's config.
        JSONArray jsonArray = new JSONArray();
        for (Integer t : type) {
            jsonArray.put(t.intValue());
        }

        for (Map.Entry<String, JSONObject> entry : data.entrySet()) {
            String key = entry.getKey();
            // A null or empty key cannot form a class name, so that entry is skipped.
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            ISocialLogin helper = (ISocialLogin) FunReflect
                    .callStatic(String.format(SOCIAL_CLASS_NAME, key), "getInstance");
            // Unknown classes and helpers whose type is not in the supported list are skipped; for
            // example, a helper returning type 3 with type = [1, 2] is never registered.
            if (null == helper || !type.contains(helper.loginType())) {
                continue;
            }
            try {
                // A null config value throws here and the catch skips that helper. A second helper
                // with the same loginType replaces the first.
                helper.init(entry.getValue().put("supportTypeList", jsonArray));
                SOCIAL_TYPES.put(helper.loginType(), helper);

            } catch (Exception e) {
                FunLog.i("SocialFactory add " + key + " login err");
            }

        }
    }

    /**
     * 根据 type 登录
     *
     * @param type     login type
     * @param listener AuthResultListener 回调
     */
    public static void auth(int type, AuthResultListener listener) {
        ISocialLogin helper = SocialFactory.getSocialLogin(type);
        if (null != helper) {
            // The helper's auth runs on the UI thread, and any exception it throws is turned into
            // a failed result for the listener.
            ThreadUtil.runOnUI(() -> {
                try {
                    helper.auth(listener);
                } catch (Exception e) {
                    if (null != listener) {
                        listener.onResult(false, "发生异常", new JSONObject());
                    }
                }
            });
        } else if (null != listener) {
            // With no registered helper, the listener is told right away on the calling thread.
            listener.onResult(false, "不支持此登录方式！", new JSONObject());
        }
    }

    /**
     * 某种 type 的注销
     *
     * @param type login type
     */
    public static void logout(int type) {
        ISocialLogin helper = SocialFactory.getSocialLogin(type);
        if (null != helper) {
            // Logout failures are only logged; the caller gets no result.
            ThreadUtil.runOnUI(() -> {
                try {
                    helper.logout();
                } catch (Exception e) {
                    FunLog.i("SocialFactory logout " + helper.loginType() + " login err");
                }
            });
        }

    }

    /**
     * 找到 type 的登录实例
     *
     * @param type login type
     * @return ISocialLogin
     */
    public synchronized static ISocialLogin getSocialLogin(int type) {
        return SOCIAL_TYPES.get(type);
    }

    /**
     * 判断该 type 是否支持
     *
     * @param type login type
     * @return boolean
     */
    public synchronized static boolean support(int type) {
        return SOCIAL_TYPES.containsKey(type);
    }

    /**
     * 获取错误信息
     *
     * @param typeInt int
     * @return String
     */
    public static String getFailedMsg(int typeInt) {
        String errTemp = FunResUtil.getString("fp__account_ui_social_login_fail");
        // The localized resource string is a format template that takes the login type as its one
        // argument.
        return String.format(errTemp, typeInt);
    }

}
