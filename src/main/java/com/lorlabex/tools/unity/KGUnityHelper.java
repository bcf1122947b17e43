/*
 * Logs a string message, then forwards it to a named method on a Unity game object.
 */
package com.lorlabex.tools.unity;

import com.lorlabex.tools.KGLog;
import com.unity3d.player.UnityPlayer;

/**
 * Sends results to a Unity game object.
 */
public final class KGUnityHelper {
    private KGUnityHelper() {
    }

    public static void sendToUnity(String gameObject, String method, String message) {
        KGLog.d("KGUnityHelper", gameObject, ".", method, ": ", message);
        // A null message reaches Unity as an empty string.
        UnityPlayer.UnitySendMessage(gameObject, method, message == null ? "" : message);
    }
}
