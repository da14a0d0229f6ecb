// Stand-in for the phone's camera: each preview delivers one frame made from an image file (Page.cameraFrame).
package com.zenvitra.realname.host;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

@Implements(Camera.class)
public class FrameCamera extends ShadowCamera {
    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        File file = Page.cameraFrame;
        if (file == null) return;
        // A real camera keeps calling the preview callback while previewing, but this posts one
        // frame for each startPreview, and drops it if the preview has stopped before the main
        // looper runs it.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!isPreviewing()) return;
            Camera.Size size = getParameters().getPreviewSize();
            try {
                invokePreviewCallback(nv21(ImageIO.read(file), size.width, size.height));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The image held in the middle of the view (half the frame height), as an NV21 frame (grey chroma). */
    static byte[] nv21(BufferedImage image, int width, int height) {
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 200);
        int side = height / 2;
        int imageW = side * image.getWidth() / Math.max(image.getWidth(), image.getHeight());
        int imageH = side * image.getHeight() / Math.max(image.getWidth(), image.getHeight());
        int left = (width - imageW) / 2;
        int top = (height - imageH) / 2;
        for (int y = 0; y < imageH; y++) {
            for (int x = 0; x < imageW; x++) {
                int rgb = image.getRGB(x * image.getWidth() / imageW, y * image.getHeight() / imageH);
                int lum = (299 * ((rgb >> 16) & 0xff) + 587 * ((rgb >> 8) & 0xff) + 114 * (rgb & 0xff)) / 1000;
                frame[(top + y) * width + left + x] = (byte) lum;
            }
        }
        java.util.Arrays.fill(frame, width * height, frame.length, (byte) 128);
        return frame;
    }
}
