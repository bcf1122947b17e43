// Stand-in for Unity's player (com.unity3d.player.UnityPlayer), which this plug-in runs inside and
// which is not rebuilt here: it holds the host's activity and logs each message Unity would get.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "UnityPlayer";
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "|" + method + "|" + message);
    }
}
