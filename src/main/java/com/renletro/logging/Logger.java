package com.renletro.logging;

import android.util.Log;

/**
 * Debug log tagged with the calling class's simple name.
 */
public class Logger {

    public static void debug(Class<?> cls, String msg) {
        // Goes straight to android.util.Log, so Logger2's on/off switches don't affect it.
        Log.d(cls.getSimpleName(), msg);
    }
}
