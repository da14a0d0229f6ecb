/*
 * Immutable pair of a result code and a message that can cross processes as a Parcelable.
 */
package com.cylalix.smartpos.printerreceipt;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 打印管理服务返回的结果码与说明
 */
public class PrinterResult implements Parcelable {
  private final int resultCode;
  private final String message;

  public PrinterResult(int resultCode, String message) {
    this.resultCode = resultCode;
    this.message = message;
  }

  /**
   * Must read in the same order that writeToParcel writes: the int first, then the string.
   */
  private PrinterResult(Parcel src) {
    resultCode = src.readInt();
    message = src.readString();
  }

  public int getResultCode() {
    return resultCode;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(resultCode);
    dest.writeString(message);
  }

  public static final Parcelable.Creator<PrinterResult> CREATOR = new Parcelable.Creator<PrinterResult>() {
    public PrinterResult createFromParcel(Parcel in) {
      return new PrinterResult(in);
    }

    public PrinterResult[] newArray(int size) {
      return new PrinterResult[size];
    }
  };
}
