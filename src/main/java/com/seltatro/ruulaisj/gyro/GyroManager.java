/*
 * Singleton over the rotation-vector sensor that gives yaw, pitch and roll relative to a reference
 * attitude. reset registers for readings if needed and takes the latest rotation matrix as the
 * reference; onSensorChanged replaces the current matrix, and getOrientation compares the two. All
 * state access is synchronized on the instance.
 */
package com.seltatro.ruulaisj.gyro;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import org.cocos2dx.javascript.AppActivity;

/**
 * Reads the phone's rotation vector and gives its attitude relative to the one taken at reset.
 * Until the first reading after a reset arrives, the orientation is zero.
 */
public class GyroManager implements SensorEventListener {
    private static GyroManager instance;

    private final SensorManager sensors;
    private boolean listening;
    private float[] current;
    /**
     * Holds the array current had at reset; each reading allocates a new array, so later readings
     * never change it.
     */
    private float[] zero;

    private GyroManager() {
        sensors = sensorManager();
    }

    public static synchronized GyroManager getInstance() {
        if (instance == null) {
            instance = new GyroManager();
        }
        return instance;
    }

    private static SensorManager sensorManager() {
        return (SensorManager) AppActivity.getContext().getApplicationContext()
                .getSystemService(Context.SENSOR_SERVICE);
    }

    public static boolean isEnabled() {
        return sensorManager().getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null;
    }

    public synchronized void reset() {
        zero = current;
        if (!listening) {
            Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            // listening stays false when the sensor is missing or registration fails, so a later
            // reset tries again.
            listening = sensor != null && sensors.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public synchronized Orientation getOrientation() {
        if (current == null || zero == null) {
            return new Orientation(0, 0, 0);
        }
        float[] angles = new float[3];
        // Angle change of current against zero in radians, then degrees; a quarter turn about the
        // vertical gives a yaw of about 90 in size.
        SensorManager.getAngleChange(angles, current, zero);
        return new Orientation((float) Math.toDegrees(angles[0]), (float) Math.toDegrees(angles[1]),
                (float) Math.toDegrees(angles[2]));
    }

    public synchronized void stop() {
        if (listening) {
            sensors.unregisterListener(this);
            listening = false;
        }
        // Clearing current makes getOrientation return zeros, and a reset then lets the first new
        // reading become the reference.
        current = null;
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        current = new float[9];
        SensorManager.getRotationMatrixFromVector(current, event.values);
        if (zero == null) {
            zero = current;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
