package com.wildma.idcardcamera.utils;

import android.content.Context;

import java.io.File;

public class FileUtils {
    /** The folder the ID-card photos are written to. */
    public static File getCacheDir(Context context) {
        return new File(context.getExternalCacheDir(), "idcardcamera");
    }

    /** Deletes the ID-card photos. */
    public static void clearCache(Context context) {
        File[] files = getCacheDir(context).listFiles();
        // listFiles gives null when the folder does not exist.
        if (files == null) return;
        for (File file : files) {
            // Failed deletes are ignored.
            file.delete();
        }
    }
}
