/*
 * Chooses and applies the camera's preview size and flash mode in one pass. configure reads the
 * camera's current parameters and swaps in the supported preview size whose pixel area is nearest
 * the screen's. It maps the stored flash preference to a camera mode and writes both back with a
 * single setParameters call. The chosen size is kept for getPreviewResolution, which returns null
 * until configure has run, so configure must come first.
 */
package com.seltatro.ruulaisj.scan.preview;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.seltatro.ruulaisj.scan.camera.CameraInfo;

import java.util.List;

/**
 * 相机参数配置：预览尺寸取面积最接近屏幕的一档，闪光模式取自FlashMode
 */
public final class CameraConfiguration {

    private final Context context;
    /**
     * Width and height of the size configure applied; null before the first configure call.
     */
    private Point previewResolution;

    public CameraConfiguration(Context context) {
        this.context = context;
    }

    public void configure(CameraInfo cameraInfo) {
        Camera camera = cameraInfo.getCamera();
        Camera.Parameters parameters = camera.getParameters();
        DisplayMetrics display = context.getResources().getDisplayMetrics();
        int screenArea = display.widthPixels * display.heightPixels;
        // Starting from the current size means that, when no supported size is strictly closer,
        // the preview size stays as it was; ties keep the earlier one. Example: on a 1080x1920
        // screen (2,073,600 pixels), 1280x720 (921,600) loses to 1920x1080, whose difference is
        // zero.
        Camera.Size best = parameters.getPreviewSize();
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (Math.abs(size.width * size.height - screenArea) < Math.abs(best.width * best.height - screenArea)) {
                best = size;
            }
        }
        parameters.setPreviewSize(best.width, best.height);
        FlashMode flashMode = FlashMode.fromPreferences(PreferenceManager.getDefaultSharedPreferences(context));
        // ON maps to torch rather than flash-on, so the light stays lit through a continuous
        // preview; any value other than ON or AUTO turns it off.
        String flash = flashMode == FlashMode.ON ? Camera.Parameters.FLASH_MODE_TORCH
                : flashMode == FlashMode.AUTO ? Camera.Parameters.FLASH_MODE_AUTO : Camera.Parameters.FLASH_MODE_OFF;
        // 没有闪光灯的相机不列出闪光模式
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (flashModes != null && flashModes.contains(flash)) {
            parameters.setFlashMode(flash);
        }
        // Size and flash reach the camera together, so nothing is applied if an earlier step
        // throws.
        camera.setParameters(parameters);
        previewResolution = new Point(best.width, best.height);
    }

    public Point getPreviewResolution() {
        return previewResolution;
    }

}
