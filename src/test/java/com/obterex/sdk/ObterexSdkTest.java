/*
 * Checks ObterexSdk.initialize against the local ConfigCentre and BiLogServer, and provides
 * startLauncher, start and await for other tests to reuse. setUp starts both servers before the
 * activity is created. Each test then starts the SDK through start, which blocks by pumping the
 * main looper until one of the two callbacks fills the answer. Results are read from ObterexSdk's
 * static fields and from the BI events BiLogServer recorded, looked up by event name.
 * LoopbackServer.handle replaces a path's handler during a test to make the config centre fail.
 */
package com.obterex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.lorlabex.guard.KGGuard;
import com.lorlabex.guard.KGGuardTest;
import com.obterex.kingofavalon.MainActivity;
import com.obterex.sdk.account.eagle.AccountEagle;
import com.obterex.sdk.payment.ObterexPayment;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BiLogServer;
import standin.ConfigCentre;
import standin.DeviceTokenServer;
import standin.LoopbackServer;

/** The SDK's start and its BI events against the config centre and BI log stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ObterexSdkTest {
    private Activity activity;

    @Before
    public void setUp() {
        ConfigCentre.start();
        BiLogServer.start();
        activity = Robolectric.setupActivity(UnityPlayerActivity.class);
    }

    /** Gives the device an ANDROID_ID, as real ones have (Robolectric's has none). */
    private static void giveAndroidId() {
        // A fixed value, so code that reads ANDROID_ID gets a non-null string.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    /** Android starts the app's launcher, which starts the SDK; answers it once the start is done. */
    public static Activity startLauncher() throws InterruptedException {
        giveAndroidId();
        Activity launcher = Robolectric.setupActivity(MainActivity.class);
        // Returns only after sdk_init has reached BiLogServer, so callers can read both the BI and
        // the SDK state at once.
        await(() -> BiLogServer.event("sdk_init") != null);
        return launcher;
    }

    /** Starts the SDK as the host does and returns its answer: the config set or the error. */
    public static Object start(Activity activity) throws InterruptedException {
        giveAndroidId();
        // A one-slot array lets the anonymous callback hand its result out; the first callback to
        // fill it ends the wait, and start returns that value, a JSONObject or an ObterexError.
        Object[] answer = new Object[1];
        ObterexSdk.initialize(activity, new ObterexCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                answer[0] = result;
            }

            @Override
            public void onError(ObterexError error) {
                answer[0] = error;
            }
        });
        await(() -> answer[0] != null);
        return answer[0];
    }

    /** Runs the UI thread's work until done, for at most 10 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Checks the condition before the first idle, so a condition that is already true returns
        // at once. Each round runs posted main-thread work, then sleeps 20 ms so background
        // threads can advance; it fails with "timed out" after 10 000 ms.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void startConfiguresTheModulesAndCachesTheSet() throws Exception {
        JSONObject configSet = (JSONObject) start(activity);
        assertEquals(BiLogServer.APP_TAG, configSet.getJSONObject("bi").getString("app_tag"));
        assertEquals(BiLogServer.APP_KEY, ObterexSdk.biAppKey);
        // The endpoints must come from the config set, built on LoopbackServer.BASE_URL, for
        // example BASE_URL + "/payment" for paymentServerEndpointV2.
        assertEquals(LoopbackServer.BASE_URL + "/passport", RuntimeConstantsUtils.getPassportClientEndpoint());
        assertEquals(LoopbackServer.BASE_URL + "/payment", ObterexSdk.paymentServerEndpointV2);
        assertTrue(ObterexSdk.accountSessionRefreshable);
        assertTrue(ObterexPayment.getInstance().isModuleInitialized());
        await(() -> BiLogServer.event("sdk_init") != null);
        assertEquals("success", BiLogServer.event("sdk_init").getJSONObject("detail").getString("status"));

        // The next start of this build answers from the cache, the config centre down.
        LoopbackServer.handle(ConfigCentre.PATH, exchange -> LoopbackServer.reply(exchange, 503, ""));
        assertEquals(configSet.toString(), start(activity).toString());
    }

    @Test
    public void unreachableConfigCentreFailsOrFallsBackToTheCachedSet() throws Exception {
        LoopbackServer.handle(ConfigCentre.PATH, exchange -> LoopbackServer.reply(exchange, 503, ""));
        // With nothing cached, the 503 must become the FailedToConnectToConfigServer constant,
        // compared by identity.
        assertSame(ObterexError.FailedToConnectToConfigServer, start(activity));

        // A set cached by an earlier build (no meta id of this one) serves after the failed load.
        LocalStorageUtils.save("config_set", "{\"bi\":{\"app_tag\":\"cached.tag\"}}");
        assertTrue(start(activity) instanceof JSONObject);
        // The cached set's bi.app_tag, cached.tag, must be applied to biAppTag.
        assertEquals("cached.tag", ObterexSdk.biAppTag);
    }

    @Test
    public void wrongSignatureGetsABadStatus() throws Exception {
        // Replaces the key ConfigCentre holds for game 1001, so the SDK's request no longer
        // matches it; the answer expected is the InvalidConfigRequestData constant.
        ConfigCentre.GAME_KEYS.put("1001", "AnotherGameKey456789abcdefghijkl");
        assertSame(ObterexError.InvalidConfigRequestData, start(activity));
    }

    @Test
    public void eventsReachTheBiLogServerWithTheirFields() throws Exception {
        start(activity);
        DeviceTokenServer.start();
        List<JSONObject> guard = new CopyOnWriteArrayList<>();
        KGGuard.Instance().initWithConfig(KGGuardTest.CONFIG, guard::add);
        // Guard has to be initialised and its sm_device_id answer awaited first, because the
        // login_start event must carry that answer's data as fp_device_id.
        await(() -> guard.stream().anyMatch(r -> "sm_device_id".equals(r.optString("type"))));
        ObterexSdk.logUserLogin("fp42");
        AccountEagle.createTraceId();
        AccountEagle.loginStart("login", "vk");
        Bundle rum = new Bundle();
        rum.putString("rumServiceName", "load_config");
        // callApi reaches the method through its name string, with explicit parameter types and
        // arguments; the Bundle's service name load_config must reappear as service_name in the
        // service_monitoring event.
        ObterexSdk.callApi("rum.traceServiceMonitoringWithBundle", new Class[]{Bundle.class}, new Object[]{rum});

        // One wait covers both events, whatever order they arrive in.
        await(() -> BiLogServer.event("login_start") != null && BiLogServer.event("service_monitoring") != null);
        JSONObject event = BiLogServer.event("login_start");
        assertEquals(BiLogServer.APP_TAG, event.getString("app_id"));
        assertEquals("fp42", event.getString("uid"));
        JSONObject detail = event.getJSONObject("detail");
        // The trace id must be the one createTraceId made before loginStart.
        assertEquals(AccountEagle.traceID(), detail.getString("trace_id"));
        assertEquals("vk", detail.getString("channel"));
        assertEquals("1001", detail.getString("game_id"));
        assertEquals("googleplay", detail.getString("pkg_channel"));
        assertEquals(guard.get(0).getString("data"), detail.getString("fp_device_id"));
        assertEquals("load_config", BiLogServer.event("service_monitoring").getJSONObject("detail").getString("service_name"));
    }
}
