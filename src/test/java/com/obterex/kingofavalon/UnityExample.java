package com.obterex.kingofavalon;

import android.app.Activity;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdkTest;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import lorlabex.com.androidutility.AndroidUtility;
import standin.BiLogServer;
import standin.ConfigCentre;

/**
 * The README's start command: plays Unity's part under Robolectric. It starts the Unity activity,
 * calls the bridges as the game does, and prints each UnitySendMessage that reaches Unity.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        // The SDK's start (J11), as the host calls it, against the stand-in config centre and BI log.
        ConfigCentre.start();
        BiLogServer.start();
        Object started = ObterexSdkTest.start(activity);
        System.out.println("ObterexSdk.initialize -> " + (started instanceof ObterexError
                ? ((ObterexError) started).toJsonString() : "config set " + ((JSONObject) started).names()));
        if (started instanceof JSONObject) {
            ObterexSdkTest.await(() -> BiLogServer.event("sdk_init") != null);
            System.out.println("BI log server <- " + BiLogServer.event("sdk_init"));
        }
        dw.sdk.unity.wrapper.Version.print();
        String target = activity.getFilesDir() + "/bundle/base.dat";
        System.out.println("AndroidUtility.UnzipAssets -> " + AndroidUtility.UnzipAssets(activity, "bundle/base.dat", target, 0)
                + ", progress " + AndroidUtility.GetUnZipProgress_01(activity));

        ShadowLog.getLogsForTag(UnityPlayer.TAG).forEach(item -> System.out.println("Unity <- " + item.msg));
    }
}
