/*
 * One process-wide list of print items with each call locked on the class; add keeps insertion
 * order, and get throws for an index outside 0..size()-1.
 */
package com.renletro.print;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of the print job being built.
 */
public class PrintItemStore {

    private static final List<PrintItem> items = new ArrayList<PrintItem>();

    public static synchronized void add(PrintItem item) {
        items.add(item);
    }

    public static synchronized int size() {
        return items.size();
    }

    public static synchronized PrintItem get(int index) {
        return items.get(index);
    }

    public static synchronized void clear() {
        items.clear();
    }
}
