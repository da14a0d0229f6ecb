/*
 * Every public method funnels into write with a fixed level: v is verbose, debug and logDebug are
 * debug, info, i, log, logInfo and logInfoWithTag are info, logWarn is warn, and error, e,
 * logError and logException are error. Two static switches decide where a line goes, logcat on by
 * default and the file off by default, and either can be changed at any time.
 */
package com.renletro.reader;

import android.util.Log;

import com.renletro.log.LogItem;
import com.renletro.log.LogWriter;

/**
 * The SDK's log: android.util.Log while the normal log is on, and the sdk_log file while the file
 * log is on.
 */
public class Logger2 {
    private static final String TAG = "ReaderSDK";
    private static boolean normalLog = true;
    private static boolean fileLog = false;

    public static void setNormalLogEnabled(boolean enabled) {
        normalLog = enabled;
    }

    public static void setFileLogEnabled(boolean enabled) {
        fileLog = enabled;
    }

    private static void write(int level, String tag, String msg, Throwable t) {
        if (tag == null) {
            // Overloads without a tag pass null and are logged under ReaderSDK.
            tag = TAG;
        }
        if (msg == null) {
            // Overloads that take only a throwable pass a null message, so the throwable's
            // toString becomes the message; with both null the message is "null".
            msg = String.valueOf(t);
        }
        if (normalLog) {
            // Logcat gets the stack trace on the lines after the message.
            Log.println(level, tag, t == null ? msg : msg + '\n' + Log.getStackTraceString(t));
        }
        if (fileLog) {
            // The file line holds the tag, the numeric level and the message but no stack trace:
            // info("AuthHelper", "x") appends "AuthHelper | 4 | x" to sdk_log.txt.
            LogWriter.write(new LogItem("sdk_log", new String[]{tag, String.valueOf(level), msg}));
        }
    }

    public static void v(String tag, String msg) { write(Log.VERBOSE, tag, msg, null); }
    public static void v(String tag, String msg, Throwable t) { write(Log.VERBOSE, tag, msg, t); }
    public static void debug(String msg) { write(Log.DEBUG, null, msg, null); }
    public static void debug(String tag, String msg) { write(Log.DEBUG, tag, msg, null); }
    public static void debug(String msg, Throwable t) { write(Log.DEBUG, null, msg, t); }
    public static void debug(String tag, String msg, Throwable t) { write(Log.DEBUG, tag, msg, t); }
    public static void logDebug(String msg) { write(Log.DEBUG, null, msg, null); }
    public static void logDebug(String tag, String msg) { write(Log.DEBUG, tag, msg, null); }
    public static void logDebug(String tag, Throwable t) { write(Log.DEBUG, tag, null, t); }
    public static void logDebug(String tag, String msg, Throwable t) { write(Log.DEBUG, tag, msg, t); }
    public static void info(String msg) { write(Log.INFO, null, msg, null); }
    public static void info(String tag, String msg) { write(Log.INFO, tag, msg, null); }
    public static void i(String msg) { write(Log.INFO, null, msg, null); }
    public static void i(String tag, String msg) { write(Log.INFO, tag, msg, null); }
    public static void log(String msg) { write(Log.INFO, null, msg, null); }
    public static void log(String tag, String msg) { write(Log.INFO, tag, msg, null); }
    public static void logInfo(String msg) { write(Log.INFO, null, msg, null); }
    public static void logInfo(String tag, String msg) { write(Log.INFO, tag, msg, null); }
    public static void logInfoWithTag(String tag, String msg) { write(Log.INFO, tag, msg, null); }
    public static void logWarn(String msg) { write(Log.WARN, null, msg, null); }
    public static void logWarn(String tag, String msg) { write(Log.WARN, tag, msg, null); }
    public static void error(String msg) { write(Log.ERROR, null, msg, null); }
    public static void error(String tag, String msg) { write(Log.ERROR, tag, msg, null); }
    public static void e(String tag, String msg) { write(Log.ERROR, tag, msg, null); }
    public static void logError(String tag, String msg) { write(Log.ERROR, tag, msg, null); }
    /**
     * Here the second argument is the throwable, not a message, so the logged text is the
     * throwable's toString.
     */
    public static void logError(String tag, Throwable t) { write(Log.ERROR, tag, null, t); }
    public static void logError(String tag, String msg, Throwable t) { write(Log.ERROR, tag, msg, t); }
    public static void logException(String tag, Throwable t) { write(Log.ERROR, tag, null, t); }
    public static void logException(String tag, String msg, Throwable t) { write(Log.ERROR, tag, msg, t); }
}
