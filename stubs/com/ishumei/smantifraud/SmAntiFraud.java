// Stand-in for ShuMei's device-fingerprint SDK (com.ishumei.smantifraud.SmAntiFraud), a service
// not rebuilt here: create() derives a device id from the device and a server token from that id
// and the options, and answers the server-id callback later on the main thread; tracked events
// are kept in memory.
package com.ishumei.smantifraud;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class SmAntiFraud {
    /** Given to the server-id callback when the options name no organization. */
    public static final int ERROR_NO_ORGANIZATION = -1;

    private static final List<String> TRACKED = new ArrayList<>();
    private static IServerSmidCallback serverIdCallback;
    private static String deviceId;

    private SmAntiFraud() {
    }

    public interface IServerSmidCallback {
        void onSuccess(String serverId);

        void onError(int code);
    }

    public interface IDeviceIdCallback {
        void onResult(String deviceId);
    }

    public static final class SmOption {
        private String organization;
        private String appId;
        private String publicKey;
        private String url;
        private String confUrl;

        public void setOrganization(String organization) {
            this.organization = organization;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public void setPublicKey(String publicKey) {
            this.publicKey = publicKey;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setConfUrl(String confUrl) {
            this.confUrl = confUrl;
        }
    }

    public static void registerServerIdCallback(IServerSmidCallback callback) {
        serverIdCallback = callback;
    }

    public static synchronized void create(Context context, SmOption option) {
        final IServerSmidCallback callback = serverIdCallback;
        final String token;
        if (TextUtils.isEmpty(option.organization)) {
            deviceId = null;
            token = null;
        } else {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            deviceId = "sm" + hash(androidId + "|" + Build.MODEL + "|" + context.getPackageName());
            token = "smtk" + hash(deviceId + "|" + option.organization + "|" + option.appId + "|" + option.publicKey);
        }
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (token == null) {
                    callback.onError(ERROR_NO_ORGANIZATION);
                } else {
                    callback.onSuccess(token);
                }
            });
        }
    }

    /** Throws when no create() has succeeded. */
    public static synchronized void getDeviceId(IDeviceIdCallback callback) {
        if (deviceId == null) {
            throw new IllegalStateException("SmAntiFraud is not created");
        }
        callback.onResult(deviceId);
    }

    public static synchronized void track(String eventId, String viewId, Map<String, Object> extras) {
        TRACKED.add(eventId + "|" + viewId + (extras == null ? "" : "|" + extras));
    }

    /** The tracked events, as "eventId|viewId". */
    public static synchronized List<String> trackedEvents() {
        return new ArrayList<>(TRACKED);
    }

    private static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, digest)).substring(0, 32);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
