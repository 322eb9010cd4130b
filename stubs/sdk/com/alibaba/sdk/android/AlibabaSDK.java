// Stand-in for the Alibaba SDK's AlibabaSDK: init always succeeds, and the one service it gives is
// a local push service whose device id is a random UUID made at registration and kept for the
// process.
package com.alibaba.sdk.android;

import android.content.Context;

import com.alibaba.sdk.android.callback.InitResultCallback;
import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

import java.util.UUID;

public final class AlibabaSDK {
    private static final CloudPushService PUSH = new LocalPushService();

    private AlibabaSDK() {
    }

    public static void asyncInit(Context context, InitResultCallback callback) {
        // Calls onSuccess at once on the caller's thread and never onFailure, whereas the real
        // SDK's init ends later and can fail.
        callback.onSuccess();
    }

    /** The push service for CloudPushService.class, null for anything else. */
    public static <T> T getService(Class<T> type) {
        return type == CloudPushService.class ? type.cast(PUSH) : null;
    }

    private static class LocalPushService implements CloudPushService {
        private String deviceId;

        @Override
        public synchronized void register(Context context, CommonCallback callback) {
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString();
            }
            callback.onSuccess();
        }

        @Override
        public synchronized String getDeviceId() {
            return deviceId;
        }
    }
}
