/*
 * Builds a receipt with one text item and one 1-bit image, then writes it to an Android Parcel.
 * The copy rebuilt by CREATOR must keep the lines, font and image rows. Rejected additions (empty
 * text, an image that would pass the row end) are not kept, so two items arrive.
 */
package com.cylalix.smartpos.printerreceipt;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/** The receipt handed to the printer-manager service: text lines and 1-bit image rows, carried in a Parcel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceiptObjectTest {

    @Test
    public void textAndImageSurviveTheParcel() {
        ReceiptObject receipt = new ReceiptObject();
        // Size 1 is what yields the 32 characters per line and the 24-dot height checked after the
        // round trip.
        receipt.setFontSpec("Unifont", "Bold", "GBK", 1);
        assertEquals(ReceiptResult.RECEIPT_OK, receipt.addText("商户 SHOP\n\nTOTAL 1.00"));
        assertEquals(ReceiptResult.ERROR_CONTENT_EMPTY, receipt.addText(""));
        Bitmap bmp = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        // Only the first 8 pixels of row 0 are black. So row 0's first byte is FF, its next byte
        // 0, and row 1 is all 0.
        for (int x = 0; x < 8; x++) {
            bmp.setPixel(x, 0, Color.BLACK);
        }
        assertEquals(ReceiptResult.RECEIPT_OK, receipt.addImageAt(8, bmp));
        // At x 380 the 16-pixel bitmap would end past the 48-byte (384-dot) rows read back below,
        // so it is refused.
        assertEquals(ReceiptResult.ERROR_PIC_WIDTH_POS, receipt.addImageAt(380, bmp));

        Parcel parcel = Parcel.obtain();
        receipt.writeToParcel(parcel, 0);
        // Reading must start at position 0, where writeToParcel began.
        parcel.setDataPosition(0);
        ReceiptObject received = ReceiptObject.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(2, received.getLineCount());
        received.setCurrentLine(0);
        // The blank middle line comes back as a single space.
        assertEquals(Arrays.asList("商户 SHOP", " ", "TOTAL 1.00"), received.getTextLines());
        assertEquals("Unifont", received.getFontFace());
        assertEquals("Bold", received.getFontName());
        assertEquals(32, received.getCharsPerLine());
        assertEquals(24, received.getFontHeight());
        received.setCurrentLine(1);
        byte[] rows = received.getImageData();
        assertEquals(2 * 48, rows.length);
        // The image bits start at row byte 0. The left margin of 8 comes back as its own value
        // rather than shifting the bits.
        assertEquals((byte) 0xFF, rows[0]);
        assertEquals(0, rows[1]);
        assertEquals(0, rows[48]);
        assertEquals(8, received.getLeftMargin());
    }
}
