/*
 * Bridges a Unity game to ObterexSamsungiabHelper. Static methods called from Unity forward
 * initialization, purchase and subscription queries to the helper. The nested Delegate turns the
 * helper's callbacks into UnitySendMessage calls on the GameObject named by setGameObject.
 * startHelper and both buy overloads post their work with ThreadUtil.runOnUI and return at once.
 * canMakePurchases, getSubsRenewing and canCheckSubs query the helper on the calling thread and
 * return its answer directly.
 */
package com.obterex.sdk.unity3d;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.payment.onestoreiab.callback.SamsungCallback;
import com.obterex.sdk.payment.samsungiab.ObterexSamsungiabHelper;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.ThreadUtil;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;

public class ObterexSamsungiabWrapper {
    /**
     * Name of the Unity GameObject that receives every callback message. Delegate reads it each
     * time a callback fires, so it should be set before startHelper, and changing it redirects
     * only later messages.
     */
    private static String gameObject;

    /**
     * Each callback sends one string payload to a fixed method name on gameObject. Initialization
     * results go to OnPaymentInitializeSuccess or OnPaymentInitializeError, and purchase results
     * go to OnPaymentPurchaseSuccess or OnPaymentPurchaseError.
     */
    public static class Delegate implements SamsungCallback {
        @Override
        public void onInitializeSuccess(JSONArray data) {
            // A null data array is sent as an empty string. If building or sending the success
            // message throws, the Unity side gets OnPaymentInitializeError carrying InitIabFailed
            // instead.
            try {
                String param = null;
                if (data == null) {
                    param = "";
                } else {
                    param = data.toString();
                }
                KGLog.d("sdk-log-samsung", "[onInitializeSuccess]= " + param);
                UnityPlayer.UnitySendMessage(gameObject, "OnPaymentInitializeSuccess", param);
            } catch (Exception e) {
                ObterexError obterexError = ObterexError.InitIabFailed;
                UnityPlayer.UnitySendMessage(gameObject, "OnPaymentInitializeError", obterexError.toJsonString());
                KGLog.e("sdk-log-samsung", "Exception: ", e);
            }
        }

        @Override
        public void onInitializeError(ObterexError obterexError) {
            KGLog.d("sdk-log-samsung", "onInitializeError:" + obterexError);
            UnityPlayer.UnitySendMessage(gameObject, "OnPaymentInitializeError", obterexError.toJsonString());
        }

        @Override
        public void onPurchaseSuccess(String productId, String throughCargo) {
            // Values are inserted without escaping, so they must not contain quotes or backslashes
            // for the payload to stay valid JSON. A null argument is formatted as the text null
            // inside quotes, e.g. {"product_id": "null", ...}.
            String param = String.format("{\"product_id\": \"%s\", \"through_cargo\": \"%s\"}", productId, throughCargo);
            KGLog.i("[sdk-log-tools]", "[ObterexSamsungiabWrapper | onPurchaseSuccess] ==> " + param);
            UnityPlayer.UnitySendMessage(gameObject, "OnPaymentPurchaseSuccess", param);
        }

        @Override
        public void onPurchaseError(ObterexError obterexError) {
            String param = obterexError.toJsonString();
            KGLog.i("[sdk-log-tools]", "[ObterexSamsungiabWrapper | onPurchaseError] ==> " + param);
            UnityPlayer.UnitySendMessage(gameObject, "OnPaymentPurchaseError", param);
        }
    }

    public static void setGameObject(String gameObject) {
        ObterexSamsungiabWrapper.gameObject = gameObject;
    }

    public static void startHelper() {
        KGLog.d("[sdk-log]", "ObterexSamsungiabWrapper:startHelper");
        // Posting to the UI thread lets Unity call this from its own thread. A new Delegate is
        // made on each call, but every instance reports to the same shared gameObject.
        ThreadUtil.runOnUI(() -> ObterexSamsungiabHelper.getInstance().startHelper(new Delegate()));
    }

    public static boolean canMakePurchases() {
        boolean canMakePayment = ObterexSamsungiabHelper.getInstance().canMakePurchases();
        KGLog.d("[sdk-log]", "ObterexSamsungiabWrapper: canMakePurchases =" + canMakePayment);
        return canMakePayment;
    }

    public static void buy(
            final String productId, final String throughCargo) {
        KGLog.i("[sdk-log-tools]",
                "[ObterexSamsungiabWrapper | buy | 1|  productId = " + productId + "\tthroughCargo=" + throughCargo);
        // This form passes an empty serverId to the helper's three-argument buy, so both overloads
        // end in the same helper call.
        ThreadUtil.runOnUI(() -> ObterexSamsungiabHelper.getInstance().buy(productId, "", throughCargo));
    }

    public static void buy(
            final String productId, final String serverId, final String throughCargo) {
        KGLog.i("[sdk-log-tools]",
                "[ObterexSamsungiabWrapper | buy | 2|  productId = " + productId + "\tserverId="
                        + serverId + "\tthroughCargo=" + throughCargo);
        ThreadUtil.runOnUI(() -> ObterexSamsungiabHelper.getInstance().buy(productId, serverId, throughCargo));
    }

    public static boolean getSubsRenewing(final String subscriptionId) {
        // Unlike buy, this runs on the caller's thread and returns the helper's boolean unchanged.
        boolean isRenewing = ObterexSamsungiabHelper.getInstance().getSubsForProductId(subscriptionId);
        KGLog.d("[sdk-log]", "ObterexSamsungiabWrapper: getSubsRenewing =" + isRenewing);
        return isRenewing;
    }

    public static boolean canCheckSubs() {
        boolean canCheckSubs = ObterexSamsungiabHelper.getInstance().canCheckSubsStatus();
        KGLog.d("[sdk-log]", "ObterexSamsungiabWrapper: canCheckSubs =" + canCheckSubs);
        return canCheckSubs;
    }
}
