/*
 * Scans the camera preview with ZXing until a frame decodes. onCreate sets the reader's hints from
 * the ZxingConfig extra and waits for the surface, and surfaceCreated opens the camera and makes
 * this activity the preview callback. onPreviewFrame crops each frame, decodes it, and on the
 * first hit releases the camera and finishes with the text. The camera field is shared by the
 * surface callbacks, onDestroy and the frame path, and only releaseCamera clears it.
 */
package com.yzq.zxinglibrary.android;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.yzq.zxinglibrary.bean.ZxingConfig;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Scans a QR or bar code from the camera preview and returns its text in the extra "codedContent" with RESULT_OK.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "CaptureActivity";
    public static final String CODED_CONTENT = "codedContent";

    private ZxingConfig config;
    private Camera camera;
    /**
     * One reader serves every frame: its hints are set once in onCreate, and it is reset after
     * each attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = (ZxingConfig) getIntent().getSerializableExtra("zxingConfig");
        if (config == null) config = new ZxingConfig();
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // With bar codes off, only QR_CODE is allowed; with them on, no format hint is set and the
        // reader tries every format it has.
        if (!config.isDecodeBarCode()) hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
        SurfaceView surfaceView = new SurfaceView(this);
        setContentView(surfaceView);
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // A negative id (the default -1) opens the default camera; any other value opens that
            // camera index.
            camera = config.getCameraId() >= 0 ? Camera.open(config.getCameraId()) : Camera.open();
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "open camera " + e);
            releaseCamera();
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        Camera.Size size = cam.getParameters().getPreviewSize();
        int left = 0, top = 0, width = size.width, height = size.height;
        if (!config.isFullScreenScan()) {
            // The crop is a centered square three quarters of the shorter side: 1280x720 gives
            // side 540, left 370, top 90.
            int side = Math.min(width, height) * 3 / 4;
            left = (width - side) / 2;
            top = (height - side) / 2;
            width = side;
            height = side;
        }
        try {
            // The crop is taken from the whole preview frame, so the full preview size comes
            // first; false means the image is not mirrored.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                    left, top, width, height, false);
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            // The camera is released before finishing so that no more frames reach this callback.
            releaseCamera();
            setResult(RESULT_OK, new Intent().putExtra(CODED_CONTENT, result.getText()));
            finish();
        } catch (ReaderException e) {
            // no code in this frame, wait for the next one
        } finally {
            reader.reset();
        }
    }

    @Override
    protected void onDestroy() {
        releaseCamera();
        super.onDestroy();
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared before stopping so no frame arrives after release; the null
            // check and reset make later calls from surfaceDestroyed or onDestroy do nothing.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
