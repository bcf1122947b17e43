/*
 * Gets a device token from the SmAntiFraud SDK, exchanges it over HTTP for a device id, caches
 * both in shared preferences and passes them to every registered listener. initDeviceFinger must
 * run first: it stores the host and app id that decDeviceToken needs, replays cached values, and
 * registers the server-id callback before calling create. registerCallback gives a listener that
 * joins later the values that are already known. Both values flow through callbackDeviceToken and
 * callbackDeviceId, which update the fields before notifying.
 */
package com.obterex.device.fingerprint;

import android.text.TextUtils;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.exceptions.FunHttpException;
import com.milavia.sdk.base.http.FunRequest;
import com.milavia.sdk.base.http.FunRequestBody;
import com.milavia.sdk.base.http.FunResponse;
import com.milavia.sdk.base.http.helper.FunHttpHelper;
import com.milavia.sdk.base.http.interfaces.FunCallback;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunJson;
import com.milavia.sdk.base.utils.FunSPref;
import com.ishumei.smantifraud.SmAntiFraud;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

enum FPDeviceFingerInternal {

    /**
     * 枚举单例
     */
    INSTANCE;

    /**
     * Listeners are notified in the order they were added, and one added twice is notified twice.
     */
    private final List<DeviceFingerCallback> deviceFingerCallbackList = new ArrayList<>();
    private String mDeviceToken;
    private String mDeviceId;
    private String fPHost;
    private String smAppId;

    /**
     * 初始化获取 DeviceFinger
     * jsonOBJ格式tostring，例如：
     * {  //此Json格式即可，其实里面字段的顺序并不要求
     * "smOrganization": "...",
     * "smPublicKey": "...",
     * "smAppId": "...",
     * "smPrivateHost": "...",
     * }
     *
     * @param jsonOBJ 传递的json对象
     * @param callback 回调
     */
    public void initDeviceFinger(String jsonOBJ, DeviceFingerCallback callback) {
        // The callback is added before the try, so it stays registered even if parsing or setup
        // throws.
        deviceFingerCallbackList.add(callback);
        try {
            SmAntiFraud.SmOption option = new SmAntiFraud.SmOption();
            JSONObject apiConfig = FunJson.toJObject(jsonOBJ);
            String organization = apiConfig.optString("smOrganization");
            String appId = apiConfig.optString("smAppId");
            String publicKey = apiConfig.optString("smPublicKey");
            String privateHost = apiConfig.optString("smPrivateHost");
            // Both values are kept for decDeviceToken, which builds its URL and request body from
            // them.
            fPHost = privateHost;
            smAppId = appId;

            option.setOrganization(organization);
            option.setAppId(appId);
            option.setPublicKey(publicKey);
            //请勿更改以下配置
            if (!TextUtils.isEmpty(privateHost)) {
                // The endpoint URLs are only overridden when a private host is given.
                option.setUrl(privateHost + "/deviceprofile/v4");
                option.setConfUrl(privateHost + "/v3/cloudconf");
            }

            // 优先从本地缓存取值
            mDeviceToken = FunSPref.getStr(FunSdk.getAppContext(), "fp_device_token_sp");
            mDeviceId = FunSPref.getStr(FunSdk.getAppContext(), "fp_device_id_sp");
            if (!TextUtils.isEmpty(mDeviceToken)){
                callbackDeviceToken(mDeviceToken);
            }
            if (!TextUtils.isEmpty(mDeviceId)){
                callbackDeviceId(mDeviceId);
            }

            // The callback is registered before create, so it is in place when the SDK starts its
            // request.
            SmAntiFraud.registerServerIdCallback(new SmAntiFraud.IServerSmidCallback() {

                @Override
                public void onSuccess(String deviceToken) {
                    //这里deviceToken就是请求成功获取的serverId/DeviceToken；
                    FunSPref.putStr(FunSdk.getAppContext(), "fp_device_token_sp", deviceToken);
                    // The token is cached and announced first, and only then exchanged for a
                    // device id.
                    callbackDeviceToken(deviceToken);
                    // 将 sm token 转换为 fp device id
                    decDeviceToken(deviceToken);
                    FunLog.d("sm deviceToken 获取成功；" + deviceToken);
                }

                @Override
                public void onError(int code) {
                    // On error nothing is stored or sent, and any cached values stay in use.
                    FunLog.d("sm deviceToken 获取失败：" + code);
                }
            });

            //初始化；传参如上所示
            SmAntiFraud.create(FunSdk.getActivity(), option);
        } catch (Exception e) {
            // A failure here is only logged, and any cached values that were already delivered are
            // kept.
            FunLog.d("initDeviceFingerConf error:" + e.toString());
        }
    }

