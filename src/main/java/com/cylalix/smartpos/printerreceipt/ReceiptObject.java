/*
 * Builds a receipt as an ordered list of LineObject entries (text, images, spacers), then acts as
 * a read cursor over them. While building, setters change one receipt-wide ContentAttr whose
 * values addText copies into each new text line; setCurrentLine switches to reading by dropping
 * that attribute and pointing the getters at one chosen line. Text and image bytes are counted
 * together against a 524288-byte limit. Only the line list is parceled, so an unparceled receipt
 * has no receipt-wide attribute and no current line; setCurrentLine must run before any
 * current-line getter.
 */
package com.cylalix.smartpos.printerreceipt;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReceiptObject implements Parcelable {
  /**
   * Becomes null after setCurrentLine or unparceling; getCharsPerLine and measureByteLength then
   * use the current line's attributes instead.
   */
  private ContentAttr attr;
  private final List<LineObject> lines;
  /**
   * Running total of text and image bytes already accepted, checked against 524288.
   */
  private int totalBytes = 0;
  private LineObject currentLine = null;

  public ReceiptObject() {
    attr = new ContentAttr();
    lines = new ArrayList<>(0);
  }

  int getCharsPerLine() {
    int cpl = 0;
    if (attr != null) {
      // Scales the 384-dot width by the font value and divides by the size's width with integer
      // division; font 1 with a width of 2 gives 192.
      cpl = 384 * attr.getFont() / attr.getFontSize().getWidth();
    }
    else {
      cpl = 384 * currentLine.getAttr().getFont() / currentLine.getAttr().getFontSize().getWidth();
    }
    return cpl;
  }

  /**
   * 计算文本字节长度
   *
   * @param txt 文本字符串
   * @return 字节长度
   */
  int measureByteLength(@NonNull String txt) {
    if (txt.isEmpty()) {
      return 0;
    }
    // An unsupported charset is logged and the text then counts as 0 bytes.
    byte[] textBuffer = new byte[0];
    try {
      final String charset = attr != null ? attr.getCharset() : currentLine.getAttr().getCharset();
      textBuffer = txt.getBytes(charset);
    }
    catch (UnsupportedEncodingException e) {
      ReceiptLog.log(e.getMessage(), e.getCause());
    }
    return textBuffer.length;
  }

  /**
   * 指定位置添加图片到打印缓冲区
   *
   * @param pos 图片位置
   * @param bmp 图片
   * @return 结果
   */
  ReceiptResult addImageAt(@IntRange(from = 0, to = 384) int pos, @NonNull Bitmap bmp) {
    // pos is the left indent in dots, so at pos 100 the image may be at most 284 pixels wide.
    if (bmp.getWidth() + pos > 384) {
      return ReceiptResult.ERROR_PIC_WIDTH_POS;
    }
    LineObject line = new LineObject();
    ReceiptResult result = line.convertBitmap(bmp);
    if (result != ReceiptResult.RECEIPT_OK) {
      line.clear();
      return result;
    }
    final int length = line.getImageData().length;
    line.setIndent(pos);
    line.setWidth(bmp.getWidth());
    line.setHeight(bmp.getHeight());
    // Images take only the receipt-wide grayscale; indent, width and height come from the
    // arguments above.
    line.setGrayscale(attr.getGrayscale());
    lines.add(line);
    final int total = totalBytes + length;
    // The line is already in the list here; on overflow it stays as a cleared, empty entry and
    // totalBytes is not increased.
    if (total > 524288) {
      line.clear();
      return ReceiptResult.ERROR_CONTENT_SIZE;
    }
    totalBytes = total;
    return ReceiptResult.RECEIPT_OK;
  }

  /**
   * 选择打印缓冲区的行
   *
   * @param line 行索引号
   */
  void setCurrentLine(int line) {
    // Out-of-range indices are ignored and the previous selection is kept.
    if (line < 0 || line >= lines.size()) {
      return;
    }
    // Nulling attr switches to read mode, where the character-count and byte-length helpers use
    // the selected line.
    attr = null;
    currentLine = lines.get(line);
  }

  /**
   * 设置内容的显示属性
   */
  void setAlign(EAlign a) {
    attr.setAlign(a);
  }

  /**
   * 设置内容的字体宽高
   */
  void setFontSize(com.cylalix.smartpos.printerreceipt.EFontSize fontSize) {
    attr.setFontSize(fontSize);
  }

  /**
   * 设置内容背景灰度
   */
  void setGrayscale(EGrayscale grayscale) {
    attr.setGrayscale(grayscale);
  }

  /**
   * 保存字体规格到对象属性
   *
   * @param fontName  字体名
   * @param fontStyle 风格
   * @param charset   字符集
   * @param font      字体字号
   */
  void setFontSpec(@NonNull String fontName, @NonNull String fontStyle, @NonNull String charset,
                   int font) {
    // An empty font name or charset or a non-positive font size is ignored; only the style may be
    // empty.
    if (fontName.isEmpty() || charset.isEmpty() || font <= 0) {
      return;
    }
    attr.setFontSpec(fontName, fontStyle, charset, font);
  }

  /**
   * 保存内容的字体粗细属性
   */
  void setBold(boolean bold) {
    attr.setBold(bold);
  }

  /**
   * 获取当前行的打印位置
   *
   * @return 行位置
   */
  int getLinePosition() {
    return currentLine.getPosition();
  }

  /**
   * 设置打印位置添加一个空行到打印缓冲区
   *
   * @param pos 位置
   * @return 结果
   */
  ReceiptResult addSpacer(int pos) {
    // A spacer carries no text or image, so it adds nothing to totalBytes.
    LineObject line = new LineObject();
    line.setPosition(pos);
    lines.add(line);
    return ReceiptResult.RECEIPT_OK;
  }

  /**
   * 转换源文本到打印缓冲区
   *
   * @param text 源文本
   * @return 结果
   */
  ReceiptResult addText(@NonNull String text) {
    if (text.isEmpty()) {
      return ReceiptResult.ERROR_CONTENT_EMPTY;
    }
    LineObject line = new LineObject();
    // Each text line gets its own copy of the current receipt-wide values, so later setter calls
    // leave lines already added unchanged; indent, width and height are not copied.
    line.setFontSpec(attr.getFontFace(), attr.getFontName(), attr.getCharset(), attr.getFont());
    line.setFontSize(attr.getFontSize());
    line.setAlign(attr.getAlign());
    line.setBold(attr.isBold());
    line.setPadding(attr.getPadding());
    line.setGrayscale(attr.getGrayscale());
    // The byte size is checked before storing; a rejected text line is never added to the list.
    final int length = measureByteLength(text);
    if (totalBytes + length > 524288) {
      line.clear();
      return ReceiptResult.ERROR_CONTENT_SIZE;
    }
    line.setText(text);
    lines.add(line);
    totalBytes += length;
    return ReceiptResult.RECEIPT_OK;
  }

  /**
   * 获取当前行字体名
   *
   * @return 字体名
   */
  @NonNull
  String getFontName() {
    return currentLine.getAttr().getFontName();
  }

  /**
   * 设置字符间隔
   *
   * @param interval 字符间隔
   */
  void setPadding(int interval) {
    attr.setPadding(interval);
  }

  /**
   * 获取当前行字体规格
   *
   * @return 字体规格
   */
  @NonNull
  String getFontFace() {
    return currentLine.getAttr().getFontFace();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * 获取当前行字符集
   *
   * @return 字符集
   */
  @NonNull
  String getCharset() {
    return currentLine.getAttr().getCharset();
  }

  /**
   * 获取当前行背景灰度
   *
   * @return 灰度
   */
  EGrayscale getGrayscale() {
    return currentLine.getAttr().getGrayscale();
  }

  /**
   * 获取当前行显示对齐
   *
   * @return 对齐方式
   */
  EAlign getAlign() {
    return currentLine.getAttr().getAlign();
  }

  /**
   * 获取当前行字体宽度
   *
   * @return 字宽
   */
  int getFontWidth() {
    return currentLine.getAttr().getFontWidth();
  }

  /**
   * 获取当前行字体高度
   *
   * @return 字高
   */
  int getFontHeight() {
    // 点阵字体高为宽的两倍：8x16、12x24、16x32
    return currentLine.getAttr().getFontWidth() * 2;
  }

  /**
   * 获取当前行左边距
   */
  int getLeftMargin() {
    return currentLine.getAttr().getLeftMargin();
  }

  /**
   * 获取当前行右边距
   */
  int getRightMargin() {
    return currentLine.getAttr().getRightMargin();
  }

  /**
   * 获取当前行的打印位图信息
   *
   * @return 像素数据
   */
  @NonNull
  byte[] getImageData() {
    return currentLine.getImageData();
  }

  /**
   * 获取当前行文本信息
   *
   * @return 文本
   */
  @NonNull
  List<String> getTextLines() {
    return currentLine.getTextLines();
  }

  /**
   * 获取当前行字体大小
   *
   * @return 枚举常量
   */
  EFontSize getFontSize() {
    return currentLine.getAttr().getFontSize();
  }

  /**
   * 当前行字体相关的属性，是否加粗
   *
   * @return 是否加粗
   */
  boolean isBold() {
    return currentLine.getAttr().isBold();
  }

  /**
   * 获取行数
   *
   * @return 打印行内容行数
   */
  int getLineCount() {
    return lines.size();
  }

  /**
   * 将打印行内容写入Parcel
   *
   * @param dest  序列化
   * @param flags 未使用
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Only the lines are written; attr, totalBytes and the current line are not restored on the
    // other side.
    dest.writeTypedList(lines);
  }

  private ReceiptObject(Parcel src) {
    attr = null;
    // Arrays.asList gives a fixed-size list, so an unparceled receipt cannot take further lines.
    lines = Arrays.asList(src.createTypedArray(LineObject.CREATOR));
  }

  public static final Parcelable.Creator<ReceiptObject> CREATOR
      = new Parcelable.Creator<ReceiptObject>() {
    @Override
    public ReceiptObject createFromParcel(Parcel in) {
      return new ReceiptObject(in);
    }

    @Override
    public ReceiptObject[] newArray(int size) {
      return new ReceiptObject[size];
    }
  };
}
