package com.renletro.log;

import com.renletro.reader.Logger2;

/**
 * Log calls of the terminal SDK code, tagged with the calling class.
 */
public class LogUtil {
    public static void debug(Class<?> cls, String msg) {
        Logger2.debug(cls.getSimpleName(), msg);
    }

    public static void info(Class<?> cls, String msg) {
        Logger2.info(cls.getSimpleName(), msg);
    }

    /**
     * No tag is passed, so Logger2 uses its default tag.
     */
    public static void log(String msg) {
        Logger2.log(msg);
    }
}
