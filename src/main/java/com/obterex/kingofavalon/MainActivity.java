/*
 * Unity's player activity, extended to start ObterexSdk when it is created and to pass every
 * activity result on to it.
 */
package com.obterex.kingofavalon;

import android.content.Intent;
import android.os.Bundle;

import com.lorlabex.tools.KGLog;
import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;

/**
 * The app's launcher: Unity's activity, which starts the SDK and hands its activity results
 * (the VK sign-in's answer) on to the SDK.
 */
public class MainActivity extends UnityPlayerActivity {
    private static final String LOG_TAG = "sdk-log-main";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK starts only after super.onCreate has set up the Unity player. Both outcomes are
        // only logged here.
        ObterexSdk.initialize(this, new ObterexCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                // names() lists the config's keys; it is null when the result is empty, and KGLog
                // then prints "null".
                KGLog.i(LOG_TAG, "ObterexSdk started, config set ", result.names());
            }

            @Override
            public void onError(ObterexError error) {
                KGLog.w(LOG_TAG, "ObterexSdk not started: ", error.toJsonString());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded, whatever its request code.
        ObterexSdk.onActivityResult(requestCode, resultCode, data);
    }
}
