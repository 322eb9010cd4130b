// Stand-in for the QQ SDK's UiError (QQ is not on this phone): an error code and message.
package com.tencent.tauth;

public class UiError {
    public final int errorCode;
    public final String errorMessage;

    public UiError(int code, String message) {
        this.errorCode = code;
        this.errorMessage = message;
    }
}
