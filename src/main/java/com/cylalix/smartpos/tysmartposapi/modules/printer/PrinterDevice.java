/*
 * Declares printer operations in several styles. Append calls return nothing and are paired with
 * startPrint or startPrintElement. Direct print calls return an int code. Template printing and
 * initialization report through PrinterListener and PrinterInitListener.
 */
package com.cylalix.smartpos.tysmartposapi.modules.printer;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import java.util.Map;

/**
 * 打印机
 */
public interface PrinterDevice {
	void appendBarcode(int barcodeLength, String barcodeContent);

	void appendBitmap(Bitmap bitmap);

	void appendPrintElement(PrintElement printElement);

	void appendScript(String scriptContent);

	void appendText(String text);

	int feedPaper(int feedLine);

	int getPrinterStatus();

	boolean initPrinter(final PrinterInitListener listener);

	int printBarcode(int type, String content);

	int printBitmap(Bitmap bitmap);

	void printCustomTemplate(final Map<String, String> paramsMap, final String path, final String jsonFont, final int printAmount, final PrinterListener listener);

	void printTemplate(Map params, String templateID, int templateType, int id_pid, int version, PrinterListener listener);

	int printText(String content);

	void releasePrinter();

	void setLineSpace(int lineSpace);

	boolean setPrinterParameters(Bundle printerParams);

	void setTypeface(Typeface typeface);

	void startPrint(PrinterListener listener);

	int startPrintElement();
}
