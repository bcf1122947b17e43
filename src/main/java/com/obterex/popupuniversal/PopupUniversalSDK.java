package com.obterex.popupuniversal;

import android.app.Activity;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunJson;
import com.milavia.sdk.base.utils.FunViewManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Universal popups: the config lists popups ({@code {"popups":[{"id","event","content"}]}}); a game
 * event shows, over the activity, each popup configured for it; closeAll closes every one shown.
 */
public final class PopupUniversalSDK {

    static final String GROUP = "FPPopupUniversalSDK";

    private static final PopupUniversalSDK INSTANCE = new PopupUniversalSDK();

    private JSONArray popups = new JSONArray();

    public interface Callback {
        void onResult(JSONObject result);
    }

    public static PopupUniversalSDK getInstance() {
        return INSTANCE;
    }

    /** Keeps the config's popups and answers code 0 with their count, or code 1 without a list. */
    public void initConfig(JSONObject config, Callback callback) {
        JSONArray list = config == null ? null : config.optJSONArray("popups");
        JSONObject result = new JSONObject();
        if (list == null) {
            FunJson.put(result, "code", 1);
            FunJson.put(result, "msg", "config lists no popups");
        } else {
            popups = list;
            FunJson.put(result, "code", 0);
            FunJson.put(result, "count", list.length());
        }
        FunLog.i("{0} > [PopupUniversalSDK] initConfig: {1}", GROUP, result);
        callback.onResult(result);
    }

    /** Shows each popup whose "event" is the given one (UI thread). */
    public void showEvent(JSONObject json) {
        String event = FunJson.optString(json, "event");
        Activity activity = FunSdk.getActivity();
        for (int i = 0; i < popups.length(); i++) {
            JSONObject popup = popups.optJSONObject(i);
            if (popup == null || !event.equals(popup.optString("event"))) {
                continue;
            }
            FunLog.i("{0} > [PopupUniversalSDK] show {1} for {2}", GROUP, popup.optString("id"), event);
            TextView view = new TextView(activity);
            view.setText(popup.optString("content"));
            view.setTextColor(0xFF202020);
            view.setBackgroundColor(0xFFF5F0DC);
            view.setPadding(32, 32, 32, 32);
            activity.addContentView(view, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            FunViewManager.addView(GROUP, view);
        }
    }

    public void closeAll() {
        FunViewManager.closeAllView(GROUP);
    }
}
