/*
 * Holds one receipt entry (text split into rows, a packed monochrome image, or neither for a
 * spacer) with its own display attributes and a row position, and can be sent across processes as
 * a Parcelable. convertBitmap turns an ARGB_8888 bitmap no wider than 384 pixels into a
 * 1-bit-per-dot buffer with eight dots per byte and every row padded to 384 dots. The attribute
 * setters forward to this line's ContentAttr. The order of fields written by writeToParcel must
 * match the order the private Parcel constructor reads them back.
 */
package com.cylalix.smartpos.printerreceipt;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class LineObject implements Parcelable {
  private ContentAttr attr = null;
  /**
   * One entry per text row; empty rows are stored as a single space.
   */
  private List<String> textLines = null;
  /**
   * Packed image rows, 48 bytes per row when filled by convertBitmap; empty for text and spacer
   * lines.
   */
  private byte[] imageData = null;
  private int position = 0;

  private void initFields() {
    attr = new ContentAttr();
    textLines = new ArrayList<>(0);
    imageData = new byte[0];
  }

  public LineObject() {
    initFields();
  }

  void clear() {
    initFields();
  }

  ReceiptResult convertBitmap(@NonNull Bitmap origin) {
    // 判断图片宽度
    if (origin.getWidth() > 384) {
      ReceiptLog.log("ERROR_PIC_WIDTH: Width=" + origin.getWidth());
      return ReceiptResult.ERROR_PIC_WIDTH;
    }
    // 判断图片格式
    Bitmap.Config config = Bitmap.Config.valueOf(origin.getConfig().name());
    if (config != Bitmap.Config.ARGB_8888) {
      ReceiptLog.log("ERROR_PIC_FORMAT: Bitmap.Config=" + config.name());
      return ReceiptResult.ERROR_PIC_FORMAT;
    }
    // 转换成黑白图片
    int[] pixels;
    int w = origin.getWidth();
    int h = origin.getHeight();
    pixels = new int[w * h];
    origin.getPixels(pixels, 0, w, 0, 0, w, h);
    int alpha, red, green, blue;
    for (int y = 0; y < h; ++y) {
      for (int x = 0; x < w; ++x) {
        int idx = w * y + x;
        // The arithmetic shift sign-extends, so an opaque pixel yields alpha -1 rather than 255;
        // shifting it back left by 24 on reassembly still restores 0xff in the top byte.
        alpha = (pixels[idx] & 0xff000000) >> 24;
        red = (pixels[idx] & 0x00ff0000) >> 16;
        green = (pixels[idx] & 0x0000ff00) >> 8;
        blue = pixels[idx] & 0x000000ff;
        // Fully transparent black (all four channels zero) is turned into white so an empty
        // background prints nothing.
        if (alpha == 0 && red == 0 && green == 0 && blue == 0) {
          pixels[idx] = 0xffffffff;
        }
        else {
          // Each colour channel is thresholded: values 129 to 255 become 255, 0 to 128 become 0.
          red = red > 128 ? 0xff : 0x00;
          green = green > 128 ? 0xff : 0x00;
          blue = blue > 128 ? 0xff : 0x00;
          pixels[idx] = (alpha << 24 | red << 16 | green << 8 | blue);
          // Only an opaque pixel whose three thresholded channels are all 255 stays white;
          // anything else, for example pure red 0xffff0000 or semi-transparent white, becomes
          // black.
          pixels[idx] = pixels[idx] == 0xffffffff ? 0xffffffff : 0xff000000;
        }
      }
    }
    // 产生转换以后的Bitmap图片
    Bitmap bmpO = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    bmpO.setPixels(pixels, 0, w, 0, 0, w, h);
    // 提取同尺寸缩略图
    Bitmap origin24 = ThumbnailUtils.extractThumbnail(bmpO, w, h);
    byte[] printBuffer;
    if (origin24 == null) {
      ReceiptLog.log("convert failed");
      printBuffer = new byte[0];
    }
    else {
      int w24 = origin24.getWidth();
      int h24 = origin24.getHeight();
      // For ARGB_8888 the copied bytes are laid out R, G, B, A per pixel, which is why the reads
      // below take red at offset 0 and alpha at offset 3.
      ByteBuffer buffer = ByteBuffer.allocate(origin24.getByteCount());
      origin24.copyPixelsToBuffer(buffer);
      Bitmap.Config cfg = origin24.getConfig();
      byte[] imgByte = buffer.array();
      try {
        // 转换成二值图片
        buffer = null;
        final int bw = 384;
        byte[] tempBits =new byte[8];
        if (w24 > bw) {
          printBuffer = ByteBuffer.allocate(h24 * bw).array();
        }
        else {
          // Rows are always 384 dots packed 8 per byte, so the size is h24 * 48 bytes; a
          // 100-pixel-tall image gives 4800 bytes whatever its width.
          buffer = ByteBuffer.allocate(h24 * bw / 8);
          int pixel;
          for (int y = 0; y < h24; ++y) {
            // Dots past the image width are padded with 0 (no ink) to fill the full 384-dot row.
            for (int x = 0; x < bw; ++x) {
              if (x < w24) {
                if ("ARGB_8888".equals(cfg.name())) {
                  alpha = imgByte[x * 4 + 3 + w24 * y * 4];
                  red = imgByte[x * 4 + 0 + w24 * y * 4];
                  green = imgByte[x * 4 + 1 + w24 * y * 4];
                  blue = imgByte[x * 4 + 2 + w24 * y * 4];
                  pixel = Color.argb((alpha & 0xff),(red & 0xff),
                          (green & 0xff),(blue & 0xff));
                }
                else {
                  pixel = origin24.getPixel(x, y);
                }
                // Only exact opaque black sets a print bit; white and every other value leave it
                // clear.
                if (pixel == 0xff000000) {
                  tempBits[x % 8] = 1;
                }
                else if (pixel == 0xffffffff) {
                  tempBits[x % 8] = 0;
                }
                else {
                  tempBits[x % 8] = 0;
                }
              }
              else {
                tempBits[x % 8] = 0;
              }

              // After each eighth dot the bits are packed most significant first, so dot x becomes
              // bit 7 - (x % 8) of byte x / 8; black dots at x = 0 and x = 7 give 0x81.
              if ((x + 1) % 8 == 0) {
                buffer.put((byte) ((tempBits[0] & 0x01) << 7 | (tempBits[1] & 0x01) << 6 |
                    (tempBits[2] & 0x01)
                    << 5 |
                    (tempBits[3] & 0x01) << 4 | (tempBits[4] & 0x01) << 3 | (tempBits[5] & 0x01) << 2 |
                    (tempBits[6] & 0x01) << 1 | (tempBits[7] & 0x01) << 0));
              }
            }
          }
          printBuffer = buffer.array();
        }
      }
      catch (Exception e) {
        ReceiptLog.log(e.getMessage(), e.getCause());
        printBuffer = new byte[0];
      }
    }
    // The buffer is stored even when empty, so a failed conversion leaves imageData with length 0.
    imageData = printBuffer;
    if (printBuffer.length == 0) {
      ReceiptLog.log("ERROR_PIC_CONVERT");
      return ReceiptResult.ERROR_PIC_CONVERT;
    }
    return ReceiptResult.RECEIPT_OK;
  }

  /**
   * 设置内容的显示属性
   */
  void setAlign(EAlign a) {
    attr.setAlign(a);
  }

  /**
   * 保存字符串到行对象
   */
  void setText(String s) {
    // Null or empty input leaves the current rows untouched; any other input replaces them.
    if (s == null) {
      return;
    }
    if (!s.isEmpty()) {
      textLines.clear();
      // The pattern is a regex, so this splits on newline characters and each segment becomes one
      // printed row.
      for (String line : TextUtils.split(s, "\\n")) {
        if (!line.isEmpty()) {
          textLines.add(line);
        }
        else {
          textLines.add(" ");
        }
      }
    }
  }

  /**
   * 保存字体规格到对象属性
   */
  void setFontSpec(@NonNull String fontName, @NonNull String fontStyle, @NonNull String charset,
                   int font) {
    attr.setFontSpec(fontName, fontStyle, charset, font);
  }

  /**
   * 保存内容的字体粗细属性
   */
  void setBold(boolean bold) {
    attr.setBold(bold);
  }

  /**
   * 设置内容的字体宽高
   */
  void setFontSize(EFontSize fontSize) {
    attr.setFontSize(fontSize);
  }

  /**
   * 设置内容背景灰度
   */
  void setGrayscale(EGrayscale grayscale) {
    attr.setGrayscale(grayscale);
  }

  /**
   * 获取内容属性
   *
   * @return 属性
   */
  @NonNull
  ContentAttr getAttr() {
    return attr;
  }

  /**
   * 设置内容开始缩进
   */
  void setIndent(int i) {
    attr.setIndent(i);
  }

  /**
   * 获取绘制的行位置
   *
   * @return 行位置
   */
  int getPosition() {
    return position;
  }

  /**
   * 设置行位置
   */
  void setPosition(int position) {
    this.position = position;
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
   * 设置内容高度（像素）
   */

  void setHeight(int height) {
    attr.setHeight(height);
  }

  /**
   * 获取绘制的像素数据
   *
   * @return 像素数据
   */
  @NonNull
  byte[] getImageData() {
    return imageData;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * 获取字符串的行划分
   */
  @NonNull
  List<String> getTextLines() {
    return textLines;
  }

  /**
   * 设置内容宽度
   */
  void setWidth(int width) {
    attr.setWidth(width);
  }

  /**
   * 将打印行内容写入Parcel
   *
   * @param dest  序列化
   * @param flags 未使用
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Written order is attributes, text rows, image length, image bytes, position; the Parcel
    // constructor must read in exactly this order.
    dest.writeParcelable(attr, 0);
    dest.writeStringList(textLines);
    // The length goes ahead of the bytes so the reader can allocate a destination of matching size
    // before readByteArray.
    dest.writeInt(imageData.length);
    dest.writeByteArray(imageData);
    dest.writeInt(position);
  }

  private LineObject(Parcel src) {
    attr = src.readParcelable(ContentAttr.class.getClassLoader());
    // A missing attribute parcel falls back to defaults so getAttr stays non-null.
    if (attr == null) {
      attr = new ContentAttr();
    }
    textLines = new ArrayList<>(0);
    src.readStringList(textLines);
    int bufSize = src.readInt();
    // A negative stored length is clamped to 0, giving an empty image array.
    bufSize = bufSize >= 0 ? bufSize : 0;
    imageData = new byte[bufSize];
    src.readByteArray(imageData);
    position = src.readInt();
  }

  public static final Parcelable.Creator<LineObject> CREATOR
      = new Parcelable.Creator<LineObject>() {
    public LineObject createFromParcel(Parcel in) {
      return new LineObject(in);
    }

    public LineObject[] newArray(int size) {
      return new LineObject[size];
    }
  };
}
