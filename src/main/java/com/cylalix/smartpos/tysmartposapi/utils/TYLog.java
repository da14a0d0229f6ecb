/*
 * Gates android.util.Log calls behind one shared static threshold: each method logs only when
 * LEVEL is at or below its own rank, from 1 for v up to 5 for e.
 */
package com.cylalix.smartpos.tysmartposapi.utils;

import android.util.Log;

public class TYLog
{
    private static int LEVEL = 1;

    public static void v(String tag, String log)
    {
        if (LEVEL <= 1) {
            Log.v(tag, log);
        }
    }
    public static void d(String tag, String log)
    {
        if (LEVEL <= 2) {
            android.util.Log.d(tag, log);
        }
    }
    public static void i(String tag, String log)
    {
        if (LEVEL <= 3) {
            Log.i(tag, log);
        }
    }
    public static void w(String tag, String log)
    {
        if (LEVEL <= 4) {
            Log.w(tag, log);
        }
    }
    public static void e(String tag, String log)
    {
        if (LEVEL <= 5) {
            Log.e(tag, log);
        }
    }

    /**
     * A level above 5 silences every method, and 1 or less lets all of them through.
     */
    public static void setLogLevel(int level) {
        LEVEL = level;
    }
}
