/*
 * Base for payment adapters that ObterexPayment loads per configured adapter name, then drives
 * through initialize and the forwarded user and lifecycle callbacks, which all default to no-ops
 * here. A helper's initialized flag and config are reset together through setInitialized. Static
 * helpers for subclasses wrap AES-CBC encryption and decryption and HMAC-SHA256 signing.
 */
package com.obterex.sdk.payment;

import android.content.Intent;
import android.util.Base64;

import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunIOUtil;
import com.lorlabex.tools.KGLog;

import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public abstract class BasePaymentHelper {
    protected static final String AES_SECRET_KEY = "YOUR_AES_KEY_16B";
    protected static final byte[] CIPHER_API_IV = "1234567890abcdef".getBytes();

    protected boolean helperInitialized = false;
    protected JSONObject helperConfig;

    public String getHelperName() {
        // Removes every "Obterex" and "Helper" from the simple class name and lowercases the rest,
        // so ObterexFpiapHelper gives "fpiap".
        return this.getClass().getSimpleName().replaceAll("Obterex|Helper", "").toLowerCase();
    }

    public JSONObject getHelperConfig() {
        return helperConfig;
    }

    public boolean isHelperInitialized() {
        return helperInitialized;
    }

    public void setInitialized(boolean initialized) {
        helperInitialized = initialized;
        // Marking the helper uninitialized also drops its config, so getHelperConfig returns null
        // until a subclass stores a new one.
        if (!initialized) {
            helperConfig = null;
        }
    }

    /**
     * ObterexPayment passes the adapter's own config object, or an empty one for fpiap, and does
     * not register the helper if this throws.
     */
    public abstract void initialize(JSONObject config) throws Exception;

    public abstract boolean canMakePurchases();

    public void onPayment(Map<String, String> payData) {
    }

    public void onNewUser(String userId) {
    }

    public void onUserLogin(String userId) {
    }

    public void onUserLogout() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    public void onUserInfoUpdate(Map<String, String> userInfo) {}

    public void onDestroy() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onStart() {
    }

    public void onStop() {}

    protected static String enc_AES_CBC(String secret, byte[] iv, String input) {
        // On any failure the empty array is encoded, so the caller gets an empty string instead of
        // an exception.
        byte[] result = new byte[0];
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec secretKey = new SecretKeySpec(secret.getBytes(), "AES");
            // AES needs a 16, 24 or 32-byte key and CBC a 16-byte IV; any other length makes init
            // throw, which ends in the empty result.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
            result = cipher.doFinal(input.getBytes());
        } catch (Exception e) {
            KGLog.w("BasePaymentHelper", "enc_AES_CBC failure: " + input, e);
        }
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }

    protected static String dec_AES_CBC(String secret, byte[] iv, byte[] input) {
        // A failed decrypt returns an empty string; the decrypted bytes are turned into text with
        // the platform default charset.
        byte[] result = new byte[0];
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec secretKey = new SecretKeySpec(secret.getBytes(FunIOUtil.UTF8_CHARSET), "AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
            result = cipher.doFinal(input);
        } catch (Exception e) {
            FunLog.w("[BasePaymentHelper|encodeAesCBCBytes] failure: " + new String(input, FunIOUtil.UTF8_CHARSET), e);
        }
        return new String(result);
    }

    protected static String enc_Hmac_SHA256(String secret, String input) {
        // Failure again yields an empty Base64 string; the input is encoded as UTF-8 before it is
        // hashed.
        byte[] result = new byte[0];
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec sk = new SecretKeySpec(secret.getBytes(), mac.getAlgorithm());
            mac.init(sk);
            result = mac.doFinal(input.getBytes(FunIOUtil.UTF8_CHARSET));
        } catch (Exception e) {
            KGLog.w("BasePaymentHelper", "enc_Hmac_SHA256 failure: " + input, e);
        }
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }

}
