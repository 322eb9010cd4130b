/*
 * Receives WeChat SDK callbacks for login and sharing. The SDK's handler, fetched from
 * AppActivity, reads the intent that started or re-delivered this activity and calls back onReq or
 * onResp. Authorization responses and message-send responses are passed to the SocialBridge
 * singleton, and then the activity closes itself.
 */
package com.seltatro.ruulaisj.debug.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.seltatro.ruulaisj.bridge.SocialBridge;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import org.cocos2dx.javascript.AppActivity;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = WXEntryActivity.class.getSimpleName() + ".debug";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Passing this as the handler is what routes the parsed intent into onReq or onResp below.
        AppActivity.getWXAPI().handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");
        super.onNewIntent(intent);
        // Replacing the stored intent makes getIntent return the new delivery; otherwise the old
        // intent would be handled again.
        setIntent(intent);
        AppActivity.getWXAPI().handleIntent(getIntent(), this);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.d(TAG, "onReq");
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.e(TAG,"wechat baseResp");
        if(baseResp instanceof SendAuth.Resp){
            SocialBridge.getInstance().onWechatAuthResp((SendAuth.Resp) baseResp);
        }else if(baseResp instanceof SendMessageToWX.Resp){
            SocialBridge.getInstance().onWechatShareResp((SendMessageToWX.Resp) baseResp);
        }
        // Finishes for every response, including types that match neither branch, so the activity
        // never stays on screen.
        finish();
    }
}
