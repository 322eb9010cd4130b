// Stand-in for the phone's back camera and the display behind the scan dialog: it installs a back
// camera in Robolectric's ShadowCamera, creates the dialog's preview surface (Robolectric's
// SurfaceView never does), and feeds the open camera a preview frame (NV21) holding a QR code.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.seltatro.ruulaisj.scan.ScanDialog;
import com.seltatro.ruulaisj.scan.camera.CameraInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.robolectric.shadows.ShadowCamera;

public final class ScanFrames {
    private ScanFrames() {
    }

    // Feeds one preview frame: a QR code of text, or a frame with no code for an empty text.
    public static void frame(String text) throws Exception {
        ScanDialog dialog = ScanDialog.getInstance();
        if (!dialog.isAdded() || dialog.getView() == null) {
            System.out.println("frame: no scan dialog shows");
            return;
        }
        Field field = ScanDialog.class.getDeclaredField("cameraInfo");
        field.setAccessible(true);
        if (field.get(dialog) == null) {
            if (Camera.getNumberOfCameras() == 0) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
                info.orientation = 90;
                ShadowCamera.addCameraInfo(0, info);
            }
            SurfaceView view = (SurfaceView) dialog.getView();
            SurfaceHolder holder = view.getHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        }
        Camera camera = ((CameraInfo) field.get(dialog)).getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] data = new byte[size.width * size.height * 3 / 2];
        // The frame is white luma with neutral (128) chroma, not a camera image. For a 640x480
        // preview that is 307200 luma bytes plus 153600 chroma bytes, and the code is drawn black
        // only into the top-left 480x480 square.
        Arrays.fill(data, (byte) 255);
        Arrays.fill(data, size.width * size.height, data.length, (byte) 128);
        if (!text.isEmpty()) {
            int side = Math.min(size.width, size.height);
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    if (code.get(x, y)) {
                        data[y * size.width + x] = 0;
                    }
                }
            }
        }
        System.out.println("frame: " + size.width + "x" + size.height + (text.isEmpty() ? " with no code" : " with the code " + text));
        shadowOf(camera).invokePreviewCallback(data);
        App.idle();
    }
}
