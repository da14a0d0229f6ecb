/*
 * Runs OtgReader against the reader returned by SimUsbReader.plugIn, through the
 * ShadowUsbReaderConnection shadow. Each test starts with a fresh reader and an AuthServerStandIn
 * whose URL is set on AuthHelper, and the reader must power on with 0 first. The tests cover an ID
 * read ending in the licence refusal, a timed-out read holding the reader, SIM APDU pass-through
 * and the empty contactless slot, reader facts, and a firmware update checked against the image
 * sim.getFirmware returns.
 */
package com.renletro.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.renletro.icardreader.tools.ICCardType;
import com.renletro.sim.AuthServerStandIn;
import com.renletro.sim.ShadowUsbReaderConnection;
import com.renletro.sim.SimData;
import com.renletro.sim.SimReader;
import com.renletro.sim.SimUsbReader;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The USB-OTG reader: ID-card read, SIM pass-through, reader facts and firmware update. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbReaderConnection.class)
public class OtgReaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Integer> states = Collections.synchronizedList(new ArrayList<>());
    private SimReader sim;
    private OtgReader reader;
    private AuthServerStandIn auth;

    @Before
    public void plugIn() throws Exception {
        sim = SimUsbReader.plugIn(context);
        auth = new AuthServerStandIn();
        AuthHelper.INSTANCE.serverUrl = auth.getUrl();
        reader = new OtgReader(context, null, states::add, null, new ReaderConfig());
        // Every test needs a powered reader; a non-zero code stops it here.
        assertEquals(0, reader.powerOnReader());
    }

    @After
    public void stop() {
        auth.close();
    }

    @Test
    public void idCardReadEndsInLicenceRefusal() throws Exception {
        assertEquals(AuthServerStandIn.REFUSED, reader.readIdWithTimeout(10000));
        // State 10 is reported during the read even though the read ends refused.
        assertTrue(states.contains(10));
    }

    @Test
    public void readAfterATimedOutOneWaitsForItToEnd() throws Exception {
        auth.hold = new CountDownLatch(1);
        assertEquals(-10007, reader.readIdWithTimeout(100)); // held in its licence request
        assertEquals(-10007, reader.readIdWithTimeout(100)); // the first one still has the reader
        auth.hold.countDown();
        assertEquals(AuthServerStandIn.REFUSED, reader.readIdWithTimeout(10000));
        // Three reads, two of them timed out, yield state 10 exactly twice.
        assertEquals(2, Collections.frequency(states, 10));
    }

    @Test
    public void simCardApduPassThrough() throws Exception {
        reader.setSlotType(ICCardType.SIM_SLOT);
        assertEquals("3B9F95801FC78031E073FE211B63004C1200000000", hex(reader.powerOnCard()));
        assertEquals("9000", hex(reader.transmitCard(new byte[]{(byte) 0xA0, (byte) 0xA4, 0, 0, 2, 0x2F, (byte) 0xE2})));
        // 10 data bytes and status 9000 give 12 bytes, or 24 hex digits.
        assertEquals("986800312143658709119000", hex(reader.transmitCard(new byte[]{(byte) 0xA0, (byte) 0xB0, 0, 0, 10})));
        // 57 challenge bytes and the status word fill the reader's reply to exactly 64 bytes
        assertEquals(59, reader.transmitCard(new byte[]{0, (byte) 0x84, 0, 0, 57}).length);
        reader.powerOffCard();
        // Switching to the contactless slot with no card there must make powerOnCard throw
        // IOException.
        reader.setSlotType(ICCardType.NFC_SLOT);
        try {
            reader.powerOnCard();
            throw new AssertionError("no card in the contactless slot");
        } catch (java.io.IOException expected) {
            // the reader refuses power-on of an empty slot
        }
    }

    @Test
    public void readerFacts() throws Exception {
        assertEquals("SRX20217A001", reader.getReaderName());
        assertEquals("00000000000041303142433246463031", reader.readSerialNumber());
        assertEquals("SR-OTG V3.21", reader.readVersion());
        // (4.05 - 3.4) / 1.3 is 0.65 / 1.3 = 0.5; the tolerance covers floating-point rounding.
        assertEquals((4.05 - 3.4) / 1.3, reader.getBatteryVoltage(), 1e-9);
        assertTrue(reader.isCardPresent());
        // The same shared facts object feeds the reader's replies, so the serial is restored in
        // finally for later tests.
        JSONObject facts = SimData.get().reader;
        String serial = facts.getString("serial");
        facts.put("serial", "4130"); // a reader that answers the serial-number command with 2 bytes
        try {
            assertNull(reader.readSerialNumber());
        } finally {
            facts.put("serial", serial);
        }
    }

    @Test
    public void firmwareUpdateWritesAndVerifies() throws Exception {
        // 384 bytes, three 128-byte blocks, filled with i*7 truncated to a byte so the image is
        // not uniform and a misplaced block would fail the comparison.
        byte[] firmware = new byte[3 * 128];
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) (i * 7);
        }
        File file = File.createTempFile("reader", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), firmware);
        List<Integer> progress = new ArrayList<>();
        assertEquals(0, reader.updateReader(file.getPath(), progress::add));
        assertArrayEquals(firmware, sim.getFirmware());
        // The last progress value reported must be 100.
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));

        Files.write(file.toPath(), new byte[100]);
        // A 100-byte image is refused with -4, and a null progress callback is accepted.
        assertEquals(-4, reader.updateReader(file.getPath(), null));
    }

    /**
     * Prints bytes as unseparated hex through ByteUtil; IdCardDriverTest reuses it.
     */
    static String hex(byte[] b) {
        return com.renletro.cv.ByteUtil.toHexString(b, 0, 0, b.length);
    }
}
