/*
 * Calls the phone jobs through call, which idles App after each NativeCalls call, so work the job
 * posted is done before its answer is checked. Phone sets the sensor's attitude as a quaternion
 * built by turn. listening reads the listeners on the SensorManager shadow, and overlay finds the
 * keyboard's EditText in the activity's content. The voice tests check the MediaRecorder and
 * MediaPlayer shadows and the files the API server keeps. Setup stops the gyro, so each test
 * starts with no sensor listener.
 */
package com.seltatro.ruulaisj.gyro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Locale;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.NativeCalls;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

import standin.App;
import standin.Phone;

// The jobs of gyro, keyboard, voice and hardware, as the script calls them.
@RunWith(RobolectricTestRunner.class)
public class PhoneJobsTest {
    AppActivity app;

    @Before
    public void launch() {
        app = App.launch();
        call("app.init", "");
        // With no listener left over, gyroResetListensAndTakesTheFirstReadingAsZero can assert
        // that nothing listens before its reset.
        call("gyro.stop", "");
    }

    @After
    public void finish() {
        App.finish();
    }

    static String call(String name, String args) {
        String answer = NativeCalls.call(name, args);
        App.idle();
        return answer;
    }

    // Turns the phone by deg degrees about its y axis (roll) or z axis (yaw).
    static void turn(boolean roll, double deg) {
        // A rotation of deg about one axis is the quaternion (sin(deg/2) on that axis,
        // cos(deg/2)); for 90 degrees, s and c are both about 0.7071.
        float s = (float) Math.sin(Math.toRadians(deg) / 2), c = (float) Math.cos(Math.toRadians(deg) / 2);
        Phone.rotate(0, roll ? s : 0, roll ? 0 : s, c);
        App.idle();
    }

    static double angle(String name) throws Exception {
        return new JSONObject(call("gyro.update", "")).getDouble(name);
    }

    boolean listening() {
        return !shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).getListeners().isEmpty();
    }

    EditText overlay() {
        // The overlay must be the first child of the content view's first child, or this cast
        // throws.
        ViewGroup frame = (ViewGroup) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
        return (EditText) frame.getChildAt(0);
    }

    @Test
    public void gyroEnableSaysWhetherThePhoneHasTheSensor() {
        // gyro.enable answers false before any attitude is set and true after one.
        assertEquals("false", call("gyro.enable", ""));
        turn(false, 0);
        assertEquals("true", call("gyro.enable", ""));
    }

    @Test
    public void gyroUpdateIsRelativeToTheResetAttitudeWithRollNegated() throws Exception {
        turn(true, 0);
        call("gyro.reset", "");
        turn(true, 10);
        // The second reset takes 10 degrees as zero, so 22.3456 reads as 12.3456, negated for roll
        // and rounded to two places: -12.35.
        call("gyro.reset", "");
        turn(true, 22.3456);
        assertTrue(call("gyro.update", ""), call("gyro.update", "").contains("\"roll\":-12.35"));
        Locale locale = Locale.getDefault();
        // A German default locale writes decimals with a comma, so the number must still come out
        // with a dot to parse as -12.35. The finally restores the locale for later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals(-12.35, angle("roll"), 0.001);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void gyroResetListensAndTakesTheFirstReadingAsZero() throws Exception {
        // Not listening yet, so this 40 degrees is not taken.
        turn(false, 40);
        assertFalse(listening());
        call("gyro.reset", "");
        assertTrue(listening());
        // The first reading after reset, 40, becomes zero, and turning on to 70 reads as -30.
        turn(false, 40);
        assertEquals(0, angle("yaw"), 0.01);
        turn(false, 70);
        assertEquals(-30, angle("yaw"), 0.01);
    }

    @Test
    public void gyroStopStopsListeningUntilTheNextReset() throws Exception {
        turn(false, 0);
        call("gyro.reset", "");
        call("gyro.stop", "");
        assertFalse(listening());
        // Stopped, so the 30 degrees is never read and yaw stays 0.
        turn(false, 30);
        assertEquals(0, angle("yaw"), 0.01);
        call("gyro.reset", "");
        assertTrue(listening());
    }

    @Test
    public void keyboardShowSetAndHide() {
        assertEquals("false", call("keyboard.isShow", ""));
        call("keyboard.show", "");
        assertEquals("true", call("keyboard.isShow", ""));
        InputMethodManager input = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(input).isSoftInputVisible() && overlay().isFocused());
        call("keyboard.set", "你好");
        assertEquals("你好", overlay().getText().toString());
        call("keyboard.hide", "");
        assertEquals("false", call("keyboard.isShow", ""));
        assertFalse(shadowOf(input).isSoftInputVisible());
    }

    @Test
    public void keyboardSetBeforeShowKeepsTheText() {
        call("keyboard.set", "abc");
        call("keyboard.show", "");
        assertEquals("abc", overlay().getText().toString());
    }

    @Test
    public void voiceStartRecordsToTheCacheAndEndStops() throws Exception {
        call("voice.start", "v1");
        // The recorder is read from the private field named recorder, so renaming that field
        // breaks this test.
        Field field = AppActivity.class.getDeclaredField("recorder");
        field.setAccessible(true);
        MediaRecorder recorder = (MediaRecorder) field.get(app);
        // The recording goes to the cache directory, named by the id plus .amr.
        assertEquals(new File(app.getCacheDir(), "v1.amr").getPath(), shadowOf(recorder).getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        call("voice.end", "v1");
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
    }

    @Test
    public void voicePlayPlaysTheRecording() throws Exception {
        Phone.record("v2", "sound");
        call("voice.play", "v2");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(Phone.player).getState());
    }

    @Test
    public void voiceUploadPostsTheFile() throws Exception {
        Phone.record("v3", "sound");
        call("voice.upload", "v3");
        // The upload is not done by the time call returns, so this waits up to 5 s. The API server
        // decodes the base64 file and keeps it as name plus .amr.
        assertTrue(App.await(() -> App.api.files.containsKey("v3.amr"), 5000));
        assertEquals("sound", new String(App.api.files.get("v3.amr"), "UTF-8"));
    }

    @Test
    public void hardwareVibrateOnlyWithAVibrator() {
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // With no vibrator the call makes no vibration; with one, it vibrates for 200 ms.
        Phone.setVibrator(false);
        call("hardware.vibrate", "");
        assertFalse(shadowOf(vibrator).isVibrating());
        Phone.setVibrator(true);
        call("hardware.vibrate", "");
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
    }
}
