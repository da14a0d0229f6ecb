package com.renletro.reader;

/**
 * Reader and read states: 0 closed, 3 connected, 4 ready, 10-16 the steps of an ID-card read.
 */
public interface ReaderStateListener {
    /**
     * SamConnection reports 13 and 15 before sending A4 and A5 frames.
     */
    void stateChanged(int state);
}
