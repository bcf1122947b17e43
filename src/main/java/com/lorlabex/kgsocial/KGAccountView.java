package com.lorlabex.kgsocial;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.ThreadUtil;

import org.json.JSONObject;

/**
 * The KG account window: the account page in a WebView, a close button, and the page's JavaScript
 * bridge ({@code window.KGSocial}) that hands a login or register result to the KGSocial callback.
 */
class KGAccountView extends FrameLayout {

    static final String JS_NAME = "KGSocial";

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    KGAccountView(Activity activity, String url) {
        super(activity);
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(this, JS_NAME);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        Button close = new Button(activity);
        close.setText("X");
        close.setTextColor(Color.WHITE);
        close.setBackgroundResource(R.drawable.kg_social_lorlabex__close);
        close.setOnClickListener(v -> close());
        int size = (int) (40 * getResources().getDisplayMetrics().density);
        addView(close, new LayoutParams(size, size, Gravity.TOP | Gravity.END));

        KGLog.i(KGSocial._TAG, "[KGAccountView] ==> open " + url);
        webView.loadUrl(url);
    }

    /** The page's login result (JSON text). */
    @JavascriptInterface
    public void onLoginSucceed(String data) {
        result(KGSocial.CALLBACK_LOGIN_SUCCEED, data);
    }

    /** The page's register result (JSON text). */
    @JavascriptInterface
    public void onRegisterSucceed(String data) {
        result(KGSocial.CALLBACK_REGISTER_SUCCEED, data);
    }

    private void result(int code, String data) {
        JSONObject json = JsonUtil.put(null, "code", code);
        JsonUtil.put(json, "data", JsonUtil.buildJSONObject(data));
        // The page calls in on a WebView thread; the game's callback and the view work on the UI.
        ThreadUtil.runOnUI(() -> {
            close();
            KGSocial.getInstance().getCallback().onKGSocialCallback(json);
        });
    }

    private void close() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
