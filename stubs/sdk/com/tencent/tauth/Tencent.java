// Stand-in for the QQ SDK's Tencent (QQ is not on this phone): keeps the session (access token and
// open id) as set; login and sharing answer onCancel, as if the user backed out.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;

public class Tencent {
    private final String appId;
    private String accessToken;
    private String openId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /** Whether the session is valid: a token and an open id are set. */
    public boolean isSessionValid() {
        return accessToken != null && openId != null;
    }

    /** Logs out: clears the token and the open id. */
    public void logout(Context context) {
        accessToken = null;
        openId = null;
    }

    /** Answers onCancel; returns 0. */
    public int login(Activity activity, String scope, IUiListener listener) {
        // Cancels at once with no login screen, so no token or open id gets set.
        listener.onCancel();
        return 0;
    }

    public void setAccessToken(String token, String expiresIn) {
        // Ignores expiresIn, so isSessionValid never sees an expired session, unlike the real SDK.
        accessToken = token;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    /** The open id. */
    public String getOpenId() {
        return openId;
    }

    /** The session. */
    public QQToken getQQToken() {
        return new QQToken(appId, accessToken, openId);
    }

    /** Shares to QQ; answers onCancel. */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        listener.onCancel();
    }

    /** Shares to QZone; answers onCancel. */
    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        listener.onCancel();
    }

    /** No QQ request is ever started, so no result is one of ours: does nothing, returns false. */
    public static boolean onActivityResultData(int request, int result, Intent data, IUiListener listener) {
        return false;
    }
}
