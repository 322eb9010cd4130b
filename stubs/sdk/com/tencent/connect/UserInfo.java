// Stand-in for the QQ SDK's UserInfo (QQ is not on this phone): the user-info request, which
// without QQ ends as cancelled.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

public class UserInfo {
    public UserInfo(Context context, QQToken token) {
    }

    /** Fetches the user's info; answers onCancel. */
    public void getUserInfo(IUiListener listener) {
        // Cancels at once; the real call fetches the user's info.
        listener.onCancel();
    }
}
