/*
 * Outcome of assembling a receipt: success, or a specific content or picture error.
 */
package com.cylalix.smartpos.printerreceipt;

/**
 * 组装打印单的结果
 */
public enum ReceiptResult {
  RECEIPT_OK,
  ERROR_PIC_WIDTH_POS,
  ERROR_CONTENT_SIZE,
  ERROR_CONTENT_EMPTY,
  ERROR_PIC_WIDTH,
  ERROR_PIC_FORMAT,
  ERROR_PIC_CONVERT
}
