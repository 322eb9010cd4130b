/*
 * Full-screen DialogFragment that previews the back camera and scans it for a QR code frame by
 * frame. When the surface exists it opens and configures the camera, starts the preview and
 * requests one frame; handleMessage takes the frame bytes from obj and the size from arg1 and
 * arg2. Text of the form host:port starts a ConnectTask and ends the loop; any other frame asks
 * for the next. The camera is released on surface loss or dismissal, whichever comes first.
 */
package com.seltatro.ruulaisj.scan;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.seltatro.common.log.Logger;
import com.seltatro.ruulaisj.R;
import com.seltatro.ruulaisj.scan.camera.CameraFacing;
import com.seltatro.ruulaisj.scan.camera.CameraInfo;
import com.seltatro.ruulaisj.scan.preview.CameraConfiguration;
import com.seltatro.ruulaisj.scan.preview.PreviewFrames;
import com.seltatro.ruulaisj.task.ConnectTask;
import com.seltatro.ruulaisj.task.TaskExecutor;

import java.io.IOException;
import java.net.UnknownHostException;

/**
 * 扫描设备二维码：后置相机预览，逐帧解码，码为"host:port"时连接该设备。
 * 设备注册后由DeviceBridge关闭对话框；关闭时释放相机。
 */
public class ScanDialog extends DialogFragment implements SurfaceHolder.Callback, Handler.Callback {

    public static final String TAG = ScanDialog.class.getSimpleName();

    /**
     * Message code given to PreviewFrames and removed from the queue on release.
     */
    private static final int DECODE = 1;

    /**
     * Uses the main looper, so decoding and the camera calls in handleMessage run on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), this);
    private CameraInfo cameraInfo;
    private PreviewFrames frames;

    public static ScanDialog getInstance() {
        return SingletonHolder.INSTANCE;
    }

    static class SingletonHolder {
        static ScanDialog INSTANCE = new ScanDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.app_style);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SurfaceView view = (SurfaceView) inflater.inflate(R.layout.scandialog, container, false);
        view.getHolder().addCallback(this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // 预览没有自身尺寸，窗口须铺满屏幕
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Stops at the first back camera, and skips the search when a camera is already open.
        for (int id = 0; id < Camera.getNumberOfCameras() && cameraInfo == null; id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraInfo = new CameraInfo(id, Camera.open(id), CameraFacing.BACK, info.orientation);
            }
        }
        if (cameraInfo == null) {
            Logger.log(TAG, "no back camera");
            return;
        }
        Camera camera = cameraInfo.getCamera();
        CameraConfiguration configuration = new CameraConfiguration(getActivity());
        configuration.configure(cameraInfo);
        frames = new PreviewFrames(configuration);
        // getRotation gives 0 to 3 quarter turns, so multiplying by 90 gives degrees.
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation() * 90;
        // Example: sensor orientation 90 with display rotation 1 gives (90 - 90 + 360) % 360 = 0,
        // and rotation 0 gives 90; adding 360 keeps the value non-negative before the modulo.
        camera.setDisplayOrientation((cameraInfo.getOrientation() - rotation + 360) % 360);
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Logger.error(e);
        }
        camera.startPreview();
        // Requests a single frame; handleMessage asks for the next one, so only one frame is in
        // flight.
        frames.request(camera, handler, DECODE);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // releaseCamera checks cameraInfo, so a second call after surfaceDestroyed does nothing.
        releaseCamera();
    }

    private void releaseCamera() {
        if (cameraInfo != null) {
            // Removing queued DECODE messages keeps stale frames from reaching a released camera.
            handler.removeMessages(DECODE);
            cameraInfo.getCamera().stopPreview();
            cameraInfo.getCamera().release();
            cameraInfo = null;
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        // Frames that arrive after release are dropped without asking for more.
        if (cameraInfo == null) {
            return true;
        }
        String text = decode((byte[]) message.obj, message.arg1, message.arg2);
        String[] parts = text == null ? new String[0] : text.split(":");
        if (parts.length == 2) {
            try {
                // Returning without requesting a frame stops scanning while the dialog stays open.
                TaskExecutor.getInstance().execute(new ConnectTask(getActivity(), parts[0], Integer.parseInt(parts[1]), true));
                return true;
            } catch (UnknownHostException | NumberFormatException e) {
                Logger.log(TAG, "cannot connect to " + text + ": " + e);
            }
        }
        frames.request(cameraInfo.getCamera(), handler, DECODE);
        return true;
    }

    private static String decode(byte[] data, int width, int height) {
        // Treats the first width*height bytes as luminance over the whole frame, with no crop and
        // no mirroring.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            // NotFound, checksum and format failures all become null, which means trying the next
            // frame.
            return null;
        }
    }

}
