package com.obterex.sdk.plugin.social;

import org.json.JSONObject;

/**
 * 接口：实现社交登录(登录，注销)
 *
 */
public interface ISocialLogin {

    /**
     * 初始化
     *
     * @param data 社交登录配置数据
     */
    void init(JSONObject data);

    /**
     * 返回 type
     */
    int loginType();

    /**
     * 登录
     *
     * @param listener AuthResultListener 回调
     */
    void auth(AuthResultListener listener);

    /**
     * 注销
     */
    void logout();

}
