/*
 * Opens the back camera while the activity is resumed and the permission is held, then decodes
 * each preview frame as a QR code with ZXing. Two events must both happen before the preview
 * appears: the camera opening, through startCamera from onResume or the permission result, and the
 * surface being created. Whichever comes second calls startPreview, using surfaceReady and camera
 * != null to tell. onPause releases the camera, so every resume opens it again. A single frame
 * buffer is passed between the camera and onPreviewFrame: a failed decode hands it back for the
 * next frame, and the first successful decode ends the activity with the result.
 */
package com.brivirex.covidmy;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.List;

/**
 * Shows the back camera's preview and returns the first QR code found in it as the "Barcode"
 * extra, with result CommonStatusCodes.SUCCESS. Honours the extras "AutoFocus" and "UseFlash".
 */
public class BarcodeCaptureActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "BarcodeCaptureActivity";
    /**
     * Request code that onRequestPermissionsResult matches, so results for other requests are
     * ignored.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;
    /**
     * Intent extra keys read in startCamera; both default to false when absent.
     */
    public static final String AutoFocus = "AutoFocus";
    public static final String UseFlash = "UseFlash";
    /**
     * Key of the result extra holding the decoded Barcode.
     */
    public static final String BarcodeObject = "Barcode";

    private SurfaceView preview;
    /**
     * True between surfaceCreated and surfaceDestroyed; startCamera checks it to decide whether
     * the preview can be attached at once.
     */
    private boolean surfaceReady = false;
    /**
     * Null whenever no camera is open; startCamera returns early when it is set, so calls from
     * both onResume and the permission result open it only once.
     */
    private Camera camera;
    /**
     * Preview frame size, used both to size the callback buffer and to describe each frame to the
     * decoder.
     */
    private int previewWidth;
    private int previewHeight;
    /**
     * Reused for every frame and reset after each attempt in onPreviewFrame.
     */
    private final QRCodeReader reader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_capture);
        preview = findViewById(R.id.preview);
        preview.getHolder().addCallback(this);

        // When the permission is missing, onResume skips startCamera, and the answer to this
        // request either opens the camera or finishes the activity.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "CAMERA NOT GRANTED");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, RC_HANDLE_CAMERA_PERM);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing the camera here means startCamera opens it afresh on the next resume.
        releaseCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            return;
        }
        // An empty grantResults means the request was interrupted, and it is treated as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            // Without the camera nothing can be scanned: the caller gets no barcode.
            Log.e(TAG, "Camera permission is denied");
            finish();
        }
    }

    /**
     * Opens the back camera, applies focus and flash, and asks for preview frames. The preview is
     * attached to the surface here if it already exists, else in surfaceCreated.
     */
    private void startCamera() {
        if (camera != null) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The loop stops at the first back-facing camera, so info still holds that camera's data
        // for displayOrientation below.
        for (int id = 0; id < Camera.getNumberOfCameras() && camera == null; id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                camera = Camera.open(id);
            }
        }
        // With no back camera the activity stays open and shows no preview.
        if (camera == null) {
            Log.e(TAG, "No back camera");
            return;
        }

        Camera.Parameters parameters = camera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        // Continuous picture focus is preferred, then auto focus; if neither is supported, the
        // focus mode is left unchanged.
        if (getIntent().getBooleanExtra(AutoFocus, false) && focusModes != null) {
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
        }
        List<String> flashModes = parameters.getSupportedFlashModes();
        // Torch mode keeps the light on for the whole preview, and it is set only when the camera
        // lists it.
        if (getIntent().getBooleanExtra(UseFlash, false) && flashModes != null
                && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        }
        camera.setParameters(parameters);

        // No size is set here, so this is the camera's current preview size. NV21 uses 12 bits per
        // pixel, so a 640x480 preview needs a buffer of 640*480*12/8 = 460800 bytes.
        Camera.Size size = parameters.getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
        camera.setDisplayOrientation(displayOrientation(info));

        // One buffer: the next frame comes only after the previous one has been decoded.
        camera.addCallbackBuffer(new byte[previewWidth * previewHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8]);
        // Frames are delivered only while a buffer is queued, and onPreviewFrame queues it again
        // after a failed decode.
        camera.setPreviewCallbackWithBuffer(this);

        // If the surface does not exist yet, surfaceCreated attaches the preview later.
        if (surfaceReady) {
            startPreview(preview.getHolder());
        }
    }

    /**
     * Subtracts the display rotation from the sensor's mounting angle. For example, a sensor at 90
     * with the display at rotation 0 gives 90, and at rotation 90 it gives 0. Adding 360 keeps the
     * value non-negative before the modulo: a sensor at 90 with rotation 270 gives
     * (90-270+360)%360 = 180.
     */
    private int displayOrientation(Camera.CameraInfo info) {
        int degrees = 0;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * If setPreviewDisplay throws, startPreview is skipped, and the camera stays open with nothing
     * shown.
     */
    private void startPreview(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "Unable to start the camera preview", e);
        }
    }

    /**
     * The frame callback is cleared before release so that no frame reaches a released camera.
     * Setting camera to null lets startCamera open it again.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Once the activity is finishing, frames are dropped and the buffer is not queued again,
        // so the result is set only once.
        if (isFinishing()) {
            return;
        }
        // PlanarYUVLuminanceSource reads the leading full-resolution Y plane of the NV21 frame
        // over the whole frame area; false means the image is not mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewWidth, previewHeight,
                0, 0, previewWidth, previewHeight, false);
        try {
            // decode throws a ReaderException when the frame holds no readable QR code.
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            Log.d(TAG, "QR read: " + result.getText());
            // Only displayValue is filled in; Barcode is Parcelable, so it can travel as the
            // result extra.
            Barcode barcode = new Barcode();
            barcode.displayValue = result.getText();
            Intent intent = new Intent();
            intent.putExtra(BarcodeObject, barcode);
            setResult(CommonStatusCodes.SUCCESS, intent);
            finish();
            // Returning here skips re-queuing the buffer, so no more frames are delivered.
            return;
        } catch (ReaderException e) {
            // No QR code in this frame.
        } finally {
            // Clears the decoder's state after every attempt, whether it succeeded or failed.
            reader.reset();
        }
        // Reached only after a failed decode; handing the buffer back asks the camera for the next
        // frame.
        camera.addCallbackBuffer(data);
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        surfaceReady = true;
        // If the camera is not open yet, startCamera attaches the preview once it runs.
        if (camera != null) {
            startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        // Only the preview stops here; the camera stays open, so surfaceCreated can restart the
        // preview on a new surface.
        surfaceReady = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }
}
