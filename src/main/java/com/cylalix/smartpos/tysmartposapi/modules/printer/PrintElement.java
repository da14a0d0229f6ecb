/*
 * Describes one printable item for BitmapUtils.buildPrintBitmap. It holds either a text line with
 * its size code, alignment code and style flags, or a bitmap with an alignment code.
 * buildPrintBitmap renders the text whenever it is non-null and uses the bitmap only otherwise.
 */
package com.cylalix.smartpos.tysmartposapi.modules.printer;

import android.graphics.Bitmap;

public class PrintElement {
    /**
     * 文本内容
     * */
    private String text;
    /**
     * 位图内容
     * */
    private Bitmap bitmap;
    /**
     * 字体样式--大小
     * */
    private int textSize = 3;
    /**
     * 对齐方式
     * */
    private int align = 1;
    /**
     * 字体样式--粗体
     * */
    private boolean isBold;
    /**
     * 字体样式--斜体
     * */
    private boolean isItalic;
    /**
     * 字体样式--下划线
     * */
    private boolean isUnderline;
    /**
     * 字体样式--删除线
     * */
    private boolean isStrikeout;

    /**
     * Leaves both text and bitmap null; buildPrintBitmap logs such an element and skips it.
     */
    public PrintElement() {
    }

    /**
     * Bitmaps default to alignment 2, which BitmapUtils treats as centred.
     */
    public PrintElement(Bitmap bitmap) {
        this(bitmap, 2);
    }

    public PrintElement(Bitmap bitmap, int align) {
        this.bitmap = bitmap;
        this.align = align;
    }

    /**
     * Text defaults to alignment 1 (left) and size code 3, which buildText2Bitmap turns into a
     * 23.5 px font.
     */
    public PrintElement(String text) {
        this(text, 1);
    }

    public PrintElement(String text, int align) {
        this(text, align, 3);
    }

    public PrintElement(String text, int align, int textSize) {
        this(text, align, textSize, false);
    }

    /**
     * Italic, underline and strikeout stay false here and can only be switched on through their
     * setters.
     */
    public PrintElement(String text, int align, int textSize, boolean isBold) {
        this.text = text;
        this.textSize = textSize;
        this.align = align;
        this.isBold = isBold;
    }

    public int getAlign() {
        return this.align;
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public String getText() {
        return this.text;
    }

    public int getTextSize() {
        return this.textSize;
    }

    public boolean isBold() {
        return this.isBold;
    }

    public boolean isItalic() {
        return this.isItalic;
    }

    public boolean isStrikeout() {
        return this.isStrikeout;
    }

    public boolean isUnderline() {
        return this.isUnderline;
    }

    public void setAlign(int align) {
        this.align = align;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setBold(boolean bold) {
        this.isBold = bold;
    }

    public void setItalic(boolean italic) {
        this.isItalic = italic;
    }

    public void setStrikeout(boolean strikeout) {
        this.isStrikeout = strikeout;
    }

    /**
     * Setting text on an element that also has a bitmap makes buildPrintBitmap render the text and
     * ignore the bitmap.
     */
    public void setText(String text) {
        this.text = text;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setUnderline(boolean underline) {
        this.isUnderline = underline;
    }

    @Override
    public String toString() {
        return "PrintElement{text='" + this.text + '\'' + ", bitmap=" + this.bitmap + ", textSize=" + this.textSize + ", align=" + this.align + ", isBold=" + this.isBold + ", isItalic=" + this.isItalic + ", isUnderline=" + this.isUnderline + ", isStrikeout=" + this.isStrikeout + '}';
    }
}
