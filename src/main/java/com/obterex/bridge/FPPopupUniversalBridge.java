/*
 * Relays calls from Unity to the popup SDK and sends its results back to a named Unity game
 * object. init's result callback sends to whatever name sGameObjectName holds when the callback
 * runs, so setGameObject has to be called before that. showEvent and closeAll post their work to
 * the UI thread, while init calls initConfig on the calling thread.
 */
package com.obterex.bridge;

import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunJson;
import com.milavia.sdk.base.utils.thread.ThreadUtil;
import com.obterex.popupuniversal.PopupUniversalSDK;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class FPPopupUniversalBridge {

    /**
     * Shared by every init callback; it is replaced on each setGameObject call.
     */
    private static String sGameObjectName;

    public static void setGameObject(String gameObjectName) {
        FunLog.i("{0} > [FPPopupUniversalBridge|from] setGameObject: {1}", "FPPopupUniversalSDK", gameObjectName);
        sGameObjectName = gameObjectName;
    }

    public static void init(String jsonString) {
        FunLog.i("{0} > [FPPopupUniversalBridge|from] init: {1}", "FPPopupUniversalSDK", jsonString);
        JSONObject jsonObject = FunJson.toJObject(jsonString);
        // Each init call registers its own result listener with the popup SDK.
        PopupUniversalSDK.getInstance().initConfig(jsonObject, result -> {
            String msg = result.toString();
            FunLog.i("{0} > [FPPopupUniversalBridge|to] msg: {1}", "FPPopupUniversalSDK", msg);
            // The result is sent as a string to the Unity method FPSDKPopupUniversalCallback on
            // the stored object.
            UnityPlayer.UnitySendMessage(sGameObjectName, "FPSDKPopupUniversalCallback", msg);
        });
    }

    public static void showEvent(String jsonString) {
        FunLog.i("{0} > [FPPopupUniversalBridge|from] showEvent: {1}", "FPPopupUniversalSDK", jsonString);
        ThreadUtil.runOnUI(() -> {
            JSONObject jsonObject = FunJson.toJObject(jsonString);
            PopupUniversalSDK.getInstance().showEvent(jsonObject);
        });

    }

    public static void closeAll() {
        FunLog.i("{0} > [FPPopupUniversalBridge|from] close", "FPPopupUniversalSDK");
        ThreadUtil.runOnUI(() -> PopupUniversalSDK.getInstance().closeAll());
    }
}
