/*
 * Serves the JS "api" namespace: it forwards generic server calls, binds WeChat and QQ accounts
 * through their SDK logins, and shares links or images to WeChat and QQ. One instance, created on
 * first use, keeps three pending callback ids. Each flow sets its id before starting, and the
 * response handlers settle and clear the ids, mostly through finishWithSuccess and
 * finishWithError, which handle every pending id at once. WeChat results come in through
 * onWechatAuthResp and onWechatShareResp, and QQ results through Tencent listeners routed by
 * qqListener.
 */
package com.seltatro.ruulaisj.bridge;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.seltatro.common.Callback;
import com.seltatro.common.log.Logger;
import com.seltatro.ruulaisj.ImageDownloader;
import com.seltatro.ruulaisj.RuulaiSjApi;
import com.tencent.connect.UserInfo;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.cocos2dx.javascript.ActivityResultListener;
import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.NativeCalls;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialBridge implements NativeCalls.CallHandler, ActivityResultListener {
    private static final String TAG = SocialBridge.class.getSimpleName();

    /**
     * Callback id of the pending WeChat login or share; cleared once reported.
     */
    private String wechatCallbackId;
    /**
     * Callback id of the pending QQ login or share; cleared through clearQqCallback once reported.
     */
    private String qqCallbackId;
    /**
     * Set only when shareToWechat or shareToQq receive a non-null id. Its outcome is shown as a
     * toast instead of being sent as a JS callback.
     */
    private String shareCallbackId;
    private Tencent tencent;

    /**
     * The holder creates the instance on the first getInstance call. That runs the constructor, so
     * AppActivity's context must be an AppActivity by then.
     */
    static class SingletonHolder {
        static SocialBridge instance = new SocialBridge();
    }

    public static SocialBridge getInstance() {
        return SingletonHolder.instance;
    }

    private SocialBridge() {
        // Registers for activity results at once so that QQ SDK results reach onActivityResult.
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", AppActivity.getContext());
        ((AppActivity)AppActivity.getContext()).addActivityResultListener(this);
    }

    @Override
    public String handle(String action, String callbackId) {
        // Every action of this handler needs args, so this entry point does nothing.
        return null;
    }

    @Override
    public String handleWithArgs(String action, String callbackId, final String args) {
        // args is JSON like {"api":"a/b","params":{"k":1}}. A missing params object makes
        // toParamMap throw; the exception is logged here and the caller gets no callback.
        if ("call".equals(action)) {
            try {
                JSONObject params = new JSONObject(args);
                callApi(params.optString("api"), toParamMap(params.optJSONObject("params")), callbackId);
            } catch (Exception ex) {
                Logger.log(ex);
            }
        } else if ("binding.wechat".equals(action)) {
            // WeChat login and all three WeChat shares use the same id slot, so a second request
            // made before the first answers replaces its id.
            wechatCallbackId = callbackId;
            requestWechatLogin();
        } else if ("binding.qq".equals(action)) {
            qqCallbackId = callbackId;
            loginQq();
        } else if ("share.wxsession".equals(action)) {
            wechatCallbackId = callbackId;
            // Scenes 0, 1 and 2 match the session, timeline and favorite actions.
            shareToWechat(0, args, null);
        } else if ("share.wxtimeline".equals(action)) {
            wechatCallbackId = callbackId;
            shareToWechat(1, args, null);
        } else if ("share.wxfavorite".equals(action)) {
            wechatCallbackId = callbackId;
            shareToWechat(2, args, null);
        } else if ("share.qq".equals(action)) {
            qqCallbackId = callbackId;
            // Passing null leaves shareCallbackId untouched, so the outcome goes to qqCallbackId
            // through qqShareListener.
            shareToQq(false, args, null);
        } else if ("share.qzone".equals(action)) {
            qqCallbackId = callbackId;
            shareToQq(true, args, null);
        }

        return null;
    }

    @Override
    public void onResume() {
        // The Handler binds to the calling thread's looper. Two seconds later, every id still
        // pending is failed with the authorization-cancelled message; flows that answered in the
        // meantime have already cleared their ids and are not affected.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finishWithError("授权取消");
            }
        }, 2000);
    }

    private Map<String,String> toParamMap(JSONObject obj) {
        Map<String,String> map = new HashMap<String,String>();
        // Values are turned into strings with toString, so {"n":1,"o":{"a":2}} gives n="1" and
        // o="{\"a\":2}". A key whose get throws is skipped.
        Iterator<String> it = obj.keys();
        while(it.hasNext()) {
            try {
                String key = it.next();
                String value = obj.get(key).toString();
                map.put(key, value);
            } catch (JSONException ex) {
            }
        }

        return map;
    }

    private void callApi(String api, Map<String,String> params, final String callbackId) {
        RuulaiSjApi.postRequest(api, params, new Callback<JSONObject>() {
            @Override
            public void onResult(JSONObject data, Exception error) {
                // With no callback id, the server reply is dropped. On success the data is sent as
                // JSON text; on error only the exception message is sent.
                if (callbackId != null && callbackId.length() > 0) {
                    if (error == null) {
                        NativeCalls.acallback(callbackId, data.toString(), null);
                    } else {
                        NativeCalls.acallback(callbackId, null, error.getLocalizedMessage());
                    }
                }
            }
        });
    }

    private void requestWechatLogin() {
        Log.d("JSBApi", "askWechat");
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The state field carries the pending callback id with the auth request.
        req.state = wechatCallbackId;
        AppActivity.getWXAPI().sendReq(req);
    }

    public void onWechatAuthResp(SendAuth.Resp resp) {
        // The returned code is exchanged on the server through account/binding/wechat, and the id
        // is cleared at once because callApi keeps its own copy. Error codes not listed below
        // leave the id pending until onResume's timer fails it.
        if (resp.errCode == BaseResp.ErrCode.ERR_OK && !TextUtils.isEmpty(resp.code)) {
            Map<String,String> params = new HashMap<String,String>();
            params.put("value", resp.code);
            callApi("account/binding/wechat", params, wechatCallbackId);
            wechatCallbackId = null;
        } else if (resp.errCode == BaseResp.ErrCode.ERR_COMM) {
            finishWithError("微信授权错误");
        } else if (resp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
            finishWithError("微信授权拒绝");
        } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            finishWithError("微信授权取消");
        } else if (resp.errCode == BaseResp.ErrCode.ERR_UNSUPPORT) {
            finishWithError("微信不支持");
        }
    }

    public void shareToWechat(final int scene, final String json, String callbackId) {
        if (callbackId != null) {
            shareCallbackId = callbackId;
        }

        // Runs on a new thread because the thumbnail and the image are fetched over HTTP, which
        // Android does not allow on the main thread.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject obj = new JSONObject(json);
                    if ("web".equals(obj.optString("type"))) {
                        WXWebpageObject webpage = new WXWebpageObject();
                        webpage.webpageUrl = obj.optString("url");

                        WXMediaMessage msg = new WXMediaMessage(webpage);
                        msg.title = obj.optString("title");
                        msg.description = obj.optString("description");

                        // Any failure in parsing, downloading or decoding falls to the catch and
                        // reports a content error. A type other than web or image sends nothing
                        // and reports nothing.
                        URL url = new URL(obj.optString("thumb"));
                        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                        conn.setDoInput(true);
                        conn.connect();
                        InputStream is = conn.getInputStream();
                        Bitmap bitmap = BitmapFactory.decodeStream(is);
                        is.close();
                        conn.disconnect();
                        // The thumbnail is forced to 128x128 whatever the source's aspect ratio,
                        // and the full bitmap is recycled once it has been scaled.
                        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, 128, 128, true);
                        bitmap.recycle();
                        msg.setThumbImage(thumb);

                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        // transaction only needs to differ from one request to the next; a type
                        // prefix plus the current time is used.
                        req.transaction = "web" + System.currentTimeMillis();
                        req.message = msg;
                        req.scene = scene;
                        AppActivity.getWXAPI().sendReq(req);
                    } else if ("image".equals(obj.optString("type"))){
                        URL url = new URL(obj.optString("image"));
                        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                        conn.setDoInput(true);
                        conn.connect();
                        InputStream is = conn.getInputStream();
                        Bitmap bitmap = BitmapFactory.decodeStream(is);
                        is.close();
                        conn.disconnect();

                        // The full downloaded image is the shared content, and a scaled copy
                        // serves as its thumbnail.
                        WXImageObject imgObj = new WXImageObject(bitmap);

                        WXMediaMessage msg = new WXMediaMessage();
                        msg.mediaObject = imgObj;

                        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, 128, 128, true);
                        bitmap.recycle();
                        msg.setThumbImage(thumb);

                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        req.transaction = "image" + System.currentTimeMillis();
                        req.message = msg;
                        req.scene = scene;
                        AppActivity.getWXAPI().sendReq(req);
                    }
                } catch (Exception ex) {
                    finishWithError("分享内容错误");
                }
            }
        });

        t.start();
    }

    public void onWechatShareResp(SendMessageToWX.Resp resp) {
        // Every error code, unknown ones included, settles the pending ids, so a share never stays
        // open after its response arrives.
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            finishWithSuccess();
        } else if (resp.errCode == BaseResp.ErrCode.ERR_COMM) {
            finishWithError("微信分享错误");
        } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            finishWithError("微信分享取消");
        } else if (resp.errCode == BaseResp.ErrCode.ERR_SENT_FAILED) {
            finishWithError("微信发送失败");
        } else if (resp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
            finishWithError("微信分享拒绝");
        } else if (resp.errCode == BaseResp.ErrCode.ERR_UNSUPPORT) {
            finishWithError("微信不支持");
        } else {
            finishWithError("微信分享失败");
        }
    }

    public void clearQqCallback() {
        qqCallbackId = null;
    }

    public void loginQq() {
        // A session that is still valid is logged out first, so the login screen is shown and a
        // fresh token and openid are obtained.
        if (tencent.isSessionValid()) {
            tencent.logout(AppActivity.getContext());
        }

        // Installing this listener as qqListener makes onActivityResult deliver the login result
        // here.
        tencent.login((Activity)AppActivity.getContext(), "all", qqListener = new IUiListener() {
            @Override
            public void onComplete(Object response) {
                // ret 0 is treated as success. The token and openid set on tencent are what
                // getQQToken later hands to fetchQqUserInfo.
                if (((JSONObject)response).optInt("ret") == 0) {
                    JSONObject json = (JSONObject)response;
                    String token = json.optString("access_token");
                    String expires = json.optString("expires_in");
                    String openId = json.optString("openid");
                    tencent.setAccessToken(token, expires);
                    tencent.setOpenId(openId);

                    fetchQqUserInfo();
                } else {
                    finishWithError("QQ登录失败");
                }
            }

            @Override
            public void onError(UiError error) {
                finishWithError(error.errorMessage);
            }

            @Override
            public void onCancel() {
                finishWithError("QQ登录取消");
            }
        });
    }

    public void fetchQqUserInfo() {
        // Relies on the token and openid that loginQq's listener set.
        UserInfo userInfo = new UserInfo(AppActivity.getContext(), tencent.getQQToken());
        userInfo.getUserInfo(new IUiListener() {
            @Override
            public void onComplete(Object response) {
                JSONObject userInfo = (JSONObject)response;
                Map<String,String> params = new HashMap<String,String>();
                // The openid is the bound value; nickname, gender and avatar are added only when
                // the reply contains them.
                params.put("value", tencent.getOpenId());
                if (userInfo.has("nickname")) {
                    params.put("username", userInfo.optString("nickname"));
                }

                if (userInfo.has("gender")) {
                    // Gender "男" (male) maps to "1"; any other value maps to "2".
                    if ("男".equals(userInfo.optString("gender"))) {
                        params.put("gender", "1");
                    } else {
                        params.put("gender", "2");
                    }
                }

                if (userInfo.has("figureurl_qq_2")) {
                    params.put("avatar", userInfo.optString("figureurl_qq_2"));
                }

                callApi("account/binding/qq", params, qqCallbackId);
                clearQqCallback();
            }

            @Override
            public void onError(UiError error) {
                finishWithError(error.errorMessage);
            }

            @Override
            public void onCancel() {
                finishWithError("QQ登录取消");
            }
        });
    }

    public void shareToQq(boolean toZone, String json, String callbackId) {
        if (callbackId != null) {
            shareCallbackId = callbackId;
        }

        // Switches onActivityResult to the share listener before the SDK is called.
        qqListener = qqShareListener;
        try {
            JSONObject obj = new JSONObject(json);
            if ("web".equals(obj.optString("type"))) {
                Bundle params = new Bundle();
                // Qzone takes imageUrl as a list, while QQ takes it as a single string; both link
                // shares use req_type 1.
                if (toZone) {
                    ArrayList<String> images = new ArrayList<String>();
                    images.add(obj.optString("thumb"));

                    params.putInt("req_type", 1);
                    params.putString("title", obj.optString("title"));
                    params.putString("summary", obj.optString("description"));
                    params.putString("targetUrl", obj.optString("url"));
                    params.putStringArrayList("imageUrl", images);
                    tencent.shareToQzone((Activity)AppActivity.getContext(), params, qqShareListener);
                } else {
                    params.putInt("req_type", 1);
                    params.putString("title", obj.optString("title"));
                    params.putString("summary", obj.optString("description"));
                    params.putString("targetUrl", obj.optString("url"));
                    params.putString("imageUrl", obj.optString("thumb"));
                    params.putString("appName", "如徕神掌");
                    tencent.shareToQQ((Activity)AppActivity.getContext(), params, qqShareListener);
                }
            } else if ("image".equals(obj.optString("type"))) {
                // The image is downloaded, saved as JPEG to share_tmp in external storage and
                // shared by local path with req_type 5. Each later image share overwrites the same
                // file.
                ImageDownloader downloader = new ImageDownloader(new ImageDownloader.Listener() {
                    @Override
                    public void onError(ImageDownloader.Failure failure) {
                        finishWithError("图片获取失败");
                    }

                    @Override
                    public void onProgress(int percent) {

                    }

                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        final File file = new File(Environment.getExternalStorageDirectory(), "share_tmp");
                        ImageDownloader.saveBitmap(file, bitmap, new ImageDownloader.SaveCallback() {
                            @Override
                            public void onSaved() {
                                Bundle params = new Bundle();
                                params.putInt("req_type", 5);
                                params.putString("imageLocalUrl", file.getAbsolutePath());
                                params.putString("appName", "如徕神掌");
                                params.putInt("cflag", 1);
                                tencent.shareToQQ((Activity)AppActivity.getContext(), params, qqShareListener);
                            }

                            @Override
                            public void onError(ImageDownloader.Failure failure) {
                                finishWithError("图片获取失败");
                            }
                        }, Bitmap.CompressFormat.JPEG, true);
                    }
                });

                downloader.download(obj.optString("image"), false);
            }
        } catch (Exception ex) {
            // Only invalid JSON or a failure while starting the share lands here. It is logged, no
            // callback is sent, and qqCallbackId stays pending until onResume's timer.
            Logger.log("share qq", ex);
        }
    }

    @Override
    public void onActivityResult(int request, int response, Intent data) {
        // Every activity result is forwarded to the Tencent SDK, whatever its request code, with
        // the listener of the last QQ login or share.
        Tencent.onActivityResultData(request, response, data, qqListener);
    }

    /**
     * Default target of qqListener until the first QQ login or share replaces it; loginQq installs
     * its own listener rather than this one.
     */
    private IUiListener qqLoginListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            finishWithSuccess();
        }

        @Override
        public void onError(UiError e) {
            finishWithError("QQ通讯失败：" + e.errorMessage);
        }

        @Override
        public void onCancel() {
            finishWithError("QQ通讯取消");
        }
    };

    /**
     * Reports only through qqCallbackId and clears it; shareCallbackId is not touched here.
     */
    private IUiListener qqShareListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            NativeCalls.acallback(qqCallbackId, "{\"result\":\"done\"}");
            clearQqCallback();
        }

        @Override
        public void onError(UiError e) {
            NativeCalls.acallback(qqCallbackId, null, "QQ分享失败");
            clearQqCallback();
        }

        @Override
        public void onCancel() {
            NativeCalls.acallback(qqCallbackId, null, "QQ分享取消");
            clearQqCallback();
        }
    };

    /**
     * Depends on qqLoginListener already being initialized, which holds because field initializers
     * run in textual order.
     */
    private IUiListener qqListener = qqLoginListener;

    /**
     * Settles every pending id with the same message: JS callbacks receive it as the error, and a
     * pending native share shows it as a toast.
     */
    private void finishWithError(String error) {
        if (wechatCallbackId != null) {
            NativeCalls.acallback(wechatCallbackId, null, error);
            wechatCallbackId = null;
        }

        if (qqCallbackId != null) {
            NativeCalls.acallback(qqCallbackId, null, error);
            clearQqCallback();
        }

        if (shareCallbackId != null) {
            ((AppActivity)AppActivity.getContext()).showToast(error);
            shareCallbackId = null;
        }
    }

    /**
     * Mirrors finishWithError: each pending id gets a done result and is cleared, and a pending
     * native share shows a success toast.
     */
    private void finishWithSuccess() {
        if (wechatCallbackId != null) {
            NativeCalls.acallback(wechatCallbackId, "{'result':'done'}");
            wechatCallbackId = null;
        }

        if (qqCallbackId != null) {
            NativeCalls.acallback(qqCallbackId, "{'result':'done'}");
            clearQqCallback();
        }

        if (shareCallbackId != null) {
            ((AppActivity)AppActivity.getContext()).showToast("分享成功");
            shareCallbackId = null;
        }
    }
}
