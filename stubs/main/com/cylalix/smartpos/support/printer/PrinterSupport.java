// Stand-in for the terminal's thermal printer (printer hardware/service): each printed bitmap is written as a PNG file
// to the folder named by the system property smartpos.printer.out (default target/smartpos-printer).
package com.cylalix.smartpos.support.printer;

import android.content.Context;
import android.graphics.Bitmap;

import com.cylalix.smartpos.tysmartposapi.modules.printer.PrinterInitListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class PrinterSupport {
    private int printed;

    public void init(Context context, String model) {
    }

    public boolean initPrinter(PrinterInitListener listener) {
        if (listener != null) {
            listener.onPrinterInit(0);
        }
        return true;
    }

    /** @return 0 printed, -1 the page could not be written */
    public int printBitmap(Bitmap bitmap) {
        File dir = new File(System.getProperty("smartpos.printer.out", "target/smartpos-printer"));
        dir.mkdirs();
        File page = new File(dir, "print-" + (++printed) + ".png");
        try (OutputStream out = new FileOutputStream(page)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) ? 0 : -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public int feedPaper(int lines) {
        return 0;
    }

    public int getPrinterStatus() {
        return 0;
    }

    public void releasePrinter() {
    }
}
