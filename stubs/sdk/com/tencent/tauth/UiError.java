// Stand-in for the QQ SDK's UiError (QQ is not on this phone): an error code (a) and message (b).
package com.tencent.tauth;

public class UiError {
    public final int a;
    public final String b;

    public UiError(int code, String message) {
        this.a = code;
        this.b = message;
    }
}
