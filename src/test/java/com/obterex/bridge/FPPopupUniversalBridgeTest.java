/*
 * Runs FPPopupUniversalBridge against a Unity activity, where each UnityPlayer message is logged
 * as gameObject|method|json under UnityPlayer.TAG. It checks the init callback, that an event
 * shows its popups as TextViews in the content frame in config order, and that closeAll removes
 * them. It also checks the error answer when the config can't be read.
 */
package com.obterex.bridge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FPPopupUniversalBridgeTest {
    private final Activity activity = Robolectric.setupActivity(UnityPlayerActivity.class);

    /**
     * Idles the main looper first, since popups are added there, then lists each content child's
     * text followed by ';'.
     */
    private String popupsShown() {
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < content.getChildCount(); i++) {
            shown.append(((TextView) content.getChildAt(i)).getText()).append(';');
        }
        return shown.toString();
    }

    @Test
    public void initReachesUnityAndAnEventShowsItsPopupsUntilCloseAll() {
        FPPopupUniversalBridge.setGameObject("PopupGO");
        FPPopupUniversalBridge.init("{\"popups\":[{\"id\":\"p1\",\"event\":\"login\",\"content\":\"Welcome\"},"
                + "{\"id\":\"p2\",\"event\":\"level_up\",\"content\":\"Level up\"},"
                + "{\"id\":\"p3\",\"event\":\"login\",\"content\":\"Sale\"}]}");
        // count is the number of configured popups, all three, not only those for one event.
        assertEquals("PopupGO|FPSDKPopupUniversalCallback|{\"code\":0,\"count\":3}",
                ShadowLog.getLogsForTag(UnityPlayer.TAG).get(0).msg);

        FPPopupUniversalBridge.showEvent("{\"event\":\"castle\"}");
        assertEquals("", popupsShown());
        // Two of the three popups have the event login, and both show in list order.
        FPPopupUniversalBridge.showEvent("{\"event\":\"login\"}");
        assertEquals("Welcome;Sale;", popupsShown());
        FPPopupUniversalBridge.closeAll();
        assertEquals("", popupsShown());
    }

    @Test
    public void initWithoutAPopupListAnswersAnError() {
        FPPopupUniversalBridge.setGameObject("PopupGO");
        // Input that is not JSON gets the same answer as a config without a popups list.
        FPPopupUniversalBridge.init("not json");
        assertEquals("PopupGO|FPSDKPopupUniversalCallback|{\"code\":1,\"msg\":\"config lists no popups\"}",
                ShadowLog.getLogsForTag(UnityPlayer.TAG).get(0).msg);
    }
}
