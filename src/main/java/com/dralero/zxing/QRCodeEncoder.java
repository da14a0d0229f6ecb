/*
 * Builds a black-and-white Android Bitmap of a barcode from a text string using the ZXing
 * MultiFormatWriter. Both public methods pass content, format and size to encodeAsBitmap. That
 * method asks guessAppropriateEncoding for a character-set hint, has the writer produce a
 * BitMatrix, and copies each module into an ARGB pixel array. Writer failures and rejected
 * arguments are logged and returned as null, and null content also yields null.
 */
package com.dralero.zxing;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;

import java.util.Hashtable;

public class QRCodeEncoder {

    private final static String TAG = QRCodeEncoder.class.getSimpleName();

    /**
     * Both colours have alpha FF, so set modules draw opaque black and unset modules opaque white,
     * with no transparency.
     */
    private static final int BLACK = 0xFF000000;
    private static final int WHITE = 0xFFFFFFFF;

    /**
     * Returns null for null or whitespace-only input, otherwise the trimmed text; for example "
     * ab " gives "ab" and "   " gives null.
     */
    private static String trim(String content) {
        if (content == null) {
            return null;
        } else {
            content = content.trim();
            return content.length() == 0 ? null : content;
        }
    }

    /**
     * The bitmap takes the BitMatrix's own width and height, read back from the result rather than
     * assumed to equal desiredWidth and desiredHeight.
     */
    private static Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int desiredWidth, int desiredHeight) throws WriterException {
        if (contents == null) {
            return null;
        }
        // Stays null when every character fits in ISO-8859-1, so the writer falls back to its
        // default character set.
        Hashtable<EncodeHintType, String> hints = null;
        String encoding = guessAppropriateEncoding(contents);
        if (encoding != null) {
            hints = new Hashtable<>(2);
            // 设置二维码和条形码内容的编码
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result = writer.encode(contents, format, desiredWidth, desiredHeight, hints);
        int width = result.getWidth();
        int height = result.getHeight();
        // Row-major layout: pixel (x, y) sits at y * width + x, so with width 200 the pixel (3, 2)
        // lands at index 403.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A stride equal to width makes each row of the array map to exactly one bitmap row.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }


    /**
     * 生成二维码(QRCode)图片
     *
     * @param content 条形码内容
     * @param size    二维码图片大小
     * @return Bitmap
     */
    public static Bitmap getQRCodeBmp(String content, int size) {
        // Any WriterException or IllegalArgumentException from the writer is logged here and
        // turned into a null return, so callers must check for null.
        try {
            return encodeAsBitmap(content, BarcodeFormat.QR_CODE, size, size);
        } catch (WriterException | IllegalArgumentException e) {
            Log.e(TAG, "Could not encode barcode", e);
            return null;
        }
    }

    /**
     * 生成bmp
     *
     * @param content 内容
     * @param reqWidth 宽度
     * @param reqHeight 高度
     * @param format 数据类型 {@link BarcodeFormat}
     */
    public static Bitmap getCodeBmp(String content, int reqWidth, int reqHeight, BarcodeFormat format) {
        try {
            return encodeAsBitmap(content, format, reqWidth, reqHeight);
        } catch (WriterException | IllegalArgumentException e) {
            Log.e(TAG, "Could not encode barcode", e);
            return null;
        }
    }



    /**
     * Returns "UTF-8" at the first char above 0xFF, the top of the ISO-8859-1 range. For example
     * "abc" returns null, and so does an empty string.
     */
    private static String guessAppropriateEncoding(CharSequence contents) {
        // 判断是否为 ISO-8859-1
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }
}
