/*
 * Connects Aptoide in-app billing to a Unity game. Static methods called from Unity forward to the
 * ObterexAptoideHelper singleton, and AptoideDelegate sends each result back by method name to the
 * Unity game object stored by setGameObject. The delegate reads sGoName only when an event
 * arrives, so the name must be set before any results come back.
 */
package com.obterex.sdk.unity3d;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.payment.aptoide.ObterexAptoideHelper;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.unity.KGUnityHelper;

import org.json.JSONArray;

public class ObterexAptoideWrapper {

    private static String sGoName;

    public static void setGameObject(String go) {
        sGoName = go;
    }

    public static void startHelper() {
        KGLog.d("sdk-log-aptoide", "ObterexAptoideWrapper.startHelper");
        // The delegate is set before the helper starts, so it is already in place for the results
        // of starting.
        ObterexAptoideHelper.getInstance().setDelegate(new AptoideDelegate());
        ObterexAptoideHelper.getInstance().startHelper();
    }

    public static boolean canMakePurchases() {
        boolean result = ObterexAptoideHelper.getInstance().canMakePurchases();
        KGLog.d_F("sdk-log-aptoide", "ObterexAptoideWrapper.canMakePurchases: {0}", result);
        return result;
    }

    public static void buy(String sku, String through_cargo) {
        KGLog.d_F("sdk-log-aptoide", "ObterexAptoideWrapper.buy: {0} | {1}", sku, through_cargo);
        ObterexAptoideHelper.getInstance().buy(sku, through_cargo);
    }

    public static void buy(String productId, String serverId, String throughCargo) {
        KGLog.d_F("sdk-log-aptoide", "ObterexAptoideWrapper.buy: {0} | {1} | {2}", productId, serverId, throughCargo);
        ObterexAptoideHelper.getInstance().buy(productId, serverId, throughCargo);
    }

    /**
     * Subscription status is not supported here, so both deprecated methods always return false.
     */
    @Deprecated
    public static boolean getSubsRenewing(String sku) {
        return false;
    }

    @Deprecated
    public static boolean canCheckSubs() {
        return false;
    }

    private static class AptoideDelegate implements ObterexAptoideHelper.Delegate {

        @Override
        public void onInitializeSuccess(JSONArray products) {
            String productsJson = products.toString();
            KGLog.d_F("sdk-log-aptoide", "ObterexAptoideWrapper.onInitializeSuccess: {0}", productsJson);
            KGUnityHelper.sendToUnity(sGoName, "OnPaymentInitializeSuccess", productsJson);
        }

        @Override
        public void onInitializeError(ObterexError error) {
            KGLog.d_F("sdk-log-aptoide", "ObterexAptoideWrapper.onInitializeError: {0}", error);
            KGUnityHelper.sendToUnity(sGoName, "OnPaymentInitializeError", error.toJsonString());
        }

        @Override
        public void onPurchaseSuccess(String productId, String throughCargo) {
            // The JSON is built by string formatting. For example, product "gem_100" with cargo
            // "abc" gives {"product_id": "gem_100", "through_cargo": "abc"}.
            String data = String.format("{\"product_id\": \"%s\", \"through_cargo\": \"%s\"}", productId, throughCargo);
            KGLog.d_F("sdk-log-aptoide", "ObterexAptoideWrapper.onPurchaseSuccess: {0}", data);
            KGUnityHelper.sendToUnity(sGoName, "OnPaymentPurchaseSuccess", data);
        }

        @Override
        public void onPurchaseError(ObterexError error) {
            String errorJson = error.toJsonString();
            KGLog.d_F("sdk-log-aptoide", "ObterexAptoideWrapper.onPurchaseError: {0}", errorJson);
            KGUnityHelper.sendToUnity(sGoName, "OnPaymentPurchaseError", errorJson);
        }
    }
}
