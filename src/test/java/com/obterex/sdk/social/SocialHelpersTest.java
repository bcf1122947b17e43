/*
 * Tests the VK and WeChat login helpers under Robolectric after the SDK starts on a Unity host
 * activity. One callback writes the latest success JSON or error into a single-slot array, and
 * each test reads that slot. A VK login starts its sign-in page for a result. The test takes that
 * started intent from the activity's shadow and returns the result through
 * ObterexSdk.onActivityResult, the same route the host uses.
 */
package com.obterex.sdk.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.ObterexSdkTest;
import com.obterex.sdk.social.vk.ObterexVkHelper;
import com.obterex.sdk.social.wechat.ObterexWechatHelper;
import com.unity3d.player.UnityPlayerActivity;
import com.vk.api.sdk.VK;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.BiLogServer;
import standin.ConfigCentre;

/** The VK and WeChat helpers as the SDK start sets them going; results come through the host's hook. */
@RunWith(RobolectricTestRunner.class)
public class SocialHelpersTest {
    private Activity activity;
    /**
     * A one-element array lets the anonymous callback assign the answer. It is cleared before each
     * login so a stale answer is never read.
     */
    private final Object[] answer = new Object[1];
    private final ObterexCallback callback = new ObterexCallback() {
        @Override
        public void onSuccess(JSONObject result) {
            answer[0] = result;
        }

        @Override
        public void onError(ObterexError error) {
            answer[0] = error;
        }
    };

    @Before
    public void setUp() throws Exception {
        ConfigCentre.start();
        BiLogServer.start();
        activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        ObterexSdkTest.start(activity);
    }

    /** Logs in with VK; the sign-in page answers through the host's activity result. */
    private Object vkLogin(int resultCode, Intent data) throws InterruptedException {
        // Reset first so the await below waits for this login's answer, not an earlier one.
        answer[0] = null;
        ObterexVkHelper.getInstance().login(callback);
        ShadowActivity.IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
        // Confirms the started page is VK's auth action before returning the result to it.
        assertEquals(VK.ACTION_AUTH, page.intent.getAction());
        ObterexSdk.onActivityResult(page.requestCode, resultCode, data);
        ObterexSdkTest.await(() -> answer[0] != null);
        return answer[0];
    }

    @Test
    public void vkLoginGivesTheSignedInUser() throws Exception {
        VK.USERS.put(4242, new String[]{"Ivan", "Petrov"});
        JSONObject user = (JSONObject) vkLogin(Activity.RESULT_OK, new Intent().putExtra(VK.EXTRA_USER_ID, 4242)
                .putExtra(VK.EXTRA_ACCESS_TOKEN, "vk-token-1").putExtra(VK.EXTRA_EMAIL, "ivan@vk.example"));
        // The integer user id comes back as the string uid, the name is first and last name joined
        // by a space, and avatar and gender are empty. Comparing toString also fixes the key
        // order.
        assertEquals("{\"uid\":\"4242\",\"avatar\":\"\",\"name\":\"Ivan Petrov\",\"gender\":\"\","
                + "\"email\":\"ivan@vk.example\",\"access_token\":\"vk-token-1\"}", user.toString());
        assertTrue(ObterexVkHelper.getInstance().isUserLoggedIn());
    }

    @Test
    public void vkLoginCancelledOrRefusedIsVkException() throws Exception {
        // A cancelled page and an OK result that carries an error extra both map to the same
        // VkException.
        assertEquals(ObterexError.VkException, vkLogin(Activity.RESULT_CANCELED, null));
        assertEquals(ObterexError.VkException, vkLogin(Activity.RESULT_OK, new Intent().putExtra(VK.EXTRA_ERROR, "access_denied")));
    }

    @Test
    public void wechatLoginWithoutTheAppFails() {
        // The answer is read without waiting, so this failure has already arrived by the time
        // login returns.
        ObterexWechatHelper.getInstance().login(callback);
        assertEquals(ObterexError.WechatLoginFailed, answer[0]);
    }
}
