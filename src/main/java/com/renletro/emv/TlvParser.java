package com.renletro.emv;

/**
 * BER-TLV headers of EMV parameter records.
 */
public class TlvParser {

    /**
     * Reads the tag and length at off. Returns {tag, value offset, value length}, a two-byte tag
     * as (short) 0x9F06 for 9F 06, or null when the header does not fit in buf. Lengths may use
     * the 81 and 82 forms.
     */
    public static short[] parseTlvHeader(byte[] buf, int off) {
        if (buf == null || off < 0 || off >= buf.length) {
            return null;
        }
        int p = off;
        int tag = buf[p++] & 0xFF;
        // All five low bits set mark a two-byte tag, as 9F does in 9F 06. Tags are read as at most
        // two bytes.
        if ((tag & 0x1F) == 0x1F) {
            if (p >= buf.length) {
                return null;
            }
            tag = (tag << 8) | (buf[p++] & 0xFF);
        }
        if (p >= buf.length) {
            return null;
        }
        int len = buf[p++] & 0xFF;
        // 81 and 82 are followed by one or two length bytes; 80 and 83 upward are rejected.
        if (len > 0x80) {
            int n = len & 0x7F;
            if (n > 2 || p + n > buf.length) {
                return null;
            }
            len = 0;
            for (int i = 0; i < n; i++) {
                len = (len << 8) | (buf[p++] & 0xFF);
            }
        } else if (len == 0x80) {
            return null;
        }
        // Example: 9F 06 07 at off 0 gives {(short) 0x9F06, 3, 7}. Only the header is checked
        // against buf. A length above 0x7FFF comes out negative, so read it with & 0xFFFF.
        return new short[] {(short) tag, (short) p, (short) len};
    }

    /** The one or two bytes of a tag returned by parseTlvHeader. */
    public static byte[] tagBytes(short tag) {
        int t = tag & 0xFFFF;
        if (t > 0xFF) {
            return new byte[] {(byte) (t >> 8), (byte) t};
        }
        return new byte[] {(byte) t};
    }
}
