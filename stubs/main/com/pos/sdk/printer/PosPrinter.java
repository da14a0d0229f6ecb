// Stand-in for the terminal's thermal printer service (com.pos.sdk.printer.PosPrinter): one 384-dot printer whose
// cache of text lines and bitmap files print() renders into the paper roll file posprinter/receipt.txt under external
// storage (text aligned in columns, one character per dot of an image, '#' for black), then reports through the listener.
package com.pos.sdk.printer;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * This stub renders into a text file instead of driving the terminal's thermal printer: each
 * cached line becomes one line of text, and bitmaps become one character per dot, so nothing is
 * printed on paper.
 */
public class PosPrinter {
    private static final int PIXEL_X = 384;

    public interface EventListener {
        void onCursorChanged(PosPrinter printer, int arg1, int arg2, int arg3, int arg4);

        void onError(PosPrinter printer, int status, int extra);

        void onInfo(PosPrinter printer, int what, int extra);
    }

    public static class Parameters {
        int stepByKeyStroke;
        int lineSpace;
        int fontSize = 24;
        String fontName;
        int gray;
        int fontEffect;
        int align;

        public void setPrintStepByKeyStroke(int value) {
            stepByKeyStroke = value;
        }

        public void setLineSpace(int value) {
            lineSpace = value;
        }

        public void setFontSize(int value) {
            fontSize = value;
        }

        public void setFontName(String value) {
            fontName = value;
        }

        public void setPrintGray(int value) {
            gray = value;
        }

        public void setFontEffet(int value) {
            fontEffect = value;
        }

        /** 0 left, 1 center, 2 right. */
        public void setPrintAlign(int value) {
            align = value;
        }
    }

    private final List<String> cache = new ArrayList<>();
    private Parameters parameters = new Parameters();
    private EventListener listener;
    private int state;

    public static int getNumberOfPrinters() {
        return 1;
    }

    /**
     * In this stub, every printer id gets the same fixed answer: 384 dots wide and paper always
     * present, whatever the id and whether or not any paper could be out.
     */
    public static void getPrinterInfo(int id, PosPrinterInfo info) {
        info.mPixelX = PIXEL_X;
        info.mHavePaper = 1;
    }

    public static PosPrinter open() {
        return new PosPrinter();
    }

    public static PosPrinter open(int id) {
        return new PosPrinter();
    }

    public Parameters getParameters() {
        return parameters;
    }

    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
    }

    public void setOnEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void getPrintStateInfo(PosPrintStateInfo info) {
        info.mState = state;
    }

    /** Feeds the paper by the given number of dots, one blank line per text line height. */
    public int setPrintCtrlFeed(int dots) {
        for (int i = 0; i < dots / parameters.fontSize; i++) {
            cache.add("");
        }
        return 0;
    }

    /**
     * blackTag and mask are ignored in this stub, so both overloads only feed blank lines like the
     * one-argument form.
     */
    public int setPrintCtrlFeed(int dots, int blackTag) {
        return setPrintCtrlFeed(dots);
    }

    public int setPrintCtrlFeed(int dots, int blackTag, int mask) {
        return setPrintCtrlFeed(dots);
    }

    public void printText(String text) {
        addTextToCurCache(text);
        print();
    }

    /** Each line of text, wrapped at the column count of the font size, placed by the alignment. */
    public void addTextToCurCache(String text) {
        int columns = Math.max(1, PIXEL_X * 2 / Math.max(1, parameters.fontSize));
        String[] lines = text.split("\n", -1);
        int count = text.endsWith("\n") ? lines.length - 1 : lines.length;
        for (int i = 0; i < count; i++) {
            String line = lines[i];
            do {
                String part = line.substring(0, Math.min(columns, line.length()));
                line = line.substring(part.length());
                cache.add(place(part, columns));
            } while (!line.isEmpty());
        }
    }

    /** Reads an uncompressed 1, 24 or 32 bit BMP file; an unreadable file leaves an error for print(). */
    public void addBmpToCurCache(String path) {
        try {
            ByteBuffer bmp = ByteBuffer.wrap(Files.readAllBytes(new File(path).toPath()))
                    .order(ByteOrder.LITTLE_ENDIAN);
            int dataOffset = bmp.getInt(10);
            int width = bmp.getInt(18);
            int height = bmp.getInt(22);
            int bpp = bmp.getShort(28);
            if (bmp.getShort(0) != 0x4D42 || bmp.getInt(30) != 0 || width <= 0 || width > PIXEL_X
                    || (bpp != 1 && bpp != 24 && bpp != 32)) {
                throw new IOException("unsupported bitmap " + path);
            }
            int palette = 14 + bmp.getInt(14);
            int stride = (width * bpp + 31) / 32 * 4;
            for (int y = 0; y < Math.abs(height); y++) {
                int row = dataOffset + stride * (height > 0 ? height - 1 - y : y);
                StringBuilder line = new StringBuilder();
                for (int x = 0; x < width; x++) {
                    int p;
                    if (bpp == 1) {
                        int index = (bmp.get(row + x / 8) >> (7 - x % 8)) & 1;
                        p = palette + index * 4;
                    } else {
                        p = row + x * bpp / 8;
                    }
                    int luma = (bmp.get(p) & 0xFF) * 114 + (bmp.get(p + 1) & 0xFF) * 587 + (bmp.get(p + 2) & 0xFF) * 299;
                    line.append(luma < 128000 ? '#' : ' ');
                }
                cache.add(place(line.toString(), PIXEL_X));
            }
        } catch (IOException | IndexOutOfBoundsException e) {
            cache.add(null);
        }
    }

    public void cleanCache() {
        cache.clear();
    }

    /** Appends the cache to the paper roll file, empties the cache and reports state 1, or 6 on a failure. */
    public void print() {
        // In this stub, print() writes to posprinter/receipt.txt under external storage instead of
        // the paper roll, and only the font size and the alignment from Parameters change the
        // output.
        File dir = new File(Environment.getExternalStorageDirectory(), "posprinter");
        dir.mkdirs();
        state = 1;
        try (Writer out = new FileWriter(new File(dir, "receipt.txt"), true)) {
            for (String line : cache) {
                if (line == null) {
                    state = 6;
                } else {
                    out.write(line.replaceAll(" +$", "") + "\n");
                }
            }
        } catch (IOException e) {
            state = 6;
        }
        cache.clear();
        if (listener != null) {
            listener.onInfo(this, state, 0);
        }
    }

    private String place(String text, int width) {
        int pad = parameters.align == 1 ? (width - text.length()) / 2
                : parameters.align == 2 ? width - text.length() : 0;
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < pad; i++) {
            s.append(' ');
        }
        return s.append(text).toString();
    }
}
