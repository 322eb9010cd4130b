// Stand-in for the WeChat SDK's BaseReq (WeChat is not on this phone): the common part of a request.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public String transaction;

    public abstract int getType();
}
