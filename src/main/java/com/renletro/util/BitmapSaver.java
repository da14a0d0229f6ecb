/*
 * Builds the whole BMP in a little-endian buffer and writes it in one call. The buffer holds the
 * 14-byte file header, the 40-byte info header, a two-colour palette, then the pixel rows from
 * bottom to top. A failed write is logged, not thrown.
 */
package com.renletro.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.renletro.common.PathConfig;
import com.renletro.log.AppLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Saves a bitmap for the printer as a monochrome (1 bit) BMP file in PathConfig.baseDir.
 */
public class BitmapSaver {

    /** Dark pixels print black; transparent pixels print white. */
    public void save(Bitmap bitmap, String fileName) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Each row is padded to a multiple of 4 bytes. For example, a width of 100 gives (131 /
        // 32) * 4 = 16 bytes.
        int stride = (width + 31) / 32 * 4;
        ByteBuffer bmp = ByteBuffer.allocate(62 + stride * height).order(ByteOrder.LITTLE_ENDIAN);
        // File header: total size, then the two reserved shorts written as one 0 int, then the
        // pixel data offset 62 = 14 + 40 + 8 palette bytes.
        bmp.put((byte) 'B').put((byte) 'M').putInt(bmp.capacity()).putInt(0).putInt(62);
        // Info header: 1 plane, 1 bit per pixel, no compression, 2835 pixels per metre (about 72
        // dpi), 2 colours. The positive height means rows are stored bottom-up, which is why the
        // loop below starts at the last row.
        bmp.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 1)
                .putInt(0).putInt(stride * height).putInt(2835).putInt(2835).putInt(2).putInt(2);
        // palette: 0 black, 1 white
        bmp.putInt(0).putInt(0x00FFFFFF);
        int[] pixels = new int[width];
        for (int y = height - 1; y >= 0; y--) {
            bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
            byte[] row = new byte[stride];
            for (int x = 0; x < width; x++) {
                int c = pixels[x];
                // Weighted luma scaled by 1000, so 128000 is mid-grey 128. White (255, 255, 255)
                // gives 255000 and sets the bit.
                int luma = Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114;
                if (Color.alpha(c) < 128 || luma >= 128000) {
                    // Bit 7 of each byte is the leftmost pixel, and a set bit selects palette
                    // entry 1, white. For example, x = 10 sets 0x20 in byte 1.
                    row[x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
            bmp.put(row);
        }
        File file = new File(PathConfig.baseDir, fileName);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bmp.array());
        } catch (IOException e) {
            AppLog.error(getClass(), "save " + file + " failed: " + e.getMessage());
        }
    }
}
