/*
 * Dispatches the app-level commands that the JavaScript side sends through NativeCalls, and runs
 * the startup sequence that prepares the UI package. An "init" call drives initApp: it reinstalls
 * the bundled UI package when the app version rose or no UI version is recorded, registers the
 * other bridge handlers, starts push setup, and then asks native code to run the package. The
 * later "ready" call drives onUiReady, which sets JS globals and logs in to choose between a start
 * page, a UI download or the default start. Both paths share SharedPreferences keys for the app
 * and UI versions, and report loading progress of 10, 30, 40, 50 and 60.
 */
package com.seltatro.ruulaisj.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.callback.InitResultCallback;
import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.util.IOUtils;
import com.seltatro.common.Callback;
import com.seltatro.common.log.Logger;
import com.seltatro.ruulaisj.ConfigStore;
import com.seltatro.ruulaisj.NetworkUtils;
import com.seltatro.ruulaisj.R;
import com.seltatro.ruulaisj.RuulaiSjApi;
import com.seltatro.ruulaisj.scan.ScanDialog;
import com.seltatro.ruulaisj.share.ShareDialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.NativeCalls;
import org.json.JSONObject;

public final class AppCommandHandler implements NativeCalls.CallHandler{
    /**
     * Set by copyimage just before the copy, then read by both its success and its error reply.
     */
    private String callbackId;

    @Override
    public String handle(String action, String id) {
        if (action.equals("init")) {
            initApp();
        } else if (action.equals("ready")) {
            // id here is the UI version name that onUiReady records.
            onUiReady(id);
        } else if (action.equals("update")) {
            ((AppActivity) AppActivity.getContext()).startUpdate(id);
        } else if (action.equals("exit")) {
            ((Activity) AppActivity.getContext()).finish();
            // finish() alone would leave the process alive, so the process is ended right after
            // it.
            System.exit(0);
        } else if (action.equals("toast")) {
            ((AppActivity)AppActivity.getContext()).showToast(id);
        } else if (action.equals("rotation")) {
            // nothing to do
         } else if (action.equals("statusbar")) {
            ((AppActivity)AppActivity.getContext()).setStatusBarVisible(id.equals("1"));
        } else if (action.equals("openlink")) {
            ((AppActivity)AppActivity.getContext()).openLink(id);
        } else if (action.equals("scan")) {
             // The dialog is one shared instance, so it is shown only when not already added;
             // showing an added fragment again would throw.
             if (!ScanDialog.getInstance().isAdded()) {
                 ScanDialog.getInstance().show(((Activity) AppActivity.getContext()).getFragmentManager(), ScanDialog.TAG);
             }
        } else if (action.equals("internet")) {
            // Both network queries use the same online check and answer with the text "true" or
            // "false".
            return NetworkUtils.isOnline(AppActivity.getContext()) ? "true" : "false";
        } else if (action.equals("localnet")) {
            return NetworkUtils.isOnline(AppActivity.getContext()) ? "true" : "false";
        } else if (action.equals("upgrade")) {
            NativeCalls.jniCall("app.restart", id);
       } else if (action.equals("run")) {
            // id is embedded as a quoted JS string literal, so text like a"b reaches ruulaisj.run
            // as the single argument "a\"b".
            NativeCalls.jniRunJsScript(String.format("ruulaisj.run(%s)", jsString(id)));
        } else if (action.equals("apns")) {
            // Always reports that push notifications are available.
            return "true";
        } else if (action.equals("apns.request")) {
            // nothing to do
        } else if (action.equals("openshare")) {
            // setShareContent runs only while the dialog is not showing, so a second request made
            // while it is open is dropped rather than replacing the content on screen.
            if (!ShareDialogFragment.getInstance().isAdded()) {
                ShareDialogFragment.getInstance().setShareContent(id);
                ShareDialogFragment.getInstance().show(((Activity) AppActivity.getContext()).getFragmentManager(), ShareDialogFragment.TAG);
            }
        }

        return null;
    }

