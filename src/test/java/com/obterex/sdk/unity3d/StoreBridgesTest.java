/*
 * Exercises the four store bridges through their static Unity-facing calls, with the SDK started
 * from the config set. setUp resets the shared store billing state and offers two products: a
 * consumable at 990,000 micros and a subscription at 4,990,000 micros. It then starts the servers
 * and the SDK and logs in user "u42". Each bridge answers through UnityPlayer log lines prefixed
 * with its game object name. Tests therefore rename the game object before each call, so unity()
 * finds that call's reply and not an earlier one still in the log.
 */
package com.obterex.sdk.unity3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.ObterexSdkTest;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.BiLogServer;
import standin.ConfigCentre;
import standin.PaymentServer;
import standin.StoreBilling;

/** The four store bridges, called as Unity calls them, with the SDK started from the config set. */
@RunWith(RobolectricTestRunner.class)
public class StoreBridgesTest {
    private static final String GEMS = "koa.gems.100";
    private static final String VIP = "koa.vip.subscription";

    @Before
    public void setUp() throws Exception {
        StoreBilling.reset();
        // The last argument marks the product as a subscription.
        StoreBilling.offer(GEMS, 990_000, "USD", false);
        StoreBilling.offer(VIP, 4_990_000, "USD", true);
        ConfigCentre.start();
        BiLogServer.start();
        PaymentServer.start();
        Activity activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        ObterexSdkTest.start(activity);
        ObterexSdk.logUserLogin("u42");
    }

    /** Waits for the first message to the game object; answers "method|message". */
    private static String unity(String gameObject) throws InterruptedException {
        // Every poll rescans the whole log and takes the first line with the prefix, so reusing a
        // name would return an old message.
        String prefix = gameObject + "|";
        List<String> got = new ArrayList<>();
        ObterexSdkTest.await(() -> {
            ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().filter(item -> item.msg.startsWith(prefix))
                    .findFirst().ifPresent(item -> got.add(item.msg.substring(prefix.length())));
            return !got.isEmpty();
        });
        return got.get(0);
    }

    private static void assertProducts(String answer) throws Exception {
        assertTrue(answer, answer.startsWith("OnPaymentInitializeSuccess|"));
        // The list is parsed from after the first "|". The consumable comes first, in the order it
        // was offered.
        JSONArray products = new JSONArray(answer.substring(answer.indexOf('|') + 1));
        assertEquals(2, products.length());
        JSONObject gems = products.getJSONObject(0);
        assertEquals(GEMS, gems.getString("productId"));
        assertEquals("USD", gems.getString("price_currency_code"));
        assertEquals(990_000, gems.getLong("price_amount_micros"));
    }

    @Test
    public void eachBridgeStartsWithTheStoreProductsAndAnUnpaidBuyEndsCancelled() throws Exception {
        // All four bridges report an unpaid buy with the same IabUserCanceled error.
        String canceled = "OnPaymentPurchaseError|" + ObterexError.IabUserCanceled.toJsonString();
        ObterexRustoreiabWrapper.setGameObject("RuShop");
        ObterexRustoreiabWrapper.buy(GEMS, "cargo-1"); // before the store's start: only logged, nothing thrown

        ObterexAptoideWrapper.setGameObject("Aptoide");
        ObterexAptoideWrapper.startHelper();
        assertProducts(unity("Aptoide"));
        assertTrue(ObterexAptoideWrapper.canMakePurchases());
        ObterexAptoideWrapper.setGameObject("AptoideBuy");
        ObterexAptoideWrapper.buy(GEMS, "order-a");
        assertEquals(canceled, unity("AptoideBuy"));

        ObterexOnestoreiabWrapper.setGameObject("Onestore");
        ObterexOnestoreiabWrapper.startHelper();
        assertProducts(unity("Onestore"));
        ObterexOnestoreiabWrapper.setGameObject("OnestoreBuy");
        ObterexOnestoreiabWrapper.buy(GEMS, "s1", "order-o");
        assertEquals(canceled, unity("OnestoreBuy"));

        ObterexRustoreiabWrapper.setGameObject("Rustore");
        ObterexRustoreiabWrapper.startHelper();
        assertProducts(unity("Rustore"));
        ObterexRustoreiabWrapper.setGameObject("RustoreBuy");
        ObterexRustoreiabWrapper.buy(GEMS, "order-r");
        assertEquals(canceled, unity("RustoreBuy"));

        ObterexSamsungiabWrapper.setGameObject("Samsung");
        ObterexSamsungiabWrapper.startHelper();
        assertProducts(unity("Samsung"));
        ObterexSamsungiabWrapper.setGameObject("SamsungBuy");
        ObterexSamsungiabWrapper.buy(GEMS, "s1", "order-s");
        assertEquals(canceled, unity("SamsungBuy"));
        // No unpaid buy on any bridge reaches the payment server.
        assertEquals(0, PaymentServer.REQUESTS.get());
    }

