/*
 * Callbacks for template printing: start and end carry a flow number, plus separate error and
 * out-of-paper notices.
 */
package com.cylalix.smartpos.tysmartposapi.modules.printer;

/**
 * 模板打印过程回调
 */
public interface PrinterListener {
	void onPrinterStart(String flowNo);

	void onPrinterEnd(String flowNo);

	void onPrinterError(int code, String msg);

	void onPrinterOutOfPaper();
}
