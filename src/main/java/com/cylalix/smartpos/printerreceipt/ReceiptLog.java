/*
 * Writes receipt logs under the tag Receipt: debug level for plain messages, error level when a
 * Throwable is given.
 */
package com.cylalix.smartpos.printerreceipt;

import android.util.Log;

/**
 * 打印单日志
 */
class ReceiptLog {
  private static final String TAG = "Receipt";

  static void log(String msg) {
    Log.d(TAG, msg);
  }

  static void log(String msg, Throwable tr) {
    Log.e(TAG, msg, tr);
  }
}
