package com.renletro.common;

import android.os.Environment;

/**
 * Folders the printer reads images and fonts from. Each ends with "/".
 */
public class PathConfig {

    public static String baseDir = Environment.getExternalStorageDirectory().getPath() + "/renletro/";

    /**
     * Set from baseDir once at class load; changing baseDir later moves neither fontsDir nor
     * fontPrefix.
     */
    public static String fontsDir = baseDir;

    /** Where fonts copied to fontsDir + "fonts/" are found. */
    public static String fontPrefix = fontsDir + "fonts/";
}
