/*
 * Renders receipt content into bitmaps for a 384-pixel-wide printer line, and converts bitmaps to
 * and from Base64-encoded PNG. In the main path, buildPrintBitmap turns each PrintElement into a
 * strip. Text goes through handleText wrapping and a StaticLayout, and is skewed when italic;
 * images are scaled down or padded onto a white 384-wide strip by alignment. mergeBitmap then
 * stacks the strips with a white margin under each, and a 10-pixel white strip is added on top.
 * text2Bitmap and StringtoBitmap form a separate text renderer that splits lines by GBK byte width
 * and shares the static textX/textY drawing position. lineGrey with gray2Binary reduces an image
 * to two levels.
 */
package com.cylalix.smartpos.tysmartposapi.modules.printer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Base64;

import com.cylalix.smartpos.tysmartposapi.modules.printer.PrintElement;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BitmapUtils {
	/**
	 * Alignment codes match PrintElement's align field: 1 left, 2 centre, 3 right.
	 */
	private static final int ALIGN_CENTER = 2;
	private static final int ALIGN_LEFT = 1;
	private static final int ALIGN_RIGHT = 3;
	/**
	 * Line width in pixels used for text layout, for padding narrow images and for capping wide
	 * ones.
	 */
	private static final int WIDTH = 384;
	/**
	 * Static drawing position shared by every StringtoBitmap call; textY is reset at the start of
	 * each call, but textX keeps its last value when the alignment code is not 1, 2 or 3.
	 */
	private static float textX = 0.0f;
	private static float textY = 0.0f;
	
	/**
	 * Sum of heights, used by addBitmapInHead as the height of the stacked result.
	 */
	private static int CaculateTotalHeight(List<Bitmap> bmpList) {
        if (bmpList == null || bmpList.size() == 0) {
            return 0;
        }
        int listHeight = 0;
        for (Bitmap bitmap : bmpList) {
            listHeight += bitmap.getHeight();
        }
        return listHeight;
    }

    /**
     * An empty or null list yields WIDTH rather than 0.
     */
    private static int MaxWidthOfBitmapList(List<Bitmap> bmpList) {
        if (bmpList == null || bmpList.size() == 0) {
            return WIDTH;
        }
        int maxWidth = 0;
        for (Bitmap bitmap : bmpList) {
            if (maxWidth < bitmap.getWidth()) {
                maxWidth = bitmap.getWidth();
            }
        }
        return maxWidth;
    }

    /**
     * Draws one string in the Paint's default colour on a white WIDTH-pixel-wide bitmap, one row
     * per chunk that calculateLen says fits the line. An empty or null string gives a 384x1 bitmap
     * that is left unerased.
     */
    public static Bitmap StringtoBitmap(Context context, String str, int fontSize, int fontAlign, Typeface typeface) {
        if (str == null || str.length() == 0) {
            return Bitmap.createBitmap(WIDTH, 1, Bitmap.Config.ARGB_8888);
        }
        List<String> textArr = new ArrayList();
        int length = str.length();
        int start = 0;
        Paint paint = new Paint();
        paint.setAntiAlias(false);
        float zoom;
        // Size codes map to font pixel sizes; 4 and 5 share 32 px, and unknown codes fall back to
        // 16 px.
        switch (fontSize) {
            case 2:
                zoom = 16.0f;
                break;
            case 3:
                zoom = 24.0f;
                break;
            case 4:
            case 5:
                zoom = 32.0f;
                break;
            case 6:
                zoom = 48.0f;
                break;
            default:
                zoom = 16.0f;
                break;
        }
        paint.setTextSize(zoom);
        paint.setTypeface(typeface);
        // Chunking works in characters: gap is how many characters from the current position fit
        // in WIDTH.
        int gap = calculateLen(str, fontSize);
        int end = start + gap;
        // Example with 40 ASCII characters at size 3: gap 32 gives the chunk 0..32, then the
        // remaining 8 fit, so end becomes 40 and the loop stops.
        while (length > end) {
            String subStr = str.substring(start, end);
            gap = calculateLen(str.substring(end), fontSize);
            textArr.add(subStr);
            start = end;
            end = start + gap;
        }
        // The last chunk is added only when end lands exactly on the length, which happens when
        // calculateLen returns the full remaining length.
        if (length == end) {
            textArr.add(str.substring(start, end));
        }
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Row height is the font's leading plus ascent plus descent plus an 8 px gap; the bitmap
        // height is this multiplied by the row count.
        int height = ((((int) Math.abs(fm.leading)) + ((int) Math.abs(fm.ascent))) + ((int) Math.abs(fm.descent))) + 8;
        // The first baseline sits at leading plus the top extent, so the tallest glyphs fit inside
        // the first row.
        textY = ( ((int) Math.abs(fm.leading)) + ((int) Math.abs(fm.top)) );
        // text containing a line break gets one extra row of height
        int extraLines = str.isEmpty() | str.contains("\n") ? 1 : 0;
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, (textArr.size() + extraLines) * height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(-1);
        Canvas canvas = new Canvas(bitmap);
        for (String s : textArr) {
            float width;
            // Right and centre offsets come from the measured width of this chunk, so each row is
            // aligned on its own.
            if (fontAlign == ALIGN_RIGHT) {
                width = WIDTH - paint.measureText(s);
                textX = width;
            } else if (fontAlign == ALIGN_LEFT) {
                textX = 0.0f;
            } else if (fontAlign == ALIGN_CENTER) {
                width = (WIDTH - paint.measureText(s)) / 2.0f;
                textX = width;
            }
            // Empty or newline-bearing chunks are drawn half a row lower and consume two rows of
            // baseline advance, using the extra row reserved above.
            if (s.isEmpty() | s.contains("\n")) {
                canvas.drawText(s, textX, textY+(height/2), paint);
                textY += (float) height;
            } else {
                canvas.drawText(s, textX, textY, paint);
            }
            textY += (float) height;
        }
        canvas.save();
        canvas.restore();
        return bitmap;
    }

    /**
     * Stacks the bitmaps top to bottom at x = 0 on a canvas as wide as the widest one and as tall
     * as all of them together; narrower bitmaps leave the right side transparent.
     */
    public static Bitmap addBitmapInHead(List<Bitmap> bitmaps) {
        Bitmap bmp = Bitmap.createBitmap(MaxWidthOfBitmapList(bitmaps), CaculateTotalHeight(bitmaps), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        int preHeight = 0;
        int i = 0;
        while (i < bitmaps.size()) {
            canvas.drawBitmap(bitmaps.get(i), 0.0f, (float) preHeight, null);
            preHeight += bitmaps.get(i).getHeight();
            i++;
        }
        return bmp;
    }

    /**
     * Shrinks to a fixed 300x130 whatever the source aspect ratio, then PNG-encodes it; PNG is
     * lossless, so the quality value 20 has no effect.
     */
    private static byte[] bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bm, 300, 130, true);
        resizedBitmap.compress(Bitmap.CompressFormat.PNG, 20, baos);
        resizedBitmap.recycle();
        return baos.toByteArray();
    }

    /**
     * Encodes as full-quality PNG, then as Base64 with default flags, which wrap lines.
     */
    public static String bitmapToString(Bitmap bitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        byte[] bitmapByte = bos.toByteArray();
        return Base64.encodeToString(bitmapByte, Base64.DEFAULT);
    }

    /**
     * Returns null for a null or empty list, or when no element produced a strip.
     */
    public static Bitmap buildPrintBitmap(List<PrintElement> elements, Typeface typeface, int margin) {
        Bitmap bitmap = null;
        if (elements == null || elements.size() == 0) {
            return null;
        }
        List<Bitmap> bmpArr = new ArrayList();
        for (PrintElement element : elements) {
            // Text takes priority, so an element carrying both text and a bitmap prints only the
            // text.
            if (element.getText() != null) {
                Bitmap textMap = buildText2Bitmap(element, typeface, margin);
                if (textMap != null) {
                    bmpArr.add(textMap);
                }
            } else if (element.getBitmap() != null) {
                Bitmap itemBmp = element.getBitmap();
                // Images wider than WIDTH are squeezed to exactly WIDTH while keeping their
                // height, so the aspect ratio changes; for example, 500x200 becomes 384x200.
                // Alignment is not applied to them.
                if (itemBmp.getWidth() > WIDTH) {
                	itemBmp = zoomImage(itemBmp, (double) WIDTH, (double) itemBmp.getHeight());
                }else{
                	// Narrower images are placed on a white WIDTH-wide strip; left alignment keeps
                	// the image as is, and any other code leaves it unpadded.
                	int align = element.getAlign();
                	if(align == ALIGN_LEFT){
                		itemBmp = zoomBmp(itemBmp, "l");
                	} else if (align == ALIGN_CENTER){
                		itemBmp = zoomBmp(itemBmp, "c");
                	} else if (align == ALIGN_RIGHT){
                		itemBmp = zoomBmp(itemBmp, "r");
                	}
                }
                bmpArr.add(itemBmp);
            }else {
                TYLog.d("BitmapUtils", "not support");
            }
        }
        // The same margin value spaces the text lines inside buildText2Bitmap and the strips here.
        if (bmpArr.size() > 0) {
            bitmap = mergeBitmap(bmpArr, margin);
            // The fixed 10 px top margin is non-zero, which setBitmapTopMargin requires.
            bitmap = setBitmapTopMargin(bitmap, 10);
        }
        return bitmap;
    }

    /**
     * Renders one text element in black on a transparent background, wrapped to WIDTH, then crops
     * the layout's top and bottom padding.
     */
    private static Bitmap buildText2Bitmap(PrintElement element, Typeface typeface, int margin) {
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(0xFF000000);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(typeface);
        textPaint.setFakeBoldText(element.isBold());
        textPaint.setStrikeThruText(element.isStrikeout());
        textPaint.setUnderlineText(element.isUnderline());
        boolean isItalic = element.isItalic();
        // text size code -> font size in pixels; codes 11-18 also scale the glyph width
        float lineHeight;
        // Codes 2 and 4 are not listed and fall to the default 24 px. Codes 11 to 18 pair a size
        // with a horizontal scale of 0.5 (narrow) or 2.0 (wide).
        switch (element.getTextSize()) {
            case 1:
                lineHeight = 16;
                break;
            case 3:
                lineHeight = 23.5f;
                break;
            case 5:
                lineHeight = 32;
                break;
            case 6:
                lineHeight = 48;
                break;
            case 11:
                lineHeight = 32;
                textPaint.setTextScaleX(0.5f);
                break;
            case 12:
                lineHeight = 16;
                textPaint.setTextScaleX(2.0f);
                break;
            case 13:
                lineHeight = 48;
                textPaint.setTextScaleX(0.5f);
                break;
            case 14:
                lineHeight = 24;
                textPaint.setTextScaleX(2.0f);
                break;
            case 15:
                lineHeight = 64;
                textPaint.setTextScaleX(0.5f);
                break;
            case 16:
                lineHeight = 32;
                textPaint.setTextScaleX(2.0f);
                break;
            case 17:
                lineHeight = 96;
                textPaint.setTextScaleX(0.5f);
                break;
            case 18:
                lineHeight = 48;
                textPaint.setTextScaleX(2.0f);
                break;
            default:
                lineHeight = 24;
                break;
        }
        // Any alignment code other than 2 or 3 falls back to ALIGN_NORMAL.
        Layout.Alignment align = Layout.Alignment.ALIGN_NORMAL;
        int alignMode = element.getAlign();
        if (alignMode == ALIGN_RIGHT) {
            align = Layout.Alignment.ALIGN_OPPOSITE;
        } else if (alignMode == ALIGN_CENTER) {
            align = Layout.Alignment.ALIGN_CENTER;
        }
        textPaint.setTextSize(lineHeight);
        // Explicit newlines are inserted before layout so that runs with no spaces still break at
        // WIDTH.
        String text = handleText(textPaint, element.getText());
        // Italic text is split at newlines and each line is skewed on its own, so the slant offset
        // does not build up across the whole block.
        if(isItalic) {
            String[] itemArray = text.split("\n");
            List<Bitmap> bitmaps = new ArrayList();
            for (String item : itemArray) {
                // A spacing multiplier of 0 drops the font's natural line height, so each line is
                // spaced by the added value alone, about lineHeight plus margin; for example, code
                // 3 with margin 4 gives rows of roughly 27.5 px.
                StaticLayout staticLayout = new StaticLayout(item, textPaint, WIDTH, align, 0.0f, lineHeight + ((float) margin), true);
                int bottomSpace = staticLayout.getBottomPadding();
                int topSpace = staticLayout.getTopPadding();
                Bitmap bitmap = Bitmap.createBitmap(staticLayout.getWidth(), staticLayout.getHeight(), Bitmap.Config.ARGB_8888);
                staticLayout.draw(new Canvas(bitmap));
                // getTopPadding is zero or negative, so negating it gives the number of rows to
                // cut from the top.
                bitmap = setBitmapItalic(deleteMarginSpace(bitmap, -topSpace, bottomSpace));
                bitmaps.add(bitmap);
            }
            return mergeBitmap(bitmaps, margin);
        }
        // Same layout parameters as the italic branch, applied to the whole wrapped text at once.
        StaticLayout staticLayout = new StaticLayout(text, textPaint, WIDTH, align, 0.0f, lineHeight + ((float) margin), true);
        int bottomSpace = staticLayout.getBottomPadding();
        int topSpace = staticLayout.getTopPadding();
        Bitmap bitmap = Bitmap.createBitmap(staticLayout.getWidth(), staticLayout.getHeight(), Bitmap.Config.ARGB_8888);
        staticLayout.draw(new Canvas(bitmap));
        return deleteMarginSpace(bitmap,-topSpace,bottomSpace);
    }

    /**
     * Counts how many leading characters fit in WIDTH. A character that is one byte in GBK takes
     * half of fontLen, and a two-byte character takes a full fontLen.
     */
    private static int calculateLen(String str, int fontSize) {
        if (str == null || str.length() == 0) {
            return 0;
        }
        int count = 0;
        int fontLen;
        switch (fontSize) {
            case 1:
            case 2:
                fontLen = 16;
                break;
            case 3:
                fontLen = 24;
                break;
            case 4:
            case 5:
                fontLen = 32;
                break;
            case 6:
                fontLen = 48;
                break;
            default:
                fontLen = 20;
                break;
        }
        int i = 0;
        int tmp = WIDTH;
        while (i < str.length()) {
            try {
                // Each character is encoded on its own; a length other than 1 or 2 counts for
                // nothing and costs no width.
                byte[] tmpGbk = String.valueOf(str.charAt(i)).getBytes("gbk");
                if (tmpGbk.length == 1) {
                    tmp -= fontLen / 2;
                    count++;
                }
                if (tmpGbk.length == 2) {
                    tmp -= fontLen;
                    count++;
                }
                // Exact fill: at size 3 (24 px), 32 one-byte characters use 32 x 12 = 384, so the
                // count returned is 32.
                if (tmp == 0) {
                    return count;
                }
                // On overshoot, the character that crossed the edge is dropped from the count.
                if (tmp < 0) {
                    return count - 1;
                }
                i++;
            } catch (Exception e) {
                e.printStackTrace();
                // On an encoding failure the whole remaining string is reported as fitting.
                return str.length();
            }
        }
        return str.length();
    }

    /**
     * Opaque white canvas, used as the background when padding images to WIDTH.
     */
    private static Bitmap createBitmap(int width, int height) {
        Bitmap resBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        resBitmap.eraseColor(-1);
        return resBitmap;
    }

    /**
     * Trims fully transparent rows from the top and bottom by scanning pixels; a bitmap with no
     * visible pixel is returned uncropped.
     */
    private static Bitmap deleteMarginSpace(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int marginTop = 0;
        int marginBottom = 0;
        int bitmapHeight = bitmap.getHeight();
        int bitmapWidth = bitmap.getWidth();
        boolean isSpace = false;
        for (int i = 0; i < bitmapHeight; i++) {
            for (int j = 0; j < bitmapWidth; j++) {
                if (bitmap.getPixel(j, i) != 0) {
                    isSpace = true;
                    break;
                }
            }
            if (isSpace) {
                break;
            }
            marginTop++;
        }
        if (marginTop == bitmapHeight) {
            return bitmap;
        }
        isSpace = false;
        for (int i = bitmapHeight - 1; i > 0; i--) {
            for (int j = 0; j < bitmapWidth; j++) {
                if (bitmap.getPixel(j, i) != 0) {
                    isSpace = true;
                    break;
                }
            }
            if (isSpace) {
                break;
            }
            marginBottom++;
        }
        // The crop keeps the full width and spans from the first to the last non-transparent row.
        return Bitmap.createBitmap(bitmap, 0, marginTop, bitmap.getWidth(), (bitmap.getHeight() - marginTop) - marginBottom);
    }

    /**
     * Crops a fixed number of rows: top from the top edge and bottom from the bottom edge; both
     * must be non-negative and smaller together than the height.
     */
    private static Bitmap deleteMarginSpace(Bitmap bitmap, int top, int bottom) {
        if (bitmap == null) {
            return null;
        }
        return Bitmap.createBitmap(bitmap, 0, top, bitmap.getWidth(), (bitmap.getHeight() - top) - bottom);
    }

    private static String generateFileName() {
        return UUID.randomUUID().toString();
    }

    private static String getPicture(Bitmap bitmap) {
        return Base64.encodeToString(bitmap2Bytes(bitmap), Base64.DEFAULT);
    }

    /**
     * Thresholds each pixel on its weighted grey level (0.3 R + 0.59 G + 0.11 B) and keeps alpha.
     * Levels above 95 become black (0) and the rest become white (255).
     */
    private static Bitmap gray2Binary(Bitmap graymap) {
        int i;
        int j;
        int width = graymap.getWidth();
        int height = graymap.getHeight();
        Bitmap binarymap = graymap.copy(Bitmap.Config.ARGB_8888, true);
        for (i = 0; i < width; i++) {
            for (j = 0; j < height; j++) {
                int col = binarymap.getPixel(i, j);
                int alpha = col & 0xFF000000;
                int red = (0xFF0000 & col) >> 16;
                int green = (0xFF00 & col) >> 8;
                int blue = col & 255;
                // Example: RGB (100, 100, 100) gives grey 100, which is above 95, so the pixel
                // becomes 0,0,0.
                int grey = (int) ((((float) red) * 0.3) + (((float) green) * 0.59) + (((float) blue) * 0.11));
                if (grey > 95) {
                    grey = 0;
                } else {
                    grey = 255;
                }
                binarymap.setPixel(i, j, (alpha | (grey << 16)) | (grey << 8) | grey);
            }
        }
        return binarymap;
    }

    private static String handleText(TextPaint textPaint, String text) {
        if (textPaint.measureText(text) > WIDTH) {
            StringBuilder stringBuilder = new StringBuilder(text);
            StringBuilder sb = new StringBuilder();
            int breaks = 0;
            for (int i = 0; i < text.length(); i++) {
                sb.append(text.charAt(i));
                if (!(textPaint.measureText(sb.toString()) <= WIDTH)) {
                    // Earlier breaks have shifted the text by one character each.
                    stringBuilder.insert(i + breaks++, "\n");
                    sb.setLength(0);
                    sb.append(text.charAt(i));
                }
            }
            return stringBuilder.toString();
        }
        return text;
    }

    /**
     * Brightens every channel by a factor of 1.1 plus 30, capped at 255, then passes the result to
     * gray2Binary; for example, a channel of 100 becomes 110 and then 140.
     */
    public static Bitmap lineGrey(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap bm = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                int col = bitmap.getPixel(i, j);
                int alpha = col & 0xFF000000;
                int red = (int) (((double) ((0xFF0000 & col) >> 16)) * 1.1d);
                int green = (int) (((double) ((0xFF00 & col) >> 8)) * 1.1d);
                int blue = (int) (((double) (col & 255)) * 1.1d);
                // The cap keeps each channel within 8 bits so the shifted values do not spill into
                // neighbouring channels when repacked.
                if (red + 30 >= 255) {
                    red = 255;
                } else {
                    red += 30;
                }
                if (green + 30 >= 255) {
                    green = 255;
                } else {
                    green += 30;
                }
                if (blue + 30 >= 255) {
                    blue = 255;
                } else {
                    blue += 30;
                }
                bm.setPixel(i, j, (alpha | (red << 16)) | (green << 8) | blue);
            }
        }
        return gray2Binary(bm);
    }

    /**
     * Copies main and draws insert at its top edge, offset against WIDTH rather than main's width.
     * Only "c" and "r" draw the insert; any other value returns a plain copy of main.
     */
    private static Bitmap mergeBitmap(Bitmap main, Bitmap insert, String align) {
        int x = 0;
        Bitmap bitmap = Bitmap.createBitmap(main.getWidth(), main.getHeight(), main.getConfig());
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(main, new Matrix(), null);
        // Centre offset example: an insert 200 wide gets (384 - 200) / 2 = 92.
        if ("c".equals(align)) {
            int i;
            if (insert.getWidth() == WIDTH) {
                i = 0;
            } else {
                i = (WIDTH - insert.getWidth()) / 2;
            }
            canvas.drawBitmap(insert, (float) i, 0.0f, null);
        }
        if ("r".equals(align)) {
            if (insert.getWidth() != WIDTH) {
                x = WIDTH - insert.getWidth();
            }
            canvas.drawBitmap(insert, (float) x, 0.0f, null);
        }
        return bitmap;
    }

    /**
     * Stacks the bitmaps vertically with a white strip of margin pixels under each, on a canvas as
     * wide as the widest one; returns null for a null or empty list.
     */
    public static Bitmap mergeBitmap(List<Bitmap> bmpArr, int margin) {
        if (bmpArr == null || bmpArr.size() == 0) {
            return null;
        }
        int maxWidth = 0;
        int bitmapHeight = 0;
        for (Bitmap bitmap : bmpArr) {
            // Total height is the sum of height plus margin per item; for example, heights 30 and
            // 20 with margin 5 give 60.
            bitmapHeight = (bitmapHeight + bitmap.getHeight()) + margin;
            if (maxWidth < bitmap.getWidth()) {
                maxWidth = bitmap.getWidth();
            }
        }
        Bitmap zoomBitmap = Bitmap.createBitmap(maxWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(zoomBitmap);
        Bitmap item = null;
        int valueY = 0;
        for (int i = 0; i < bmpArr.size(); i++) {
            // The padded item is item height plus margin tall, which fills exactly the slot
            // reserved for it in the total height.
            item = setBitmapButtomMargin(bmpArr.get(i), margin);
            if (bmpArr.size() == 1||i==0) {
                canvas.drawBitmap(item, 0.0f, 0.0f, null);
            } else {
                // The offset grows by the previous item's unpadded height plus margin, so each
                // item starts just below the previous item's white strip; with the example above
                // the second item starts at 35.
                valueY += bmpArr.get(i - 1).getHeight() + margin;
                canvas.drawBitmap(item, 0.0f, (float) valueY, null);
            }
        }
        return zoomBitmap;
    }

    /**
     * Writes the bitmap as PNG to a new file named with a random UUID, under external storage when
     * it is mounted and the app's files directory otherwise. Returns the absolute path, or null on
     * an IOException.
     */
    public static String saveBitmap(Context context, Bitmap bm) {
        String path;
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if (Environment.getExternalStorageState().equals("mounted")) {
            path = "/sdcard/dskqxt/pict/";
        } else {
            path = context.getApplicationContext().getFilesDir().getAbsolutePath() + "/dskqxt/pict/";
        }
        try {
            File dirFile = new File(path + generateFileName() + ".jpg");
            if (!dirFile.exists()) {
                dirFile.getParentFile().mkdirs();
                dirFile.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(dirFile);
            bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            return dirFile.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A margin of 0 returns the bitmap as it is.
     */
    private static Bitmap setBitmapButtomMargin(Bitmap bitmap, int margin) {
        // Appends an opaque white strip of margin pixels below the bitmap.
        if (bitmap == null || margin == 0) {
            return bitmap;
        }
        int width = bitmap.getWidth();
        Bitmap mBitmap = Bitmap.createBitmap(width, bitmap.getHeight() + margin, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mBitmap);
        Bitmap noMap = Bitmap.createBitmap(width, margin, Bitmap.Config.ARGB_8888);
        noMap.eraseColor(-1);
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
        canvas.drawBitmap(noMap, 0.0f, (float) bitmap.getHeight(), null);
        return mBitmap;
    }

    /**
     * Skews horizontally by -0.2 and then scales uniformly back to the original width, so the
     * result is slanted and slightly shorter. For example, 384x100 becomes about 404 wide after
     * the skew and about 384x95 after scaling.
     */
    public static Bitmap setBitmapItalic(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.setSkew(-0.2f, 0.0f);
        Bitmap skewBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        Matrix scratterMatrix = new Matrix();
        float scale = ((float) bitmap.getWidth()) / ((float) skewBitmap.getWidth());
        scratterMatrix.postScale(scale, scale);
        return Bitmap.createBitmap(skewBitmap, 0, 0, skewBitmap.getWidth(), skewBitmap.getHeight(), scratterMatrix, true);
    }

    /**
     * Inserts a white strip of margin pixels above the bitmap. A margin of 0 throws an exception
     * here.
     */
    private static Bitmap setBitmapTopMargin(Bitmap bitmap, int margin) {
        // The white strip is drawn first and the bitmap is placed directly beneath it.
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        Bitmap mBitmap = Bitmap.createBitmap(width, bitmap.getHeight() + margin, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mBitmap);
        Bitmap noMap = Bitmap.createBitmap(width, margin, Bitmap.Config.ARGB_8888);
        noMap.eraseColor(-1);
        canvas.drawBitmap(noMap, 0.0f, 0.0f, null);
        canvas.drawBitmap(bitmap, 0.0f, (float) noMap.getHeight(), null);
        return mBitmap;
    }

    /**
     * Returns null when the Base64 decoding throws; BitmapFactory itself returns null for bytes it
     * cannot decode.
     */
    public static Bitmap stringToBitmap(String bitmap) {
        try {
            byte[] bitmapArray = Base64.decode(bitmap, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Text without a newline is rendered directly; otherwise each line is rendered separately and
     * the results are stacked.
     */
    public static Bitmap text2Bitmap(Context context, String text, int fontSize, int fontAlign, Typeface typeface) {
        if (!text.contains("\n")) {
            return StringtoBitmap(context, text, fontSize, fontAlign, typeface);
        }
        // The limit of -1 keeps trailing empty strings, so a trailing newline still yields a final
        // empty row.
        String[] itemArray = text.split("\n", -1);
        List<Bitmap> bitmaps = new ArrayList();
        for (String item : itemArray) {
            bitmaps.add(StringtoBitmap(context, item, fontSize, fontAlign, typeface));
        }
        return addBitmapInHead(bitmaps);
    }

    /**
     * Decodes, scales to exactly width x height, and, unless alignment is "l", places the result
     * on a white WIDTH x height canvas; the outcome is re-encoded as Base64 PNG.
     */
    public static String zoomBase64(String base64, int width, int height, String align) {
        Bitmap oldBitmap = stringToBitmap(base64);
        Bitmap newBitmap = zoomImage(oldBitmap, (double) width, (double) height);
        if ("l".equals(align)) {
            return bitmapToString(newBitmap);
        }
        return bitmapToString(mergeBitmap(createBitmap(WIDTH, height), newBitmap, align));
    }

    /**
     * "l" returns the same bitmap object; other codes return a new white WIDTH-wide copy with the
     * bitmap placed by mergeBitmap.
     */
    public static Bitmap zoomBmp(Bitmap oldBmp, String arg) {
        if("l".equals(arg)) {
    		return oldBmp;
    	}else{
    		Bitmap backBmp = createBitmap(WIDTH, oldBmp.getHeight());
    		return mergeBitmap(backBmp, oldBmp, arg);
    	}
    }
    
    /**
     * Same steps as zoomBase64 but returns the Bitmap instead of re-encoding it.
     */
    public static Bitmap zoomBmp(String base64, int width, int height, String align) {
        Bitmap oldBitmap = stringToBitmap(base64);
        Bitmap newBitmap = zoomImage(oldBitmap, (double) width, (double) height);
    	if("l".equals(align)) {
    		return newBitmap;
    	} else {
    		return mergeBitmap(createBitmap(WIDTH, height), newBitmap, align);
    	}
    }

    /**
     * Scales each axis independently to the requested size, so the aspect ratio changes unless the
     * caller passes proportional values.
     */
    public static Bitmap zoomImage(Bitmap bitmap, double width, double height) {
        float oldWidth = (float) bitmap.getWidth();
        float oldHeight = (float) bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(((float) width) / oldWidth, ((float) height) / oldHeight);
        return Bitmap.createBitmap(bitmap, 0, 0, (int) oldWidth, (int) oldHeight, matrix, true);
    }
}
