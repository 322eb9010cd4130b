// Stand-in for the engine's script (the UI package is engine content, not here): the start's
// session, which launches the app and plays the script's part from standard input, one call a
// line, together with the system's part (keys, pages, touches, activity results).
package standin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.cocos2dx.javascript.NativeCalls;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Session {
    @Test
    public void run() throws Exception {
        App.launch();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null;) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] words = split(line);
            try {
                dispatch(words[0], words[1]);
            } catch (Throwable e) {
                // An exception that escapes a call ends the engine's thread, as a crash does.
                System.out.println("crash: " + e);
                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
            }
            App.idle();
        }
    }

    private static String[] split(String text) {
        int space = text.indexOf(' ');
        return space < 0 ? new String[] {text, ""} : new String[] {text.substring(0, space), text.substring(space + 1).trim()};
    }

    static void dispatch(String cmd, String rest) throws Exception {
        String[] args = split(rest);
        if (cmd.equals("call")) {
            System.out.println("= " + NativeCalls.call(args[0], args[1]));
        } else if (cmd.equals("acall")) {
            String[] more = split(args[1]);
            System.out.println("= " + NativeCalls.acall(args[0], more[0], more[1]));
        } else if (cmd.equals("wait")) {
            App.idle(Long.parseLong(rest));
        } else if (cmd.equals("key")) {
            int code = rest.equals("back") ? KeyEvent.KEYCODE_BACK : KeyEvent.KEYCODE_MENU;
            // Only ACTION_DOWN is dispatched, while a real key press also sends ACTION_UP. Any
            // name other than back gives KEYCODE_MENU.
            App.controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        } else if (cmd.equals("resume")) {
            // The activity only pauses and resumes, with no stop or restart in between, unlike an
            // app that left the screen and came back.
            App.controller.pause().resume();
        } else if (cmd.equals("page")) {
            App.page(rest);
        } else if (cmd.equals("click")) {
            App.click(args[0], args[1].isEmpty() ? 0 : Integer.parseInt(args[1]));
        } else if (cmd.equals("result")) {
            Intent data = null;
            if (args[1].equals("image")) {
                data = new Intent().putExtra("data", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
            } else if (!args[1].isEmpty()) {
                data = new Intent().setData(Uri.parse(args[1]));
            }
            App.answer(args[0].equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        } else if (cmd.equals("update")) {
            App.api.update = rest.equals("none") ? null : new JSONObject(rest);
        } else if (cmd.equals("api")) {
            App.api.down = rest.equals("down");
        } else if (cmd.equals("phone")) {
            Phone.dispatch(rest);
        } else if (cmd.equals("device")) {
            DeviceHost.command(rest);
        } else if (cmd.equals("frame")) {
            ScanFrames.frame(rest);
        } else if (cmd.equals("storage")) {
            Storage.set(rest);
        } else {
            System.out.println("unknown line: " + cmd);
        }
    }
}
