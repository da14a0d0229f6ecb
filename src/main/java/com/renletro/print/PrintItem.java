package com.renletro.print;

import org.json.JSONObject;

/**
 * One unit of a print job, from an element of the job's "spos" array: {"type": 1 text, 2 image from
 * the job's bitmaps, 3 barcode or 4 QR code bmp file, "content": text or file path, "size": font size
 * or code width, "bold", "italic", "align": 5 left, 6 center, 7 right}.
 */
public class PrintItem {

    private final int type;
    private final String content;
    private final int size;
    private final boolean bold;
    private final boolean italic;
    private final int align;

    public PrintItem(JSONObject obj) {
        // type defaults to 0, which is none of the listed kinds. optInt also falls back to the
        // default when the value isn't a number.
        type = obj.optInt("type");
        // "" when content is missing.
        content = obj.optString("content");
        // Defaults for absent keys: size 24, align 5 (left).
        size = obj.optInt("size", 24);
        bold = obj.optBoolean("bold");
        italic = obj.optBoolean("italic");
        align = obj.optInt("align", 5);
    }

    public int getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public int getSize() {
        return size;
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public int getAlign() {
        return align;
    }
}
