package com.renletro.log;

/**
 * One line of a log file: the file it goes to and its fields.
 */
public class LogItem {
    final String fileName;
    final String[] fields;

    public LogItem(String fileName, String[] fields) {
        this.fileName = fileName;
        // The array is copied, so later changes to the caller's array don't alter the logged line.
        this.fields = fields.clone();
    }
}
