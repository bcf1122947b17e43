/*
 * Drives KGGuard under Robolectric with a Unity activity and a local device token server,
 * collecting every JSON result the guard hands its callback. The tests cover device id delivery
 * and caching, the captcha dialog's outcomes, and the message router for the SM device id, event
 * tracking and malformed input. Results are matched by their type field, and the latest of a type
 * wins.
 */
package com.lorlabex.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ishumei.smantifraud.SmAntiFraud;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.DeviceTokenServer;

@RunWith(RobolectricTestRunner.class)
public class KGGuardTest {
    /**
     * Full SM settings with a loopback private host, so no request leaves the machine; tests that
     * pass "{}" run without SM settings.
     */
    public static final String CONFIG = "{\"smOrganization\":\"org\",\"smAppId\":\"koa\",\"smPublicKey\":\"pk\","
            + "\"smPrivateHost\":\"http://127.0.0.1:18765\"}";
    /**
     * Copy-on-write, since results may arrive from other threads while the test thread iterates
     * and counts them.
     */
    private final List<JSONObject> results = new CopyOnWriteArrayList<>();
    private final KGGuard guard = KGGuard.Instance();

    public KGGuardTest() {
        Robolectric.setupActivity(UnityPlayerActivity.class);
        DeviceTokenServer.start();
    }

    /**
     * Later matches overwrite earlier ones in the loop, so this is the latest result of the type,
     * or null if none.
     */
    private JSONObject last(String type) {
        JSONObject found = null;
        for (JSONObject result : results) {
            if (type.equals(result.optString("type"))) {
                found = result;
            }
        }
        return found;
    }

    private int count(String type) {
        return (int) results.stream().filter(r -> type.equals(r.optString("type"))).count();
    }

    /**
     * Polls up to 100 times, idling the main looper and then sleeping 50 ms, about 5 s in all,
     * until there are more than `than` results of the type; otherwise fails with "no <type>".
     */
    private void awaitMore(String type, int than) throws InterruptedException {
        for (int i = 0; i < 100 && count(type) <= than; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("no " + type, count(type) > than);
    }

    @Test
    public void initGivesTokenThenFpIdFromTheServiceThenBothFromTheCache() throws Exception {
        guard.initWithConfig(CONFIG, results::add);
        // The token is not there at once after the first init; it arrives later, with the fp id.
        assertNull(last("sm_device_id"));
        awaitMore("fp_deviceId", 0);
        String token = last("sm_device_id").getString("data");
        String fpId = last("fp_deviceId").getString("data");
        assertTrue(token.startsWith("smtk"));
        assertTrue(fpId.startsWith("fp"));
        assertEquals(0, last("fp_deviceId").getInt("code"));

        // The second init delivers the token and fp id from the cache at once, and then the
        // service answers again with the same fp id.
        results.clear();
        guard.initWithConfig(CONFIG, results::add);
        assertEquals(token, last("sm_device_id").getString("data"));
        assertEquals(fpId, last("fp_deviceId").getString("data"));
        // The number of fp results already in hand, so the wait below looks for one beyond them.
        int cached = count("fp_deviceId");
        awaitMore("fp_deviceId", cached);
        assertEquals(fpId, last("fp_deviceId").getString("data"));
    }

    private Dialog showCaptcha(String captchaId) {
        guard.sendMessageToSdk("{\"method\":\"displayCaptcha\",\"parameters\":{\"captchaId\":\"" + captchaId
                + "\",\"isHideCloseButton\":false,\"lang\":\"de\"}}");
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void captchaReportsSuccessWrongAnswerMappedErrorAndOnlyLogsClose() throws Exception {
        // Empty config: the captcha needs no SM settings.
        guard.initWithConfig("{}", results::add);
        Dialog dialog = showCaptcha("cid");
        assertEquals("Captcha [de]", shadowOf(dialog).getTitle().toString());
        View root = dialog.getWindow().getDecorView();
        ((EditText) root.findViewWithTag("captcha_answer")).setText("wrong");
        root.findViewWithTag("captcha_verify").performClick();
        // A wrong answer reports ERROR_VALIDATE, and the same dialog stays in use for the next
        // try.
        assertEquals(KGGuard.ERROR_VALIDATE, last("verification_error").getInt("code"));

        // Reading the shown code off the dialog and typing it back gives the right answer.
        String code = ((TextView) root.findViewWithTag("captcha_code")).getText().toString();
        ((EditText) root.findViewWithTag("captcha_answer")).setText(code);
        root.findViewWithTag("captcha_verify").performClick();
        JSONObject success = last("verification_success");
        assertEquals(0, success.getInt("code"));
        assertFalse(success.getString("validate").isEmpty());
        assertFalse(dialog.isShowing());

        results.clear();
        dialog = showCaptcha("cid");
        dialog.getWindow().getDecorView().findViewWithTag("captcha_close").performClick();
        assertFalse(dialog.isShowing());
        // The close button sends no result at all.
        assertTrue(results.isEmpty());

        // An empty captchaId fails as ERROR_INIT_FAILED.
        showCaptcha("");
        assertEquals(KGGuard.ERROR_INIT_FAILED, last("verification_error").getInt("code"));
    }

    @Test
    public void answersSmDeviceIdTracksEventsAndOnlyLogsBadMessages() throws Exception {
        guard.initWithConfig("{}", results::add);
        guard.sendMessageToSdk("{\"method\":\"getSmDeviceId\"}");
        // Without SM settings, the id request reports ERROR_SM_GET_VALUE.
        assertEquals(KGGuard.ERROR_SM_GET_VALUE, last("sm_device_id").getInt("code"));

        guard.initWithConfig(CONFIG, results::add);
        guard.sendMessageToSdk("{\"method\":\"getSmDeviceId\"}");
        JSONObject answer = last("sm_device_id");
        assertEquals(0, answer.getInt("code"));
        assertTrue(answer.getString("data").startsWith("sm"));

        guard.sendMessageToSdk("{\"method\":\"smTrack\",\"parameters\":{\"eventId\":\"login\",\"viewId\":\"main\"}}");
        // Tracked events are recorded as eventId|viewId.
        assertTrue(SmAntiFraud.trackedEvents().contains("login|main"));

        results.clear();
        // Input that is not JSON gives no callback, only a "parse message failed" log under
        // KGGuard._TAG.
        guard.sendMessageToSdk("not json");
        assertTrue(results.isEmpty());
        assertTrue(ShadowLog.getLogsForTag(KGGuard._TAG).stream().anyMatch(l -> l.msg.contains("parse message failed")));
    }
}
