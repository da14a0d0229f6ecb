/*
 * Checks PinPadDeviceImpl and the device API against the keys held by VirtualPosService,
 * recomputing most expected values with the JDK's DESede, SHA-1 or RSA. The pin pad is one shared
 * instance: its selected key group, algorithm and transport key carry over between tests. Tests
 * that change them set them back before asserting. The keyboard tests start the external PIN
 * activity, answer it with a broadcast, then run the main looper so the result is delivered.
 */
package com.cylalix.smartpos.tysmartposapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.cylalix.smartpos.service.v30.VirtualPosService;
import com.cylalix.smartpos.tysmartposapi.base.BasePos;
import com.cylalix.smartpos.tysmartposapi.impl.PinPadDeviceImpl;
import com.cylalix.smartpos.tysmartposapi.inner.api.DeviceApi;
import com.cylalix.smartpos.tysmartposapi.modules.pinpad.PinPadResult;
import com.cylalix.smartpos.tysmartposapi.modules.pinpad.PinPadResultListener;
import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** MAC, PIN block, key loading, DUKPT, the external PIN keyboard, RSA keys, the chip's screen and EMV tables. */
@RunWith(RobolectricTestRunner.class)
public class PinPadTest {
    // Keys of stubs/data/smartpos/terminal.json: usage 2 track key, 3 PIN key, 4 MAC key, 4/1 MAC key of group 1.
    private static final byte[] TDK = GPMethods.str2bytes("11111111111111112222222222222222");
    private static final byte[] MAK1 = GPMethods.str2bytes("77777777777777778888888888888888");
    private static final byte[] PIK = GPMethods.str2bytes("33333333333333334444444444444444");
    private static final byte[] MAK = GPMethods.str2bytes("55555555555555556666666666666666");
    private PinPadDeviceImpl pinPad;

    @Before
    public void setUp() {
        // The API is fetched for its setup; the pin pad then comes from its own singleton.
        ITYSmartPosApi.get(RuntimeEnvironment.getApplication()).setLogLevel(5);
        pinPad = PinPadDeviceImpl.getInstance();
    }

