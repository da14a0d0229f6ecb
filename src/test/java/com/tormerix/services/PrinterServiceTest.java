/*
 * Drives PrinterService end to end. A JSON receipt with text, image entries and a passed-in logo
 * bitmap is printed, the test waits for the callback, and then it compares the text receipt
 * written under external storage, where each black dot shows as '#'. A second test checks the
 * sizes getFixedBitmap returns. Constructing the service is expected to register a receiver for
 * the reconnect action.
 */
package com.tormerix.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import com.renletro.callback.PrintCallback;
import com.renletro.common.PathConfig;
import com.renletro.util.BitmapSaver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrinterServiceTest {

    @Test
    public void printJsonComesOutAsReceiptWithTextAndImages() throws Exception {
        PrinterService service = new PrinterService(RuntimeEnvironment.getApplication());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                .hasReceiverForIntent(new Intent("com.pos.action.RECONNECT_POS_SERVICE")));
        // 16x2 image: left half black; 8x2 code image: a checkerboard of 2-dot squares
        Bitmap logo = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
        Bitmap code = Bitmap.createBitmap(8, 2, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 16; x++) {
                logo.setPixel(x, y, x < 8 ? Color.BLACK : Color.WHITE);
                if (x < 8) {
                    code.setPixel(x, y, (x / 2) % 2 == 0 ? Color.BLACK : Color.WHITE);
                }
            }
        }
        // The code image is saved as qr.bmp, and the type 4 entry refers to it through
        // PathConfig.baseDir.
        new BitmapSaver().save(code, "qr.bmp");
        String json = "{\"spos\":[{\"type\":1,\"content\":\"TOTAL 12.00\",\"size\":24,\"align\":6},"
                + "{\"type\":1,\"content\":\"thanks\",\"bold\":true,\"align\":7},"
                + "{\"type\":2,\"align\":5},"
                + "{\"type\":4,\"content\":\"" + PathConfig.baseDir + "qr.bmp\",\"size\":8,\"align\":5}]}";

        final List<String> events = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        service.print(json, new Bitmap[] {logo}, new PrintCallback() {
            public void onStart() {
                events.add("start");
            }

            public void onFinish() {
                events.add("finish");
                done.countDown();
            }

            public void onError(int code, String msg) {
                events.add("error " + code);
                done.countDown();
            }
        });
        // The latch is released by either finish or error, so the event list must read exactly
        // start then finish.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals("[start, finish]", events.toString());

        String receipt = new String(Files.readAllBytes(
                new File(Environment.getExternalStorageDirectory(), "posprinter/receipt.txt").toPath()),
                StandardCharsets.UTF_8);
        String right = String.format("%32s", "thanks");
        // The receipt has 32 columns. The 10 leading spaces are (32 − 11) / 2 rounded down, which
        // centers "TOTAL 12.00", and "thanks" is padded to the right edge. The logo's black left
        // half gives rows of 8 '#', and the checkerboard gives "##  ##" with trailing white
        // dropped. Three empty lines end the receipt.
        assertEquals("          TOTAL 12.00\n" + right + "\n########\n########\n##  ##\n##  ##\n\n\n\n",
                receipt);
    }

    @Test
    public void fixedBitmapKeepsTheAspectRatio() {
        PrinterService service = new PrinterService(RuntimeEnvironment.getApplication());
        // The expected sizes: 500 × 100 narrows to 384 wide, and 100 × 384 / 500 = 76.8 rounds to
        // 77. For the 100 × 3 bitmap the width becomes 96, a multiple of 8, and 3 × 96 / 100 =
        // 2.88 rounds back to 3.
        Bitmap wide = service.getFixedBitmap(Bitmap.createBitmap(500, 100, Bitmap.Config.ARGB_8888));
        assertEquals(384, wide.getWidth());
        assertEquals(77, wide.getHeight());
        Bitmap flat = service.getFixedBitmap(Bitmap.createBitmap(100, 3, Bitmap.Config.ARGB_8888));
        assertEquals(96, flat.getWidth());
        assertEquals(3, flat.getHeight());
    }
}
