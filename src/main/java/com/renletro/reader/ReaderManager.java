package com.renletro.reader;

import android.content.Context;

/**
 * Holds the reader settings that every reader registers, the automatic decode server and the
 * index of the decode server to try first.
 */
public class ReaderManager {
    private static final ReaderManager INSTANCE = new ReaderManager();
    static Context appContext;
    private ReaderConfig config;
    private volatile boolean reading;

    public static ReaderManager getInstance() {
        return INSTANCE;
    }

    /** Keeps the application context for the saved settings and the licence request's device id. */
    public static void init(Context context) {
        // Falls back to the given context when it has no application context, so a non-null
        // argument never leaves appContext null.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Registers the settings of the reader in use; getConfig returns them from now on. */
    public synchronized ReaderManager init(ReaderConfig config) {
        this.config = config;
        return this;
    }

    public synchronized ReaderConfig getConfig() {
        return config;
    }

    public ServerConfig getServerConfig() {
        return ServerConfig.getInstance();
    }

    public void setReading(boolean reading) {
        this.reading = reading;
    }

    public int getServerIndex(Context context) {
        // A null context uses the one kept by init(Context); saveServerIndex does the same, so
        // both use one prefs key.
        return PrefUtil.getInt(context != null ? context : appContext, "server_index");
    }

    public void saveServerIndex(Context context, int index) {
        PrefUtil.putInt(context != null ? context : appContext, "server_index", index);
    }
}
