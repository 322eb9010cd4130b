// Stand-in for the Alibaba push SDK's CommonCallback: receives the outcome of a push registration.
package com.alibaba.sdk.android.push;

public interface CommonCallback {
    void onSuccess();

    void onFailed(String errorCode, String errorMessage);
}
