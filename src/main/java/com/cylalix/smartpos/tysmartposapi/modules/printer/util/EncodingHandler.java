/*
 * Turns a numeric type code and some text into a black-on-transparent Bitmap. The switch picks a
 * ZXing barcode format, MultiFormatWriter encodes the content into a BitMatrix, and the matrix is
 * copied pixel by pixel into an ARGB_8888 bitmap.
 */
package com.cylalix.smartpos.tysmartposapi.modules.printer.util;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Hashtable;

public class EncodingHandler {
	private static final int BLACK = 0xff000000;
	public static Bitmap createQRCode( int type,
			String content, int width, int height) throws WriterException {
		Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
	    hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
	    BarcodeFormat format=null;
		switch(type)
		{
		case 0:
				format=BarcodeFormat.UPC_A;
		     break;
		case 1:

			 // Type 1 maps to no format, so the method returns null before any encoding takes
			 // place.
			 return null;
		case 2:
			format=BarcodeFormat.EAN_13;
			break;
		case 3:
			format=BarcodeFormat.EAN_8;				
        break;
		case 4:
			format=BarcodeFormat.CODE_39;
		 break;
		case 5:
			format=BarcodeFormat.ITF;													
		 break;
		case 6:
			format=BarcodeFormat.CODABAR;												
		 break;
		case 7:
			format=BarcodeFormat.CODE_93;									
		 break;
		case 8:
			format=BarcodeFormat.CODE_128;									
		 break;
		default:
			// Any other code, such as the 9 that PrintUtils passes for QR codes, encodes a QR code
			// and replaces the caller's size with 250 by 250.
			format=BarcodeFormat.QR_CODE;
			width=250;
			height=250;
			break;
		}
	    BitMatrix matrix = new MultiFormatWriter()
	            .encode(content, format, width, height, hints);  
	  
	    // Entries start at 0, which in ARGB is fully transparent, so only the set modules become
	    // opaque black.
	    int[] pixels = new int[width * height];  
	  
	    for (int y = 0; y < height; y++) {  
	        for (int x = 0; x < width; x++) {  
	            if (matrix.get(x, y)) {  
	                pixels[y * width + x] = BLACK;  
	            }  
	  
	        }  
	    }  
	  
	    Bitmap bitmap = Bitmap.createBitmap(width, height,  
	    		Bitmap.Config.ARGB_8888 );  
	    bitmap.setPixels(pixels, 0, width, 0, 0, width, height);  
		return bitmap;
	}
}
