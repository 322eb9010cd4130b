/*
 * Receives the WeChat payment result and reports it to the PayBridge singleton. The SDK handler
 * from AppActivity parses the intent that started or re-delivered the activity and calls onResp,
 * which reports success or failure and then closes the activity.
 */
package com.seltatro.ruulaisj.debug.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.seltatro.ruulaisj.bridge.PayBridge;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import org.cocos2dx.javascript.AppActivity;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = WXPayEntryActivity.class.getSimpleName() + ".debug";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        AppActivity.getWXAPI().handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");
        super.onNewIntent(intent);
        // Stores the new intent so the getIntent call below handles this delivery instead of the
        // first one.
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
        // Type 5 is the pay response; errCode 0 means success.
        if (baseResp.getType() == 5 && baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
            // Success is reported with code 0 and no message.
            PayBridge.getInstance().onWechatResult(true, 0, null);
            finish();
        } else {
            // Any other response type, or a pay response with a nonzero error code, is reported as
            // a failure carrying the SDK's own errCode and errStr.
            PayBridge.getInstance().onWechatResult(false, baseResp.errCode, baseResp.errStr);
            finish();
        }
    }
}
