/*
 * Tests the api and social commands on top of AccountJobsTest's launch, reusing its answer helper.
 * A 200x200 PNG is served by the test api as p.png for thumbnails and shared images. WeChat
 * replies are simulated by starting the entry activity with a response intent. A share or binding
 * that gets no reply answers a cancel message. An image url that cannot be fetched exercises the
 * download failure paths.
 */
package com.seltatro.ruulaisj.account;

import static com.seltatro.ruulaisj.account.AccountJobsTest.answer;
import static org.junit.Assert.*;

import com.seltatro.ruulaisj.RuulaiSjApi;
import com.seltatro.ruulaisj.debug.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.LocalWXAPI;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.cocos2dx.javascript.NativeCalls;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.App;

@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {
    private final AccountJobsTest base = new AccountJobsTest();

    @Before
    public void launch() throws Exception {
        base.launch();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "png", png);
        App.api.files.put("p.png", png.toByteArray());
    }

    @After
    public void finish() {
        App.finish();
    }

    // The app's entry activity receiving a WeChat response, as WeChat would send it.
    private static void respond(BaseResp resp) {
        Robolectric.buildActivity(WXEntryActivity.class, LocalWXAPI.responseIntent(App.controller.get(), resp)).setup();
    }

    @Test
    public void apiCallAnswersTheReplyOrItsError() {
        // api.call forwards the api path and params and answers the reply. An unknown path answers
        // an error text that begins with a space.
        NativeCalls.acall("api.call", "1", "{\"api\":\"account/binding/qq\",\"params\":{\"value\":\"o1\"}}");
        assertTrue(answer("1").contains("\"qq\":\"o1\""));
        NativeCalls.acall("api.call", "2", "{\"api\":\"no/such\",\"params\":{}}");
        assertEquals("null, ' error: unknown api no/such'", answer("2"));
    }

    @Test
    public void bindingsAreCancelledByTheStandIns() {
        // Without any reply from the platform, both bindings answer their cancel message.
        NativeCalls.acall("api.binding.wechat", "3", "");
        assertEquals("null, '微信授权取消'", answer("3"));
        NativeCalls.acall("api.binding.qq", "4", "");
        assertEquals("null, 'QQ登录取消'", answer("4"));
    }

    @Test
    public void wechatAuthWithACodeBindsAndEachErrorAnswers() {
        NativeCalls.acall("api.binding.wechat", "5", "");
        // A reply that carries a code and the default error code binds. The answer includes the
        // code, and the api stores wechat:code-5 under this device's uuid.
        SendAuth.Resp ok = new SendAuth.Resp();
        ok.code = "code-5";
        respond(ok);
        assertTrue(answer("5").contains("\"wechat\":\"code-5\""));
        assertEquals("wechat:code-5", App.api.bindings.get(RuulaiSjApi.getOrCreateUuid(App.controller.get())));
        // Each entry is an error code and an expected message separated by a space, and the whole
        // entry also serves as the call id.
        String[] errors = {"-1 微信授权错误", "-4 微信授权拒绝", "-5 微信不支持"};
        for (String error : errors) {
            NativeCalls.acall("api.binding.wechat", error, "");
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = Integer.parseInt(error.split(" ")[0]);
            respond(resp);
            assertEquals("null, '" + error.split(" ")[1] + "'", answer(error));
            App.idle();
        }
    }

    @Test
    public void wechatSharesWebAndImageOrRejectTheirPayload() {
        // Entries alternate between target and payload and are read two at a time. The two
        // fetchable shares reach WeChat and, with no reply, answer cancel. An unfetchable image
        // and a non-JSON payload both answer the content-error message.
        String[] shares = {"wxsession", "{\"type\":\"web\",\"url\":\"u\",\"thumb\":\"" + App.api.url("p.png") + "\"}",
                "wxtimeline", "{\"type\":\"image\",\"image\":\"" + App.api.url("p.png") + "\"}",
                "wxfavorite", "{\"type\":\"image\",\"image\":\"" + "http://127.0.0.1:1/x.png" + "\"}",
                "wxsession", "nope"};
        for (int i = 0; i < shares.length; i += 2) {
            NativeCalls.acall("api.share." + shares[i], "s" + i, shares[i + 1]);
            assertEquals(i < 4 ? "null, '微信分享取消'" : "null, '分享内容错误'", answer("s" + i));
        }
    }

    @Test
    public void wechatShareResponsesAnswerByCode() {
        // Each entry is a code, a space and the exact expected answer. Code 0 answers done, and a
        // code not named elsewhere in the list falls back to the general failure message.
        String[] codes = {"0 {'result':'done'}", "-1 null, '微信分享错误'", "-3 null, '微信发送失败'",
                "-4 null, '微信分享拒绝'", "-5 null, '微信不支持'", "-9 null, '微信分享失败'"};
        for (int i = 0; i < codes.length; i++) {
            String code = codes[i];
            // The same video payload is sent every round, so only the response code changes the
            // answer.
            NativeCalls.acall("api.share.wxsession", "e" + i, "{\"type\":\"video\"}");
            SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
            resp.errCode = Integer.parseInt(code.substring(0, code.indexOf(' ')));
            respond(resp);
            assertEquals(code.substring(code.indexOf(' ') + 1), answer("e" + i));
        }
    }

    @Test
    public void qqSharesWebAndImageThroughTheDownloader() {
        NativeCalls.acall("api.share.qq", "q1", "{\"type\":\"web\",\"url\":\"u\"}");
        assertEquals("null, 'QQ分享取消'", answer("q1"));
        NativeCalls.acall("api.share.qzone", "q2", "{\"type\":\"image\",\"image\":\"" + App.api.url("p.png") + "\"}");
        assertEquals("null, 'QQ分享取消'", answer("q2"));
        NativeCalls.acall("api.share.qq", "q3", "{\"type\":\"image\",\"image\":\"" + "http://127.0.0.1:1/x.png" + "\"}");
        assertEquals("null, '图片获取失败'", answer("q3"));
    }

    @Test
    public void resumeCancelsWhatIsPendingAfterTwoSeconds() {
        // After a pause and resume, nothing is answered within 1.5 seconds. The pending share is
        // answered with the generic cancel message later, within the answer helper's wait.
        NativeCalls.acall("api.share.wxsession", "r", "{\"type\":\"video\"}");
        App.controller.pause().resume();
        App.idle(1500);
        assertFalse(App.awaitScript("callback('r'", 0));
        assertEquals("null, '授权取消'", answer("r"));
    }
}
