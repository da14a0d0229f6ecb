package com.renletro.reader.update;

import com.renletro.reader.Logger2;

import java.io.File;

/**
 * Writes a firmware file to a reader: connect, enter boot mode (the reader comes back as a boot
 * device, so it is connected again), write, verify, leave boot mode. Returns 0 or the negative
 * number of the step that failed.
 */
public class FirmwareUpdater {
    private final IUpdatable device;
    private final IUpdateProgressListener listener;

    public FirmwareUpdater(IUpdatable device, IUpdateProgressListener listener) {
        this.device = device;
        this.listener = listener;
    }

    public int update(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return -1;
        }
        // Set before any device step, so each step's progress can reach the listener.
        device.setProgressListener(listener);
        if (!device.connect()) {
            return -2;
        }
        if (!device.isInBootMode()) {
            if (!device.enterBootMode()) {
                return -3;
            }
            // This connect result is ignored; the boot-mode check after it decides, returning -3
            // either way.
            device.connect();
            if (!device.isInBootMode()) {
                return -3;
            }
        }
        if (!device.writeFirmware(file)) {
            return -4;
        }
        if (!device.verifyFirmware()) {
            return -5;
        }
        // Reached only after verification passed; a failed verify leaves the reader in boot mode.
        if (!device.exitBootMode()) {
            return -6;
        }
        Logger2.info("FirmwareUpdater", "firmware written: " + path);
        return 0;
    }
}
