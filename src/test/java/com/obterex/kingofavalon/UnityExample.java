package com.obterex.kingofavalon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.obterex.sdk.pay.fun_store.FunStore;
import com.obterex.sdk.pay.fun_store.views.FunStoreView;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import lorlabex.com.androidutility.AndroidUtility;
import standin.FunStoreApi;

/**
 * The README's start command: plays Unity's part under Robolectric. It starts the Unity activity,
 * calls the bridges as the game does, and prints each UnitySendMessage that reaches Unity.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void run() {
        Activity activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        dw.sdk.unity.wrapper.Version.print();
        String target = activity.getFilesDir() + "/bundle/base.dat";
        System.out.println("AndroidUtility.UnzipAssets -> " + AndroidUtility.UnzipAssets(activity, "bundle/base.dat", target, 0)
                + ", progress " + AndroidUtility.GetUnZipProgress_01(activity));

        // Fun store (J10): init, then open it for a product that has a fun store offer: the choice view shows.
        FunStoreApi.start();
        List<JSONObject> funStore = new CopyOnWriteArrayList<>();
        try {
            FunStore.get().initSdk(new JSONObject().put("api_url", FunStoreApi.URL), answer -> {
                System.out.println("FunStore -> " + answer);
                funStore.add(answer);
                return Unit.INSTANCE;
            });
            for (int i = 0; i < 250 && funStore.isEmpty(); i++, Thread.sleep(20)) shadowOf(Looper.getMainLooper()).idle();
            FunStore.get().callSdk(new JSONObject().put("method", "openFunStore").put("product_id", "koa.gems.499")
                    .put("display_price", "4.99").put("extend", new JSONObject()));
            for (int i = 0; i < 250 && !funStoreViewShown(activity); i++, Thread.sleep(20)) shadowOf(Looper.getMainLooper()).idle();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        System.out.println("FunStore openFunStore -> choice view shown: " + funStoreViewShown(activity));

        ShadowLog.getLogsForTag(UnityPlayer.TAG).forEach(item -> System.out.println("Unity <- " + item.msg));
    }

    private static boolean funStoreViewShown(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return content.getChildAt(content.getChildCount() - 1) instanceof FunStoreView;
    }
}
