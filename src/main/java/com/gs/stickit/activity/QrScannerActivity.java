/*
 * Opens the first back-facing camera while the screen is resumed and the permission is held, draws
 * its preview on a SurfaceView, and tries to decode every preview frame until one yields a code.
 * The camera and the surface arrive in either order, so startPreview runs from both startCamera
 * and surfaceCreated and acts only once both are present. onPause releases the camera so that
 * onResume can open it again. A denied permission or a camera that cannot be opened closes the
 * screen.
 */
package com.gs.stickit.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.gs.stickit.Utils;

import java.io.IOException;

/**
 * Scans QR and bar codes from the camera's preview frames with zxing. The first code read is kept
 * in mResult and its text goes to QrScanResultActivity as "result"; a sticky made there returns
 * RESULT_OK through this screen.
 */
public class QrScannerActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * It is static, so the last decoded Result stays readable from other classes after this screen
     * is gone; each new read replaces it.
     */
    public static Result mResult;
    static final int REQUEST_CAMERA = 1, ACTIVITY_RESULT = 2;

    private final MultiFormatReader mReader = new MultiFormatReader();
    private Camera mCamera;
    private SurfaceHolder mHolder;
    /**
     * Set by the first successful decode so that frames arriving while the result screen opens are
     * ignored. It is cleared on each resume, so returning from that screen scans again.
     */
    private boolean mDecoded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView preview = new SurfaceView(this);
        setContentView(preview);
        preview.getHolder().addCallback(this);
        // When the permission is missing it is requested here, and onResume skips the camera until
        // onRequestPermissionsResult starts it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mDecoded = false;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        }
    }

    @Override
    protected void onPause() {
        if (mCamera != null) {
            // The callback is removed before stopping so that no frame reaches onPreviewFrame with
            // a released camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            finish();
        }
    }

    private void startCamera() {
        // Both resume and the permission result can call this; the guard stops a second open from
        // being tried.
        if (mCamera != null) return;
        try {
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            Utils.cLog("no camera: " + e.getMessage());
        }
        // Camera.open returns null when there is no back-facing camera, and the catch leaves
        // mCamera null when opening fails, so both cases end the screen.
        if (mCamera == null) {
            finish();
            return;
        }
        mCamera.setPreviewCallback(this);
        startPreview();
    }

    private void startPreview() {
        if (mCamera == null || mHolder == null) return;
        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (IOException e) {
            Utils.cLog("preview failed: " + e.getMessage());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHolder = null;
    }

    /** Each preview frame (NV21) is searched for a code until one is read. */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mDecoded || data == null) return;
        // The preview size gives the frame's luminance plane, e.g. 640x480 means the first 307200
        // bytes are luminance.
        Camera.Size size = camera.getParameters().getPreviewSize();
        Result result = decode(data, size.width, size.height);
        if (result == null) return;
        mDecoded = true;
        mResult = result;
        Intent show = new Intent(this, QrScanResultActivity.class);
        show.putExtra("result", result.getText());
        startActivityForResult(show, ACTIVITY_RESULT);
    }

    Result decode(byte[] frame, int width, int height) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false);
        try {
            return mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (NotFoundException e) {
            return null;
        } finally {
            // Resetting after every attempt, found or not, clears the reader's state for the next
            // frame.
            mReader.reset();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACTIVITY_RESULT && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
