/*
 * Runs the whole app in one Robolectric test, calling each SDK bridge in the order the game would
 * and printing what comes back rather than asserting it. Each step starts the local server class
 * it needs, makes a bridge call, then pumps the main looper until the awaited answer appears,
 * through ObterexSdkTest.await or a bounded idle-and-sleep loop. Steps share state through static
 * singletons and through ShadowLog. Later steps depend on earlier ones: the activity returned by
 * startLauncher hosts every view read afterwards, and the log dumped at the end gathers the output
 * of all the steps.
 */
package com.obterex.kingofavalon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorlabex.kgsocial.KGSocial;
import com.lorlabex.tools.JsonUtil;
import com.obterex.bridge.FPPopupUniversalBridge;
import android.view.View;
import android.widget.EditText;

import com.lorlabex.guard.KGGuard;


import com.obterex.sdk.pay.fun_store.FunStore;
import com.obterex.sdk.pay.fun_store.views.FunStoreView;
import com.obterex.sdk.ObterexSdkTest;
import com.obterex.sdk.unity3d.ObterexAccountWrapper;
import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;

import com.obterex.notification.FPLocalPush;
import com.obterex.sdk.payment.googleiab.ObterexGoogleiabHelper;
import com.obterex.sdk.unity3d.ObterexSamsungiabWrapper;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import lorlabex.com.androidutility.AndroidUtility;
import standin.DeviceTokenServer;
import standin.FunStoreApi;
import standin.BiLogServer;
import standin.ConfigCentre;
import standin.Passport;
import standin.StoreBilling;