    /**
     * 注册获取 DeviceId 回调
     *
     * @param callback deviceFingerCallback
     */
    public void registerCallback(DeviceFingerCallback callback){
        deviceFingerCallbackList.add(callback);
        if (!TextUtils.isEmpty(mDeviceId)){
            // Only non-empty values are replayed. The device id is sent before the token here,
            // while initDeviceFinger sends the token first.
            callback.onDeviceId(mDeviceId);
        }
        if (!TextUtils.isEmpty(mDeviceToken)){
            callback.onDeviceToken(mDeviceToken);
        }
    }

    /**
     * 将 deviceToken 转换为 device id
     *
     * @param deviceToken sm device token
     */
    private void decDeviceToken(String deviceToken) {
        // Example body: {"app_id": smAppId, "device_token_type": "sm", "fp_device_token":
        // deviceToken}.
        JSONObject body = new JSONObject();
        FunJson.put(body, "app_id", smAppId);
        FunJson.put(body, "device_token_type", "sm");
        FunJson.put(body, "fp_device_token", deviceToken);
        FunRequestBody funRequestBody = FunRequestBody.createJsonBody(body.toString());
        // toUIThread means onResponse runs on the UI thread, so the listeners receive the device
        // id there.
        FunHttpHelper.send(new FunRequest.Builder()
                .post(funRequestBody)
                .url(fPHost + "/decdevicetoken")
                .toUIThread()
                .build(), new FunCallback() {
            @Override
            public void onResponse(FunResponse response) {
                JSONObject jsonObject = response.bodyJson();
                FunLog.d("getDeviceId response: " + jsonObject);
                try {
                    // A missing code defaults to -1 and is treated as a failure.
                    int code = jsonObject.optInt("code", -1);
                    //{"code": 0, "data": {"fp_device_id": "..."}}
                    if (code == 0) {
                        JSONObject data = jsonObject.optJSONObject("data");
                        String fpDeviceId = FunJson.optString(data, "fp_device_id", "");
                        // An empty id is neither cached nor sent, so the previous id stays.
                        if (!TextUtils.isEmpty(fpDeviceId)){
                            FunSPref.putStr(FunSdk.getAppContext(), "fp_device_id_sp", fpDeviceId);
                            callbackDeviceId(fpDeviceId);
                        }
                    } else {
                        FunLog.d("decDeviceToken fail:" + code);
                    }
                } catch (Exception e) {
                    // Any exception while reading the response is only logged, and nothing is
                    // stored.
                    FunLog.d("decDeviceToken exception:", e);
                }
            }

            @Override
            public void onFailure(FunHttpException e) {
                FunLog.d("decDeviceToken onFailure :" + e.toString());
            }
        });
    }

    /**
     * 通知获取设备 token
     * @param deviceToken device_token
     */
    private void callbackDeviceToken(String deviceToken) {
        // The field is set before the loop, so registerCallback sees the newest token.
        mDeviceToken = deviceToken;
        for (DeviceFingerCallback callback : deviceFingerCallbackList) {
            callback.onDeviceToken(deviceToken);
        }
    }

    /**
     * 通知获取 device_id 回调
     * @param deviceId device_id
     */
    private void callbackDeviceId(String deviceId) {
        mDeviceId = deviceId;
        for (DeviceFingerCallback callback : deviceFingerCallbackList) {
            callback.onDeviceId(mDeviceId);
        }
    }
}
