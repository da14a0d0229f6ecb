/*
 * Font sizes with a dot width per character; 12-dot NORMAL fits 32 characters in 384 dots.
 */
package com.cylalix.smartpos.printerreceipt;

/**
 * 字体大小，width为一个字符的点宽
 */
public enum EFontSize {
  SMALL(8), NORMAL(12), LARGE(16);

  private final int width;

  EFontSize(int width) {
    this.width = width;
  }

  public int getWidth() {
    return width;
  }
}
