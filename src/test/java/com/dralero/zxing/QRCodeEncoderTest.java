/*
 * Round-trips QRCodeEncoder output through the ZXing reader: a 240-pixel QR bitmap of text beyond
 * Latin-1, a 400x120 CODE_128 barcode, and a null text that yields null in place of a bitmap.
 */
package com.dralero.zxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QRCodeEncoderTest {

	/**
	 * Copies the ARGB pixels row by row and lets MultiFormatReader detect the format, so one
	 * helper reads both QR and CODE_128; decode throws when it finds nothing, which fails the
	 * test.
	 */
	private static String read(Bitmap bitmap) throws Exception {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(width, height, pixels)))).getText();
	}

	@Test
	public void bitmapsDecodeBackToTheirText() throws Exception {
		// characters beyond Latin-1 make the encoder ask for UTF-8
		String text = "ID 4401 张三";
		Bitmap qr = QRCodeEncoder.getQRCodeBmp(text, 240);
		// The QR bitmap's width equals the size argument.
		assertEquals(240, qr.getWidth());
		assertEquals(text, read(qr));

		assertEquals("NO-20240511", read(QRCodeEncoder.getCodeBmp("NO-20240511", 400, 120, BarcodeFormat.CODE_128)));
		assertNull(QRCodeEncoder.getQRCodeBmp(null, 240));
	}
}
