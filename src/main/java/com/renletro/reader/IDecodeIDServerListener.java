package com.renletro.reader;

/**
 * Told which decode server an attempt uses and the how-many-th attempt on it this is.
 */
public interface IDecodeIDServerListener {
    void getThisServer(String host, int port, int times);
}
