package com.cylalix.smartpos.tysmartposapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Bundle;

import com.cylalix.smartpos.service.v30.VirtualPosService;
import com.cylalix.smartpos.tysmartposapi.impl.PinPadDeviceImpl;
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
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** MAC, PIN block, key loading, the external PIN keyboard and RSA keys through PinPadDeviceImpl. */
@RunWith(RobolectricTestRunner.class)
public class PinPadTest {
    // Keys of stubs/data/smartpos/terminal.json: usage 3 PIN key, usage 4 MAC key.
    private static final byte[] PIK = GPMethods.str2bytes("33333333333333334444444444444444");
    private static final byte[] MAK = GPMethods.str2bytes("55555555555555556666666666666666");
    private PinPadDeviceImpl pinPad;

    @Before
    public void setUp() {
        ITYSmartPosApi.get(RuntimeEnvironment.getApplication()).setLogLevel(5);
        pinPad = PinPadDeviceImpl.getInstance();
    }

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

    @Test
    public void x99MacIsCbcMacUnderTheMacKey() throws Exception {
        byte[] data = "0200302004C030C09811000000000000000001".getBytes(StandardCharsets.US_ASCII);
        OperationResult mac = pinPad.calculateMac(data, 1);
        assertEquals(0, mac.getStatusCode());
        byte[] padded = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
        byte[] cbc = tripleDes(Cipher.ENCRYPT_MODE, "DESede/CBC/NoPadding", MAK, padded);
        assertEquals(GPMethods.bytesToHexString(Arrays.copyOfRange(cbc, cbc.length - 8, cbc.length)), mac.getData());
        assertEquals(2, pinPad.calculateMac(new byte[0], 1).getStatusCode());
    }

    @Test
    public void pinBlockIsIso0UnderThePinKey() throws Exception {
        OperationResult result = pinPad.getEncPinblock("6212345678901234", 1, (byte) 0, null, "6212345678901234");
        assertEquals(0, result.getStatusCode());
        byte[] clear = tripleDes(Cipher.DECRYPT_MODE, "DESede/ECB/NoPadding", PIK, GPMethods.str2bytes(result.getData()));
        byte[] pan = GPMethods.str2bytes("0000234567890123");
        assertEquals("06123456ffffffff", GPMethods.bytesToHexString(GPMethods.doXOR(clear, pan)));
    }

    @Test
    public void mainKeyUpdateChecksItsKcv() {
        assertEquals(0, pinPad.updateMainKey("0123456789ABCDEFFEDCBA9876543210", null));
        assertEquals(0x6A80, pinPad.updateMainKey("0123456789ABCDEFFEDCBA9876543210", "00000000"));
        assertEquals(2, pinPad.updateMainKey("0123", null));
    }

    @Test
    public void externalKeyboardResultReachesTheListener() {
        final PinPadResult[] got = new PinPadResult[1];
        Bundle bundle = new Bundle();
        bundle.putString("cardNum", "6212345678901234");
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
        ShadowLooper.idleMainLooper();
        assertEquals(0, got[0].getResultCode());
        assertEquals("1122334455667788", got[0].getPinBlock());
    }

    @Test
    public void generatedRsaKeyDecrypts() throws Exception {
        pinPad.generateKeyPair("client", 1, 2048);
        String pubHex = VirtualPosService.get().readFile("client.pub");
        PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(GPMethods.str2bytes(pubHex)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, pub);
        byte[] secret = "session key".getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(secret, pinPad.decrypt(1, "client", cipher.doFinal(secret)));
        pinPad.deleteKeyPair("client");
        assertNull(pinPad.decrypt(1, "client", new byte[256]));
    }
}
