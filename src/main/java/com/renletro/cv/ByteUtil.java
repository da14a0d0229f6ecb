package com.renletro.cv;

/**
 * Hex conversions for frames, keys and card data.
 */
public class ByteUtil {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Uppercase hex of len bytes from off, no separators. The third argument is not used; every
     * caller passes 0. A null array gives "".
     */
    public static String toHexString(byte[] b, int off, int unused, int len) {
        if (b == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(len * 2);
        // Stops at the end of b, so a len past the array gives fewer digits. Example: {0x0A,
        // (byte) 0xFF} gives "0AFF".
        for (int i = off; i < off + len && i < b.length; i++) {
            sb.append(HEX[(b[i] >> 4) & 0x0f]).append(HEX[b[i] & 0x0f]);
        }
        return sb.toString();
    }

    /**
     * Bytes of a hex string; spaces are skipped. A null or empty string gives null, as does a
     * string that is not hex, so an unset key stays unset.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return null;
        }
        hex = hex.replace(" ", "");
        // An odd digit count cannot form whole bytes, so it gives null.
        if (hex.length() == 0 || hex.length() % 2 != 0) {
            return null;
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // Example: "0a ff" gives {0x0A, (byte) 0xFF}; hex letters are accepted in either case.
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
