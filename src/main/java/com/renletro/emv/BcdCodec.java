package com.renletro.emv;

/**
 * Packs ASCII hex digits two to a byte (BCD) and prints packed bytes back as hex.
 */
public class BcdCodec {

    /**
     * Packs len ASCII hex digits from ascii[off] into out[outOff]. An odd count is padded with a
     * 0 nibble on the left when padLeft is set, else on the right.
     */
    public static void encode(byte[] ascii, int off, int len, byte[] out, int outOff, boolean padLeft) {
        // Example: "123" packs to {0x01, 0x23} with padLeft and to {0x12, 0x30} without. out needs
        // (len + 1) / 2 bytes from outOff.
        int pad = (len % 2 != 0 && padLeft) ? 1 : 0;
        if (pad == 1) {
            // Cleared first because the next digit is ORed into this byte.
            out[outOff] = 0;
        }
        for (int i = 0; i < len; i++) {
            int pos = i + pad;
            // A character that is not a hex digit packs as nibble F.
            int nibble = Character.digit(ascii[off + i], 16) & 0x0F;
            if (pos % 2 == 0) {
                out[outOff + pos / 2] = (byte) (nibble << 4);
            } else {
                out[outOff + pos / 2] |= (byte) nibble;
            }
        }
    }

    /** The packed form of len ASCII digits, in a new array; "301231" gives {0x30, 0x12, 0x31}. */
    public static byte[] decode(byte[] ascii, int off, int len, boolean padLeft) {
        byte[] out = new byte[(len + 1) / 2];
        encode(ascii, off, len, out, 0, padLeft);
        return out;
    }

    public static String bcdToString(byte[] bcd, int len) {
        return HexUtils.toHexString(bcd, 0, len);
    }
}
