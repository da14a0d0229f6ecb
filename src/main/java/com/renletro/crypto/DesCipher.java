/*
 * Encrypts data with a 16-byte key stretched to the 24-byte DESede form; any JCE failure, such as
 * data that is not whole 8-byte blocks, is rethrown unchecked.
 */
package com.renletro.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Two-key triple DES, ECB, no padding (data a multiple of 8 bytes).
 */
public class DesCipher {

    public byte[] encrypt(byte[] data, byte[] key16) {
        // Bytes 0-15 followed by bytes 0-7 again give K1 K2 K1; a key shorter than 16 bytes makes
        // arraycopy throw.
        byte[] key = new byte[24];
        System.arraycopy(key16, 0, key, 0, 16);
        System.arraycopy(key16, 0, key, 16, 8);
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
