/*
 * Tests app, resource and tracker commands through NativeCalls on a freshly launched activity,
 * checking the engine calls and scripts that ShadowNativeCalls records. Each test starts with
 * those records cleared, no update reply and the api up. Launch does not run app.init or
 * app.ready, so each test drives startup itself. The tests cover package installs on first run and
 * after an app version change, and the login reply that starts the UI or downloads a newer
 * package. They also cover system and engine jobs, and the tracker's batching and crash entries.
 */
package com.seltatro.ruulaisj.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.WindowManager;

import java.io.File;
import java.nio.file.Files;

import com.seltatro.ruulaisj.ConfigStore;
import com.seltatro.ruulaisj.RuulaiSjApi;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.NativeCalls;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.App;

import static org.cocos2dx.lib.ShadowNativeCalls.calls;
import static org.cocos2dx.lib.ShadowNativeCalls.scripts;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    private AppActivity activity;

    @Before
    public void launch() {
        activity = App.launch();
        org.cocos2dx.lib.ShadowNativeCalls.clear();
        App.api.update = null;
        App.api.down = false;
    }

    @After
    public void finish() {
        App.finish();
    }

    @Test
    public void initInstallsThePackageUntilTheUiReportsItsVersion() throws Exception {
        // Cleared preferences make this a first run. init must install the bundled package and
        // then run it, reporting progress 10 and then 30.
        ConfigStore.getInstance().getPreferences().edit().clear().commit();
        NativeCalls.call("app.init", "");
        assertEquals("Loading.instance.updateProgress(10);", scripts.get(0));
        assertEquals("Loading.instance.updateProgress(30);", scripts.get(1));
        // The install call carries the extracted package path after the command name and one
        // space.
        String path = calls.get(0).substring("uipackage.install ".length());
        assertTrue(new String(Files.readAllBytes(new File(path).toPath())).startsWith("placeholder"));
        assertEquals("uipackage.run ", calls.get(1));
        assertEquals("false", NativeCalls.call("gyro.enable", ""));

        // Once the UI reports its version, a later init only runs the installed package.
        NativeCalls.call("app.ready", "1.0");
        calls.clear();
        NativeCalls.call("app.init", "");
        assertEquals("[uipackage.run ]", calls.toString());

        // versions compare by number: 1.10 is newer than the stored 1.9
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "1.10";
        // The stored key holds the app version from the last install, so a different installed
        // version makes init install again.
        ConfigStore.getInstance().getPreferences().edit().putString("ruulaisj_latest_oversion", "1.9").commit();
        calls.clear();
        NativeCalls.call("app.init", "");
        assertTrue(calls.get(0).startsWith("uipackage.install "));
    }

    @Test
    public void readyStartsTheUiByTheLoginReply() throws Exception {
        // A reply with a url starts the UI at that url with the message. Both are JSON-quoted,
        // which is why the slashes appear escaped.
        assertEquals("ruulaisj.start(\"http:\\/\\/h\\/p\", \"hi\")",
                ready("{\"url\":\"http://h/p\",\"message\":\"hi\"}"));
        assertTrue(scripts.contains("ruulaisj.oversion = '1.0.0';"));
        // A reply with a newer UI version (1.10 over the reported 1.9, compared by number)
        // downloads that package and records it instead of starting the UI, so progress stops at
        // 60.
        assertEquals("Loading.instance.updateProgress(60);", ready("1.9", "{\"uiversion\":\"1.10\"}"));
        assertTrue(calls.contains("uipackage.down 1.10"));
        assertEquals("1.10", ConfigStore.getInstance().getPreferences().getString("ruulaisj_latest_iversion", ""));
        // An older version, an empty reply and a failed request all start the UI with no
        // arguments.
        assertEquals("ruulaisj.start();", ready("{\"uiversion\":\"1.0\"}"));
        assertEquals("ruulaisj.start();", ready(null));
        App.api.down = true;
        assertEquals("ruulaisj.start();", ready(null));
    }

    private String ready(String update) throws Exception {
        return ready("1.0", update);
    }

    /**
     * Sets the api's login reply, reports the UI version, waits for progress 50 plus a short
     * settle, and returns the last script sent.
     */
    private String ready(String uiversion, String update) throws Exception {
        App.api.update = update == null ? null : new JSONObject(update);
        org.cocos2dx.lib.ShadowNativeCalls.clear();
        NativeCalls.call("app.ready", uiversion);
        assertTrue(App.awaitScript("updateProgress(50)", 5000));
        App.idle(100);
        return scripts.get(scripts.size() - 1);
    }

    @Test
    public void systemJobs() {
        // The update url becomes the data of the view intent that App.started records.
        NativeCalls.call("app.update", "http://h/app.apk");
        App.idle();
        assertEquals("http://h/app.apk", App.started.get(0).getDataString());

        NativeCalls.call("app.toast", "你好");
        App.idle();
        assertEquals("你好", ShadowToast.getTextOfLatestToast());

        NativeCalls.call("app.statusbar", "0");
        assertTrue(fullscreen());
        NativeCalls.call("app.statusbar", "1");
        assertFalse(fullscreen());

        assertEquals("true", NativeCalls.call("app.internet", ""));
        // With no active network, both the internet and local network checks report false; the
        // apns and rotation commands answer fixed values.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("false", NativeCalls.call("app.internet", ""));
        assertEquals("false", NativeCalls.call("app.localnet", ""));
        assertEquals("true", NativeCalls.call("app.apns", ""));
        assertEquals("", NativeCalls.call("app.apns.request", ""));
        assertEquals("", NativeCalls.call("app.rotation", ""));
    }

    private boolean fullscreen() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void scriptAndEngineJobs() throws Exception {
        // Everything is sent before the assertions so the call and script lists can be compared in
        // order. upgrade becomes app.restart, and resource loads go out under the seltatro prefix.
        // run quotes its argument as a JSON string, escaping the quote and the line separator, and
        // the back and menu keys call the script's key handlers.
        NativeCalls.call("app.upgrade", "2.0");
        NativeCalls.call("app.run", "a\"b\u2028");
        NativeCalls.call("resource.load.img", "a.png");
        NativeCalls.call("resource.load.json", "b.json");
        assertEquals("2", NativeCalls.call("resource.maxLoading", ""));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals("[app.restart 2.0, seltatro.load.img a.png, seltatro.load.json b.json]", calls.toString());
        assertEquals("[ruulaisj.run(\"a\\\"b\\u2028\"), ruulaisj.keys.back(), ruulaisj.keys.menu()]", scripts.toString());

        NativeCalls.call("app.init", "");
        // wechatqrcode selects the raw QR image. It is copied whole into the public DCIM folder
        // and answered as saved.
        NativeCalls.acall("app.copyimage", "c1", "wechatqrcode");
        assertTrue(scripts.contains("runtime.async.callback('c1', {'result':'已保存'})"));
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "ruulai_qrcode.png");
        assertEquals(activity.getResources().openRawResource(com.seltatro.ruulaisj.R.raw.bg_qrcode_wechat).available(), saved.length());
    }

    @Test
    public void trackerPostsAtTenAndCrashesAtOnce() throws Exception {
        // Startup logs are flushed and cleared so that only this test's entries are counted.
        NativeCalls.call("app.ready", "1.0");
        assertTrue(App.awaitScript("updateProgress(50)", 5000));
        RuulaiSjApi.flushLogs(true);
        App.idle(500);
        App.api.logs.clear();
        // Nine events stay buffered. The tenth, an error, posts all ten in order, with category
        // and event split from the command name and the argument kept as info.
        for (int i = 0; i < 9; i++) {
            NativeCalls.call("tracker.event.game.start", "{\"n\":" + i + "}");
        }
        App.idle(300);
        assertEquals(0, App.api.logs.size());
        NativeCalls.call("tracker.error.net", "timeout");
        assertTrue(App.await(() -> App.api.logs.size() == 10, 5000));
        assertEquals("{\"n\":0}", App.api.logs.get(0).getString("info"));
        assertEquals("error net timeout", App.api.logs.get(9).getString("category") + " "
                + App.api.logs.get(9).getString("event") + " " + App.api.logs.get(9).getString("info"));

        // An uncaught exception on another thread is posted at once as a crash entry naming the
        // thread and the message, and no further entries follow it.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, "worker");
        crashing.start();
        crashing.join();
        assertTrue(App.await(() -> App.api.logs.size() == 11, 5000));
        App.idle(300);
        assertEquals(11, App.api.logs.size());
        JSONObject crash = App.api.logs.get(10);
        assertEquals("crash uncaught", crash.getString("category") + " " + crash.getString("event"));
        assertTrue(crash.getString("info").contains("worker") && crash.getString("info").contains("boom"));
    }
}
