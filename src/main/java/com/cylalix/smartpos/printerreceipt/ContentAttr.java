/*
 * Holds the print attributes for one piece of receipt content and carries them across processes as
 * a Parcelable. Setters change single attributes, or all four font fields at once. getFontWidth
 * and the margin getters derive dot widths from these values for a 384-dot line.
 */
package com.cylalix.smartpos.printerreceipt;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 打印内容属性：字体（字体名、风格、字符集、字号）、大小、灰度、对齐、粗体、行距、缩进与宽高（点）
 */
class ContentAttr implements Parcelable {
  /**
   * These defaults apply until setFontSpec replaces all four font fields together.
   */
  private String fontFace = "Unifont";
  private String fontName = "Regular";
  private String charset = "GBK";
  private int font = 1;
  private EFontSize fontSize = EFontSize.NORMAL;
  private EGrayscale grayscale = EGrayscale.NORMAL;
  private EAlign align = EAlign.LEFT;
  private boolean bold;
  private int padding;
  private int indent;
  private int height;
  private int width;

  ContentAttr() {
  }

  void setFontSpec(String fontFace, String fontName, String charset, int font) {
    this.fontFace = fontFace;
    this.fontName = fontName;
    this.charset = charset;
    this.font = font;
  }

  String getFontFace() {
    return fontFace;
  }

  String getFontName() {
    return fontName;
  }

  String getCharset() {
    return charset;
  }

  int getFont() {
    return font;
  }

  EFontSize getFontSize() {
    return fontSize;
  }

  void setFontSize(EFontSize fontSize) {
    this.fontSize = fontSize;
  }

  int getFontWidth() {
    return fontSize.getWidth();
  }

  EGrayscale getGrayscale() {
    return grayscale;
  }

  void setGrayscale(EGrayscale grayscale) {
    this.grayscale = grayscale;
  }

  EAlign getAlign() {
    return align;
  }

  void setAlign(EAlign align) {
    this.align = align;
  }

  boolean isBold() {
    return bold;
  }

  void setBold(boolean bold) {
    this.bold = bold;
  }

  int getPadding() {
    return padding;
  }

  void setPadding(int padding) {
    this.padding = padding;
  }

  void setIndent(int indent) {
    this.indent = indent;
  }

  void setHeight(int height) {
    this.height = height;
  }

  void setWidth(int width) {
    this.width = width;
  }

  int getLeftMargin() {
    return indent;
  }

  /** 一行384点中内容右侧剩余的点数 */
  int getRightMargin() {
    // With width 0 the right margin is 0. Otherwise, for example, indent 24 and width 300 give 384
    // - 24 - 300 = 60, and a negative result is clamped to 0.
    return width > 0 ? Math.max(0, 384 - indent - width) : 0;
  }

  /**
   * Fields are read in exactly the order writeToParcel writes them, so any change to one side must
   * be mirrored on the other.
   */
  private ContentAttr(Parcel src) {
    fontFace = src.readString();
    fontName = src.readString();
    charset = src.readString();
    font = src.readInt();
    // Enums travel as ordinals, so reordering the EFontSize, EGrayscale or EAlign constants
    // changes what a parcel decodes to. An out-of-range ordinal throws
    // ArrayIndexOutOfBoundsException.
    fontSize = EFontSize.values()[src.readInt()];
    grayscale = EGrayscale.values()[src.readInt()];
    align = EAlign.values()[src.readInt()];
    bold = src.readInt() != 0;
    padding = src.readInt();
    indent = src.readInt();
    height = src.readInt();
    width = src.readInt();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(fontFace);
    dest.writeString(fontName);
    dest.writeString(charset);
    dest.writeInt(font);
    dest.writeInt(fontSize.ordinal());
    dest.writeInt(grayscale.ordinal());
    dest.writeInt(align.ordinal());
    // Bold is written as 1 or 0 and read back as true for any nonzero int.
    dest.writeInt(bold ? 1 : 0);
    dest.writeInt(padding);
    dest.writeInt(indent);
    dest.writeInt(height);
    dest.writeInt(width);
  }

  public static final Parcelable.Creator<ContentAttr> CREATOR = new Parcelable.Creator<ContentAttr>() {
    public ContentAttr createFromParcel(Parcel in) {
      return new ContentAttr(in);
    }

    public ContentAttr[] newArray(int size) {
      return new ContentAttr[size];
    }
  };
}
