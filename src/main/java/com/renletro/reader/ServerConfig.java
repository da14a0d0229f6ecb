package com.renletro.reader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The automatic decode server, tried after the configured servers have failed. A null host
 * clears it.
 */
public class ServerConfig {
    private static final ServerConfig INSTANCE = new ServerConfig();
    private String host;
    private int port;

    public static ServerConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Host and port change together under the lock, so readers never see one server's host with
     * another's port.
     */
    public synchronized void setServer(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** host:port, or null when no server is set. */
    public synchronized String getDecodeAddress() {
        return host == null ? null : host + ":" + port;
    }

    public synchronized Collection<ServerAddress> getDecodeServers() {
        // A new list on each call, so callers may change it; empty when no host is set, else one
        // entry.
        List<ServerAddress> list = new ArrayList<ServerAddress>();
        if (host != null) {
            list.add(new ServerAddress().setHost(host).setPort(port));
        }
        return list;
    }
}
