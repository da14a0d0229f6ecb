package com.renletro.reader;

/**
 * Connect and read timeouts in ms of the auth server and the decode servers.
 */
public class ServerTimeouts {
    public static int authServerTimeout = 5000;
    public static int authServerTimeoutLimit = 5000;
    /**
     * Read at each SamConnection.connect, so changes apply to later connections.
     */
    public static int decodeServerTimeout = 5000;
    public static int decodeServerTimeoutLimit = 5000;
}
