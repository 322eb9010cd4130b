/*
 * Immutable holder that keeps an android.hardware.Camera together with its numeric id, its facing
 * and its orientation, so callers can pass them as one value. toString formats all of them for
 * logs.
 */
package com.seltatro.ruulaisj.scan.camera;

import android.hardware.Camera;

/**
 * 相机信息
 */
public final class CameraInfo {

    private final int cameraId;//相机id
    private final Camera camera;//相机
    private final CameraFacing facing;//相机位置
    private final int orientation;//相机角度

    public CameraInfo(int cameraId,
                      Camera camera,
                      CameraFacing facing,
                      int orientation) {
        this.cameraId = cameraId;
        this.camera = camera;
        this.facing = facing;
        this.orientation = orientation;
    }

    public Camera getCamera() {
        return camera;
    }

    public CameraFacing getFacing() {
        return facing;
    }

    public int getOrientation() {
        return orientation;
    }

    @Override
    public String toString() {
        // Produces text such as "Camera #1 : FRONT,270" for logs.
        return "Camera #" + cameraId + " : " + facing + ',' + orientation;
    }

}
