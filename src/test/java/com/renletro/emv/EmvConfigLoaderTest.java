/*
 * Feeds TLV byte strings to EmvConfigLoader and reads back what landed in the PosEmvCoreManager
 * kernel's apps and capks lists. Each test starts from EmvEnvInit, so an index such as apps.get(0)
 * refers to an entry added by that test alone. The tests check field decoding, refusal of
 * truncated input with no entry added, and the built-in default AIDs and CAPKs, whose checksums
 * are recomputed with SHA-1.
 */
package com.renletro.emv;

import static com.renletro.emv.PedKeyManagerTest.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.pos.sdk.emvcore.PosEmvAppList;
import com.pos.sdk.emvcore.PosEmvCapk;
import com.pos.sdk.emvcore.PosEmvCoreManager;

import java.security.MessageDigest;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmvConfigLoaderTest {

    private final PosEmvCoreManager kernel = PosEmvCoreManager.getDefault();
    private final EmvConfigLoader loader = EmvConfigLoader.getInstance();

    /**
     * Runs before each test so the kernel lists begin empty; the size and index checks below
     * depend on it.
     */
    @Before
    public void clearKernel() {
        kernel.EmvEnvInit();
    }

    @Test
    public void aidAndCapkFieldsComeFromTheTlv() {
        byte[] aid = hex("9F0607A0000000651010" + "DF010101" + "9F09020002" + "9F1B0400002710"
                + "DF1105FC50ACA000" + "DF1205FC50ACF800" + "DF13050000000000" + "DF150400000FA0"
                + "DF160150" + "DF170120" + "DF14039F3704" + "DF180101" + "DF2006000000050000"
                + "DF1906000000030000" + "DF2106000000012345" + "9F7B06000000001500");
        assertEquals(0, loader.addAppParams(aid, aid.length));
        PosEmvAppList app = kernel.apps.get(0);
        assertArrayEquals(hex("A0000000651010"), Arrays.copyOf(app.AID, app.AidLen));
        assertEquals(1, app.SelFlag);
        assertArrayEquals(hex("0002"), app.Version);
        // Floor limit 9F1B 00002710 and threshold DF15 00000FA0 are read as binary: 0x2710 is
        // 10000 and 0xFA0 is 4000.
        assertEquals(10000, app.FloorLimit);
        assertEquals(4000, app.Threshold);
        // The percentages and the amount fields below are read as BCD digits instead: DF16 value
        // 0x50 gives 50, not 80, and DF20 000000050000 gives 50000.
        assertEquals(50, app.MaxTargetPer);
        assertEquals(20, app.TargetPer);
        assertArrayEquals(hex("FC50ACA000"), app.TACDefault);
        assertArrayEquals(hex("FC50ACF800"), app.TACOnline);
        assertArrayEquals(hex("9F3704"), Arrays.copyOf(app.dDOL, 3));
        assertEquals(50000, app.ContactlessTransMoneyLimit);
        assertEquals(30000, app.ContactlessOfflineTransMoneyLimit);
        assertEquals(12345, app.TermDoCvmMoneyLimit);
        assertEquals(1500, app.ulECTTLVal);

        String modulus = "C1D2E3F4" + "00".repeat(140);
        byte[] capk = hex("9F0605A000000065" + "9F220109" + "DF05083230333031323331" + "DF060101"
                + "DF070101" + "DF028190" + modulus + "DF0403010001" + "DF0314" + "AB".repeat(20));
        assertEquals(0, loader.addCapks(capk, capk.length));
        PosEmvCapk key = kernel.capks.get(0);
        assertArrayEquals(hex("A000000065"), key.RID);
        assertEquals(9, key.KeyID);
        assertArrayEquals(hex("301231"), key.ExpDate);
        // DF02 uses the two-byte length form 81 90, so the modulus is 0x90 = 144 bytes, matching
        // the 4 leading bytes plus 140 zero bytes built above.
        assertEquals(144, key.ModulLen);
        assertArrayEquals(hex(modulus), Arrays.copyOf(key.Modul, key.ModulLen));
        assertArrayEquals(hex("010001"), key.Exponent);
        assertArrayEquals(hex("AB".repeat(20)), key.CheckSum);
    }

    @Test
    public void truncatedTlvIsRefused() {
        // Tag 9F06 declares 7 value bytes but only 6 follow, so the loader must return -1.
        byte[] aid = hex("9F0607A00000006510");
        assertEquals(-1, loader.addAppParams(aid, aid.length));
        // A tag with no length byte at all is refused the same way.
        assertEquals(-1, loader.addCapks(hex("9F06"), 2));
        // Neither refused call may leave a partial entry behind.
        assertEquals(0, kernel.apps.size() + kernel.capks.size());
    }

    @Test
    public void defaultAidsAndCapksAreLoaded() throws Exception {
        loader.writeDefaultAids();
        loader.writeDefaultCapks();
        assertEquals(EmvDefaults.DEFAULT_AIDS.length, kernel.apps.size());
        assertArrayEquals(hex("A000000333010101"), Arrays.copyOf(kernel.apps.get(2).AID, 8));
        assertEquals(EmvDefaults.DEFAULT_CAPKS.length, kernel.capks.size());
        // Each default key's CheckSum must equal SHA-1 over the RID, the single KeyID byte, the
        // first ModulLen modulus bytes and the first ExponentLen exponent bytes, in that order.
        for (PosEmvCapk key : kernel.capks) {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(key.RID);
            sha1.update(key.KeyID);
            sha1.update(key.Modul, 0, key.ModulLen);
            sha1.update(key.Exponent, 0, key.ExponentLen);
            assertArrayEquals(key.CheckSum, sha1.digest());
        }
    }
}