    @Override
    public String handleWithArgs(String action, String id, String args) {
        // Only copyimage with args "wechatqrcode" and openlink are handled; any other combination
        // returns null and sends no callback.
        if (action.equals("copyimage")) {
            if ("wechatqrcode".equals(args)) {
                // JS gets the saved result once the copy is done, and an error when it throws.
                callbackId = id;

                // The image goes to the public DCIM folder under a fixed name, so each save
                // overwrites the previous one.
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "ruulai_qrcode.png");
                try (InputStream input = AppActivity.getContext().getResources().openRawResource(R.raw.bg_qrcode_wechat);
                     FileOutputStream output = new FileOutputStream(file)) {
                    // Copies in 1 KB chunks; try-with-resources closes both streams even when the
                    // copy throws.
                    IOUtils.copyStream(input, output, 1024);
                    // Asks the media scanner to index the new file so that it shows up in the
                    // gallery.
                    AppActivity.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.parse("file://" + file.getAbsolutePath())));
                    NativeCalls.acallback(callbackId, "{'result':'已保存'}");
                } catch (Exception ex) {
                    Logger.log(ex);
                    NativeCalls.acallback(callbackId, null, "保存失败");
                }
            }
        } else if (action.equals("openlink")) {
            ((AppActivity)AppActivity.getContext()).openLinkWithCallback(args, id);
        }

        return null;
    }

    @Override
    public void onResume() {

    }

    private void initApp() {
        NativeCalls.jniRunJsScript("Loading.instance.updateProgress(10);");

        // Becomes 1 when the stored app version is missing or older than the installed one, which
        // forces a fresh install of the bundled UI package.
        int downloadUiVersion = 0;
        SharedPreferences prefs = ConfigStore.getInstance(AppActivity.getContext()).getPreferences();

        try {
            PackageManager pm = AppActivity.getContext().getPackageManager();
            // If this lookup throws, the version check is skipped and downloadUiVersion stays 0.
            PackageInfo packageInfo = pm.getPackageInfo(AppActivity.getContext().getPackageName(), PackageManager.GET_CONFIGURATIONS);

            String latestOVersion = prefs.getString("ruulaisj_latest_oversion", "");
            String currentOVersion = packageInfo.versionName;
            // A stored "1.9" against a current "1.10" gives < 0, so the package is reinstalled and
            // "1.10" is stored.
            if (latestOVersion.length() == 0 || compareVersions(latestOVersion, currentOVersion) < 0) {
                downloadUiVersion = 1;
                // The new app version is stored before the install runs, so the next launch
                // compares against it.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("ruulaisj_latest_oversion", currentOVersion);
                editor.commit();
            }
        } catch (Exception ex) {
            Logger.log(ex);
        }

        // Also installs when onUiReady has never recorded a UI version, as on first launch.
        if (downloadUiVersion == 1 || prefs.getString("ruulaisj_current_iversion", "").length() == 0) {
            installUiPackage();
        }

        // Handlers are registered on every init call; most bridges are created anew each time,
        // while the "api" and "pay" entries reuse singletons.
        registerHandlers();

        NativeCalls.jniRunJsScript("Loading.instance.updateProgress(30);");
        // Runs only after the install step above, so a freshly copied package is the one started.
        NativeCalls.jniCall("uipackage.run", "");
    }

    private void registerHandlers() {
        // 注册handler
        NativeCalls.register("rtvgame", new GameBridge());
        NativeCalls.register("devices", new DeviceBridge());
        NativeCalls.register("ctrler", new ControllerBridge());
        NativeCalls.register("gyro", new GyroBridge());
        NativeCalls.register("keyboard", new OverlayBridge());
        NativeCalls.register("tracker", new EventLogBridge());
        NativeCalls.register("voice", new RecordingBridge());
        NativeCalls.register("account", new JsAccountBridge());
        NativeCalls.register("hardware", new VibrateBridge());
        NativeCalls.register("api", SocialBridge.getInstance());
        NativeCalls.register("pay", PayBridge.getInstance());

        // 初始化推送工具类
        initAlibabaSdk(AppActivity.getContext());
    }

    private void installUiPackage() {
        try {
            // Copies the bundled asset into app-private storage under the same name, then hands
            // that path to native code to install. Any failure is only logged, and initApp
            // continues.
            InputStream input = AppActivity.getContext().getAssets().open("ruulaisj.rcj");
            File file = new File(AppActivity.getContext().getFilesDir(), "ruulaisj.rcj");
            FileOutputStream output = new FileOutputStream(file);
            byte[] buffer = new byte[1024];

            for (int c; (c = input.read(buffer)) != -1;) {
                output.write(buffer, 0, c);
            }
            input.close();
            output.close();

            NativeCalls.jniCall("uipackage.install", file.getAbsolutePath());
        } catch (Exception ex) {
            Logger.log(ex);
        }
    }

    /**
     * name is recorded as the current UI version before login. A reply with "url" starts that page
     * with its message. A reply with a newer "uiversion" stores it and downloads that version. Any
     * other reply (data is null on error) starts the default UI.
     */
    private void onUiReady(final String name) {
        // configureJsEnv runs before login, so its globals are in place before any ruulaisj.start
        // call below.
        NativeCalls.jniRunJsScript("Loading.instance.updateProgress(40);");

        // init script
        configureJsEnv();

        final SharedPreferences prefs = ConfigStore.getInstance(AppActivity.getContext()).getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        // initApp checks this stored value on later launches; until a first ready call has saved
        // it, that check forces an install.
        editor.putString("ruulaisj_current_iversion", name);
        editor.commit();

        // verify version and get start script
        RuulaiSjApi.login(AppActivity.getContext(), new Callback<JSONObject>() {
            @Override
            public void onResult(JSONObject data, Exception error) {
                NativeCalls.jniRunJsScript("Loading.instance.updateProgress(50);");

                // The url branch wins even when the reply also carries uiversion.
                if (data != null && data.has("url")) {
                    String message = data.optString("message");
                    NativeCalls.jniRunJsScript(String.format("ruulaisj.start(%s, %s)", jsString(data.optString("url")), jsString(message)));
                } else if (data != null && data.has("uiversion")) {
                    String version = data.optString("uiversion");
                    // Example: uiversion "2.1" against name "2.0" compares greater than 0, so
                    // "2.1" is stored as latest and downloaded; an equal or older value starts the
                    // default UI.
                    if (version != null && compareVersions(version, name) > 0) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("ruulaisj_latest_iversion", data.optString("uiversion"));
                        editor.commit();

                        NativeCalls.jniRunJsScript("Loading.instance.updateProgress(60);");
                        NativeCalls.jniCall("uipackage.down", version);
                    } else {
                        NativeCalls.jniRunJsScript("ruulaisj.start();");
                    }
                } else {
                    NativeCalls.jniRunJsScript("ruulaisj.start();");
                }
            }
        });
    }

    // Compares dotted versions part by part, numbers as numbers, so "1.10" is newer than "1.9"
    // and "10" than "9"; a missing part counts as 0.
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
            // A pair where either part is not all digits falls back to plain string order, so "2"
            // against "beta" compares by character codes. BigInteger keeps very long numeric parts
            // from overflowing.
            int c = p.matches("\\d+") && q.matches("\\d+") ? new BigInteger(p).compareTo(new BigInteger(q)) : p.compareTo(q);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /**
     * Produces a double-quoted JS literal. JSONObject.quote escapes quotes, backslashes and
     * control characters but leaves U+2028 and U+2029 as they are, so those two are escaped as
     * well, since older JavaScript engines reject them raw inside string literals.
     */
    private static String jsString(String value) {
        return JSONObject.quote(value)
                .replace(String.valueOf((char) 0x2028), "\\u2028")
                .replace(String.valueOf((char) 0x2029), "\\u2029");
    }

    private void configureJsEnv() {
        NativeCalls.jniRunJsScript("ruulaisj.debug = false;");

        // The channel is fixed here, so target is always set to 'appstore'.
        String channel = "Tencent";
        if ("Tencent".equals(channel)) {
            NativeCalls.jniRunJsScript("ruulaisj.target = 'appstore';");
        } else {
            NativeCalls.jniRunJsScript("ruulaisj.target = 'android';");
        }

        try {
            PackageManager pm = AppActivity.getContext().getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(AppActivity.getContext().getPackageName(), PackageManager.GET_CONFIGURATIONS);
            // Passes the installed app version to JS; if the lookup fails, ruulaisj.oversion is
            // left unset.
            NativeCalls.jniRunJsScript(String.format("ruulaisj.oversion = '%s';", packageInfo.versionName));
        } catch (Exception ex) {
            Logger.log(ex);
        }

        NativeCalls.jniRunJsScript("ruulaisj.weixin = true;");
    }

    private void initAlibabaSdk(final Context context) {
        /**
         * 阿里百川
         */
        // SDK初始化
        AlibabaSDK.asyncInit(context, new InitResultCallback() {
            @Override
            public void onSuccess() {
                Logger.log("init onesdk success");

                /**
                 * 阿里云消息推
                 */
                initCloudPush(context);
            }

            @Override
            public void onFailure(int code, String message) {
                Logger.log("init onesdk failed : " + message);
            }
        });
    }

    private void initCloudPush(final Context context) {
        // The service is looked up only after SDK init succeeds; a null result is logged and
        // registration is skipped.
        final CloudPushService pushService = AlibabaSDK.getService(CloudPushService.class);
        if (pushService != null) {
            pushService.register(context, new CommonCallback() {
                @Override
                public void onSuccess() {
                    Logger.log("init cloudchannel success");
                    // The device id is logged once registration succeeds.
                    Logger.log(pushService.getDeviceId());
                }

                @Override
                public void onFailed(String errorCode, String errorMessage) {
                    Logger.log("init cloudchannel failerr:" + errorCode + " - message:" + errorMessage);
                }
            });
        } else {
            Logger.log("CloudPushService is null");
        }
    }
}
