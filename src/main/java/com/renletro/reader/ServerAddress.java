/*
 * A mutable host and port pair whose setters return this, so an address can be built in one
 * chained expression. equals and hashCode both use the two fields, so equal addresses behave as
 * one key in sets and maps.
 */
package com.renletro.reader;

import java.io.Serializable;

/**
 * Host and port of a decode server.
 */
public class ServerAddress implements Serializable {
    private String host;
    private int port;

    public ServerAddress setHost(String host) {
        this.host = host;
        return this;
    }

    public ServerAddress setPort(int port) {
        this.port = port;
        return this;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ServerAddress)) {
            return false;
        }
        ServerAddress a = (ServerAddress) o;
        // Two null hosts count as equal; the ports must match exactly.
        return port == a.port && (host == null ? a.host == null : host.equals(a.host));
    }

    @Override
    public int hashCode() {
        return (host == null ? 0 : host.hashCode()) * 31 + port;
    }

    @Override
    public String toString() {
        // A null host prints as "null:" followed by the port.
        return host + ":" + port;
    }
}
