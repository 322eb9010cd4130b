// Stand-in for the QQ SDK's IUiListener (QQ is not on this phone): receives the outcome of a
// login, share or user-info request.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
