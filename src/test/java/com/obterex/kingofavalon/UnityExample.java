package com.obterex.kingofavalon;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorlabex.guard.KGGuard;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import lorlabex.com.androidutility.AndroidUtility;
import standin.DeviceTokenServer;

/**
 * The README's start command: plays Unity's part under Robolectric. It starts the Unity activity,
 * calls the bridges as the game does, and prints each UnitySendMessage that reaches Unity.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        dw.sdk.unity.wrapper.Version.print();
        String target = activity.getFilesDir() + "/bundle/base.dat";
        System.out.println("AndroidUtility.UnzipAssets -> " + AndroidUtility.UnzipAssets(activity, "bundle/base.dat", target, 0)
                + ", progress " + AndroidUtility.GetUnZipProgress_01(activity));

        // Guard (J8): init with the SM settings, then a captcha answered with its code.
        DeviceTokenServer.start();
        StringBuilder guard = new StringBuilder();
        KGGuard.Instance().initWithConfig("{\"smOrganization\":\"org\",\"smAppId\":\"koa\",\"smPublicKey\":\"pk\","
                + "\"smPrivateHost\":\"http://127.0.0.1:18765\"}", json -> {
                    guard.append(json);
                    System.out.println("Unity <- KGGuard " + json);
                });
        for (int i = 0; i < 100 && guard.indexOf("fp_deviceId") < 0; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        KGGuard.Instance().sendMessageToSdk("{\"method\":\"displayCaptcha\",\"parameters\":{\"captchaId\":\"koa\"}}");
        View captcha = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) captcha.findViewWithTag("captcha_answer")).setText(((TextView) captcha.findViewWithTag("captcha_code")).getText());
        captcha.findViewWithTag("captcha_verify").performClick();

        ShadowLog.getLogsForTag(UnityPlayer.TAG).forEach(item -> System.out.println("Unity <- " + item.msg));
    }
}
