// Stand-in for the WeChat SDK's IWXAPI implementation (WeChat is not on this phone): every
// request is answered as if the user backed out, by starting the app's own entry activity with
// the response in the intent's extras; handleIntent reads such an intent back.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class LocalWXAPI implements IWXAPI {
    public static final String EXTRA_TYPE = "wxapi.resp.type";
    public static final String EXTRA_ERR_CODE = "wxapi.resp.errCode";
    public static final String EXTRA_TRANSACTION = "wxapi.resp.transaction";
    public static final String EXTRA_STATE = "wxapi.resp.state";
    public static final String EXTRA_CODE = "wxapi.resp.code";

    private final Context context;

    LocalWXAPI(Context context) {
        this.context = context;
    }

    @Override
    public boolean registerApp(String appId) {
        return true;
    }

    @Override
    public boolean sendReq(BaseReq req) {
        BaseResp resp;
        // Unlike the real SDK, which hands the request to WeChat, every known request type is
        // answered at once with ERR_USER_CANCEL, through an activity start.
        if (req instanceof SendAuth.Req) {
            SendAuth.Resp auth = new SendAuth.Resp();
            auth.state = ((SendAuth.Req) req).state;
            resp = auth;
        } else if (req instanceof SendMessageToWX.Req) {
            resp = new SendMessageToWX.Resp();
        } else if (req instanceof PayReq) {
            resp = new PayResp();
        } else {
            return false;
        }
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        resp.transaction = req.transaction;
        context.startActivity(responseIntent(context, resp));
        return true;
    }

    /**
     * The intent that delivers resp to the app's entry activity: WXPayEntryActivity for a pay
     * response, WXEntryActivity for the others. Tests use it to deliver other answers than cancel.
     */
    public static Intent responseIntent(Context context, BaseResp resp) {
        String entry = resp instanceof PayResp ? ".wxapi.WXPayEntryActivity" : ".wxapi.WXEntryActivity";
        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), context.getPackageName() + entry);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_TYPE, resp.getType());
        intent.putExtra(EXTRA_ERR_CODE, resp.errCode);
        intent.putExtra(EXTRA_TRANSACTION, resp.transaction);
        if (resp instanceof SendAuth.Resp) {
            intent.putExtra(EXTRA_STATE, ((SendAuth.Resp) resp).state);
            intent.putExtra(EXTRA_CODE, ((SendAuth.Resp) resp).code);
        }
        return intent;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        // Reads only the extras that responseIntent writes; any other intent gives false.
        if (intent == null || !intent.hasExtra(EXTRA_TYPE) || !intent.hasExtra(EXTRA_ERR_CODE)) {
            return false;
        }
        BaseResp resp;
        int type = intent.getIntExtra(EXTRA_TYPE, 0);
        if (type == SendAuth.TYPE) {
            SendAuth.Resp auth = new SendAuth.Resp();
            auth.state = intent.getStringExtra(EXTRA_STATE);
            auth.code = intent.getStringExtra(EXTRA_CODE);
            resp = auth;
        } else if (type == SendMessageToWX.TYPE) {
            resp = new SendMessageToWX.Resp();
        } else if (type == PayResp.TYPE) {
            resp = new PayResp();
        } else {
            return false;
        }
        resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
        resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
        handler.onResp(resp);
        return true;
    }
}
