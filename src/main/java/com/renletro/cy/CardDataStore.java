package com.renletro.cy;

import android.content.Context;

import com.renletro.reader.ReaderConfig;

/**
 * Keeps the context and settings of the contactless reader.
 */
public enum CardDataStore {
    INSTANCSE;

    private Context context;
    private ReaderConfig config;

    /**
     * Each call replaces both the context and the config held before.
     */
    public void init(Context context, ReaderConfig config) {
        this.context = context;
        this.config = config;
    }
}
