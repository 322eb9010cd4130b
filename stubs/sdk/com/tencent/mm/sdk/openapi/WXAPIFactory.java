// Stand-in for the WeChat SDK's WXAPIFactory (WeChat is not on this phone): hands out the local
// IWXAPI.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public final class WXAPIFactory {
    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        // appId is ignored, and each call makes a new LocalWXAPI.
        return new LocalWXAPI(context);
    }
}
