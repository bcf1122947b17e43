/*
 * Exercises the Google billing helper end to end under Robolectric, with the payment module
 * brought up by the SDK's own start. setUp starts the config, BI log and payment servers, resets
 * the static BillingClient switches, clears the payment singleton's initialized flag and starts
 * the SDK on a fresh Unity host activity. It then installs a delegate that pushes every callback
 * result into one shared queue. Each test calls the helper and reads outcomes in firing order
 * through next(), which waits until the queue has an entry and removes the head. Because the
 * helper outlives each test, owned purchases are cleared both before and after it.
 */
package com.obterex.sdk.payment.googleiab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.ObterexSdkTest;
import com.obterex.sdk.payment.ObterexPayment;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.BiLogServer;
import standin.ConfigCentre;
import standin.PaymentServer;

/** The payment module, started by the SDK's start, and Google Play against the billing and payment stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ObterexGoogleiabHelperTest {
    private static final String GEMS = "koa.gems.100";
    private static final String VIP = "koa.vip.subscription";
    /**
     * The delegate adds to this list from billing callbacks while next() removes from it, so a
     * thread-safe list lets additions and removals interleave without extra locking.
     */
    private final List<Object> answers = new CopyOnWriteArrayList<>();
    private ActivityController<UnityPlayerActivity> host;
    private ObterexGoogleiabHelper helper;

    @Before
    public void setUp() throws Exception {
        ConfigCentre.start();
        BiLogServer.start();
        PaymentServer.start();
        // These static switches decide what the billing client answers: nothing owned, the store
        // reachable, and buys unpaid, so an unchanged buy ends as a user cancel. Tests flip paid
        // or available after this point.
        BillingClient.OWNED.clear();
        BillingClient.available = true;
        BillingClient.paid = false;
        ObterexPayment.getInstance().setModuleInitialized(false); // the module is a singleton: each test starts it again
        host = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        ObterexSdkTest.start(host.get());
        helper = ObterexGoogleiabHelper.getInstance();
        // Each callback leaves a distinct kind of object: a JSONArray for initialize success, an
        // ObterexError for any failure, and the product id string for a purchase. Tests tell
        // outcomes apart by type or identity.
        helper.setDelegate(new ObterexGoogleiabHelper.Delegate() {
            @Override
            public void onInitializeSuccess(JSONArray productJson) {
                answers.add(productJson);
            }

            @Override
            public void onInitializeError(ObterexError error) {
                answers.add(error);
            }

            @Override
            public void onPurchaseSuccess(String productId, String payload) {
                answers.add(productId);
            }

            @Override
            public void onPurchaseError(ObterexError error) {
                answers.add(error);
            }
        });
    }

    /** The helper outlives the test: leave no purchase for it to find when a later test's host resumes. */
    @After
    public void tearDown() {
        BillingClient.OWNED.clear();
    }

    /**
     * Answers come out first in, first out, so a test must read every answer it triggers, or a
     * later next() returns a stale one.
     */
    private Object next() throws InterruptedException {
        ObterexSdkTest.await(() -> !answers.isEmpty());
        return answers.remove(0);
    }

    /** Lets the UI thread and the billing answers run for 0.5 s. */
    private static void settle() throws InterruptedException {
        // Used where no answer is expected, so a test can check afterwards that nothing new
        // happened, such as a request count that stays at 1.
        long end = System.currentTimeMillis() + 500;
        ObterexSdkTest.await(() -> System.currentTimeMillis() > end);
    }

    /**
     * Requires the first answer to be the product list, so later next() calls in the test see only
     * purchase answers.
     */
    private void startHelper() throws InterruptedException {
        helper.startHelper();
        assertTrue(next() instanceof JSONArray);
    }

    @Test
    public void startBringsUpTheHelperThatGivesTheStoreProducts() throws Exception {
        // The SDK start has already initialized the helper, but purchases stay off until
        // startHelper has fetched the products.
        assertTrue(helper.isHelperInitialized());
        assertFalse(helper.canMakePurchases());
        helper.startHelper();
        JSONArray products = (JSONArray) next();
        assertEquals(2, products.length());
        for (int i = 0; i < 2; i++) {
            JSONObject product = products.getJSONObject(i);
            boolean gems = product.getString("productId").equals(GEMS);
            assertEquals(gems ? "$0.99" : "$4.99", product.getString("price"));
            // Micros are the price times one million: 0.99 gives 990,000 and 4.99 gives 4,990,000.
            assertEquals(gems ? 990_000 : 4_990_000, product.getLong("price_amount_micros"));
            assertEquals("USD", product.getString("price_currency_code"));
        }
        assertTrue(helper.canMakePurchases());
    }

    /** A built-in config set is used only when it has a payment section; a payment config that cannot start fails the start. */
    @Test
    public void builtInSetWithoutPaymentLeavesTheLoadedOneAndABadConfigThrows() throws Exception {
        ObterexPayment payment = ObterexPayment.getInstance();
        JSONObject loaded = payment.getModuleConfig();
        try {
            // defaultConfigString is static and shared, so the finally block resets it to null
            // whatever the outcome. This set has no payment section, so the loaded config is used
            // and the start succeeds.
            ObterexSdk.defaultConfigString = "{\"bi\":{}}";
            payment.setModuleInitialized(false);
            payment.initialize(loaded);
            assertTrue(payment.isModuleInitialized());
            assertTrue(helper.isHelperInitialized());

            // Clears the flag so the next initialize goes through the start path again.
            payment.setModuleInitialized(false);
            // An empty payment section makes initialize throw. With no built-in set, an empty
            // loaded config throws as well, and the module stays uninitialized.
            ObterexSdk.defaultConfigString = "{\"payment\":{}}";
            assertThrows(JSONException.class, () -> payment.initialize(loaded));
            ObterexSdk.defaultConfigString = null;
            assertThrows(JSONException.class, () -> payment.initialize(new JSONObject()));
            assertFalse(payment.isModuleInitialized());
        } finally {
            ObterexSdk.defaultConfigString = null;
        }
    }

    @Test
    public void unavailableBillingFailsTheStart() throws Exception {
        BillingClient.available = false;
        helper.startHelper();
        // Errors are shared constants, so they are compared by identity.
        assertSame(ObterexError.InitGoogleIabFailed, next());
        assertFalse(helper.canMakePurchases());
    }

    @Test
    public void buysThatCannotGoThroughGiveTheirErrors() throws Exception {
        // The three-argument buy fails before startHelper. After the start, the two-argument form
        // fails for a product the store does not offer.
        helper.buy(GEMS, "s1", "order-1");
        assertSame("not started", ObterexError.GoogleIabFailedToBuy, next());
        startHelper();
        helper.buy("koa.gems.999", "order-2");
        assertSame("unknown product", ObterexError.GoogleIabFailedToBuy, next());
        helper.buy(GEMS, "s1", "order-3");
        // With paid false the billing client reports a cancel, so nothing becomes owned and the
        // payment server gets no request.
        assertSame("unpaid: cancelled", ObterexError.GoogleIabUserCanceled, next());
        assertTrue(BillingClient.OWNED.isEmpty());
        assertEquals(0, PaymentServer.REQUESTS.get());
    }

    /**
     * The helper's own payment AES key is a placeholder of the first commit, of no AES key length:
     * the server cannot read its request, nor the helper the server's answer, so a paid purchase
     * ends in the path for an unreadable answer: consumed and reported as unsuccessful.
     */
    @Test
    public void paidBuyGoesToThePaymentServerAndIsConsumed() throws Exception {
        // Logs a user in so the purchase request has a user id to carry.
        ObterexSdk.logUserLogin("fp42");
        startHelper();
        BillingClient.paid = true;
        helper.buy(GEMS, "s1", "order-7");
        assertSame(ObterexError.UnsuccessfulPaymentResponsedata, next());
        assertEquals(1, PaymentServer.REQUESTS.get());
        assertTrue(PaymentServer.VERIFIED.isEmpty());
        assertTrue("consumed", BillingClient.OWNED.isEmpty());
        // paid_amount "0.99" matches 990,000 micros divided by one million. order_id is the last
        // argument given to buy.
        JSONObject info = helper.getPayProductInfo();
        assertEquals("order-7", info.getString("order_id"));
        assertEquals("0.99", info.getString("paid_amount"));
        assertEquals("USD", info.getString("paid_currency"));
    }

    /** A subscription is not consumable; it is remembered, and sent again only when forgotten. */
    @Test
    public void subscriptionIsRememberedAndCheckedWhenTheHostStarts() throws Exception {
        ObterexSdk.logUserLogin("fp42");
        startHelper();
        // Polls until the helper reports that it can check subscriptions, so the first status read
        // is meaningful.
        ObterexSdkTest.await(helper::CanCheckSubsStatus);
        assertFalse(helper.getSubsForProductId(VIP));
        BillingClient.paid = true;
        helper.buy(VIP, "order-8");
        // A subscription cannot be consumed, so the buy reports GoogleIabFailedToConsume even
        // though the server got its request and the subscription is recorded.
        assertSame(ObterexError.GoogleIabFailedToConsume, next());
        assertEquals(1, PaymentServer.REQUESTS.get());
        assertTrue(helper.getSubsForProductId(VIP));

        // Cycling the host's lifecycle makes the helper look at owned purchases again. settle()
        // waits because no answer is expected when the purchase is already remembered.
        host.pause().stop().restart().start().resume();
        settle();
        assertEquals("remembered: not sent again", 1, PaymentServer.REQUESTS.get());
        // Clearing the remembered list under this key makes the still-owned subscription look new,
        // so the next resume sends it again and the request count reaches 2.
        LocalStorageUtils.saveSubscriptionToLocal("google_purchase_subscription_list", null);
        host.pause().stop().restart().start().resume();
        assertSame(ObterexError.GoogleIabFailedToConsume, next());
        assertEquals("forgotten: sent again", 2, PaymentServer.REQUESTS.get());
    }
}
