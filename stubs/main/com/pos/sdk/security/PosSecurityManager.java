// Stand-in for the terminal's PED service (com.pos.sdk.security.PosSecurityManager): named key entries kept as
// files, and a key table [type][index] doing 3DES key injection with KCV check, DES and X9.19 MAC in software.
package com.pos.sdk.security;

import android.os.Environment;

import com.pos.sdk.utils.PosByteArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PosSecurityManager {
    private static final PosSecurityManager instance = new PosSecurityManager();
    /**
     * In this stub, keys are held in this process's memory and all DES and MAC work is done in
     * software with javax.crypto, not inside the terminal's PED hardware, so every stored key is
     * lost when the process ends.
     */
    private final Map<Integer, byte[]> keys = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public static PosSecurityManager getDefault() {
        return instance;
    }

    private static File entryDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "ped");
        dir.mkdirs();
        return dir;
    }

    public String[] PedListKeyEntry(String prefix) {
        List<String> names = new ArrayList<>();
        String[] files = entryDir().list();
        if (files != null) {
            for (String name : files) {
                if (name.startsWith(prefix)) {
                    names.add(name);
                }
            }
        }
        return names.toArray(new String[0]);
    }

    public int PedDeleteKeyEntry(String name) {
        return new File(entryDir(), name).delete() ? 0 : -1;
    }

    /**
     * In this stub, named key entries are plain files in the ped folder of external storage,
     * written and read as given, with no protection around them.
     */
    public int PedSetKeyEntry(String name, byte[] data) {
        try (FileOutputStream out = new FileOutputStream(new File(entryDir(), name))) {
            out.write(data);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public int PedGetKeyEntry(String name, PosByteArray out) {
        try {
            out.buffer = Files.readAllBytes(new File(entryDir(), name).toPath());
            out.len = out.buffer.length;
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public int PedSetIntervalTime(int first, int second) {
        return 0;
    }

    /**
     * Stores info.key at [dstKeyType][dstKeyIdx]. With a source type other than 0 the data is the
     * key encrypted under the stored key [srcKeyType][srcKeyIdx]. Returns 0, 1 for a missing source
     * key or bad length, 2 for a KCV mismatch.
     */
    public int PedWriteKey(PedKeyInfo info, PedKcvInfo kcvInfo) {
        int len = info.dstKeyLen;
        if (info.key == null || (len != 8 && len != 16 && len != 24) || info.key.length < len) {
            return 1;
        }
        byte[] key = Arrays.copyOf(info.key, len);
        try {
            if (info.srcKeyType != 0) {
                byte[] src = keys.get(slot(info.srcKeyType, info.srcKeyIdx));
                if (src == null) {
                    return 1;
                }
                key = des(Cipher.DECRYPT_MODE, src, key);
            }
            if (kcvInfo != null && kcvInfo.mode != 0) {
                byte[] check = des(Cipher.ENCRYPT_MODE, key, new byte[8]);
                int n = Math.min(kcvInfo.kcv == null ? 0 : kcvInfo.kcv.length, 8);
                if (n == 0 || !Arrays.equals(Arrays.copyOf(check, n), Arrays.copyOf(kcvInfo.kcv, n))) {
                    return 2;
                }
            }
        } catch (GeneralSecurityException e) {
            return 1;
        }
        keys.put(slot(info.dstKeyType, info.dstKeyIdx), key);
        return 0;
    }

    /** ECB over the first dataLen bytes with keyBuf: mode 0 decrypts, any other mode encrypts. */
    public int PedCalDes(int mode, int dataLen, byte[] keyBuf, PosByteArray inOut) {
        if (dataLen <= 0 || dataLen % 8 != 0 || inOut.buffer == null || inOut.buffer.length < dataLen) {
            return 1;
        }
        try {
            inOut.buffer = des(mode == 0 ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE, keyBuf,
                    Arrays.copyOf(inOut.buffer, dataLen));
        } catch (GeneralSecurityException e) {
            return 1;
        }
        inOut.len = dataLen;
        return 0;
    }

    /**
     * ANSI X9.19 MAC of the first len bytes (zero padded): DES-CBC under the key's first half, the
     * last block finished with the whole key. The 8-byte MAC replaces inOut's buffer.
     */
    public int PedGetMac(int mode, int len, byte[] keyBuf, PosByteArray inOut) {
        if (len <= 0 || inOut.buffer == null || inOut.buffer.length < len || keyBuf == null) {
            return 1;
        }
        byte[] data = Arrays.copyOf(inOut.buffer, (len + 7) / 8 * 8);
        Arrays.fill(data, len, data.length, (byte) 0);
        try {
            byte[] left = Arrays.copyOf(keyBuf, 8);
            byte[] block = new byte[8];
            for (int off = 0; off < data.length; off += 8) {
                for (int i = 0; i < 8; i++) {
                    block[i] ^= data[off + i];
                }
                block = off + 8 < data.length ? des(Cipher.ENCRYPT_MODE, left, block)
                        : des(Cipher.ENCRYPT_MODE, keyBuf, block);
            }
            inOut.buffer = block;
            inOut.len = 8;
            return 0;
        } catch (GeneralSecurityException e) {
            return 1;
        }
    }

    public int PedGetRandom(int len, PosByteArray out) {
        out.buffer = new byte[len];
        random.nextBytes(out.buffer);
        out.len = len;
        return 0;
    }

    public int PedErase() {
        keys.clear();
        return 0;
    }

    private static int slot(int type, int index) {
        return (type << 16) | (index & 0xFFFF);
    }

    /** DES (8-byte key) or 3DES (16 or 24 bytes) in ECB mode. */
    private static byte[] des(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
        if (key == null || (key.length != 8 && key.length != 16 && key.length != 24)) {
            throw new InvalidKeyException("key length");
        }
        byte[] k24 = Arrays.copyOf(key, 24);
        if (key.length == 8) {
            System.arraycopy(key, 0, k24, 8, 8);
        }
        if (key.length != 24) {
            System.arraycopy(key, 0, k24, 16, 8);
        }
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(k24, "DESede"));
        return cipher.doFinal(data);
    }
}
