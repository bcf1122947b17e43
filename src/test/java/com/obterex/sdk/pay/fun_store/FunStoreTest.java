/*
 * Tests FunStore's callSdk methods against the local FunStoreApi: the product info answer, the
 * choice view for a product with an offer, the direct IAP answer for one without, and closing the
 * view from another thread. FunStore answers through the one callback given to initSdk, and each
 * answer is a JSON object with a type. setUp waits for the init answer, then clears the list, so
 * each test sees only its own answers. Views are found by scanning the activity's content for a
 * FunStoreView, and buttons by the start of their text.
 */
package com.obterex.sdk.pay.fun_store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obterex.sdk.pay.fun_store.views.FunStoreView;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import kotlin.Unit;
import standin.FunStoreApi;

@RunWith(RobolectricTestRunner.class)
public class FunStoreTest {
    /**
     * A CopyOnWriteArrayList, because answers can arrive on another thread while the test iterates
     * the list.
     */
    private final List<JSONObject> answers = new CopyOnWriteArrayList<>();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        FunStoreApi.start();
        activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        // The store is a singleton that outlives a test: start each without a default pay type.
        Field defPayType = FunStore.class.getDeclaredField("defPayType");
        defPayType.setAccessible(true);
        // The field name must match FunStore's private field, or getDeclaredField throws
        // NoSuchFieldException.
        defPayType.setInt(FunStore.get(), -1);
        FunStore.get().initSdk(new JSONObject().put("api_url", FunStoreApi.URL).put("game_id", "koa"), answer -> {
            answers.add(answer);
            return Unit.INSTANCE;
        });
        JSONObject init = await("init");
        assertEquals(1, init.getInt("code"));
        // The init answer sets open_type to external, the openType later expected when the store
        // is chosen.
        assertEquals("external", init.getJSONObject("data").getString("open_type"));
        answers.clear();
    }

    @Test
    public void productInfoAnswersTheApiOffer() throws Exception {
        // put replaces the method openFunStore with getFunStoreProductInfo and keeps the other
        // fields.
        FunStore.get().callSdk(open("koa.gems.999").put("method", "getFunStoreProductInfo"));
        JSONObject info = await("getFunStoreProductInfo");
        assertEquals(1, info.getInt("code"));
        // The price comes from FunStoreApi's offer, 7.99, not from the display price of 4.99 that
        // was sent.
        assertEquals("7.99", info.getJSONObject("data").getString("price"));
    }

    @Test
    public void eachChoiceOfTheViewAnswersAndDontRemindMakesItTheDefault() throws Exception {
        FunStore.get().callSdk(open("koa.gems.499"));
        // Choosing Google Play answers PAY_IAP with an empty openType and the BI values google and
        // no_reminder 0, and removes the view.
        click(awaitView(), "Google Play");
        assertChoice(FunStore.PAY_IAP, "", "google", 0);
        assertNull(view());

        FunStore.get().callSdk(open("koa.gems.499"));
        click(awaitView(), "Cancel");
        assertChoice(FunStore.PAY_CANCEL, "", "cancel", 0);

        FunStore.get().callSdk(open("koa.gems.499"));
        FunStoreView view = awaitView();
        click(view, "Don't remind");
        // Don't remind is clicked before the store button, so the BI event reports no_reminder 1.
        click(view, "Obterex Store 3.99");
        assertChoice(FunStore.PAY_FUNSTORE, "external", "obterex_store", 1);

        // Now the default: answered at once, with no request and no view.
        FunStore.get().callSdk(open("koa.gems.499"));
        // No await comes before this check, so both answers must already be in the list when
        // callSdk returns.
        assertChoice(FunStore.PAY_FUNSTORE, "external", "obterex_store", 1);
        assertNull(view());
    }

    @Test
    public void aProductWithoutOfferAnswersIap() throws Exception {
        FunStore.get().callSdk(open("koa.gems.099"));
        // Waits for the answer typed bi, which assertChoice expects second, after the openFunStore
        // answer.
        await("bi");
        assertChoice(FunStore.PAY_IAP, "", "google", 0);
        assertNull(view());
    }

    @Test
    public void cleanAllViewFromUnitysThreadClosesTheViewAndAnUnknownMethodDoesNothing() throws Exception {
        FunStore.get().callSdk(open("koa.gems.499"));
        awaitView();
        FunStore.get().callSdk(new JSONObject().put("method", "noSuchMethod"));
        JSONObject clean = new JSONObject().put("method", "cleanAllView");
        // get() blocks until callSdk has returned on the other thread; the idle then runs whatever
        // it posted to the main thread before the view is checked.
        Executors.newSingleThreadExecutor().submit(() -> FunStore.get().callSdk(clean)).get(); // Unity's thread is not the UI's
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(view());
        // Neither showing the view, the unknown method nor cleanAllView may add an answer.
        assertTrue(answers.isEmpty());
    }

    /**
     * Builds the openFunStore request the tests share; only the product id varies, while the
     * display price 4.99, the order id and uid 42 in extend stay fixed.
     */
    private static JSONObject open(String productId) throws Exception {
        return new JSONObject().put("method", "openFunStore").put("product_id", productId)
                .put("display_price", "4.99").put("order_id", "order-1").put("extend", new JSONObject().put("uid", "42"));
    }

    /** The openFunStore answer and its BI event, both taken off the answers. */
    private void assertChoice(int payType, String openType, String payMethod, int noReminder) throws Exception {
        // Index 0 must be the openFunStore choice and index 1 its BI event. The clear at the end
        // lets the next call be counted from zero.
        assertEquals(2, answers.size());
        JSONObject data = answers.get(0).getJSONObject("data");
        assertEquals("openFunStore", answers.get(0).getString("type"));
        assertEquals(payType, data.getInt("payType"));
        assertEquals(openType, data.getString("openType"));
        assertTrue(data.getString("productId").startsWith("koa.gems."));
        JSONObject bi = answers.get(1).getJSONObject("data");
        assertEquals("select_payment_method", bi.getString("event"));
        assertEquals(payMethod, bi.getString("pay_method"));
        assertEquals(noReminder, bi.getInt("no_reminder"));
        answers.clear();
    }

    /**
     * Up to 500 rounds of 20 ms (about 10 s), idling before each scan. Returns the first answer of
     * the type and leaves it in the list; on timeout it fails and lists every answer received.
     */
    private JSONObject await(String type) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (JSONObject answer : answers) {
                if (answer.getString("type").equals(type)) {
                    return answer;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + type + " answer: " + answers);
    }

    private FunStoreView awaitView() throws Exception {
        // view() is checked before the first sleep, so a view already shown returns at once.
        for (int i = 0; i < 500 && view() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(view());
        return view();
    }

    /**
     * Returns the first FunStoreView among content's children, wherever it sits, or null if there
     * is none.
     */
    private FunStoreView view() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof FunStoreView) {
                return (FunStoreView) content.getChildAt(i);
            }
        }
        return null;
    }

    private static void click(View view, String text) {
        View found = find(view, text);
        assertNotNull(text, found);
        found.performClick();
    }

    /**
     * Depth-first search in child order; Button extends TextView, so buttons match too. A prefix
     * match lets a label that continues past the given text, such as one with a price after the
     * name, still be found.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
