// Stand-in for the vendor's WLT photo decoder (closed SDK + native library): fills the 102x126 RGB buffer with a
// plain image derived from the 1024 encoded bytes.
package com.zkteco.android.IDReader;

public class WLTService {

    /** Decodes the 1024-byte WLT photo into {@code bmp} (102 x 126 x 3 bytes); returns 1. */
    public static int wlt2Bmp(byte[] wlt, byte[] bmp) {
        for (int i = 0; i < bmp.length; i++) {
            bmp[i] = wlt[(i / 3) % wlt.length];
        }
        return 1;
    }
}
