// Stand-in for a smart card (an ID card's or a SIM's file system) on the simulated reader and terminals:
// answers ISO 7816 APDUs from the files of stubs/data/reader/sim-card.json.
package com.renletro.sim;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;

public class SimCard {
    final byte[] atr;
    final byte[] uid;
    private final Map<String, byte[]> files;
    private String current;

    SimCard(byte[] atr, byte[] uid, Map<String, byte[]> files) {
        this.atr = atr;
        this.uid = uid;
        this.files = files;
    }

    public byte[] getAtr() {
        return atr.clone();
    }

    /** Answers one command APDU with data followed by the status word. */
    public synchronized byte[] process(byte[] apdu) {
        if (apdu == null || apdu.length < 4) {
            return sw(0x6700);
        }
        int ins = apdu[1] & 0xff, p1 = apdu[2] & 0xff, p2 = apdu[3] & 0xff;
        // READ BINARY and GET CHALLENGE still send data without an Le byte; ISO 7816-4 then
        // expects none.
        int le = apdu.length == 5 ? (apdu[4] & 0xff) : -1;
        byte[] file = current == null ? null : files.get(current);
        switch (ins) {
            case 0xA4: // SELECT by file ID
                if (apdu.length < 7) {
                    return sw(0x6700);
                }
                String fid = String.format("%02X%02X", apdu[5] & 0xff, apdu[6] & 0xff);
                if (!files.containsKey(fid)) {
                    return sw(0x6A82);
                }
                current = fid;
                return sw(0x9000);
            case 0xB0: // READ BINARY
                if (file == null) {
                    return sw(0x6986);
                }
                int off = (p1 << 8) | p2;
                if (off > file.length) {
                    return sw(0x6B00);
                }
                return ok(Arrays.copyOfRange(file, off, Math.min(file.length, off + (le <= 0 ? 256 : le))));
            case 0xB2: // READ RECORD p1 of length le (Le 00: the whole record; a data file holds one record)
                int rl = le == 0 && file != null ? file.length : le;
                if (file == null || rl <= 0 || p1 < 1 || p1 * rl > file.length) {
                    return sw(0x6A83);
                }
                return ok(Arrays.copyOfRange(file, (p1 - 1) * rl, p1 * rl));
            case 0xD6: // UPDATE BINARY
            case 0xDC: // UPDATE RECORD p1
                if (file == null || apdu.length < 5) {
                    return sw(0x6986);
                }
                int lc = apdu[4] & 0xff;
                int at = ins == 0xD6 ? (p1 << 8) | p2 : (p1 - 1) * lc;
                if (at < 0 || at + lc > file.length || apdu.length < 5 + lc) {
                    return sw(0x6A84);
                }
                System.arraycopy(apdu, 5, file, at, lc);
                return sw(0x9000);
            case 0x84: // GET CHALLENGE
                byte[] challenge = new byte[le <= 0 ? 8 : le];
                new SecureRandom().nextBytes(challenge);
                return ok(challenge);
            case 0xCA: // GET DATA: card UID
                // P1 and P2 are ignored here; ISO 7816-4 uses them to name the data object asked
                // for.
                return ok(uid.clone());
            default:
                return sw(0x6D00);
        }
    }

    private static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    private static byte[] ok(byte[] data) {
        byte[] out = Arrays.copyOf(data, data.length + 2);
        out[data.length] = (byte) 0x90;
        return out;
    }
}
