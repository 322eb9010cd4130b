// Stand-in for the phone's own hardware under the app: the rotation-vector sensor (Robolectric's
// ShadowSensorManager), the vibrator, the microphone (it writes the recording file the app's
// MediaRecorder would have written) and the media decoder the player asks how long a file plays.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVibrator;

public final class Phone {
    public static MediaPlayer player;

    private Phone() {
    }

    private static Context context() {
        return App.controller.get();
    }

    // Turns the phone to the rotation vector (x y z [w]); the first reading fits the sensor in.
    public static void rotate(float... values) {
        SensorManager sensors = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (sensor == null) {
            sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
            shadowOf(sensors).addSensor(sensor);
        }
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
    }

    public static void removeSensor() {
        SensorManager sensors = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (sensor != null) {
            shadowOf(sensors).removeSensor(sensor);
        }
    }

    public static void setVibrator(boolean present) {
        shadowOf((Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE)).setHasVibrator(present);
    }

    // Writes what the microphone heard into the file the app records <name> to; the decoder then
    // knows it as one second of sound.
    public static File record(String name, String sound) throws Exception {
        File file = new File(context().getCacheDir(), name + ".amr");
        Files.write(file.toPath(), sound.getBytes(StandardCharsets.UTF_8));
        // Every data source the player is given afterwards, not only this file, reports 1000 ms
        // and plays for that long. A real decoder reads the length from the file's own audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        return file;
    }

    // The system line `phone sensor x y z [w]|none`, `phone vibrator yes|none`, `phone mic <name> <text>`;
    // each, and a bare `phone`, prints what the phone's hardware is doing.
    public static void dispatch(String rest) throws Exception {
        String[] words = rest.trim().isEmpty() ? new String[0] : rest.trim().split("\\s+", 3);
        if (words.length > 1 && words[0].equals("sensor") && words[1].equals("none")) {
            removeSensor();
        } else if (words.length > 1 && words[0].equals("sensor")) {
            String[] parts = rest.trim().substring(6).trim().split("\\s+");
            float[] values = new float[parts.length];
            for (int i = 0; i < parts.length; i++) {
                values[i] = Float.parseFloat(parts[i]);
            }
            rotate(values);
        } else if (words.length > 1 && words[0].equals("vibrator")) {
            setVibrator(!words[1].equals("none"));
        } else if (words.length > 2 && words[0].equals("mic")) {
            System.out.println("phone: recorded " + record(words[1], words[2]));
        } else if (words.length > 0) {
            System.out.println("phone: unknown " + rest);
        }
        App.idle();
        SensorManager sensors = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
        Vibrator vibrator = (Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE);
        InputMethodManager input = (InputMethodManager) context().getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = App.controller.get().getWindow().getDecorView().findFocus();
        System.out.println("phone: rotation sensor " + (sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null)
                + ", listeners " + shadowOf(sensors).getListeners().size()
                + "; vibrator " + vibrator.hasVibrator() + ", vibrating " + shadowOf(vibrator).isVibrating()
                + " for " + shadowOf(vibrator).getMilliseconds() + " ms"
                + "; soft keyboard " + (shadowOf(input).isSoftInputVisible() ? "shown" : "hidden")
                + ", focus on " + (focus instanceof TextView ? "text box '" + ((TextView) focus).getText() + "'" : focus)
                + "; player " + (player == null ? "none" : shadowOf(player).getState() + " at "
                + shadowOf(player).getCurrentPositionRaw() + " ms"));
    }
}
