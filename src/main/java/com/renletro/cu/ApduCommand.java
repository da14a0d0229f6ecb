package com.renletro.cu;

import java.io.IOException;

/**
 * One reader/SAM frame: [command][status][length lo][length hi][data...][tail].
 * The length is little-endian and the whole frame is length + 5 bytes. The tail byte is the XOR of
 * command, status and data unless it is set explicitly.
 */
public class ApduCommand {
    private byte command;
    private byte status;
    /**
     * Starts empty, so a new command gives a 5-byte frame with no data.
     */
    private byte[] data = new byte[0];
    /**
     * Null means getBytes computes the tail. parse sets it, so a parsed frame goes back out with
     * its received tail, not a recomputed one.
     */
    private Byte tail;

    public ApduCommand() {
    }

    public ApduCommand setCommand(byte command) {
        this.command = command;
        return this;
    }

    public ApduCommand setStatus(byte status) {
        this.status = status;
        return this;
    }

    public ApduCommand setTailByte(byte tail) {
        this.tail = tail;
        return this;
    }

    public ApduCommand setData(byte[] data) {
        // The array is kept, not copied; later changes to it show up in getBytes.
        this.data = data == null ? new byte[0] : data;
        return this;
    }

    /**
     * Reads a whole frame. Throws IOException when the bytes are shorter than a frame header and
     * tail, or shorter than the length they announce.
     */
    public ApduCommand parse(byte[] frame) throws IOException {
        if (frame == null || frame.length < 5) {
            throw new IOException("frame too short: " + (frame == null ? 0 : frame.length));
        }
        // Example: bytes 0x03 and 0x01 give length 0x0103 = 259.
        int len = (frame[2] & 0xff) + ((frame[3] & 0xff) << 8);
        if (frame.length < len + 5) {
            throw new IOException("frame length " + frame.length + " < " + (len + 5));
        }
        command = frame[0];
        status = frame[1];
        data = new byte[len];
        System.arraycopy(frame, 4, data, 0, len);
        // Bytes after the tail are ignored.
        tail = frame[4 + len];
        return this;
    }

    public byte getCommand() {
        return command;
    }

    public byte getStatus() {
        return status;
    }

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return data.length;
    }

    public byte[] getBytes() {
        byte[] frame = new byte[data.length + 5];
        frame[0] = command;
        frame[1] = status;
        frame[2] = (byte) data.length;
        frame[3] = (byte) (data.length >> 8);
        System.arraycopy(data, 0, frame, 4, data.length);
        // Example: command 0x01, status 0x00 and data {0x02} give tail 0x03.
        byte sum = (byte) (command ^ status);
        for (byte b : data) {
            sum ^= b;
        }
        frame[frame.length - 1] = tail != null ? tail : sum;
        return frame;
    }
}
