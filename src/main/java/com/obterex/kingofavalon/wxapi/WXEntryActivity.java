package com.obterex.kingofavalon.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obterex.sdk.social.wechat.ObterexWechatHelper;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * The activity WeChat opens with its answer (package.wxapi.WXEntryActivity, as the OpenSDK
 * requires): it hands the intent to ObterexWechatHelper, which calls back onResp, and closes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ObterexWechatHelper.getInstance().handleIntent(getIntent(), this);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        ObterexWechatHelper.getInstance().handleIntent(intent, this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        ObterexWechatHelper.getInstance().onResp(resp);
    }
}
