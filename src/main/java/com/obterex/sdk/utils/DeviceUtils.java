package com.obterex.sdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Device and app facts, the manifest's settings, and the digests and ciphers the SDK signs with.
 */
public final class DeviceUtils {
    private static final String KEY_DEVICE_UUID = "device_uuid";

    private DeviceUtils() {
    }

    /** The manifest's {@code <meta-data>} value of that name as text, null when absent. */
    public static String getAndroidActivityMetadataValue(String name) {
        Context context = ContextUtils.getCurrentActivity();
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object value = info.metaData == null ? null : info.metaData.get(name);
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getGameVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The IMEI: apps cannot read it since Android 10, so there is none. */
    public static String getDeviceId(Context context) {
        return null;
    }

    /** The Wi-Fi MAC address: hidden from apps since Android 6, so there is none. */
    public static String getMacAddress(Context context) {
        return null;
    }

    /** A random id made on the first call and kept in local storage. */
    public static synchronized String getDeviceUUID(Context context) {
        String uuid = LocalStorageUtils.retrieve(KEY_DEVICE_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            LocalStorageUtils.save(KEY_DEVICE_UUID, uuid);
        }
        return uuid;
    }

    public static String getLanguage(Locale locale) {
        return locale.getLanguage();
    }

    /** Lower-case hex md5 of the UTF-8 text. */
    public static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lower-case hex HMAC-SHA256 of the text with the key. */
    public static String encryptHmacSha256(String text, String key) throws NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** Decrypts Base64 AES/ECB/PKCS5 cipher text with the key's UTF-8 bytes (16, 24 or 32). */
    public static String decryptAES(String base64, String key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return new String(cipher.doFinal(Base64.decode(base64, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
