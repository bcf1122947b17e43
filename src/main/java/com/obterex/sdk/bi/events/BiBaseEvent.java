/*
 * Builds the common payload that event subclasses extend. The constructor takes a snapshot of the
 * current activity, user, device, install and attribution data and writes it into two JSON
 * objects: attributes for the envelope and properties for the details. Subclasses call super with
 * an event name and EventTag, then add their own keys to properties. trace passes the event to
 * ObterexBi, and toString merges both objects into the final JSON text. Loop counters and extended
 * properties are shared state read from the ObterexBi singleton.
 */
package com.obterex.sdk.bi.events;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.bi.BiEventQueue;
import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.bi.utils.BiTool;
import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.utils.ConfigUtils;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.FunAttributionUtil;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;
import com.lorlabex.tools.JsonUtil;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Base class of all event
 */
public class BiBaseEvent {
    protected String eventName;
    /**
     * Picks which loop counter, if any, is stamped into attributes during construction.
     */
    protected EventTag eventTag;

    /**
     * Subclasses add their own keys to properties only after super returns.
     */
    protected JSONObject attributes;
    protected JSONObject properties;

    /**
     * Every value is read at construction time, so an event reflects the user and device state
     * when it was created, not when it is sent. A null current user leaves all user fields null,
     * which lets the stored fallbacks below take over.
     */
    public BiBaseEvent(String eventName, EventTag tag) {

        this.eventName = eventName;
        this.eventTag = tag;
        //StaticParameter
        Activity context = ContextUtils.getCurrentActivity();
        UserInfo userInfo = ContextUtils.getCurrentUser();
        String uid = userInfo == null ? null : userInfo.getUid();
        String gameServerId = userInfo == null ? null : userInfo.getGameServerId();
        String level = userInfo == null ? null : userInfo.getLevel();
        String vipLevel = userInfo == null ? null : userInfo.getVipLevel();
        String gameUserId = userInfo == null ? null : userInfo.getGameUserId();
        String fpIdCreateTs = userInfo == null ? null : userInfo.getUidCreateTs();
        String gameUserIdCreatedTs = userInfo == null ? null : userInfo.getGameUserIdCreatedTs();

        attributes = new JSONObject();
        properties = new JSONObject();

        // One try covers the whole build. Any exception, such as malformed stored JSON further
        // down, stops filling at that point and leaves a partial event that the subclass still
        // receives.
        try {
            attributes.put("event", eventName);
            attributes.put("app_id", BiEventQueue.getAppTag());
            attributes.put("data_version", BiEventQueue.getDataVersion());

            // Only Core and Custom events carry a loop_id, each from its own counter. A value
            // above 30 is reset to 1 before use, so 31 is written as 1. The counter is only read
            // and reset here, never advanced.
            if (tag == EventTag.Core) {
                if (ObterexBi.getInstance().kpiLoopId > 30) {
                    ObterexBi.getInstance().kpiLoopId = 1;
                }
                attributes.put("loop_id", ObterexBi.getInstance().kpiLoopId);
            } else if (tag == EventTag.Custom) {
                if (ObterexBi.getInstance().customLoopId > 30) {
                    ObterexBi.getInstance().customLoopId = 1;
                }
                attributes.put("loop_id", ObterexBi.getInstance().customLoopId);
            }
            long appLiveTime = SystemUtil.getAppLiveTime();
            // A positive app live time is written as a number. Otherwise the local clock is
            // written as strings and ts_from marks the fallback, so consumers must accept both
            // types.
            if (appLiveTime > 0) {
                attributes.put("ts", appLiveTime);
                attributes.put("event_ts", appLiveTime);
            } else {
                //从手机拿时间
                attributes.put("ts", "" + System.currentTimeMillis());
                attributes.put("event_ts", "" + System.currentTimeMillis());
                attributes.put("ts_from", "from_local");
            }
            attributes.put("session_id", ContextUtils.getSessionId());

            // A missing or empty uid is sent as the literal string null, not as JSON null.
            if (uid == null || uid.isEmpty()) {
                attributes.put("user_id", "null");
            } else {
                attributes.put("user_id", uid);
            }

            // org.json removes a key that is put with a null value, so any of these getters
            // returning null simply leaves its key out.
            properties.put("android_id", DeviceUtils.getAndroidId(context));
            properties.put("device", DeviceUtils.getDeviceName());
            properties.put("device_level", DeviceUtils.getDeviceLevel());
            properties.put("device_memory_mb", DeviceUtils.getRamMB());
            properties.put("device_cpu_freq_khz", DeviceUtils.getCPUMaxFreqKHz());

            properties.put("product_name", DeviceUtils.getDeviceBrand());
            properties.put("device_memory_gb", DeviceUtils.ROM_GB);
            properties.put("cpu_type", DeviceUtils.getCpuName());
            properties.put("gpu_type", DeviceUtils.GPU_TYPE);
            properties.put("battery", DeviceUtils.BATTERY_INFO);
            properties.put("resolution", DeviceUtils.RESOLUTION_INFO);
            properties.put("display_size", DeviceUtils.DISPLAY_SIZE);
            properties.put("network", DeviceUtils.NETWORK_INFO);
            properties.put("brand", Build.BRAND);

            properties.put("ram_mb", DeviceUtils.getFPRamMB());
            properties.put("rom_gb", DeviceUtils.ROM_GB);

            if (!TextUtils.isEmpty(ObterexSdk.appInstanceId)) {
                properties.put("app_instance_id", ObterexSdk.appInstanceId);
            }

            if (!TextUtils.isEmpty(ObterexSdk.appsflyerId)) {
                properties.put("appsflyer_id", ObterexSdk.appsflyerId);
            }

            if (!TextUtils.isEmpty(DeviceUtils.getOaid())) {
                properties.put("oaid", DeviceUtils.getOaid());
            }

            if (!TextUtils.isEmpty(ObterexSdk.du_cdid)) {
                properties.put("du_cdid", ObterexSdk.du_cdid);
            }
            if (!TextUtils.isEmpty(ObterexSdk.du_oaid)) {
                properties.put("du_oaid", ObterexSdk.du_oaid);
            }

            //GAID
            if (ObterexBi.getInstance().getGooglePlayAdId() != null) {
                properties.put("gaid", ObterexBi.getInstance().getGooglePlayAdId());
            }

            if (!TextUtils.isEmpty(ObterexSdk.fp_device_id)) {
                properties.put("fp_device_id", ObterexSdk.fp_device_id);
            }

            // The current user's server, level and VIP level take precedence. Without them the
            // last stored value is used, and if storage has none the key is omitted.
            if (gameServerId != null) {
                properties.put("gameserver_id", gameServerId);
            } else {
                String beforgs = LocalStorageUtils.retrieve("CONTEXT_UTILS_RECENTLY_SERVERID", null);
                if (beforgs != null) {
                    properties.put("gameserver_id", beforgs);
                }
            }

            if (level != null) {
                properties.put("level", level);
            } else {
                String beforLv = LocalStorageUtils.retrieve("CONTEXT_UTILS_RECENTLY_LEVEL", null);
                if (beforLv != null) {
                    properties.put("level", beforLv);
                }
            }

            if (vipLevel != null) {
                properties.put("vip_level", vipLevel);
            } else {
                String beforVip = LocalStorageUtils.retrieve("CONTEXT_UTILS_RECENTLY_VIPLEVEL", null);
                if (beforVip != null) {
                    properties.put("vip_level", beforVip);
                }
            }

            float cpuRate = DeviceUtils.getProcessCpuRate();
            // A rate of exactly 0.0 is sent as an empty string rather than 0.
            if (cpuRate != 0.0f) {
                properties.put("cpu_rate", cpuRate);
            } else {
                properties.put("cpu_rate", "");
            }

            String memorySize = DeviceUtils.getSystemAvaialbeMemorySize();
            if (memorySize != null) {
                properties.put("available_memory", memorySize);
            }
            //sdk里添加
            properties.put("app_version", BiTool.APP_VERSION);
            properties.put("os", DeviceUtils.getOsName());
            properties.put("os_version", DeviceUtils.getOsVersion());
            properties.put("ip", ContextUtils.getExternalIp());
            // lang prefers the language the game set on ObterexSdk, while device_lang below always
            // comes from the device locale.
            if (ObterexSdk.gameLanguageCode != null) {
                properties.put("lang", ObterexSdk.gameLanguageCode);
            } else { //参数未设置，取默认值
                properties.put("lang", RuntimeConstantsUtils.getLanguageCode());
            }
            properties.put("device_lang", DeviceUtils.getLanguage(Locale.getDefault()));
            properties.put("install_source", ObterexBi.getInstance().getInstallSource());
            properties.put("game_user_id", gameUserId);
            String app_create_ts = ConfigUtils.getAppInstallTs();
            if (app_create_ts != null) {
                properties.put("app_install_ts", app_create_ts);
            }

            //会存在为空的情况
            String uidJsonStr = LocalStorageUtils.retrieve("created_ts", null);
            // The stored created_ts JSON is used only if it is non-empty. Its created_ts value
            // replaces the user's value only when the JSON also has an fpid key, and install_ts
            // gets the same value. Without stored JSON, install_ts falls back to the game user id
            // creation time, or else an empty string.
            if (!TextUtils.isEmpty(uidJsonStr)){
                JSONObject uidJsonObj = new JSONObject(uidJsonStr);
                if(uidJsonObj.has("fpid")){
                    fpIdCreateTs = uidJsonObj.getString("created_ts");
                }
                properties.put("fpid_create_ts", fpIdCreateTs);
                //保证install_ts跟id一致
                properties.put("install_ts", fpIdCreateTs);
            }else {
                //否则取game_user_id创建时间
                if (gameUserIdCreatedTs != null) {
                    properties.put("install_ts", gameUserIdCreatedTs);
                }else {
                    properties.put("install_ts", "");
                }
            }

            String timeZone = DeviceUtils.getCurrentTimeZone();
            properties.put("time_zone", timeZone);
            String packageChannel = ObterexSdk.getPackageChannel();
            if (packageChannel != null) {
                properties.put("package_channel", packageChannel);
            }
            if (!TextUtils.isEmpty(ObterexSdk.gameSubChannel)) {
                properties.put("sub_channel", ObterexSdk.gameSubChannel);
            }

            String imei = DeviceUtils.getDeviceId(context);
            if (imei != null) {
                properties.put("imei", imei);
            }
            String sdkVersion = ObterexSdk.getSdkVersion();
            if (sdkVersion != null) {
                properties.put("sdk_version", sdkVersion);
            }

            String deviceId = DeviceUtils.getDeviceUUID(context);
            // A null or empty device UUID is sent as an empty string, so the key is always
            // present.
            if (deviceId != null && !TextUtils.isEmpty(deviceId)) {
                properties.put("device_id", deviceId);
            } else {
                properties.put("device_id", "");
            }

            // These two flags each get their own try, so a failed check loses only that key and
            // not the rest of the build.
            try {
                if (DeviceUtils.isNotificationEnable(context)) {
                    properties.put("push_enable", "1");
                } else {
                    properties.put("push_enable", "0");
                }
            } catch (Exception e) {
                Log.w("[sdk-log-bi]", "[BiBaseEvent] add push_enable failed", e);
            }

            try {
                if (ObterexBi.getInstance().playServiceSupport) {
                    properties.put("play_service", "1");
                } else {
                    properties.put("play_service", "0");
                }
            } catch (Exception e) {
                Log.w("[sdk-log-bi]", "[BiBaseEvent|GooglePlayService] add play_service failed", e);
            }

            String fun_attribution_config = FunAttributionUtil.getFunAttributionConfig();
            if (!TextUtils.isEmpty(fun_attribution_config)) {
                // The attribution config string is parsed and nested as a JSON object under
                // app_info.
                properties.put("app_info", JsonUtil.buildJSONObject(fun_attribution_config));
            }

            if (!TextUtils.isEmpty(ObterexBi.getInstance().getFacebookAnonId())) {
                properties.put("anon_id", ObterexBi.getInstance().getFacebookAnonId());
            }

            try {
                // Extended properties are copied as strings through optString and overwrite any
                // same-named key set above. A failure here is logged without aborting the build.
                JSONObject extJSON = ObterexBi.getInstance().extendProperties;
                if (extJSON.length() > 0) {
                    Iterator<String> keys = extJSON.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        properties.put(key, extJSON.optString(key));
                    }
                }
            } catch (Throwable e) {
                Log.w("[sdk-log-bi]", "BiBaseEvent.merge extend properties error", e);
            }

            // Runs after every base key, extended ones included, is in place. Keys that subclasses
            // add after the constructor are not passed through it.
            BiTool.specialHandlingBIData(properties);
        } catch (Throwable e) {
            Log.w("[sdk-log-bi]", "[BiBaseEvent] build BiBaseEvent failed", e);
        }
    }

    /**
     * Call only after construction finishes, since subclass properties are added at the end of
     * their constructors.
     */
    public void trace() {
        ObterexBi.getInstance().traceEvent(this);
    }

    /**
     * Returns the live object rather than a copy, so changes made through it alter the event.
     */
    public JSONObject getAttributes() {
        return attributes;
    }

    public JSONObject getProperties() {
        return properties;
    }

    public EventTag getEventTag() {
        return eventTag;
    }

    @Override
    public String toString() {
        // properties is nested into attributes itself, so attributes keeps a properties key after
        // the first call; repeat calls just replace it. Any failure yields an empty string.
        try {
            attributes.put("properties", properties);
            return attributes.toString();
        } catch (Throwable e) {
            Log.w("[sdk-log-bi]", "BiBaseEvent.toString failed", e);
        }
        return "";
    }
}
