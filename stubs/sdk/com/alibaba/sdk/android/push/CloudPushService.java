// Stand-in for the Alibaba push SDK's CloudPushService: registers the device for push.
package com.alibaba.sdk.android.push;

import android.content.Context;

public interface CloudPushService {
    void register(Context context, CommonCallback callback);

    String getDeviceId();
}
