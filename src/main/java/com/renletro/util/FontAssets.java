/*
 * Creates the target folder, then copies the named asset into dir/fileName in 8 KB chunks,
 * overwriting any file already there. Both streams close even on error, and any IOException is
 * passed to the caller.
 */
package com.renletro.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies font files out of the app's assets.
 */
public class FontAssets {

    public static void copy(Context ctx, String assetName, String dir, String fileName) throws IOException {
        new File(dir).mkdirs();
        try (InputStream in = ctx.getAssets().open(assetName);
                OutputStream out = new FileOutputStream(new File(dir, fileName))) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }
}
