/*
 * Connects ObterexRustoreiabHelper billing to a Unity game. Static methods called from Unity
 * forward to the helper singleton on the caller's thread, and the private Delegate reports
 * initialization and purchase results back with UnitySendMessage to the game object named by
 * setGameObject. The delegate reads gameObject only when an event fires, so setGameObject must run
 * before results arrive.
 */
package com.obterex.sdk.unity3d;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.payment.rustoreiab.ObterexRustoreiabHelper;
import com.obterex.sdk.payment.rustoreiab.callback.RuStoreCallback;
import com.lorlabex.tools.KGLog;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;

public class ObterexRustoreiabWrapper {

    private static String gameObject;

    public static void setGameObject(String goName) {
        gameObject = goName;
    }

    public static void startHelper() {
        KGLog.d("[sdk-log]", "ObterexRustoreIabWrapper:startHelper");
        // Each call builds a new Delegate and hands it to the helper as its callback.
        ObterexRustoreiabHelper.getInstance().startHelper(new Delegate());
    }

    public static boolean canMakePurchases() {
        boolean result = ObterexRustoreiabHelper.getInstance().canMakePurchases();
        KGLog.d("[sdk-log]", "ObterexRustoreIabWrapper: canMakePurchases =" + result);
        return result;
    }

    public static void buy(String productId, String throughCargo) {
        KGLog.i("[sdk-log-tools]", "[ObterexRustoreIabWrapper | buy | 1|  productId = " + productId + "\tthroughCargo=" + throughCargo);
        // The two-argument form passes null as the server id.
        ObterexRustoreiabHelper.getInstance().buy(productId, null, throughCargo);
    }

    public static void buy(String productId, String serverId, String throughCargo) {
        KGLog.i("[sdk-log-tools]", "[ObterexRustoreIabWrapper | buy | 2|  productId = " + productId + "\tserverId=" + serverId + "\tthroughCargo=" + throughCargo);
        ObterexRustoreiabHelper.getInstance().buy(productId, serverId, throughCargo);
    }

    public static boolean getSubsRenewing(String productId) {
        // Both subscription queries return the helper's answer directly, on the calling thread.
        boolean result = ObterexRustoreiabHelper.getInstance().getSubsForProductId(productId);
        KGLog.d("[sdk-log]", "ObterexRustoreIabWrapper: getSubsRenewing =" + result);
        return result;
    }

    public static boolean canCheckSubs() {
        boolean result = ObterexRustoreiabHelper.getInstance().canCheckSubsStatus();
        KGLog.d("[sdk-log]", "ObterexRustoreIabWrapper: canCheckSubs =" + result);
        return result;
    }

    private static class Delegate implements RuStoreCallback {

        @Override
        public void onInitializeSuccess(JSONArray products) {
            try {
                KGLog.d("[sdk-log-ru_store-pay]", "[RuStoreIabDelegate|onInitializeSuccess]");
                // A null product list is sent as an empty string. If sending throws, Unity gets an
                // initialization error with InitGoogleIabFailed instead.
                String s = products == null ? "" : products.toString();
                UnityPlayer.UnitySendMessage(gameObject, "OnPaymentInitializeSuccess", s);
            } catch (Exception e) {
                ObterexError error = ObterexError.InitGoogleIabFailed;
                UnityPlayer.UnitySendMessage(gameObject, "OnPaymentInitializeError", error.toJsonString());
                KGLog.e("[sdk-log-ru_store-pay]", "", e);
            }
        }

        @Override
        public void onInitializeError(ObterexError error) {
            UnityPlayer.UnitySendMessage(gameObject, "OnPaymentInitializeError", error.toJsonString());
        }

        @Override
        public void onPurchaseSuccess(String productId, String throughCargo) {
            // The JSON is built by string formatting. For example, product "gem_100" with cargo
            // "abc" gives {"product_id": "gem_100", "through_cargo": "abc"}.
            String data = String.format("{\"product_id\": \"%s\", \"through_cargo\": \"%s\"}", productId, throughCargo);
            KGLog.i("[sdk-log-tools]", "[ObterexRustoreIabWrapper | onPurchaseSuccess] ==> " + data);
            UnityPlayer.UnitySendMessage(gameObject, "OnPaymentPurchaseSuccess", data);
        }

        @Override
        public void onPurchaseError(ObterexError error) {
            String errStr = error.toJsonString();
            KGLog.i("[sdk-log-tools]", "[ObterexRustoreIabWrapper | onPurchaseError] ==> " + errStr);
            UnityPlayer.UnitySendMessage(gameObject, "OnPaymentPurchaseError", errStr);
        }
    }
}