/**
 * The README's start command: plays Unity's part under Robolectric. It starts the app's launcher,
 * calls the bridges as the game does, and prints each UnitySendMessage that reaches Unity.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void run() throws Exception {
        // Android starts the app's launcher, which starts the SDK against the stand-in config
        // centre and BI log.
        ConfigCentre.start();
        // Both servers must be up before the launcher starts, because startLauncher waits until
        // BiLogServer holds an sdk_init event.
        BiLogServer.start();
        Activity activity = ObterexSdkTest.startLauncher();
        // Echoes whatever was logged under the sdk-log-main tag during the launch; nothing is
        // checked.
        ShadowLog.getLogsForTag("sdk-log-main").forEach(item -> System.out.println("MainActivity -> " + item.msg));
        System.out.println("BI log server <- " + BiLogServer.event("sdk_init"));
        // The start brought up the payment module and its Google helper; Google Play (stand-in,
        // unpaid) answers the products, and a buy ends cancelled.
        List<Object> google = new CopyOnWriteArrayList<>();
        // A dynamic proxy sends every Delegate method, whatever its name, into this one handler.
        // Returning null suits only void or reference return types, so a Delegate method with a
        // primitive return would fail when called through it.
        ObterexGoogleiabHelper.getInstance().setDelegate((ObterexGoogleiabHelper.Delegate) Proxy.newProxyInstance(
                ObterexGoogleiabHelper.class.getClassLoader(), new Class<?>[]{ObterexGoogleiabHelper.Delegate.class}, (proxy, method, args) -> {
                    // Reading args[0] assumes every Delegate callback has at least one argument.
                    System.out.println("Google helper -> " + method.getName() + " " + args[0]);
                    google.add(args[0]);
                    return null;
                }));
        ObterexGoogleiabHelper.getInstance().startHelper();
        // The wait counts callbacks, not methods: any first callback ends this wait, and any
        // second one ends the wait after buy.
        ObterexSdkTest.await(() -> !google.isEmpty());
        ObterexGoogleiabHelper.getInstance().buy("koa.gems.100", "s1", "order-1");
        ObterexSdkTest.await(() -> google.size() > 1);
        // The account bridge against the passport stand-in: open the stored session, then log in.
        Passport.start();
        // The name set here becomes the prefix of the logged Unity messages; the wait below looks
        // for an entry starting with Account|OnAccountLogin.
        ObterexAccountWrapper.setGameObject("Account");
        ObterexAccountWrapper.openSession();
        ObterexAccountWrapper.login();
        // The login result is read from the Unity messages logged under UnityPlayer.TAG rather
        // than from a callback.
        ObterexSdkTest.await(() -> ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().anyMatch(item -> item.msg.startsWith("Account|OnAccountLogin")));
        dw.sdk.unity.wrapper.Version.print();
        // The asset is unzipped into the activity's files directory, and the progress is read
        // straight after the call returns; both values are only printed.
        String target = activity.getFilesDir() + "/bundle/base.dat";
        System.out.println("AndroidUtility.UnzipAssets -> " + AndroidUtility.UnzipAssets(activity, "bundle/base.dat", target, 0)
                + ", progress " + AndroidUtility.GetUnZipProgress_01(activity));

        // KG account window; universal popups.
        KGSocial.getInstance().initKGSocial(JsonUtil.buildJSONObject("{gameId:'koa',kgSocialBaseUrl:'http://127.0.0.1:18765/kg',"
                + "deviceId:'d1',deviceName:'robolectric'}"), data -> System.out.println("KGSocial callback <- " + data));
        // The casts below expect content's first child to be a ViewGroup whose child 0 is a
        // WebView and whose child 1 can be clicked; any other layout throws ClassCastException.
        KGSocial.getInstance().sendMessage(activity, JsonUtil.buildJSONObject("{method:'login',lang:'en'}"));
        ViewGroup content = activity.findViewById(android.R.id.content);
        System.out.println("KGSocial login -> window on " + shadowOf((WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getLastLoadedUrl());
        ((ViewGroup) content.getChildAt(0)).getChildAt(1).performClick();
        FPPopupUniversalBridge.setGameObject("PopupUniversal");
        FPPopupUniversalBridge.init("{popups:[{id:'p1',event:'login',content:'Welcome back'}]}");
        FPPopupUniversalBridge.showEvent("{event:'login'}");
        // Runs pending main-thread work so anything showEvent posted is attached before the
        // children are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The TextView cast requires the popup to be content's first child now, so the KGSocial
        // window must be gone after its click.
        System.out.println("popups on login -> " + content.getChildCount() + ": " + ((TextView) content.getChildAt(0)).getText());
        FPPopupUniversalBridge.closeAll();
        shadowOf(Looper.getMainLooper()).idle();
        // Prints how many views are left under content after closeAll and a second idle.
        System.out.println("after closeAll -> " + content.getChildCount());
        // Guard: init with the SM settings, then a captcha answered with its code.
        DeviceTokenServer.start();
        // Collects the text of every Guard callback so the loop below can search for fp_deviceId
        // across all of them.
        StringBuilder guard = new StringBuilder();
        KGGuard.Instance().initWithConfig("{\"smOrganization\":\"org\",\"smAppId\":\"koa\",\"smPublicKey\":\"pk\","
                + "\"smPrivateHost\":\"http://127.0.0.1:18765\"}", json -> {
                    guard.append(json);
                    System.out.println("Unity <- KGGuard " + json);
                });
        // Polls at most 100 times, sleeping 50 ms each time (about 5 s), and stops once any
        // callback text contains fp_deviceId. A timeout does not fail the test; it just goes on.
        for (int i = 0; i < 100 && guard.indexOf("fp_deviceId") < 0; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Expects displayCaptcha to open a dialog; the code text is copied into the answer field
        // by tag and verify is clicked, so the captcha is answered correctly with no user.
        KGGuard.Instance().sendMessageToSdk("{\"method\":\"displayCaptcha\",\"parameters\":{\"captchaId\":\"koa\"}}");
        View captcha = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) captcha.findViewWithTag("captcha_answer")).setText(((TextView) captcha.findViewWithTag("captcha_code")).getText());
        captcha.findViewWithTag("captcha_verify").performClick();
        // Fun store: init, then open it for a product that has a fun store offer: the choice view shows.
        FunStoreApi.start();
        List<JSONObject> funStore = new CopyOnWriteArrayList<>();
        try {
            // The callback is a Kotlin function type, so the Java lambda must return
            // Unit.INSTANCE.
            FunStore.get().initSdk(new JSONObject().put("api_url", FunStoreApi.URL), answer -> {
                System.out.println("FunStore -> " + answer);
                funStore.add(answer);
                return Unit.INSTANCE;
            });
            // Up to 250 rounds of 20 ms (about 5 s). The check runs before the first sleep, and
            // the loop ends once the first answer arrives.
            for (int i = 0; i < 250 && funStore.isEmpty(); i++, Thread.sleep(20)) shadowOf(Looper.getMainLooper()).idle();
            FunStore.get().callSdk(new JSONObject().put("method", "openFunStore").put("product_id", "koa.gems.499")
                    .put("display_price", "4.99").put("extend", new JSONObject()));
            // Waits until the last child of content is a FunStoreView.
            for (int i = 0; i < 250 && !funStoreViewShown(activity); i++, Thread.sleep(20)) shadowOf(Looper.getMainLooper()).idle();
        } catch (Exception e) {
            // Turns checked exceptions, such as JSONException from put, into a test failure that
            // keeps the cause.
            throw new AssertionError(e);
        }
        // The result is printed, not asserted.
        System.out.println("FunStore openFunStore -> choice view shown: " + funStoreViewShown(activity));
        // A store bridge (Samsung) starts with the store's products; a buy ends unpaid (the store stand-in answers unpaid).
        StoreBilling.offer("koa.gems.100", 990_000, "USD", false);
        StoreBilling.offer("koa.vip.subscription", 4_990_000, "USD", true);
        ObterexSamsungiabWrapper.setGameObject("SamsungIab");
        ObterexSamsungiabWrapper.startHelper();
        // buy follows startHelper with no wait, so its outcome shows up only in the final dump of
        // Unity messages.
        ObterexSamsungiabWrapper.buy("koa.gems.100", "s1", "order-1");
        // The game schedules a local notification; its alarm fires and the notification shows.
        FPLocalPush.sendDelayNotification("march", "King of Avalon", "Your troops are back", "{}", "", 60, false);
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        // Takes the soonest scheduled alarm, which must be this one; idling then lets its delivery
        // run so the notification exists when it is listed.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        for (Notification shown : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("Notification shown: " + shown.extras.getString(Notification.EXTRA_TITLE)
                    + " / " + shown.extras.getString(Notification.EXTRA_TEXT));
        }

        // The game's intent to take a photo (permissions granted); the camera and the crop answer.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        // The importer is driven by its extras: type 0, plus the game object Avatar and method
        // OnImageImported that name its Unity reply. setup() runs it through create, start and
        // resume.
        ImageImportActivity importer = Robolectric.buildActivity(ImageImportActivity.class, new Intent(activity, ImageImportActivity.class)
                .putExtra("type", 0).putExtra("gameobject", "Avatar").putExtra("function", "OnImageImported")).setup().get();
        // Each receiveResult pops the next activity started for result: first the camera step,
        // answered OK with no data, then the next request the importer makes, answered with a
        // 128x128 bitmap in the data extra. If that second request is missing, the pop returns
        // null and the call fails.
        shadowOf(importer).receiveResult(shadowOf(importer).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        shadowOf(importer).receiveResult(shadowOf(importer).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888)));

        // Dumped once at the end, so the messages from every step are printed in log order.
        ShadowLog.getLogsForTag(UnityPlayer.TAG).forEach(item -> System.out.println("Unity <- " + item.msg));
    }

    /**
     * True only when the last child of content is a FunStoreView. With no children, getChildAt(-1)
     * returns null, so the answer is false.
     */
    private static boolean funStoreViewShown(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return content.getChildAt(content.getChildCount() - 1) instanceof FunStoreView;
    }
}
