/*
 * Tells whether a camera faces the back or the front.
 */
package com.seltatro.ruulaisj.scan.camera;

/**
 * 相机朝向
 */
public enum CameraFacing {
    BACK,
    FRONT
}