    @Test
    public void aPaidBuyIsVerifiedAndConsumedUnlessThePaymentServerRefusesIt() throws Exception {
        StoreBilling.paid = true;
        ObterexSamsungiabWrapper.setGameObject("Samsung");
        ObterexSamsungiabWrapper.startHelper();
        unity("Samsung");

        ObterexSamsungiabWrapper.setGameObject("Paid");
        ObterexSamsungiabWrapper.buy(GEMS, "s7", "order-1");
        // The success message echoes the product id and gives the buy's last argument as
        // through_cargo.
        assertEquals("OnPaymentPurchaseSuccess|{\"product_id\": \"" + GEMS + "\", \"through_cargo\": \"order-1\"}", unity("Paid"));
        JSONObject verified = PaymentServer.VERIFIED.get(0);
        // The verified request carries the appid from the config set, the uid from logUserLogin,
        // the buy's second argument "s7" as appservid, and 990,000 micros as "0.99".
        assertEquals("koa.samsung", verified.getString("appid"));
        assertEquals("u42", verified.getString("uid"));
        assertEquals("s7", verified.getString("appservid"));
        assertEquals("0.99", verified.getString("amount"));
        List<Object> owned = new ArrayList<>();
        // Asks the store for owned items. An empty list shows the paid consumable was consumed
        // after verification.
        IapHelper.getInstance(null).getOwnedList("item", (code, purchases) -> owned.addAll(purchases));
        assertTrue("consumed", owned.isEmpty());

        // The server refuses this order id, so the buy fails with UnsuccessfulPaymentResponsedata
        // and no second verification is recorded.
        PaymentServer.REFUSED.add("order-2");
        ObterexSamsungiabWrapper.setGameObject("Refused");
        ObterexSamsungiabWrapper.buy(GEMS, "s7", "order-2");
        assertEquals("OnPaymentPurchaseError|" + ObterexError.UnsuccessfulPaymentResponsedata.toJsonString(), unity("Refused"));
        assertEquals(1, PaymentServer.VERIFIED.size());
    }

    @Test
    public void aSubscriptionReadsAsRenewingOnceBought() throws Exception {
        StoreBilling.paid = true;
        ObterexOnestoreiabWrapper.setGameObject("Onestore");
        ObterexOnestoreiabWrapper.startHelper();
        unity("Onestore");
        // Once started, the bridge can check subscriptions, and the subscription is not renewing
        // before it is bought.
        assertTrue(ObterexOnestoreiabWrapper.canCheckSubs());
        assertFalse(ObterexOnestoreiabWrapper.getSubsRenewing(VIP));

        ObterexOnestoreiabWrapper.setGameObject("Vip");
        ObterexOnestoreiabWrapper.buy(VIP, "order-vip");
        assertTrue(unity("Vip").startsWith("OnPaymentPurchaseSuccess|"));
        assertTrue(ObterexOnestoreiabWrapper.getSubsRenewing(VIP));
        // Only the subscription reads as renewing, and the consumable never does.
        assertFalse(ObterexOnestoreiabWrapper.getSubsRenewing(GEMS));
        ObterexOnestoreiabWrapper.setGameObject("Again");
        // Starting the helper again rereads ownership from the store, and the subscription still
        // reads as renewing.
        ObterexOnestoreiabWrapper.startHelper();
        unity("Again");
        assertTrue("read from the store on start", ObterexOnestoreiabWrapper.getSubsRenewing(VIP));
    }
}
