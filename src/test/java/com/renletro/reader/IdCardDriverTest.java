/*
 * Runs IdCardDriver over a SerialPortReader that finds SimSerialModule through the saved serial
 * port path, with shadows for the port classes. Each test gets a fresh module and
 * AuthServerStandIn from connect, and stop closes both. The cases cover a read ending in the
 * licence refusal code, a timed-out read that keeps the reader until it finishes, port probing and
 * reopening, and SIM pass-through with reader facts taken from SimData.
 */
package com.renletro.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.renletro.cu.ApduCommand;
import com.renletro.icardreader.tools.ICCardType;
import com.renletro.reader.serialport.SerialPortReader;
import com.renletro.sim.AuthServerStandIn;
import com.renletro.sim.ShadowSerialPortReader;
import com.renletro.sim.ShadowSrSerialPort;
import com.renletro.sim.SimData;
import com.renletro.sim.SimSerialModule;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The serial reader module: ID-card read, SIM pass-through and reader facts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSrSerialPort.class, ShadowSerialPortReader.class},
        instrumentedPackages = {"com.garsavan.uartlib", "com.renletro.reader.serialport"})
public class IdCardDriverTest {
    private final Context context = RuntimeEnvironment.getApplication();
    // Collects every state the driver reports through states::add. It is wrapped with
    // synchronizedList so the adds and the later frequency count lock the same list.
    private final List<Integer> states = Collections.synchronizedList(new ArrayList<>());
    private SimSerialModule module;
    private AuthServerStandIn auth;
    private IdCardDriver driver;

    @Before
    public void connect() throws Exception {
        module = new SimSerialModule();
        auth = new AuthServerStandIn();
        AuthHelper.INSTANCE.serverUrl = auth.getUrl();
        // findMyMoudle reads this preference first, so the module is found at its own path.
        PrefUtil.putString(context, "serialport_path", module.getPath());
        SerialPortReader port = new SerialPortReader();
        assertTrue(port.findMyMoudle(context));
        driver = new IdCardDriver(context, null, states::add, null, new ReaderConfig(), port);
    }

    @After
    public void stop() {
        auth.close();
        module.close();
    }

    @Test
    public void idCardReadEndsInLicenceRefusal() throws Exception {
        assertEquals(AuthServerStandIn.REFUSED, driver.readWithTimeout(10000));
    }

    @Test
    public void readAfterATimedOutOneWaitsForItToEnd() throws Exception {
        auth.hold = new CountDownLatch(1);
        // The latch holds the licence request, so this read gives up after 100 ms with -10007.
        assertEquals(-10007, driver.readWithTimeout(100)); // held in its licence request
        assertEquals(-10007, driver.readWithTimeout(100)); // the first one still has the reader
        auth.hold.countDown();
        assertEquals(AuthServerStandIn.REFUSED, driver.readWithTimeout(10000));
        // State 10 appears exactly twice across the three reads.
        assertEquals(2, Collections.frequency(states, 10));
    }

    /** A saved port that opens but never answers is closed; the scan then opens each port itself. */
    @Test
    public void serialPortIsReleasedWhenItFailsTheProbeOrIsClosed() throws Exception {
        File silent = File.createTempFile("ttyS", null);
        silent.deleteOnExit();
        PrefUtil.putString(context, "serialport_path", silent.getPath());
        // The saved temp file opens but never answers, and the scan list is empty, so no module is
        // found.
        assertFalse(scanning().findMyMoudle(context));
        SerialPortReader port = scanning(module.getPath());
        assertTrue(port.findMyMoudle(context));
        // A successful scan writes the found path back to the preference.
        assertEquals(module.getPath(), PrefUtil.getString(context, "serialport_path"));
        ApduCommand probe = new ApduCommand().setCommand((byte) 0x43).setTailByte((byte) 0x43);
        port.close();
        // After close, transCmd returns null instead of reaching the module.
        assertNull(port.transCmd(probe));
        assertEquals(0, port.open("", 115200));
        // Once reopened, the port gets an answer to the same probe again.
        assertNotNull(port.transCmd(probe));
    }

    // Overrides getSerialPortDevice so the scan tries only the given paths; with no arguments it
    // tries none.
    private static SerialPortReader scanning(String... ports) {
        return new SerialPortReader() {
            @Override
            public List<String> getSerialPortDevice() {
                return Arrays.asList(ports);
            }
        };
    }

    @Test
    public void simCardApduPassThroughAndReaderFacts() throws Exception {
        driver.setSlotType(ICCardType.SIM_SLOT);
        assertEquals("3B9F95801FC78031E073FE211B63004C1200000000", OtgReaderTest.hex(driver.powerOnOtg()));
        assertEquals("9000", OtgReaderTest.hex(driver.transmitApdu(new byte[]{(byte) 0xA0, (byte) 0xA4, 0, 0, 2, 0x6F, 0x07})));
        assertEquals("0849061021436587099000", OtgReaderTest.hex(driver.transmitApdu(new byte[]{(byte) 0xA0, (byte) 0xB0, 0, 0, 9})));
        driver.powerOffOtg();
        assertEquals("SRX20217A001", driver.getReaderName());
        assertEquals("00000000000041303142433246463031", driver.readCardId());
        assertEquals("SR-OTG V3.21", driver.getReaderSerial());
        // SimData.get().reader holds the facts the module answers from, so changing serial changes
        // the reply. The finally block puts the original back for later tests.
        JSONObject facts = SimData.get().reader;
        String serial = facts.getString("serial");
        facts.put("serial", "4130"); // a reader that answers the card-id command with 2 bytes
        try {
            // A 2-byte card-id reply gives null rather than a short id.
            assertNull(driver.readCardId());
        } finally {
            facts.put("serial", serial);
        }
    }
}
