// Stand-in for the phone around the app (the system, its other apps and the script's host): it
// launches AppActivity under Robolectric with the stand-in servers on localhost, runs the main
// looper, starts the app's own activities that the app asks for, and answers activities started
// for a result. The start and the tests both use it.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;

import com.seltatro.ruulaisj.R;
import com.seltatro.ruulaisj.web.WebViewDialog;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.ShadowNativeCalls;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

public final class App {
    public static ApiServer api;
    public static ActivityController<AppActivity> controller;
    public static final List<Intent> started = new ArrayList<>();
    public static ShadowActivity.IntentForResult forResult;
    private static int toasts;
    private static String dialogs = "[]";

    private App() {
    }

    public static AppActivity launch() {
        try {
            if (api == null) {
                api = new ApiServer();
                System.setProperty("ruulaisj.api.url", api.base() + "api/");
                System.setProperty("ruulaisj.ipcache.url", api.base() + "ipcache");
                DeviceHost.start();
            }
            Application app = RuntimeEnvironment.getApplication();
            WifiInfo wifi = ShadowWifiInfo.newInstance();
            shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
            shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        Storage.set(Environment.MEDIA_MOUNTED);
        started.clear();
        forResult = null;
        toasts = 0;
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        return controller.get();
    }

    public static void finish() {
        if (controller != null) {
            controller.pause().stop().destroy();
            idle();
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // Only the latest request for a result is kept, so a request that has not been answered
        // yet is replaced by the next one found. On a phone, each activity started for a result
        // waits for its own answer.
        ShadowActivity.IntentForResult next = shadowOf(controller.get()).getNextStartedActivityForResult();
        if (next != null) {
            forResult = next;
        }
        Application app = RuntimeEnvironment.getApplication();
        // Only intents that name a component in the app's own package get an activity built here.
        // On a phone, the system would also start other apps' activities and resolve implicit
        // intents, but here those are only kept in started and printed.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null;) {
            started.add(intent);
            System.out.println("intent: " + intent + " " + intent.getExtras());
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                try {
                    Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Activity.class), intent).setup();
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        String shown = dialogs().toString();
        if (!shown.equals(dialogs)) {
            dialogs = shown;
            System.out.println("dialogs: " + shown);
        }
    }

    public static void idle(long ms) {
        await(() -> false, ms);
    }

    public static boolean await(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    public static boolean awaitScript(String part, long ms) {
        return await(() -> ShadowNativeCalls.scripts.stream().anyMatch(s -> s.contains(part)), ms);
    }

    // Answers the last activity that the app started for a result, as the app behind it would.
    public static void answer(int resultCode, Intent data) {
        idle();
        if (forResult == null) {
            System.out.println("no activity waits for a result");
            return;
        }
        ShadowActivity.IntentForResult request = forResult;
        forResult = null;
        shadowOf(controller.get()).callOnActivityResult(request.requestCode, resultCode, data);
        idle();
    }

    public static List<DialogFragment> dialogs() {
        List<DialogFragment> shown = new ArrayList<>();
        for (Fragment fragment : controller.get().getFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && fragment.isAdded()) {
                shown.add((DialogFragment) fragment);
            }
        }
        return shown;
    }

    // Touches the view with that id name in a shown dialog; a position clicks that item of a list.
    public static void click(String name, int position) throws Exception {
        int id = R.id.class.getField(name).getInt(null);
        for (DialogFragment dialog : dialogs()) {
            View view = dialog.getDialog() == null ? null : dialog.getDialog().findViewById(id);
            if (view instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view;
                list.performItemClick(null, position, list.getItemIdAtPosition(position));
                return;
            } else if (view != null) {
                long now = SystemClock.uptimeMillis();
                view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
                view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
                idle();
                return;
            }
        }
        System.out.println("no view " + name + " in a shown dialog");
    }

    // The web page's ruulaiweb.postMessage(message).
    public static void page(String message) throws Exception {
        WebView web = WebViewDialog.getInstance().getView().findViewById(R.id.webView);
        Object bridge = shadowOf(web).getJavascriptInterface("ruulaiweb");
        Method post = bridge.getClass().getMethod("postMessage", String.class);
        post.setAccessible(true);
        post.invoke(bridge, message);
        idle();
        System.out.println("page js: " + shadowOf(web).getLastEvaluatedJavascript());
    }
}
