// Stand-in for the POS terminal SDK's byte buffer (com.pos.sdk.utils.PosByteArray): the vendor SDK is not available.
package com.pos.sdk.utils;

public class PosByteArray {
    public byte[] buffer;
    public int len;

    public PosByteArray() {
    }

    public PosByteArray(byte[] buffer, int len) {
        this.buffer = buffer;
        this.len = len;
    }

    /** Sets the buffer and its length. */
    public void set(byte[] data) {
        buffer = data;
        len = data == null ? 0 : data.length;
    }
}
