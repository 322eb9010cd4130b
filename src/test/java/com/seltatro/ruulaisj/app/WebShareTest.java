/*
 * Opens the in-app web dialog through NativeCalls and feeds it page messages with App.page,
 * checking what each action does: the URL loaded, the JavaScript evaluated in the WebView, toasts,
 * the share button's visibility, the scripts sent to the engine and the answers to async calls.
 * The second test opens the share dialog from a share message the page gave and follows the WeChat
 * session path, then a share whose content is not JSON. Each test launches the app, runs app.init
 * and clears the recorded scripts.
 */
package com.seltatro.ruulaisj.app;

import static org.cocos2dx.lib.ShadowNativeCalls.scripts;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;

import com.seltatro.ruulaisj.R;
import com.seltatro.ruulaisj.RuulaiSjApi;
import com.seltatro.ruulaisj.share.ShareDialogFragment;
import com.seltatro.ruulaisj.web.WebViewDialog;

import java.io.ByteArrayOutputStream;

import org.cocos2dx.javascript.NativeCalls;
import org.cocos2dx.lib.ShadowNativeCalls;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.App;

@RunWith(RobolectricTestRunner.class)
public class WebShareTest {
    @Before
    public void launch() {
        App.launch();
        NativeCalls.call("app.init", "");
        // Clearing after app.init makes the scripts list count only this test's scripts, so
        // scripts.get(2) and the size of 3 in pageActions are counted from here.
        ShadowNativeCalls.clear();
    }

    @After
    public void finish() {
        App.finish();
    }

    private View view(int id) {
        return WebViewDialog.getInstance().getView().findViewById(id);
    }

    @Test
    public void pageActions() throws Exception {
        NativeCalls.call("app.openlink", "http://h/page");
        App.idle();
        WebView web = (WebView) view(R.id.webView);
        assertEquals("http://h/page", shadowOf(web).getLastLoadedUrl());
        App.page("{\"action\":\"init\"}");
        assertEquals("ruulai.debug = false", shadowOf(web).getLastEvaluatedJavascript());
        // only a page of the API's origin gets the user and session
        App.page("{\"action\":\"profile\"}");
        assertEquals("ruulai.debug = false", shadowOf(web).getLastEvaluatedJavascript());
        // A URL under App.api.base() puts the view at the API's origin, so the next profile is
        // answered with the uuid.
        web.loadUrl(App.api.base() + "page");
        App.page("{\"action\":\"profile\"}");
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains(RuulaiSjApi.getOrCreateUuid(web.getContext())));
        App.page("{\"action\":\"toast\",\"message\":\"网页\"}");
        assertEquals("网页", ShadowToast.getTextOfLatestToast());
        App.page("{\"action\":\"share\",\"message\":\"{}\"}");
        assertEquals(View.VISIBLE, view(R.id.shareButton).getVisibility());
        App.page("{\"action\":\"shareoff\"}");
        assertEquals(View.INVISIBLE, view(R.id.shareButton).getVisibility());
        App.page("{\"action\":\"accountreload\"}");
        App.page("{\"action\":\"log\",\"message\":\"m\"}");
        App.page("{\"action\":\"run\",\"message\":\"shop'\"}");
        // Of all the actions above, only accountreload and run reach the engine, in that order,
        // and run passes its message with the single quote kept inside a double-quoted string.
        assertEquals("[ruulaisj.account.reload(), ruulaisj.run(\"shop'\")]", scripts.toString());
        assertFalse(WebViewDialog.getInstance().isAdded());

        // The callback id p1 is kept by the dialog, and the page's done action answers it as the
        // third recorded script.
        NativeCalls.acall("app.openlink", "p1", "http://h/pay");
        App.idle();
        App.page("{\"action\":\"done\"}");
        assertEquals("runtime.async.callback('p1', {'result':'done'})", scripts.get(2));
        NativeCalls.acall("app.openlink", "p2", "http://h/a");
        App.idle();
        App.page("{\"action\":\"close\"}");
        // A close sends no callback for p2, so the count stays at 3.
        assertEquals(3, scripts.size());
        assertFalse(WebViewDialog.getInstance().isAdded());
    }

    @Test
    public void shareDialogSharesThroughWechat() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 200 by 100 PNG is kept by the API server, so the thumb URL in the share message can be
        // fetched.
        Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        App.api.files.put("thumb.png", png.toByteArray());
        NativeCalls.call("app.openlink", "http://h/page");
        App.idle();
        // The message is itself a JSON string, so the inner quotes are escaped twice: type web, a
        // url and the thumb URL.
        App.page("{\"action\":\"share\",\"message\":\"{\\\"type\\\":\\\"web\\\",\\\"url\\\":\\\"http://h\\\",\\\"thumb\\\":\\\""
                + App.api.url("thumb.png") + "\\\"}\"}");
        view(R.id.shareButton).performClick();
        App.idle();
        assertTrue(ShareDialogFragment.getInstance().isAdded());
        App.click("shareWechatSession", 0);
        assertTrue(App.await(() -> "微信分享取消".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(".wxapi.WXEntryActivity", App.started.get(0).getComponent().getShortClassName());

        ShareDialogFragment.getInstance().dismiss();
        App.idle();
        // app.openshare takes content that is not JSON, and the failure only shows, as a toast,
        // once a target is clicked.
        NativeCalls.call("app.openshare", "not json");
        App.idle();
        NativeCalls.call("app.openshare", "not json");
        App.idle();
        App.click("shareWechatTimeline", 0);
        assertTrue(App.await(() -> "分享内容错误".equals(ShadowToast.getTextOfLatestToast()), 5000));
    }
}
