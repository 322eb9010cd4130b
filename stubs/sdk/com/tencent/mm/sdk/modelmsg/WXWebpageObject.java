// Stand-in for the WeChat SDK's WXWebpageObject (WeChat is not on this phone): a shared web page.
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
}
