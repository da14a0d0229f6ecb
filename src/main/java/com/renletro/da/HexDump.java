package com.renletro.da;

/**
 * Hex text of bytes for logs, a space between bytes.
 */
public class HexDump {
    public static String dump(byte[] data, int off, int len) {
        StringBuilder sb = new StringBuilder();
        // Example: {0x0A, (byte) 0xFF} gives "0A FF"; len 0 gives "".
        for (int i = off; i < off + len; i++) {
            sb.append(String.format("%02X ", data[i] & 0xff));
        }
        return sb.toString().trim();
    }
}
