/*
 * Drives NfcIdCardReader through each POS card reader, JBPosNFC and YifengPosReader, with a Host
 * that answers the reader's callbacks, and expects every ID-card read to end with the
 * AuthServerStandIn.REFUSED error code. Between readers the test polls NfcIdCardReader's static
 * reading flag, so the next read does not start while the previous one still holds the reader. A
 * second test powers on the contact card on the JB terminal and passes APDUs straight through.
 */
package com.renletro.icardreader.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.renletro.cu.ApduCommand;
import com.renletro.cv.ByteUtil;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.reader.AuthHelper;
import com.renletro.reader.ReaderConfig;
import com.renletro.reader.pos.IPOSCardReader;
import com.renletro.reader.pos.JBPosNFC;
import com.renletro.reader.pos.YifengPosReader;
import com.renletro.sim.AuthServerStandIn;
import com.renletro.sim.SimYifengService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** ID-card read and IC pass-through on the POS terminals' card readers. */
@RunWith(RobolectricTestRunner.class)
public class NfcIdCardReaderTest {
    private static final byte[] SELECT_DN = {(byte) 0xA0, (byte) 0xA4, 0, 0, 2, 0x60, 0x02};
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void idCardReadOnBothTerminalsEndsInLicenceRefusal() throws Exception {
        // Installed before the Yifeng reader is created and initialised.
        SimYifengService.install(app);
        YifengPosReader yifeng = new YifengPosReader(app);
        yifeng.stopFindIDCard(); // before the service is bound: nothing to stop
        JBPosNFC jb = new JBPosNFC();
        try (AuthServerStandIn auth = new AuthServerStandIn()) {
            AuthHelper.INSTANCE.serverUrl = auth.getUrl();
            for (IPOSCardReader pos : new IPOSCardReader[]{jb, yifeng}) {
                pos.init();
                // Runs whatever init queued on the main looper before the first transceive needs
                // it.
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals("900000", ByteUtil.toHexString(pos.transceive(SELECT_DN), 0, 0, 3));
                Host host = new Host(pos);
                new NfcIdCardReader(host).startReading();
                assertTrue(host.done.await(10, TimeUnit.SECONDS));
                assertEquals(AuthServerStandIn.REFUSED, host.error);
                // the next read starts only once this one has let go of the reader
                for (int i = 0; i < 2000 && ReflectionHelpers.<Boolean>getStaticField(NfcIdCardReader.class, "reading"); i++) {
                    Thread.sleep(10);
                }
            }
        }
    }

    @Test
    public void contactCardPassThroughOnJbTerminal() {
        JBPosNFC jb = new JBPosNFC();
        jb.init();
        assertTrue(jb.icCardPowerOn());
        assertEquals("9000", ByteUtil.toHexString(jb.icCardTransmitApdu(new byte[]{0, (byte) 0xA4, 0, 0, 2, 0x2F, (byte) 0xE2}), 0, 0, 2));
        byte[] iccid = jb.icCardTransmitApdu(new byte[]{0, (byte) 0xB0, 0, 0, 10});
        // Reading 10 bytes returns the 10 data bytes plus status 9000: 12 bytes, or 24 hex digits.
        assertEquals("986800312143658709119000", ByteUtil.toHexString(iccid, 0, 0, iccid.length));
        jb.icCardPowerOff();
    }

    /** The POS reader's side: opens the card through the terminal and takes the result. */
    private class Host implements ReaderHost {
        /**
         * Counted down once by either outcome callback; the test waits on it with a 10-second
         * limit.
         */
        final CountDownLatch done = new CountDownLatch(1);
        final IPOSCardReader pos;
        final ReaderConfig config = new ReaderConfig();
        /**
         * Set only by handlerError; a successful read leaves it 0, which fails the REFUSED check.
         */
        volatile int error;

        Host(IPOSCardReader pos) {
            this.pos = pos;
        }

        @Override
        public byte[] openId() {
            byte[] r = pos.transceive(new byte[]{0, (byte) 0xCA, 0, 0, 0});
            // Sends 00 CA 00 00 00, drops the last byte of the reply, and wraps the rest as the
            // data of an ApduCommand with command byte 0x90. An empty reply would make the copy
            // length -1 and throw.
            return new ApduCommand().setCommand((byte) 0x90).setData(Arrays.copyOf(r, r.length - 1)).getBytes();
        }

        @Override
        public void handlerError(int code) {
            error = code;
            done.countDown();
        }

        @Override
        public void readIDSuccess(IdentityCardZ card) {
            done.countDown();
        }

        @Override
        public ReaderConfig getManagerInfo() {
            return config;
        }

        @Override
        public Context getmContext() {
            return app;
        }

        @Override
        public void handlerMessage(int what, Object obj) {
        }

        @Override
        public byte[] authId(byte[] data) {
            return null;
        }

        @Override
        public byte[] readInfo(byte[] data) {
            return null;
        }
    }
}
