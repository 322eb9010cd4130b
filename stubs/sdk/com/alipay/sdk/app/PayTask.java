// Stand-in for the Alipay SDK's PayTask (Alipay is not on this phone): the payment does not
// happen, and pay answers with the user-cancelled status.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo, boolean showLoading) {
        // Ignores both arguments and returns a fixed cancel result.
        return "resultStatus={6001};memo={用户取消};result={}";
    }
}
