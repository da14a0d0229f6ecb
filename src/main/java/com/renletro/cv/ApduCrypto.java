package com.renletro.cv;

import com.renletro.reader.Logger2;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the card data that the decode server sends back (AES/ECB/PKCS5 under the first 16
 * bytes of the key). Without a key the data is returned as it came.
 */
public class ApduCrypto {

    public byte[] decrypt(byte[] data, byte[] key) {
        // With no key the data comes back unchanged; a failed decrypt gives null instead.
        if (data == null || key == null || key.length == 0) {
            return data;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // A longer key is cut to 16 bytes; a shorter one is filled up with zero bytes.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 16), "AES"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            Logger2.error("ApduCrypto", "decrypt failed: " + e.getMessage());
            return null;
        }
    }
}
