/*
 * Single callback that receives the printer initialization status as an int code.
 */
package com.cylalix.smartpos.tysmartposapi.modules.printer;

/**
 * 打印机初始化结果回调（由打印机服务调用）
 */
public interface PrinterInitListener {
	void onPrinterInit(int status);
}
