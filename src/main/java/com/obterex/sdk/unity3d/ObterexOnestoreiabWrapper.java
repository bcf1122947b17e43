/*
 * Connects ObterexOnestoreiabHelper billing to a Unity game. Static methods callable from Unity
 * forward to the helper singleton, and Delegate reports results back with UnitySendMessage to the
 * game object named by setGameObject. startHelper and both buy overloads are posted to the UI
 * thread through ThreadUtil, so they return before the helper acts. The query methods run on the
 * caller's thread and return the helper's answer directly.
 */
package com.obterex.sdk.unity3d;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.payment.onestoreiab.ObterexOnestoreiabHelper;
import com.obterex.sdk.payment.onestoreiab.callback.OnestoreCallback;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.ThreadUtil;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;

public class ObterexOnestoreiabWrapper {

    private static String gameObject;

    public static void setGameObject(String goName) {
        gameObject = goName;
    }

    public static void startHelper() {
        KGLog.d("[sdk-log]", "ObterexOnestoreiabWrapper:startHelper");
        // Each call builds a new Delegate and passes it to the helper.
        ThreadUtil.runOnUI(() -> ObterexOnestoreiabHelper.getInstance().startHelper(new Delegate()));
    }

    public static boolean canMakePurchases() {
        boolean result = ObterexOnestoreiabHelper.getInstance().canMakePurchases();
        KGLog.d("[sdk-log]", "ObterexOnestoreiabWrapper: canMakePurchases =" + result);
        return result;
    }

    public static void buy(String productId, String throughCargo) {
        KGLog.i("[sdk-log-tools]", "[ObterexOnestoreiabWrapper | buy | 1|  productId = " + productId + "\tthroughCargo=" + throughCargo);
        // The two-argument form passes an empty string as the server id.
        ThreadUtil.runOnUI(() -> ObterexOnestoreiabHelper.getInstance().buy(productId, "", throughCargo));
    }

    public static void buy(String productId, String serverId, String throughCargo) {
        KGLog.i("[sdk-log-tools]", "[ObterexOnestoreiabWrapper | buy | 2|  productId = " + productId + "\tserverId=" + serverId + "\tthroughCargo=" + throughCargo);
        ThreadUtil.runOnUI(() -> ObterexOnestoreiabHelper.getInstance().buy(productId, serverId, throughCargo));
    }

    public static boolean getSubsRenewing(String productId) {
        // The answer comes straight from the helper, on the calling thread, with no posting to the
        // UI thread.
        boolean result = ObterexOnestoreiabHelper.getInstance().getSubsForProductId(productId);
        KGLog.d("[sdk-log]", "ObterexOnestoreiabWrapper: getSubsRenewing =" + result);
        return result;
    }

    public static boolean canCheckSubs() {
        boolean result = ObterexOnestoreiabHelper.getInstance().canCheckSubsStatus();
        KGLog.d("[sdk-log]", "ObterexOnestoreiabWrapper: canCheckSubs =" + result);
        return result;
    }

    public static class Delegate implements OnestoreCallback {

        @Override
        public void onInitializeSuccess(JSONArray products) {
            try {
                // A null product list is sent as an empty string. If sending throws, Unity is told
                // instead that initialization failed, with InitIabFailed.
                String s = products == null ? "" : products.toString();
                KGLog.d("sdk-log-onestore", "[onInitializeSuccess]= " + s);
                UnityPlayer.UnitySendMessage(gameObject, "OnPaymentInitializeSuccess", s);
            } catch (Exception e) {
                ObterexError error = ObterexError.InitIabFailed;
                UnityPlayer.UnitySendMessage(gameObject, "OnPaymentInitializeError", error.toJsonString());
                KGLog.e("sdk-log-onestore", "Exception: ", e);
            }
        }

        @Override
        public void onInitializeError(ObterexError error) {
            KGLog.d("sdk-log-onestore", "onInitializeError:" + error);
            UnityPlayer.UnitySendMessage(gameObject, "OnPaymentInitializeError", error.toJsonString());
        }

        @Override
        public void onPurchaseSuccess(String productId, String throughCargo) {
            // The JSON is built by string formatting. For example, product "gem_100" with cargo
            // "abc" gives {"product_id": "gem_100", "through_cargo": "abc"}.
            String data = String.format("{\"product_id\": \"%s\", \"through_cargo\": \"%s\"}", productId, throughCargo);
            KGLog.i("[sdk-log-tools]", "[ObterexOnestoreiabWrapper | onPurchaseSuccess] ==> " + data);
            UnityPlayer.UnitySendMessage(gameObject, "OnPaymentPurchaseSuccess", data);
        }

        @Override
        public void onPurchaseError(ObterexError error) {
            String errStr = error.toJsonString();
            KGLog.i("[sdk-log-tools]", "[ObterexOnestoreiabWrapper | onPurchaseError] ==> " + errStr);
            UnityPlayer.UnitySendMessage(gameObject, "OnPaymentPurchaseError", errStr);
        }
    }
}
