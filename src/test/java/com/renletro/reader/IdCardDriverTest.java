package com.renletro.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.renletro.icardreader.tools.ICCardType;
import com.renletro.reader.serialport.SerialPortReader;
import com.renletro.sim.AuthServerStandIn;
import com.renletro.sim.ShadowSerialPortReader;
import com.renletro.sim.ShadowSrSerialPort;
import com.renletro.sim.SimSerialModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The serial reader module: ID-card read, SIM pass-through and reader facts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSrSerialPort.class, ShadowSerialPortReader.class},
        instrumentedPackages = {"com.garsavan.uartlib", "com.renletro.reader.serialport"})
public class IdCardDriverTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private SimSerialModule module;
    private AuthServerStandIn auth;
    private IdCardDriver driver;

    @Before
    public void connect() throws Exception {
        module = new SimSerialModule();
        auth = new AuthServerStandIn();
        AuthHelper.INSTANCE.serverUrl = auth.getUrl();
        PrefUtil.putString(context, "serialport_path", module.getPath());
        SerialPortReader port = new SerialPortReader();
        assertTrue(port.findMyMoudle(context));
        driver = new IdCardDriver(context, null, state -> { }, null, new ReaderConfig(), port);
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
    public void simCardApduPassThroughAndReaderFacts() throws Exception {
        driver.setSlotType(ICCardType.SIM_SLOT);
        assertEquals("3B9F95801FC78031E073FE211B63004C1200000000", OtgReaderTest.hex(driver.powerOnOtg()));
        assertEquals("9000", OtgReaderTest.hex(driver.transmitApdu(new byte[]{(byte) 0xA0, (byte) 0xA4, 0, 0, 2, 0x6F, 0x07})));
        assertEquals("0849061021436587099000", OtgReaderTest.hex(driver.transmitApdu(new byte[]{(byte) 0xA0, (byte) 0xB0, 0, 0, 9})));
        driver.powerOffOtg();
        assertEquals("SRX20217A001", driver.getReaderName());
        assertEquals("00000000000041303142433246463031", driver.readCardId());
        assertEquals("SR-OTG V3.21", driver.getReaderSerial());
    }
}
