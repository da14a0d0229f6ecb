/*
 * FirmwareUpdater calls these steps in order: connect, boot-mode check and entry, write, verify,
 * exit. Each step reports failure by returning false.
 */
package com.renletro.reader.update;

import java.io.File;

/**
 * A reader whose firmware can be replaced.
 */
public interface IUpdatable {
    void setProgressListener(IUpdateProgressListener listener);

    boolean connect();

    boolean isInBootMode();

    boolean enterBootMode();

    boolean writeFirmware(File file);

    boolean verifyFirmware();

    boolean exitBootMode();
}
