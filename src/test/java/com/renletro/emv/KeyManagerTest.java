/*
 * Exercises KeyManager's persistent key store. Keys saved by type and index are read back, an
 * 8-byte key is refused, owner lists round-trip, and deleteAllPersistFiles clears the type 1
 * entries while the type 3 string key survives. A second test checks that createEncFile creates
 * the 16-byte ENCKEY.key entry only once the stored keys are deleted.
 */
package com.renletro.emv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;

import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyManagerTest {

    private static final byte[] KEY = "0123456789ABCDEF".getBytes();

    @Test
    public void keysAndOwnersAreSavedLoadedAndDeletedByType() throws Exception {
        assertTrue(KeyManager.saveKey(1, 2, KEY));
        assertTrue(KeyManager.saveKeyAsString(3, 16, "FEDCBA9876543210"));
        // The refused 8-byte save must store nothing, which the null load at index 3 confirms.
        assertFalse(KeyManager.saveKey(1, 3, new byte[8]));
        assertTrue(KeyManager.saveKeyOwnerList(1, 2, Arrays.<Object>asList("bank", "shop")));

        assertArrayEquals(KEY, KeyManager.loadKey(1, 2));
        assertEquals(Arrays.asList("bank", "shop"), KeyManager.loadKeyOwnerList(1, 2));
        assertNull(KeyManager.loadKey(1, 3));

        KeyManager.deleteAllPersistFiles();
        assertNull(KeyManager.loadKey(1, 2));
        assertNull(KeyManager.loadOwnerAsString(1, 2));
        // The key saved with saveKeyAsString under type 3 is still readable after the delete.
        assertEquals("FEDCBA9876543210", KeyManager.readKeyAsString(3, 16));
    }

    @Test
    public void protectionKeyIsCreatedOnlyWithoutKeysInUse() throws Exception {
        PosByteArray enc = new PosByteArray();
        KeyManager.saveKey(1, 4, KEY);
        KeyManager.createEncFile();
        // With a type 1 key still stored, createEncFile leaves no ENCKEY.key entry, so the lookup
        // returns non-zero.
        assertNotEquals(0, PosSecurityManager.getDefault().PedGetKeyEntry("ENCKEY.key", enc));

        KeyManager.deleteAllPersistFiles();
        KeyManager.createEncFile();
        assertEquals(0, PosSecurityManager.getDefault().PedGetKeyEntry("ENCKEY.key", enc));
        assertEquals(16, enc.len);
    }
}