    /**
     * Expands a 16-byte double-length key to the 24 bytes DESede needs, as K1 K2 K1: copyOf
     * zero-fills bytes 16 to 23 and arraycopy then puts K1 there. CBC runs with a zero IV, ECB
     * with none.
     */
    private static byte[] tripleDes(int mode, String transformation, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation);
        byte[] k24 = Arrays.copyOf(key, 24);
        System.arraycopy(key, 0, k24, 16, 8);
        SecretKeySpec spec = new SecretKeySpec(k24, "DESede");
        if (transformation.contains("CBC")) {
            cipher.init(mode, spec, new IvParameterSpec(new byte[8]));
        } else {
            cipher.init(mode, spec);
        }
        return cipher.doFinal(data);
    }

    /**
     * Lower-case hex of the ECB result, matching the form getData returns.
     */
    private static String ecb(byte[] key, byte[] data) throws Exception {
        return GPMethods.bytesToHexString(tripleDes(Cipher.ENCRYPT_MODE, "DESede/ECB/NoPadding", key, data));
    }

    @Test
    public void workKeysEncryptEcbInTheSelectedGroup() throws Exception {
        byte[] data = GPMethods.str2bytes("00112233445566778899aabbccddeeff");
        // encryptData's last argument picks the key by usage: 2 gives the TDK here and 4 the MAC
        // key.
        assertEquals(ecb(TDK, data), pinPad.encryptData(0, data, 2).getData());
        byte[] sn = "9876543210E0000112345678".getBytes(StandardCharsets.US_ASCII);
        // The KSN and the 8 characters are joined into 24 ASCII bytes, three 3DES blocks.
        // encryptKSN answers in upper case, hence toUpperCase.
        assertEquals(ecb(TDK, sn).toUpperCase(), pinPad.encryptKSN("9876543210E00001", "12345678").getData());
        // Group 7 is refused with 6A82; group 1 is accepted.
        assertEquals(0x6A82, pinPad.selectKeyGroup(7));
        assertEquals(0, pinPad.selectKeyGroup(1));
        String inGroup1 = pinPad.encryptData(0, data, 4).getData();
        // Group 0 is restored before the assertion, so a failure cannot leave group 1 selected for
        // later tests.
        pinPad.selectKeyGroup(0);
        assertEquals(ecb(MAK1, data), inGroup1);
    }

    @Test
    public void transportKeyUpdateRewrapsTheMasterKey() throws Exception {
        byte[] ff = GPMethods.str2bytes("ffffffffffffffffffffffffffffffff");
        byte[] tk = GPMethods.str2bytes("00112233445566778899aabbccddeeff");
        byte[] mk = GPMethods.str2bytes("0123456789abcdeffedcba9876543210");
        // updateTransKey takes the new key encrypted under the current one, all FF here, followed
        // by 8 hex digits of check value; a wrong check value gives 6A80.
        assertEquals(0x6A80, pinPad.updateTransKey(ecb(ff, tk) + "00000000"));
        // The check value is the first 4 bytes of a zero block encrypted under the new key.
        assertEquals(0, pinPad.updateTransKey(ecb(ff, tk) + ecb(tk, new byte[8]).substring(0, 8)));
        // This is the same clear value that mainKeyUpdateChecksItsKcv loads with no check value,
        // but here it is refused because tk is now the transport key.
        int underOld = pinPad.updateMainKey(GPMethods.bytesToHexString(mk), null);
        int underNew = pinPad.updateMainKey(ecb(tk, mk), ecb(mk, new byte[8]).substring(0, 8));
        // The transport key goes back to all FF, sent encrypted under tk without a check value,
        // before the results are asserted.
        assertEquals(0, pinPad.updateTransKey(ecb(tk, ff)));
        assertEquals(0x6A80, underOld);
        assertEquals(0, underNew);
    }

    @Test
    public void dukptKeysFollowAnsiX924() throws Exception {
        byte[] block = GPMethods.str2bytes("041274edcba9876f");
        assertEquals(0, pinPad.dukptUpdateBDK(2, "0123456789ABCDEFFEDCBA9876543210"));
        assertEquals(0, pinPad.selectKeyGroup(2));
        // Algorithm 5 is refused. With 1, usage 3 in this group uses the DUKPT key of the current
        // KSN, as the results below show.
        assertEquals(0x6A80, pinPad.setEnAlgorithm(5));
        assertEquals(0, pinPad.setEnAlgorithm(1));
        // Loading the KSN returns it as lower-case hex; dukptUpdateKSN(0) then moves the counter
        // from E00000 to E00001.
        String loaded = pinPad.dukptUpdateKSN(1, "FFFF9876543210E00000").getData();
        String underIpek = pinPad.encryptData(0, block, 3).getData();
        String next = pinPad.dukptUpdateKSN(0).getData();
        String underFirst = pinPad.encryptData(0, block, 3).getData();
        // Algorithm and group are reset to 0 before the assertions, so a failure cannot leave
        // group 2 in DUKPT mode for later tests.
        pinPad.setEnAlgorithm(0);
        pinPad.selectKeyGroup(0);
        assertEquals("ffff9876543210e00000", loaded);
        assertEquals("ffff9876543210e00001", next);
        // X9.24 vector: IPEK 6AC292FAA1315B4D858AB3A3D7D5933A (here in the PIN variant); the PIN block of PIN 1234,
        // PAN 4012345678909 under the key of E00001 is 1B9C1845EB993A7A
        assertEquals(ecb(GPMethods.str2bytes("6AC292FAA1315BB2858AB3A3D7D593C5"), block), underIpek);
        // The PIN variant used for underIpek differs from the IPEK only in bytes 7 and 15, each
        // XORed with FF: 4D becomes B2 and 3A becomes C5.
        assertEquals("1b9c1845eb993a7a", underFirst);
    }

    @Test
    public void k21ScreenReportsEachKeyTheCardholderTypes() {
        DeviceApi api = new BasePos().getDeviceApi();
        // Before the screen is handed over, getSignNum answers only 69 85.
        assertArrayEquals(new byte[]{0x69, (byte) 0x85}, api.getSignNum());
        assertTrue(pinPad.switchScreenControlToK21(new String[]{"0102"}, 1, 10, 20));
        byte[] poll;
        int polls = 0;
        // Polls until the third byte is no longer 89, capped at 10 polls so a screen that never
        // finishes cannot hang the test.
        do {
            poll = api.getSignNum();
            polls++;
        } while (poll[2] == (byte) 0x89 && polls < 10);
        // Control is released before asserting, so a failing assertion does not leave the screen
        // with the chip.
        assertTrue(pinPad.releaseK21ScreenControl());
        // The sixth poll is the first whose third byte is not 89; it returns 06 06 90 00.
        assertEquals(6, polls);
        assertArrayEquals(new byte[]{6, 6, (byte) 0x90, 0}, poll);
        assertArrayEquals(new byte[]{0x69, (byte) 0x85}, api.getSignNum());
    }

    @Test
    public void chipEmvTablesKeepTheGivenAids() throws Exception {
        DeviceApi api = new BasePos().getDeviceApi();
        byte[] aid = GPMethods.str2bytes("9f0608a0000003330101019f0902008c");
        // Here mode 1 adds an entry, mode 2 takes one out and mode 0 reads by index; mode 3 with
        // no data is called first and last.
        api.emvAidParamManage((byte) 3, (byte) 0, null);
        assertEquals("9000", GPMethods.bytesToHexString(api.emvAidParamManage((byte) 1, (byte) 0, aid)));
        api.emvAidParamManage((byte) 1, (byte) 0, GPMethods.str2bytes("9f0607a0000000031010"));
        // This entry has the same AID as the first with a different 9F09. Only it is left after
        // the other AID's removal, so it replaced the first.
        api.emvAidParamManage((byte) 1, (byte) 0, GPMethods.str2bytes("9f0608a0000003330101019f09020030"));
        api.emvAidParamManage((byte) 2, (byte) 0, GPMethods.str2bytes("9f0607a0000000031010"));
        assertEquals("9f0608a0000003330101019f090200309000",
                GPMethods.bytesToHexString(api.emvAidParamManage((byte) 0, (byte) 0, null)));
        // Index 1 no longer exists and is answered with 6A83.
        assertEquals("6a83", GPMethods.bytesToHexString(api.emvAidParamManage((byte) 0, (byte) 1, null)));
        // The hash call returns the 20-byte SHA-1 followed by status bytes, so only the first 20
        // are compared.
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(aid), Arrays.copyOf(api.emvGetSha1Hash(aid), 20));
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e09000", // GB/T 32905 example
                GPMethods.bytesToHexString(api.emvGetSm3Hash("abc".getBytes(StandardCharsets.US_ASCII))));
        api.emvAidParamManage((byte) 3, (byte) 0, null);
    }

    @Test
    public void x99MacIsCbcMacUnderTheMacKey() throws Exception {
        // 38 ASCII bytes, zero-padded to 40, so the CBC runs over five blocks.
        byte[] data = "0200302004C030C09811000000000000000001".getBytes(StandardCharsets.US_ASCII);
        OperationResult mac = pinPad.calculateMac(data, 1);
        assertEquals(0, mac.getStatusCode());
        byte[] padded = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
        byte[] cbc = tripleDes(Cipher.ENCRYPT_MODE, "DESede/CBC/NoPadding", MAK, padded);
        // The X9.9 MAC is the last 8-byte block of 3DES-CBC with a zero IV under the MAC key.
        assertEquals(GPMethods.bytesToHexString(Arrays.copyOfRange(cbc, cbc.length - 8, cbc.length)), mac.getData());
        // Empty data is refused with status 2.
        assertEquals(2, pinPad.calculateMac(new byte[0], 1).getStatusCode());
    }

    /** The PIN field of an ISO 9564-0 block encrypted under key, with the PAN field taken off. */
    private static String clearPinBlock(byte[] key, OperationResult result, String panField) throws Exception {
        byte[] clear = tripleDes(Cipher.DECRYPT_MODE, "DESede/ECB/NoPadding", key, GPMethods.str2bytes(result.getData()));
        return GPMethods.bytesToHexString(GPMethods.doXOR(clear, GPMethods.str2bytes(panField)));
    }

    @Test
    public void pinBlockIsIso0UnderThePinKey() throws Exception {
        OperationResult result = pinPad.getEncPinblock("6212345678901234", 1, (byte) 0, null, "6212345678901234");
        assertEquals(0, result.getStatusCode());
        // The PAN field is 0000 and the 12 digits left of the check digit, 234567890123 here. The
        // clear block is format 0, length 6, PIN 123456 and F fill.
        assertEquals("06123456ffffffff", clearPinBlock(PIK, result, "0000234567890123"));
    }

    @Test
    public void pinBlockOfANineteenDigitCardIsOverItsPan() throws Exception {
        OperationResult result = pinPad.getEncPinblock("6222021234567890123", 1, (byte) 0, null, "6222021234567890123");
        // For 19 digits the field still takes the 12 digits left of the check digit:
        // 6222021234567890123 gives 123456789012.
        assertEquals("06123456ffffffff", clearPinBlock(PIK, result, "0000123456789012"));
    }

    @Test
    public void pinBlockTakesTheDukptPinKeyOfTheSelectedGroup() throws Exception {
        // Group 3 gets its own BDK, and the KSN is loaded and advanced once, so the PIN key is
        // that of counter E00001.
        pinPad.dukptUpdateBDK(3, "0123456789ABCDEFFEDCBA9876543210");
        pinPad.selectKeyGroup(3);
        pinPad.setEnAlgorithm(1);
        pinPad.dukptUpdateKSN(1, "FFFF9876543210E00000");
        pinPad.dukptUpdateKSN(0);
        OperationResult result = pinPad.getEncPinblock("6212345678901234", 1, (byte) 0, null, "6212345678901234");
        // Reset before the assertion, as in dukptKeysFollowAnsiX924.
        pinPad.setEnAlgorithm(0);
        pinPad.selectKeyGroup(0);
        // X9.24 vector: the PIN key of KSN FFFF9876543210E00001 (it gives 1B9C1845EB993A7A in dukptKeysFollowAnsiX924)
        byte[] pik = GPMethods.str2bytes("042666B49184CF5C68DE9628D0397B36");
        assertEquals("06123456ffffffff", clearPinBlock(pik, result, "0000234567890123"));
    }

    @Test
    public void mainKeyUpdateChecksItsKcv() {
        assertEquals(0, pinPad.updateMainKey("0123456789ABCDEFFEDCBA9876543210", null));
        // A check value of 00000000 does not match this key and is refused with 6A80. A key of 4
        // digits is rejected with status 2.
        assertEquals(0x6A80, pinPad.updateMainKey("0123456789ABCDEFFEDCBA9876543210", "00000000"));
        assertEquals(2, pinPad.updateMainKey("0123", null));
    }

    @Test
    public void externalKeyboardResultReachesTheListener() {
        final PinPadResult[] got = new PinPadResult[1];
        Bundle bundle = new Bundle();
        bundle.putString("cardNum", "6212345678901234");
        // startPinPad launches the keyboard activity with the bundle's cardNum, and the listener
        // is later called from the result broadcast.
        pinPad.startPinPad(bundle, new PinPadResultListener() {
            @Override
            public void onKeyDown(int count) {
            }

            @Override
            public void onGetPinPadResult(PinPadResult result) {
                got[0] = result;
            }
        });
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.cylalix.tysecuritypin.keyboard.main", started.getAction());
        assertEquals("6212345678901234", started.getStringExtra("cardNum"));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.cylalix.tysecuritypin.keyboard.result")
                .putExtra("type", -1).putExtra("pinblock", "1122334455667788"));
        // The broadcast is queued on the main looper and delivered only once it is idled.
        ShadowLooper.idleMainLooper();
        // Type -1 becomes result code 0, with the pinblock extra passed on unchanged.
        assertEquals(0, got[0].getResultCode());
        assertEquals("1122334455667788", got[0].getPinBlock());
    }

    @Test
    public void aSecondKeyboardSessionReplacesTheFirst() {
        final int[] results = new int[1];
        PinPadResultListener listener = new PinPadResultListener() {
            @Override
            public void onKeyDown(int count) {
            }

            @Override
            public void onGetPinPadResult(PinPadResult result) {
                results[0]++;
            }
        };
        pinPad.startPinPad(new Bundle(), listener);
        // The second start replaces the first session, so the one broadcast reaches the listener
        // once rather than twice.
        pinPad.startPinPad(new Bundle(), listener);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.cylalix.tysecuritypin.keyboard.result")
                .putExtra("type", 21));
        ShadowLooper.idleMainLooper();
        assertEquals(1, results[0]);
    }

    @Test
    public void generatedRsaKeyPairDecryptsAndEncrypts() throws Exception {
        // The pair lands in the virtual terminal's files: the public key as hex X.509 in
        // client.pub, the private key as hex PKCS#8 in client.priv.
        pinPad.generateKeyPair("client", 1, 2048);
        String pubHex = VirtualPosService.get().readFile("client.pub");
        PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(GPMethods.str2bytes(pubHex)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, pub);
        byte[] secret = "session key".getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(secret, pinPad.decrypt(1, "client", cipher.doFinal(secret)));
        cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(GPMethods.str2bytes(VirtualPosService.get().readFile("client.priv")))));
        // Only the first 256 bytes of encrypt's output, one 2048-bit RSA block, are decrypted.
        assertArrayEquals(secret, cipher.doFinal(pinPad.encrypt(1, "client", secret), 0, 256));
        pinPad.deleteKeyPair("client");
        // Once the pair is deleted, decrypt returns null.
        assertNull(pinPad.decrypt(1, "client", new byte[256]));
    }
}
