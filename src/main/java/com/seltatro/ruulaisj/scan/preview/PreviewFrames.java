/*
 * Delivers one preview frame per request to a caller's Handler. request points the shared
 * PreviewFrameHandler at a target and message code, then registers it as a one-shot callback.
 */
package com.seltatro.ruulaisj.scan.preview;

import android.hardware.Camera;
import android.os.Handler;

/**
 * 逐帧取预览：每次请求只把下一帧交给Handler
 */
public final class PreviewFrames {

    /**
     * One callback object serves every request, so each request replaces the previous target and
     * message.
     */
    private final PreviewFrameHandler frameHandler;

    public PreviewFrames(CameraConfiguration configuration) {
        frameHandler = new PreviewFrameHandler(configuration);
    }

    public void request(Camera camera, Handler handler, int message) {
        frameHandler.setPreviewHandler(handler, message);
        camera.setOneShotPreviewCallback(frameHandler);
    }

}
