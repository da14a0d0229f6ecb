// Stand-in for the UVC camera engine (native libuvc/libusb, not available here): one still frame read from an image file.
package com.serenegiant.usb;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The image file is set by the system property "uvc.frame" (default stubs/data/app/uvc_frame.jpg); open fails
 * when it is missing, as with a camera that gives no stream.
 */
public class UVCCamera {
    public interface FrameCallback {
        void onFrame(Bitmap frame);
    }

    private Bitmap mFrame;
    private FrameCallback mCallback;

    public void open(USBMonitor.UsbControlBlock ctrlBlock) throws IOException {
        if (ctrlBlock == null || ctrlBlock.getConnection() == null) throw new IOException("device not opened");
        File file = new File(System.getProperty("uvc.frame", "stubs/data/app/uvc_frame.jpg"));
        mFrame = file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
        if (mFrame == null) throw new IOException("no frame from " + file);
    }

    public void setFrameCallback(FrameCallback callback) {
        mCallback = callback;
    }

    public void startPreview() {
        if (mCallback != null && mFrame != null) mCallback.onFrame(mFrame);
    }

    /** Writes the current frame as a JPEG file. */
    public void captureImage(String path) throws IOException {
        if (mFrame == null) throw new IOException("camera not open");
        try (FileOutputStream out = new FileOutputStream(path)) {
            mFrame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    public void close() {
        mFrame = null;
        mCallback = null;
    }
}
