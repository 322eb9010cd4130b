/*
 * Hosts the engine and serves the phone features that script commands reach through the
 * NativeCalls handlers registered in onCreate. Methods that touch views post their work with
 * runOnUiThread, so the engine or network threads may call them. Recording, playback and upload
 * run on the caller's thread instead. The back and menu keys are consumed and forwarded to the
 * script. The recorder and player fields carry state between the start, end and play calls, which
 * find the same cache file by name.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.seltatro.common.Callback;
import com.seltatro.common.log.Logger;
import com.seltatro.ruulaisj.ConfigStore;
import com.seltatro.ruulaisj.CrashHandler;
import com.seltatro.ruulaisj.RuulaiSjApi;
import com.seltatro.ruulaisj.bridge.AppCommandHandler;
import com.seltatro.ruulaisj.bridge.ResourceBridge;
import com.seltatro.ruulaisj.web.WebViewDialog;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;

/**
 * The app's only activity: the engine runs the UI package in it, and the handlers reach the phone
 * through it. The result listeners are kept for the process, as the singletons that add them are.
 */
public class AppActivity extends Cocos2dxActivity {
    private static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    private static final List<ActivityResultListener> resultListeners = new ArrayList<>();
    /**
     * Assigned in onCreate, so getWXAPI returns null until an activity has been created.
     */
    private static IWXAPI wxapi;

    /**
     * Single-line input box at the bottom of the engine's frame layout; it stays null until
     * setOverlayVisible first runs.
     */
    private EditText overlay;
    /**
     * Non-null only between a successful startRecording and the next endRecording.
     */
    private MediaRecorder recorder;
    /**
     * The most recently created player, released before a new one takes its place.
     */
    private MediaPlayer player;

    public static IWXAPI getWXAPI() {
        return wxapi;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashHandler.install();
        ConfigStore.getInstance(this);
        wxapi = WXAPIFactory.createWXAPI(this, WECHAT_APP_ID);
        wxapi.registerApp(WECHAT_APP_ID);
        // Handlers are keyed by command prefix, so commands such as "app.toast" and
        // "resource.load.img" reach these two objects.
        NativeCalls.register("app", new AppCommandHandler());
        NativeCalls.register("resource", new ResourceBridge());
    }

    @Override
    protected void onResume() {
        super.onResume();
        NativeCalls.resume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true keeps the platform from finishing the activity on back, leaving the
        // script to decide what back does.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            NativeCalls.notifyBack();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            NativeCalls.notifyMenu();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The loop runs over a copy, so a listener that adds another listener while a result is
        // delivered does not disturb the iteration.
        for (ActivityResultListener listener : new ArrayList<>(resultListeners)) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Nothing in this class removes listeners. Each one receives every later result, including
     * results of requests it did not start, so each must filter by requestCode.
     */
    public void addActivityResultListener(ActivityResultListener listener) {
        resultListeners.add(listener);
    }

    public void showToast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppActivity.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void setStatusBarVisible(final boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    // Showing the status bar means leaving fullscreen; hiding it sets the
                    // fullscreen flag again.
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }
        });
    }

    public void openLink(String url) {
        openLinkWithCallback(url, null);
    }

    // The page's "done" answers callbackId; a null id answers nobody.
    public void openLinkWithCallback(final String url, final String callbackId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A single dialog instance is reused. A call made while it is already shown only
                // replaces its url and callback id, rather than showing it a second time.
                WebViewDialog dialog = WebViewDialog.getInstance();
                dialog.setUrl(url);
                dialog.setCallbackId(callbackId);
                if (!dialog.isAdded()) {
                    dialog.show(getFragmentManager(), WebViewDialog.LOG_TAG);
                }
            }
        });
    }

    public void startUpdate(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void setOverlayVisible(final boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The box is built on first use, so even a hide request creates it before hiding
                // it.
                if (overlay == null) {
                    overlay = new EditText(AppActivity.this);
                    overlay.setSingleLine();
                    mFrameLayout.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
                }
                InputMethodManager input = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (visible) {
                    overlay.setVisibility(View.VISIBLE);
                    overlay.requestFocus();
                    input.showSoftInput(overlay, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    // The keyboard is hidden while the view is still visible and holds its window
                    // token; the view is then removed from layout.
                    input.hideSoftInputFromWindow(overlay.getWindowToken(), 0);
                    overlay.setVisibility(View.GONE);
                }
            }
        });
    }

    public boolean isOverlayVisible() {
        // Reads the view directly, without posting to the UI thread, so a call made right after
        // setOverlayVisible from another thread may still see the old state.
        return overlay != null && overlay.getVisibility() == View.VISIBLE;
    }

    public void setOverlay(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (overlay == null) {
                    setOverlayVisible(false);
                }
                overlay.setText(text);
            }
        });
    }

    private File recordingFile(String name) {
        // Start, end, play and upload share a recording only by passing the same name, which
        // becomes name.amr in the cache directory.
        return new File(getCacheDir(), name + ".amr");
    }

    public void startRecording(String name) {
        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // MediaRecorder needs this order: source, then output format, encoder, output file,
            // prepare and start.
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(recordingFile(name).getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            Logger.log("start recording", e);
            // After a failed start the field is null, so endRecording does nothing.
            recorder = null;
        }
    }

    public void endRecording(String name) {
        if (recorder != null) {
            try {
                // stop throws when no audio was captured; release still runs afterwards, so the
                // microphone is freed either way.
                recorder.stop();
            } catch (Exception e) {
                Logger.log("end recording", e);
            }
            recorder.release();
            recorder = null;
        }
    }

    public void playRecording(String name) {
        try {
            if (player != null) {
                // Releasing the previous player first keeps only one player holding audio
                // resources.
                player.release();
            }
            player = new MediaPlayer();
            player.setDataSource(recordingFile(name).getAbsolutePath());
            player.prepare();
            player.start();
        } catch (Exception e) {
            Logger.log("play recording", e);
        }
    }

    // Posts the recording as Base64 text, as RuulaiSjApi.flushLogs sends its details.
    public void uploadRecording(final String name) {
        try {
            File file = recordingFile(name);
            // The whole file is read into memory in one array, sized by casting its length to int.
            byte[] data = new byte[(int) file.length()];
            DataInputStream input = new DataInputStream(new FileInputStream(file));
            input.readFully(data);
            input.close();
            Map<String, String> params = new HashMap<String, String>();
            params.put("name", name);
            // Base64.DEFAULT wraps the encoded text with line breaks.
            params.put("file", Base64.encodeToString(data, Base64.DEFAULT));
            RuulaiSjApi.postRequest("voice/upload", params, new Callback<JSONObject>() {
                @Override
                public void onResult(JSONObject result, Exception error) {
                    // A non-null error is logged as a failure; otherwise the reply is logged
                    // together with the recording name.
                    if (error != null) {
                        Logger.log("upload recording", error);
                    } else {
                        Logger.log("upload recording " + name + ": " + result);
                    }
                }
            });
        } catch (Exception e) {
            // A missing or unreadable file is only logged, and no request is sent.
            Logger.log("upload recording", e);
        }
    }
}
