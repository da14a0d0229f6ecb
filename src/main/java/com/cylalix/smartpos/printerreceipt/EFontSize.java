package com.cylalix.smartpos.printerreceipt;

/**
 * 字体大小，width为一个字符的点宽，height为点高
 */
public enum EFontSize {
  SMALL(8, 16), NORMAL(12, 24), LARGE(16, 32);

  private final int width;
  private final int height;

  EFontSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }
}
