/*
 * Tests the printer path that renders text, barcodes and bitmaps into one page bitmap, along with
 * the helpers behind it: XmlUtil template parsing, PrintUtils script parsing, BitmapUtils sizing
 * and EncodingHandler QR generation. The printing tests point the system property
 * smartpos.printer.out at a new temp folder, so the printed page lands there as a PNG. The test
 * then decodes that PNG and checks it band by band with darkRows. Each listener records its
 * callbacks in order, so a good job yields exactly start and then end. The script and template
 * tests check parsed settings directly and print nothing.
 */
package com.cylalix.smartpos.tysmartposapi.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;

import com.cylalix.smartpos.tysmartposapi.ITYSmartPosApi;
import com.cylalix.smartpos.tysmartposapi.modules.printer.PrintElement;
import com.cylalix.smartpos.tysmartposapi.modules.printer.PrinterListener;
import com.cylalix.smartpos.tysmartposapi.modules.printer.util.BitmapUtils;
import com.cylalix.smartpos.tysmartposapi.modules.printer.util.EncodingHandler;
import com.cylalix.smartpos.tysmartposapi.modules.printer.util.PrintLine;
import com.cylalix.smartpos.tysmartposapi.modules.printer.util.PrintUtils;
import com.cylalix.smartpos.tysmartposapi.modules.printer.util.Template;
import com.cylalix.smartpos.tysmartposapi.modules.printer.util.XmlUtil;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Text, barcode and image rendered into one 384-dot bitmap and handed to the printer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrinterDeviceImplTest {

    /**
     * Counts the rows in [fromY, toY) that hold at least one pixel with a red channel under 128,
     * taken as ink. The break counts each row once, so a band never scores more than toY - fromY;
     * the 40-row black logo scores 40 over its own band.
     */
    private static int darkRows(Bitmap page, int fromY, int toY) {
        int rows = 0;
        for (int y = fromY; y < toY; y++) {
            for (int x = 0; x < page.getWidth(); x++) {
                if (Color.red(page.getPixel(x, y)) < 128) {
                    rows++;
                    break;
                }
            }
        }
        return rows;
    }

    /**
     * Gives XmlUtil.sax the XML as UTF-8 bytes, matching how the string is encoded here.
     */
    private static Template parse(String xml) throws Exception {
        return XmlUtil.sax(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void receiptIsPrintedAsOneBitmap() throws Exception {
        // Each test sets its own new folder before printing, so listFiles sees only that job's
        // page.
        File out = Files.createTempDirectory("printer").toFile();
        System.setProperty("smartpos.printer.out", out.getPath());
        ITYSmartPosApi.get(RuntimeEnvironment.getApplication()).setLogLevel(5);
        PrinterDeviceImpl printer = PrinterDeviceImpl.getInstance();
        final List<String> events = new ArrayList<>();
        // A fully black 100x40 logo makes every row of the bottom 40-row band dark.
        Bitmap logo = Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.BLACK);

        // The elements are appended after initPrinter(null) succeeds and are printed together by
        // startPrint.
        assertTrue(printer.initPrinter(null));
        printer.appendText("商户名称 TEST SHOP");
        printer.appendBarcode(9, "https://pay.example/order/0001");
        printer.appendBitmap(logo);
        printer.startPrint(new PrinterListener() {
            @Override
            public void onPrinterStart(String flowNo) {
                events.add("start");
            }

            @Override
            public void onPrinterEnd(String flowNo) {
                events.add("end");
            }

            @Override
            public void onPrinterError(int code, String msg) {
                events.add("error " + code);
            }

            @Override
            public void onPrinterOutOfPaper() {
                events.add("paper");
            }
        });
        // The events are checked right after this with no waiting, so startPrint has already
        // delivered its callbacks by the time it returns.
        printer.releasePrinter();

        assertEquals("[start, end]", events.toString());
        File[] pages = out.listFiles();
        // One file shows that the three elements were merged into one page and not printed as one
        // image each.
        assertEquals(1, pages.length);
        byte[] png = Files.readAllBytes(pages[0].toPath());
        Bitmap page = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertNotNull(page);
        // The page is 384 dots wide, which is the width every element is laid out in.
        assertEquals(384, page.getWidth());
        // Text on top, the QR code below it, the black logo at the bottom.
        assertTrue(darkRows(page, 0, 30) > 5);
        // The band from row 40 to 40 rows above the bottom leaves out the text and the logo, so
        // its more than 100 dark rows must come from the QR code.
        assertTrue(darkRows(page, 40, page.getHeight() - 40) > 100);
        assertTrue(darkRows(page, page.getHeight() - 40, page.getHeight()) > 20);
    }

    @Test
    public void xmlTemplateIsFilledAndPrinted() throws Exception {
        File out = Files.createTempDirectory("template").toFile();
        System.setProperty("smartpos.printer.out", out.getPath());
        ITYSmartPosApi.get(RuntimeEnvironment.getApplication()).setLogLevel(5);
        PrinterDeviceImpl printer = PrinterDeviceImpl.getInstance();
        // Merchant carries a title and layout attributes, while Barcode has only a name, so its
        // content comes solely from the values map under the same key.
        String template = "<PrintTemplate name=\"SALE\" version=\"1\">"
                + "<PrintLine name=\"Merchant\" title=\"MERCHANT:\" textsize=\"3\" align=\"1\" gray=\"3\"/>"
                + "<PrintLine name=\"Barcode\"/></PrintTemplate>";
        Map<String, String> values = new HashMap<>();
        values.put("Merchant", "TEST SHOP");
        values.put("Barcode", "https://pay.example/order/0002");
        final List<String> events = new ArrayList<>();
        assertTrue(printer.initPrinter(null));
        // The flow number 000123 given here is passed back to both onPrinterStart and
        // onPrinterEnd, as the assertion below shows.
        printer.printCustomTemplate(values, "000123", template, 0, new PrinterListener() {
            @Override
            public void onPrinterStart(String flowNo) {
                events.add("start " + flowNo);
            }

            @Override
            public void onPrinterEnd(String flowNo) {
                events.add("end " + flowNo);
            }

            @Override
            public void onPrinterError(int code, String msg) {
                events.add("error " + code + " " + msg);
            }

            @Override
            public void onPrinterOutOfPaper() {
                events.add("paper");
            }
        });
        printer.releasePrinter();
        assertEquals("[start 000123, end 000123]", events.toString());
        byte[] png = Files.readAllBytes(out.listFiles()[0].toPath());
        Bitmap page = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertTrue(darkRows(page, 0, 30) > 5);
        // Everything below row 30 is the barcode line, which needs more than 100 dark rows.
        assertTrue(darkRows(page, 30, page.getHeight()) > 100);
    }

    @Test
    public void scriptGroupsKeepTheirOwnSettings() {
        // Each !hz directive sets the size for the *text lines that follow: l gives 5, n gives 3,
        // and the c alignment token maps to 2.
        List<PrintElement> elements = PrintUtils.parsePrintLines("!hz l\n*text c TITLE\n!hz n\n*text l line 1");
        // Directive lines produce no element, so four script lines yield two elements.
        assertEquals(2, elements.size());
        assertEquals("TITLE", elements.get(0).getText());
        assertEquals(5, elements.get(0).getTextSize());
        assertEquals(2, elements.get(0).getAlign());
        assertEquals("line 1", elements.get(1).getText());
        assertEquals(3, elements.get(1).getTextSize());
        // With no directive before it, the text after the alignment token is still taken whole.
        assertEquals("hello", PrintUtils.parsePrintLines("*text c hello").get(0).getText());
    }

    @Test
    public void scriptTemplateKeepsEachGroupOnceAndLineText() throws Exception {
        // The same script is turned into template XML and parsed again; each line's text must land
        // in the title attribute and its size as a string, and two lines show no group was written
        // twice.
        List<PrintLine> lines = parse(PrintUtils.convertCmdToTemplateFormat("!hz l\n*text c TITLE\n!hz n\n*text l line 1"))
                .getPrintLineList();
        assertEquals(2, lines.size());
        assertEquals("TITLE", lines.get(0).getTitle());
        assertEquals("5", lines.get(0).getTextsize());
        assertEquals("line 1", lines.get(1).getTitle());
        assertEquals("3", lines.get(1).getTextsize());
        assertEquals("hello", parse(PrintUtils.convertCmdToTemplateFormat("*text c hello")).getPrintLineList().get(0).getTitle());
        // a line's text is the element's content; the escaped "&" reaches the parser in pieces
        PrintLine total = new PrintLine();
        total.setText("A & B");
        assertEquals("A & B", parse(XmlUtil.createXML(Collections.singletonList(total))).getPrintLineList().get(0).getText());
    }

    @Test
    public void blankTextAndZeroSpacingRender() {
        Bitmap logo = Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888);
        // With one bitmap and zero spacing, the merged height equals the bitmap's own 40, so
        // spacing 0 adds no rows.
        assertEquals(40, BitmapUtils.mergeBitmap(Collections.singletonList(logo), 0).getHeight());
        // A text that is only a line break still renders, here to a bitmap 2 pixels high.
        assertEquals(2, BitmapUtils.text2Bitmap(RuntimeEnvironment.getApplication(), "\n", 3, 1, Typeface.DEFAULT).getHeight());
    }

    @Test
    public void longTextBreaksAtEach384DotRun() {
        // 32 x "WWi" is 1472 dots wide: four lines of 368 dots, as tall as four short lines
        assertEquals(BitmapUtils.buildPrintBitmap(Collections.singletonList(new PrintElement("a\nb\nc\nd", 0, 3)), Typeface.DEFAULT, 0).getHeight(),
                BitmapUtils.buildPrintBitmap(Collections.singletonList(new PrintElement("WWi".repeat(32), 0, 3)), Typeface.DEFAULT, 0).getHeight());
    }

    @Test
    public void qrCodeKeepsChineseText() throws Exception {
        Bitmap qr = EncodingHandler.createQRCode(9, "商户名称", 250, 250);
        int[] pixels = new int[250 * 250];
        qr.getPixels(pixels, 0, 250, 0, 0, 250, 250);
        // RGBLuminanceSource ignores alpha, so a transparent pixel (value 0) would read as black;
        // turning it white restores the contrast between modules.
        for (int i = 0; i < pixels.length; i++) {
            // unset modules are transparent: paper
            pixels[i] = pixels[i] == 0 ? Color.WHITE : pixels[i];
        }
        // Decoding back to the same Chinese string shows that the encoder picked a character set
        // that keeps multibyte text.
        assertEquals("商户名称", new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(250, 250, pixels)))).getText());
    }
}
