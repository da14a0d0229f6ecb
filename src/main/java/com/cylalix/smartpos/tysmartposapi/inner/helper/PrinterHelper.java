/*
 * Collects printable content (plain text, bitmaps, barcode images, parsed script lines and filled
 * XML templates) into a pending list of PrintElement, then renders that whole list into one bitmap
 * and hands it to a PrinterSupport. setPrinterSupport must be called before any printer call, and
 * initPrinter must run before appending, because it creates the pending list; appends made without
 * a list are logged and dropped. startPrintElement empties the list each time it renders, so each
 * job starts fresh, while releasePrinter discards the list until the next initPrinter. The
 * typeface, line spacing, alignment and font size fields are shared settings applied to every
 * later render.
 */
package com.cylalix.smartpos.tysmartposapi.inner.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.zxing.WriterException;
import com.cylalix.smartpos.support.printer.PrinterSupport;
import com.cylalix.smartpos.tysmartposapi.modules.printer.PrintElement;
import com.cylalix.smartpos.tysmartposapi.modules.printer.PrinterInitListener;
import com.cylalix.smartpos.tysmartposapi.modules.printer.PrinterListener;
import com.cylalix.smartpos.tysmartposapi.modules.printer.util.BitmapUtils;
import com.cylalix.smartpos.tysmartposapi.modules.printer.util.EncodingHandler;
import com.cylalix.smartpos.tysmartposapi.modules.printer.util.PrintLine;
import com.cylalix.smartpos.tysmartposapi.modules.printer.util.PrintUtils;
import com.cylalix.smartpos.tysmartposapi.modules.printer.util.Template;
import com.cylalix.smartpos.tysmartposapi.modules.printer.util.XmlUtil;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PrinterHelper {
    private final String TAG = PrinterHelper.class.getSimpleName();
    private static PrinterHelper mPrinterHelper;
    private final Context mContext;
    /**
     * Asset file loaded by initPrinter as the default typeface; it must exist in the context's
     * assets or typeface creation fails there.
     */
    private final String fontName = "Unifont.ttf";
    private PrinterSupport mPrinterSupport;
    private int printerFontSize;
    /**
     * Alignment used by printText for each line; setPrintParameters accepts only 1 to 3.
     */
    private int printerAlign = 1;
    private int printerHri = 1;
    private List<PrintElement> mPrintList;
    /**
     * Vertical spacing in pixels passed to buildPrintBitmap; initPrinter resets it to 5 and
     * setLineSpace changes it.
     */
    private int yPixel;
    /**
     * Typeface used to render text elements; initPrinter replaces it with the asset font, so a
     * setTypeface call made before initPrinter is overwritten.
     */
    private Typeface tf;

    private PrinterHelper(Context context) {
        mContext = context;
    }

    /**
     * The first caller's context is kept, and later calls return the same instance whatever
     * context they pass.
     */
    public static PrinterHelper getInstance(Context context) {
        if (mPrinterHelper == null) {
            synchronized (PrinterHelper.class) {
                if (mPrinterHelper == null) {
                    mPrinterHelper = new PrinterHelper(context);
                }
            }
        }
        return mPrinterHelper;
    }

    public void appendBarcode(int type, String content) {
        if (content == null) {
            return;
        }
        try {
            // The content is encoded as a 384 by 200 bitmap, with type choosing the encoding; on a
            // WriterException nothing is appended.
            Bitmap bmp = EncodingHandler.createQRCode(type, content, 384, 200);
            PrintElement printElement = new PrintElement(bmp);
            appendPrintElement(printElement);

        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    public void appendBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        PrintElement printElement = new PrintElement(bitmap);
        appendPrintElement(printElement);
    }

    /**
     * Every append path funnels here; with no list (before initPrinter or after releasePrinter)
     * the element is discarded.
     */
    public void appendPrintElement(PrintElement printElement) {
        if (mPrintList == null) {
            TYLog.e(TAG, "printElement is null!!!");
            return;
        }
        mPrintList.add(printElement);
    }

    public void appendScript(String script) {
        if (script == null) {
            return;
        }
        // Each parsed element is appended in script order.
        List<PrintElement> printElements = PrintUtils.parsePrintLines(script);
        for (PrintElement printElement : printElements) {
            appendPrintElement(printElement);
        }
    }

    public void appendText(String text) {
        if (text == null) {
            return;
        }
        PrintElement printElement = new PrintElement(text);
        appendPrintElement(printElement);
    }

    public int feedPaper(int paperNum) {
        return mPrinterSupport.feedPaper(paperNum);
    }

    public int getPrinterStatus() {
        return mPrinterSupport.getPrinterStatus();
    }

    public boolean initPrinter(PrinterInitListener listener) {
        // Reinitialising replaces the typeface, resets line spacing to 5 and creates a new empty
        // list, discarding anything pending.
        Typeface tf_source = Typeface.createFromAsset(
                mContext.getAssets(), fontName);
        tf = Typeface.create(tf_source, Typeface.NORMAL);
        yPixel = 5;

        mPrintList = new ArrayList<PrintElement>();
        return mPrinterSupport.initPrinter(listener);
    }

    /**
     * Null or empty content returns -5 without touching the list; otherwise the barcode joins any
     * elements already pending and all of them print together.
     */
    public int printBarcode(int type, String content) {
        if (content == null) {
            TYLog.e(TAG, "params error !");
            return -5;
        }

        if (content.length() == 0) {
            TYLog.e(TAG, "params error !");
            return -5;
        }

        try {
            Bitmap bmp = EncodingHandler.createQRCode(type, content, 384, 200);
            PrintElement printElement = new PrintElement(bmp);
            appendPrintElement(printElement);
            return startPrintElement();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only when encoding or printing threw.
        return -1;
    }

    public int printBitmap(Bitmap bitmap) {
        // Sends the bitmap straight to the printer, bypassing and leaving untouched the pending
        // list.
        return mPrinterSupport.printBitmap(bitmap);
    }

    /**
     * Fills the XML template templateXml with the values in strings, matching each value to a
     * print line by name, then prints the whole template as one job. Results and exceptions go to
     * the listener, which may be null, rather than to a return value.
     */
    public void printCustomTemplate(Map<String, String> strings,
                                    String transactionFlowNo, String templateXml, int
                                            printerSupportGapTime, PrinterListener listener) {
        try {
            // An optional pause before the job; zero or negative means none.
            if (printerSupportGapTime > 0)
                SystemClock.sleep(printerSupportGapTime);
            if (listener != null)
                listener.onPrinterStart(transactionFlowNo);

            Template template = XmlUtil.sax(new ByteArrayInputStream
                    (templateXml.getBytes(StandardCharsets.UTF_8)));


            for (PrintLine item : template.getPrintLineList()) {
                // The first key equal to the line's name wins and the break stops the search;
                // lines with no matching key keep the values parsed from the XML.
                for (String key : strings.keySet()) {
                    if (key.equals(item.getName())) {
                        // For these image names the value is treated as an encoded image string,
                        // decoded later by stringToBitmap, and paper feed is set to "0".
                        if ("CardHolderSignature".equals(item.getName()) ||
                                "Logo".equals(item.getName()) ||
                                "Image1".equals(item.getName()) ||
                                "Image2".equals(item.getName()) ||
                                "Image3".equals(item.getName())) {
                            item.setBitmap(strings.get(key));
                            item.setFeedpaper("0");
                        } else if ("Barcode".equals(item.getName())) {
                            // The barcode type string depends on the template name: "QB_BANKQR"
                            // gives "2", "QB_MER_BANK" gives "8", any other name gives "9", later
                            // parsed as the encoding mode.
                            item.setType("QB_BANKQR".equals(template.getName()) ? "2" : "QB_MER_BANK".equals(template.getName()) ? "8" : "9");
                            item.setBarcode(strings.get(key));
                        } else {
                            item.setText(strings.get(key));
                        }
                        break;
                    }
                }

                // Each line becomes exactly one kind of element, checked in order: bitmap first,
                // then barcode, then text.
                if (item.getBitmap() != null) {
                    Bitmap bitmap = BitmapUtils.stringToBitmap(item.getBitmap());
                    if (bitmap != null) {
                        PrintElement printElement = new PrintElement(bitmap);
                        appendPrintElement(printElement);
                    }
                } else if (item.getBarcode() != null) {
                    int width = 384;
                    int height = 200;
                    // A non-numeric type throws, which jumps to the outer catch; elements appended
                    // so far stay pending until the next render or initPrinter.
                    int mode = Integer.parseInt(item.getType());
                    Bitmap bmp = null;
                    String barCode = item.getBarcode();
                    TYLog.i(TAG, "barCode : " + barCode);
                    if (barCode != null && barCode.length() > 0) {
                        bmp = EncodingHandler.createQRCode(mode, barCode, width, height);
                    }
                    if (bmp == null) {
                        continue;
                    }
                    PrintElement printElement = new PrintElement(bmp);
                    appendPrintElement(printElement);
                } else {
                    // Text size and alignment are parsed as integers, so a non-numeric value
                    // aborts the job through the outer catch.
                    int fontSize = Integer.parseInt(item.getTextsize());
                    int align = Integer.parseInt(item.getAlign());
                    // Bold is derived from the gray level: 6 or more prints bold, 5 or less prints
                    // normal.
                    int bold = item.getGray();
                    String title = "";
                    String text = "";
                    TYLog.i(TAG, "title : " + item.getTitle());
                    TYLog.i(TAG, "text : " + item.getText());
                    // The title prefixes the text: title "Amount:" with text "10.00" gives
                    // "Amount:10.00"; a title alone prints alone, and a line with neither is
                    // skipped.
                    if (item.getTitle() != null && item.getTitle().length() > 0) {
                        title = item.getTitle();
                        text += title;
                    }

                    if (item.getText() != null && item.getText().length() > 0) {
                        text = title + item.getText();
                    }

                    if (text == null || text.length() <= 0) {
                        continue;
                    }
                    PrintElement printElement = new PrintElement(text, align, fontSize, bold > 5);
                    appendPrintElement(printElement);
                }
            }

            // The whole filled template is rendered as a single bitmap; a return of 1 or any code
            // not listed, such as -5, triggers no callback.
            int ret = startPrintElement();
            if (listener != null) {
                switch (ret) {
                    case 0:
                        listener.onPrinterEnd(transactionFlowNo);
                        break;

                    case 1:
                        break;

                    case -1:
                        listener.onPrinterError(ret, "unknown");
                        break;

                    case -2:
                        listener.onPrinterOutOfPaper();
                        break;

                    case -3:
                        listener.onPrinterError(ret, "battery is too low");
                        break;

                    case -4:
                        listener.onPrinterError(ret, "temperature is too high");
                        break;
                }
            }

        } catch (Exception e) {
            // Any failure, including parsing errors, reaches the listener as code -1 with the
            // exception message.
            e.printStackTrace();
            if (listener != null) {
                listener.onPrinterError(-1, e.getMessage());
            }
        }
    }

    public void printTemplate(Map strings, String transactionFlowNo, int printerNum,
                              int printerSupportGapTime, int printerTemplate, PrinterListener
                                      printerListener) {
        // Intentionally does nothing.
    }

    public int printText(String text) {
        if (text == null) {
            TYLog.e(TAG, "param is null !");
            return -5;
        }

        // Java's split drops trailing empty strings, so "A\n\nB" yields three lines but "A\n"
        // yields one.
        String lines[] = text.split("\n");


        for (String line : lines) {
            // Empty lines become a single space so each one still produces its own text element.
            if (TextUtils.isEmpty(line)) {
                line = " ";
            }
            // Uses the alignment and font size stored by setPrintParameters.
            PrintElement printElement = new PrintElement(line, printerAlign, printerFontSize);
            appendPrintElement(printElement);
        }

        return startPrintElement();
    }

    /**
     * After this, appends are dropped until initPrinter creates a new list.
     */
    public void releasePrinter() {
        if (mPrintList != null) {
            mPrintList.clear();
            mPrintList = null;
        }
        mPrinterSupport.releasePrinter();
    }

    public void setLineSpace(int y) {
        // Zero or negative values are logged and ignored, keeping the previous spacing.
        if (y > 0) {
            TYLog.d(TAG, "set setLineSpace success,yPixel = " + y);
            yPixel = y;
        } else {
            TYLog.d(TAG, "yPixel error: " + y);
        }
    }

    public boolean setPrintParameters(Bundle bundle) {
        try {
            // Bundle.getInt returns 0 for a missing key, so a missing align or hri fails the
            // check; the three fields are assigned before the check and keep those values even
            // when false is returned.
            printerFontSize = bundle.getInt("size");
            printerAlign = bundle.getInt("align");
            printerHri = bundle.getInt("hri");
            int cnFont = bundle.getInt("cnFont");
            int enFont = bundle.getInt("enFont");

            if (printerAlign < 1 || printerAlign > 3 || printerHri < 1 || printerHri > 4 ||
                    cnFont < 0 || cnFont > 9 || enFont < 0 || enFont > 9) {
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public void setPrinterSupport(PrinterSupport printerSupport) {
        mPrinterSupport = printerSupport;
    }

    /**
     * A null typeface is ignored and the current one kept.
     */
    public void setTypeface(Typeface ftypeface) {

        if (ftypeface != null) {
            tf = ftypeface;
            TYLog.d(TAG, "set typeface success");
        } else {
            TYLog.d(TAG, "tf is null");
        }
    }

    public void startPrint(PrinterListener listener) {
        // A fixed flow number is reported; onPrinterStart fires even when nothing is pending, and
        // the resulting -5 gives no end or error callback.
        String transactionFlowNo = "printer";
        if (listener != null) {
            listener.onPrinterStart(transactionFlowNo);
        }

        int ret = startPrintElement();

        if (listener != null) {
            switch (ret) {
                case 0:
                    listener.onPrinterEnd(transactionFlowNo);
                    break;
                case 1:
                    break;
                case -1:
                    listener.onPrinterError(ret, "unknown");
                    break;
                case -2:
                    listener.onPrinterOutOfPaper();
                    break;
                case -3:
                    listener.onPrinterError(ret, "battery is too low");
                    break;
                case -4:
                    listener.onPrinterError(ret, "temperature is too high");
                    break;
            }
        }
    }

    /**
     * Renders all pending elements into one bitmap and prints it; returns -5 when there is no list
     * or it is empty.
     */
    public int startPrintElement() {
        if (mPrintList != null && mPrintList.size() > 0) {
            Bitmap bitmap = BitmapUtils.buildPrintBitmap(mPrintList, tf, yPixel);
            // The list is emptied before printing, so it is empty afterwards whatever the print
            // result.
            mPrintList.clear();
            return printBitmap(bitmap);
        } else {
            TYLog.e(TAG, "startPrintElement: mPrintList is null");
        }
        return -5;
    }
}
