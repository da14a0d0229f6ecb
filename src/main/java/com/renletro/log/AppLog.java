package com.renletro.log;

import com.renletro.reader.Logger2;

/**
 * Log calls of the printer service, tagged with the calling class.
 */
public class AppLog {
    public static void debug(Class<?> cls, String msg) {
        // The tag is the simple name, so same-named classes in different packages share one tag.
        Logger2.debug(cls.getSimpleName(), msg);
    }

    public static void error(Class<?> cls, String msg) {
        Logger2.error(cls.getSimpleName(), msg);
    }
}
