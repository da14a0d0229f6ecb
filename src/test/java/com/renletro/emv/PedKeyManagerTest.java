/*
 * Checks PedKeyManager against independent JCE computations. It loads a TLK, a TMK under it and
 * working keys under the TMK, each gated by a key check value, and it compares in-place triple-DES
 * and MAC results. The check value used throughout is the first 4 bytes of the key's triple-DES
 * encryption of eight zero bytes. The private tdes and des helpers give the reference results, and
 * hex is shared with EmvConfigLoaderTest through a static import.
 */
package com.renletro.emv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PedKeyManagerTest {

    private static final byte[] TMK = hex("0123456789ABCDEFFEDCBA9876543210");
    private static final byte[] WORK_KEY = hex("1122334455667788A1B2C3D4E5F60718");

    @Test
    public void keysUnderTheTmkAreAcceptedOnlyWithTheirKcv() throws Exception {
        PedKeyManager ped = new PedKeyManager();
        // A TMK sent under the TLK (index 1) is stored only with its own KCV.
        assertEquals(0, ped.writeKeyFull(0, 0, 1, 1, 0, 16, WORK_KEY, 0, null));
        byte[] tmkUnderTlk = tdes(Cipher.ENCRYPT_MODE, WORK_KEY, TMK);
        assertNotEquals(0, ped.writeTmkType1WithKcv(tmkUnderTlk, 1, 16, hex("FFFFFFFF")));
        // The correct check value for the TMK is 4 bytes of its encryption of an 8-byte zero
        // block.
        assertEquals(0, ped.writeTmkType1WithKcv(tmkUnderTlk, 1, 16,
                Arrays.copyOf(tdes(Cipher.ENCRYPT_MODE, TMK, new byte[8]), 4)));
        assertEquals(0, ped.writeTmkLogged(TMK, 1, 16));
        byte[] encrypted = tdes(Cipher.ENCRYPT_MODE, TMK, WORK_KEY);
        byte[] kcv = Arrays.copyOf(tdes(Cipher.ENCRYPT_MODE, WORK_KEY, new byte[8]), 4);

        // The TPK goes to index 3 and the TAK to index 2, both decrypted under the TMK at index 1.
        assertEquals(0, ped.writeTpkChecked(1, 3, encrypted, 16, kcv));
        assertEquals(0, ped.writeTakChecked(1, 2, encrypted, 16, kcv));
        byte[] wrongKcv = kcv.clone();
        // Flipping one bit of the last check byte is enough for the TPK write to be refused.
        wrongKcv[3] ^= 1;
        assertNotEquals(0, ped.writeTpkChecked(1, 3, encrypted, 16, wrongKcv));
        // A null check value skips the comparison, so the same write succeeds.
        assertEquals(0, ped.writeTpkChecked(1, 3, encrypted, 16, null));

        assertEquals(0, ped.erase());
        // After erase the TMK at index 1 is gone, so a key sent under it can no longer be loaded.
        assertNotEquals(0, ped.writeTpkChecked(1, 3, encrypted, 16, kcv));
    }

    @Test
    public void desAndMacMatchAnIndependentComputation() throws Exception {
        PedKeyManager ped = new PedKeyManager();
        byte[] data = hex("00112233445566778899AABBCCDDEEFF");
        byte[] buf = data.clone();
        // Mode 1 encrypts the 16-byte buffer in place and mode 0 decrypts it back.
        assertEquals(0, ped.calculateDes(1, 0, WORK_KEY, buf, 16));
        assertArrayEquals(tdes(Cipher.ENCRYPT_MODE, WORK_KEY, data), buf);
        assertEquals(0, ped.calculateDes(0, 0, WORK_KEY, buf, 16));
        assertArrayEquals(data, buf);

        // ANSI X9.19 over 13 bytes: zero padded, DES-CBC under the left key, then D(right), E(left).
        byte[] msg = "Now is the ti".getBytes();
        byte[] left = Arrays.copyOf(WORK_KEY, 8);
        byte[] right = Arrays.copyOfRange(WORK_KEY, 8, 16);
        Cipher cbc = Cipher.getInstance("DES/CBC/NoPadding");
        cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(left, "DES"),
                new javax.crypto.spec.IvParameterSpec(new byte[8]));
        byte[] chain = cbc.doFinal(Arrays.copyOf(msg, 16));
        byte[] mac = des(Cipher.ENCRYPT_MODE, left,
                des(Cipher.DECRYPT_MODE, right, Arrays.copyOfRange(chain, 8, 16)));
        byte[] macBuf = msg.clone();
        // Only the first 8 bytes of the 13-byte buffer receive the MAC.
        assertEquals(0, ped.calculateMac(0, 0, WORK_KEY, macBuf, 13));
        assertArrayEquals(mac, Arrays.copyOf(macBuf, 8));

        assertEquals(16, ped.getRandom(16).len);
    }

    /**
     * Two-key triple DES in ECB over 8-byte blocks: encryption is E(left) D(right) E(left) and
     * decryption is D(left) E(right) D(left). The data length must be a multiple of 8, since
     * copyOfRange would zero-pad a short last block but the 8-byte copy would run past the end of
     * out.
     */
    private static byte[] tdes(int mode, byte[] key, byte[] data) throws Exception {
        byte[] left = Arrays.copyOf(key, 8);
        byte[] right = Arrays.copyOfRange(key, 8, 16);
        byte[] out = new byte[data.length];
        for (int off = 0; off < data.length; off += 8) {
            byte[] b = Arrays.copyOfRange(data, off, off + 8);
            b = mode == Cipher.ENCRYPT_MODE
                    ? des(mode, left, des(Cipher.DECRYPT_MODE, right, des(mode, left, b)))
                    : des(mode, left, des(Cipher.ENCRYPT_MODE, right, des(mode, left, b)));
            System.arraycopy(b, 0, out, off, 8);
        }
        return out;
    }

    private static byte[] des(int mode, byte[] key, byte[] block) throws Exception {
        Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
        c.init(mode, new SecretKeySpec(key, "DES"));
        return c.doFinal(block);
    }

    /**
     * Parses two hex digits per byte, so "0A1B" gives {0x0A, 0x1B}; an odd trailing digit is
     * dropped and a non-hex digit throws NumberFormatException.
     */
    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
