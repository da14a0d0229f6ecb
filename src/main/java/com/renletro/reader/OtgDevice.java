package com.renletro.reader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The serial number of the current read: the time of the read and a running count.
 */
public class OtgDevice {
    private static final OtgDevice INSTANCE = new OtgDevice();
    private int count;
    /**
     * "" until nextSerial runs, and again after reset.
     */
    private String serial = "";

    public static OtgDevice getInstance() {
        return INSTANCE;
    }

    public synchronized void nextSerial() {
        // The count wraps from 9999 to 0 and stays four digits. Serial = 14 time digits + 4 = 18
        // characters.
        count = (count + 1) % 10000;
        serial = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + String.format(Locale.US, "%04d", count);
    }

    public synchronized String getSerial() {
        return serial;
    }

    public synchronized void reset() {
        count = 0;
        serial = "";
    }
}
