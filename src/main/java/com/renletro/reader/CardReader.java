package com.renletro.reader;

import com.renletro.cu.ApduCommand;

/**
 * Frame transport to a reader module. state() 3 means connected.
 */
public interface CardReader {
    int open(String path, int baudrate);

    int close();

    int closeId();

    int state();

    void setStateAdapter(ReaderStateListener listener);

    /**
     * The Bluetooth reader returns null when it has no socket or the exchange fails.
     */
    ApduCommand transCmd(ApduCommand command);
}
