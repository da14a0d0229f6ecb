package com.renletro.reader;

public class StringUtil2 {
    public static boolean isEmpty(String s) {
        // Null and whitespace-only strings both count as empty.
        return s == null || s.trim().length() == 0;
    }

    /** A module probe (0x43) answered with status 0. */
    public static boolean isPresent(byte status) {
        return status == 0;
    }
}
