/*
 * Checks KGSocial's account window under Robolectric: an init with game and device settings, then
 * messages that open a KGAccountView over the activity's content. The first test traces one login
 * from the built URL to the page's JS success call, which reaches the callback and closes the
 * window. The second shows that an unknown method or an incomplete init opens nothing.
 */
package com.lorlabex.kgsocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lorlabex.tools.KGWindowManager;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KGSocialTest {
    private final Activity activity = Robolectric.setupActivity(UnityPlayerActivity.class);
    private final List<JSONObject> results = new ArrayList<>();

    /**
     * Counts the KGAccountView children of the content frame, so a duplicate window would show as
     * more than one.
     */
    private int windows() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        int count = 0;
        for (int i = 0; i < content.getChildCount(); i++) {
            count += content.getChildAt(i) instanceof KGAccountView ? 1 : 0;
        }
        return count;
    }

    @Test
    public void loginOpensOneWindowOnTheBuiltUrlAndThePageResultReachesTheCallback() throws Exception {
        KGSocial.getInstance().initKGSocial(new JSONObject(
                "{gameId:'koa',kgSocialBaseUrl:'http://127.0.0.1:18765/kg',deviceId:'d1',deviceName:'Pixel 8'}"), results::add);
        JSONObject login = new JSONObject("{method:'login',lang:'en',defaultKGAccount:'a&b@koa'}");
        KGSocial.getInstance().sendMessage(activity, login);
        // A second login while a window is open must not add another.
        KGSocial.getInstance().sendMessage(activity, login);
        assertEquals(1, windows());

        KGAccountView view = KGWindowManager.getNativeWindow(KGAccountView.class);
        ShadowWebView web = shadowOf((WebView) view.getChildAt(0));
        // Query values are URL-encoded: space as %20, & as %26, @ as %40. time_stamp changes on
        // each call, so only the prefix is checked.
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().startsWith("http://127.0.0.1:18765/kg/login_client"
                + "?gid=koa&deviceId=d1&deviceName=Pixel%208&sdk=1.0&type=sdkLogin&defaultKGAccount=a%26b%40koa&lang=en&time_stamp="));

        ((KGAccountView) web.getJavascriptInterface(KGAccountView.JS_NAME)).onLoginSucceed("{\"token\":\"t1\"}");
        // The page's success is posted to the main thread; idling it delivers the result to the
        // callback and removes the window.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        assertEquals(KGSocial.CALLBACK_LOGIN_SUCCEED, results.get(0).getInt("code"));
        assertEquals("t1", results.get(0).getJSONObject("data").getString("token"));
        assertEquals(0, windows());

        KGSocial.getInstance().sendMessage(activity, new JSONObject("{method:'register'}"));
        // Child 1 of the window, beside the WebView at 0, closes the window when clicked.
        KGWindowManager.getNativeWindow(KGAccountView.class).getChildAt(1).performClick();
        assertNull(KGWindowManager.getNativeWindow(KGAccountView.class));
    }

    @Test
    public void unknownMethodOrFailedInitOpensNothing() throws Exception {
        KGSocial.getInstance().initKGSocial(new JSONObject(
                "{gameId:'koa',kgSocialBaseUrl:'http://127.0.0.1:18765/kg',deviceId:'d1',deviceName:'pixel'}"), results::add);
        KGSocial.getInstance().sendMessage(activity, new JSONObject("{method:'dance'}"));
        // An init with only gameId lacks the base URL and device fields, so the login that follows
        // opens nothing.
        KGSocial.getInstance().initKGSocial(new JSONObject("{gameId:'koa'}"), results::add);
        KGSocial.getInstance().sendMessage(activity, new JSONObject("{method:'login'}"));
        assertEquals(0, windows());
        assertNull(KGWindowManager.getNativeWindow(KGAccountView.class));
    }
}
