/*
 * Charges through pay.charge with acall, reading each answer by its callback id with
 * AccountJobsTest.answer, after the same launch as the account tests. The API server's
 * charge/create gives an aliurl for alipay and a wechat object for wechat. While one charge is
 * pending, a second is refused. An alipay charge ends with the cancel status 6001. A wechat charge
 * fails with retcode -2 unless a PayResp reaches WXPayEntryActivity.
 */
package com.seltatro.ruulaisj.pay;

import static com.seltatro.ruulaisj.account.AccountJobsTest.answer;
import static org.junit.Assert.*;

import com.seltatro.ruulaisj.account.AccountJobsTest;
import com.seltatro.ruulaisj.debug.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.openapi.LocalWXAPI;

import org.cocos2dx.javascript.NativeCalls;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.App;

@RunWith(RobolectricTestRunner.class)
public class PayJobsTest {
    @Before
    public void launch() {
        new AccountJobsTest().launch();
    }

    @After
    public void finish() {
        App.finish();
    }

    private static void charge(String id, String method) {
        // The id is the callback id that answer looks up.
        NativeCalls.acall("pay.charge", id, "{\"method\":\"" + method + "\",\"charge_id\":\"c\",\"extra\":\"x\"}");
    }

    @Test
    public void alipayChargeAnswersUnpaidAndRefusesASecondMeanwhile() {
        charge("a1", "alipay");
        charge("a2", "alipay");
        // a2 is refused while a1 is still pending, so its answer is read first.
        assertEquals("null, '有遗留订单正在处理中'", answer("a2"));
        assertEquals("{\"method\":\"alipay\",\"result\":{\"resultStatus\":\"6001\",\"result\":\"\",\"memo\":\"用户取消\"}}",
                answer("a1"));
    }

    @Test
    public void wechatChargeFailsUnpaidAndSucceedsOnlyByAPayResponse() {
        charge("w1", "wechat");
        charge("w2", "wechat");
        assertEquals("null, '有遗留订单正在处理中'", answer("w2"));
        assertEquals("null, '支付结果：失败！retcode = -2, retstr = null'", answer("w1"));
        charge("w3", "wechat");
        // A response intent with a default PayResp started in WXPayEntryActivity is what answers
        // w3 as done.
        Robolectric.buildActivity(WXPayEntryActivity.class,
                LocalWXAPI.responseIntent(App.controller.get(), new PayResp())).setup();
        assertEquals("{'method':'wechat', 'result':'done'}", answer("w3"));
        assertTrue(App.awaitScript("callback('null'", 5000));
    }

    @Test
    public void anApiErrorReachesTheScriptAndFreesTheSlot() {
        for (String method : new String[] {"alipay", "wechat"}) {
            // While down, the API server answers every request with 503, which the charge answer
            // carries.
            App.api.down = true;
            charge(method + 1, method);
            assertTrue(answer(method + 1).contains("503"));
            App.api.down = false;
            charge(method + 2, method);
            // The next charge is not refused, so the failed one freed the pending slot.
            assertFalse(answer(method + 2).contains("有遗留订单"));
        }
    }
}
