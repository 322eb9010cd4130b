/*
 * Forwards one camera preview frame at a time to a Handler. setPreviewHandler arms it with a
 * target and a message code. The next onPreviewFrame sends the raw bytes with the preview width
 * and height, then disarms it, so each further frame needs a new setPreviewHandler call. Frames
 * that arrive while it is unarmed, or before the configuration knows its preview size, are only
 * logged and dropped.
 */
package com.seltatro.ruulaisj.scan.preview;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * 预览帧回调，将帧数据发送给Handler
 */
final class PreviewFrameHandler implements Camera.PreviewCallback {

    private static final String TAG = PreviewFrameHandler.class.getSimpleName();

    private final CameraConfiguration configuration;
    private Handler handler;
    private int messageWhat;

    PreviewFrameHandler(CameraConfiguration configuration) {
        this.configuration = configuration;
    }

    void setPreviewHandler(Handler handler, int message) {
        this.handler = handler;
        this.messageWhat = message;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Point previewResolution = configuration.getPreviewResolution();//获取预览图片尺寸
        // Reads the field once so the null check and the send use the same reference.
        Handler theHandler = handler;
        if (previewResolution != null && theHandler != null) {
            // arg1 carries the width, arg2 the height and obj the frame bytes.
            Message message = theHandler.obtainMessage(messageWhat, previewResolution.x,
                    previewResolution.y, data);
            message.sendToTarget();//发送数据
            handler = null;
        } else {
            Log.d(TAG, "Got preview callback, but no handler or resolution available");
        }
    }

}
