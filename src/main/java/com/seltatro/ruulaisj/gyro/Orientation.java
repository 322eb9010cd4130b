/*
 * Immutable holder of three angles in degrees, filled by GyroManager from
 * SensorManager.getAngleChange.
 */
package com.seltatro.ruulaisj.gyro;

/** The phone's attitude in degrees, relative to the one GyroManager took as zero. */
public class Orientation {
    private final float yaw;
    private final float pitch;
    private final float roll;

    /**
     * Order is yaw, pitch, roll, as getAngleChange returns rotation about z, x and y.
     */
    public Orientation(float yaw, float pitch, float roll) {
        this.yaw = yaw;
        this.pitch = pitch;
        this.roll = roll;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public float getRoll() {
        return roll;
    }
}
