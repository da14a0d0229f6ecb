/*
 * Drives the sunrise card readers (OTG, Bluetooth, serial port, phone NFC and POS) against
 * simulated hardware under Robolectric and the shadows listed in the Config. Most tests pick a
 * reader type through CommonUtil, build a reader on the shared Recorder handler, start a read and
 * check the first non-progress message the reader posts. That message is either the card JSON or
 * the refusal code from AuthServerStandIn. Shared static state is reset around every test: setUp
 * resets SimData and points AuthHelper at a new licence server, and tearDown waits out any RF read
 * before clearing CommonUtil and closing that server. Tests that switch the data file through the
 * "renletro.sim.data" property restore it in a finally block.
 */
package sunrise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cylalix.smartpos.service.v30.VirtualPosService;
import com.renletro.reader.AuthHelper;
import com.renletro.reader.PrefUtil;
import com.renletro.reader.ReaderConfig;
import com.renletro.reader.ReaderManager;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.sim.AuthServerStandIn;
import com.renletro.sim.ShadowSerialPortReader;
import com.renletro.sim.ShadowSrSerialPort;
import com.renletro.sim.SimSerialModule;
import com.renletro.sim.SimYifengService;
import com.renletro.icardreader.tools.NfcIdCardReader;
import org.robolectric.util.ReflectionHelpers;
import com.renletro.sim.ShadowUsbReaderConnection;
import com.renletro.sim.SimData;
import com.renletro.sim.SimReader;
import com.renletro.sim.SimUsbReader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import sunrise.api.CommonUtil;
import sunrise.api.ReaderType;
import sunrise.bluetooth.SRBluetoothCardReader;
import sunrise.bluetooth.SRBtPosReader;
import sunrise.nfc.SRnfcCardReader;
import sunrise.otg.SRotgCardReader;
import sunrise.pos.POSCardReader;
import sunrise.serialport.SRSerialPortCardReader;
import sunrise.sim.BluetoothReaderLink;
import sunrise.sim.ShadowSimNfcB;

/** The sunrise readers on the simulated reader, card and SIM of stubs/data/reader/sim-card.json. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowUsbReaderConnection.class, ShadowSerialPortReader.class, ShadowSrSerialPort.class, ShadowSimNfcB.class},
        instrumentedPackages = {"com.garsavan.uartlib", "com.renletro.reader.serialport"})
public class SunriseReadersTest {
    // Passed both to BluetoothReaderLink.plug and to registerBlueCard, so the registration names
    // the device just plugged.
    private static final String MAC = "00:11:22:33:44:55";
    private final Application app = RuntimeEnvironment.getApplication();
    // One Recorder serves every reader a test builds, so a test that reads in a loop must clear
    // its messages between rounds, or result() returns an earlier round's message.
    private final Recorder handler = new Recorder();
    // Created in setUp and closed in tearDown; tests read its request count and set its hold
    // latch.
    private AuthServerStandIn auth;

    /** Keeps every message the reader posts. */
    static class Recorder extends Handler {
        final List<Message> messages = new ArrayList<>();

        Recorder() {
            // Bound to the main looper, so posted messages reach handleMessage only when that
            // looper is idled, as result() does.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // Stores a copy because the looper recycles the delivered Message after handleMessage
            // returns, which would wipe its what and obj.
            messages.add(Message.obtain(msg));
        }

        /** The first result (not a progress message), waiting up to 15 s for readers that post from a worker thread. */
        Message result() throws InterruptedException {
            // 1500 rounds with a 10 ms sleep give the 15 s limit. Each round idles the main looper
            // so posts from worker threads are dispatched, then rescans the list from the start,
            // so the earliest qualifying message wins.
            for (int i = 0; i < 1500; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                for (Message m : messages) {
                    // Only messages with what 10001 are skipped; every other code, including 0,
                    // counts as the result.
                    if (m.what != 10001) {
                        return m;
                    }
                }
                Thread.sleep(10);
            }
            throw new AssertionError("no result from the reader");
        }
    }

    @Before
    public void setUp() throws Exception {
        // Called at the start of every test, and again after a test changes renletro.sim.data, so
        // each test starts from the data file currently selected.
        SimData.reset();
        auth = new AuthServerStandIn();
        // AuthHelper.INSTANCE outlives the test, so its serverUrl is repointed at each new server;
        // the requests counted by auth arrive through it.
        AuthHelper.INSTANCE.serverUrl = auth.getUrl();
        // Grants the Bluetooth connect permission to the Robolectric application before any reader
        // is built.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }

    @After
    public void tearDown() throws InterruptedException {
        // Runs first so an RF worker still finishing does not leave NfcIdCardReader's busy flag
        // set when the next test reads.
        awaitNfcReadEnd();
        // Besides resetting the reader type, clear() ends keep-alive threads, as
        // keepAliveThreadClearedDuringLicenceRequestEnds checks.
        CommonUtil.clear();
        auth.close();
    }

    /** The RF read's worker clears its static busy flag just after posting the result; the next read waits for it. */
    private static void awaitNfcReadEnd() throws InterruptedException {
        // Reads the private static flag by reflection, up to 1500 times at 10 ms (about 15 s), and
        // returns without failing if it stays set.
        for (int i = 0; i < 1500 && ReflectionHelpers.<Boolean>getStaticField(NfcIdCardReader.class, "reading"); i++) {
            Thread.sleep(10);
        }
    }

    private static void assertCardJson(Message m) throws Exception {
        // what 0 marks a successful read; obj then holds the card as a JSON string.
        assertEquals(0, m.what);
        JSONObject card = new JSONObject((String) m.obj);
        // Expected values are those of the simulated card in the data file.
        assertEquals("张测试", card.getString("name"));
        assertEquals("110101199001011237", card.getString("idNum"));
        assertEquals("19900101", card.getString("birthday"));
        assertEquals("男", card.getString("gender"));
        assertEquals("汉", card.getString("nation"));
        assertEquals("北京市东城区测试街道1号", card.getString("address"));
        assertEquals("北京市公安局东城分局", card.getString("issueOrg"));
        assertEquals("20150101", card.getString("effectDate"));
        assertEquals("20350101", card.getString("expireDate"));
    }

    private SRBluetoothCardReader bluetoothReader() throws Exception {
        // Each frame sent over the link goes to SimReader.process, under the device name "SR-BT".
        BluetoothReaderLink.plug(MAC, "SR-BT", new SimReader()::process);
        SRBluetoothCardReader reader = new SRBluetoothCardReader(handler, app);
        // Asserting here stops a test at a failed registration rather than at a later read.
        assertTrue(reader.registerBlueCard(MAC));
        return reader;
    }

    /** An OTG reader whose keep-alive thread has registered the reader and asked the licence server. */
    private SRotgCardReader otgReader() throws Exception {
        // The USB reader is plugged in and the "usb" preference set before the OTG reader is
        // constructed.
        SimUsbReader.plugIn(app);
        PrefUtil.putBoolean(app, "usb", true);
        CommonUtil.getInstance().initReaderType(ReaderType.OTG);
        SRotgCardReader reader = new SRotgCardReader(handler, app);
        // Polls up to 2000 times at 10 ms (about 20 s) until the server has seen a request, and
        // returns even if none came; keepAliveThreadAsksLicenceServerAtStart asserts that one did.
        for (int i = 0; i < 2000 && auth.requests() == 0; i++) {
            Thread.sleep(10);
        }
        return reader;
    }

    @Test
    public void otgReadOnIntegratedReaderGivesCardJson() throws Exception {
        SRotgCardReader reader = otgReader();
        // Registration has to succeed before readIDCardByJson is called.
        assertTrue(reader.registerOTGCard());
        reader.readIDCardByJson();
        assertCardJson(handler.result());
    }

    @Test
    public void keepAliveThreadAsksLicenceServerAtStart() throws Exception {
        otgReader();
        assertTrue(auth.requests() > 0);
    }

    /** clear() while a keep-alive thread is in its licence request, then a new reader: the old thread ends when its
     * request comes back, and the next clear() ends the new one, for each reader type. */
    @Test
    public void keepAliveThreadClearedDuringLicenceRequestEnds() throws Exception {
        SimUsbReader.plugIn(app);
        PrefUtil.putBoolean(app, "usb", true);
        ShadowBuild.setModel("TPS537");
        ShadowBuild.setManufacturer("TELPO");
        // newKeepAlive builds the NFC reader on this Activity; the other kinds take the
        // application.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Object[][] kinds = {{ReaderType.OTG, SRotgCardReader.class}, {ReaderType.BLUETOOTH, SRBluetoothCardReader.class},
                {ReaderType.SERIAL_PORT, SRSerialPortCardReader.class}, {ReaderType.POS, POSCardReader.class},
                {ReaderType.NFC, SRnfcCardReader.class}};
        for (Object[] kind : kinds) {
            Class<?> type = (Class<?>) kind[1];
            // A new latch for each kind; until it is counted down the server holds requests, so
            // clear() lands while the first thread is still inside its request.
            auth.hold = new CountDownLatch(1);
            // Counts are taken relative to this value, so the checks read asked + 1 and asked + 2
            // across all five kinds.
            int asked = auth.requests();
            CommonUtil.getInstance().initReaderType((ReaderType) kind[0]);
            Thread first = newKeepAlive(type, activity);
            // Waits until the first thread's request has reached the server before clearing.
            awaitRequests(asked + 1);
            CommonUtil.clear();
            Thread second = newKeepAlive(type, activity);
            // Releases the held request so the first thread returns from it and can end.
            auth.hold.countDown();
            first.join(10000);
            // The second thread's own request brings the count to asked + 2; the final assert
            // shows neither thread sends a third.
            awaitRequests(asked + 2);
            CommonUtil.clear();
            second.join(10000);
            // join(10000) returns even if a thread is still alive, so this isAlive check is what
            // fails the test.
            assertFalse(type.getSimpleName(), first.isAlive() || second.isAlive());
            assertEquals(type.getSimpleName(), asked + 2, auth.requests());
        }
    }

    private Thread newKeepAlive(Class<?> type, Activity activity) throws Exception {
        // SRnfcCardReader takes the Activity; every other type is built through its (Handler,
        // Context) constructor by reflection.
        if (type == SRnfcCardReader.class) {
            new SRnfcCardReader(handler, activity);
        } else {
            type.getConstructor(Handler.class, android.content.Context.class).newInstance(handler, app);
        }
        // Each reader class keeps its keep-alive thread in a static initThread field, read right
        // after construction so it is the new reader's thread.
        return ReflectionHelpers.getStaticField(type, "initThread");
    }

    private void awaitRequests(int n) throws InterruptedException {
        // Same 20 s bound as otgReader, returning silently; callers assert the count afterwards.
        for (int i = 0; i < 2000 && auth.requests() < n; i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void mposReaderReadsCardAndSim() throws Exception {
        CommonUtil.getInstance().initReaderType(ReaderType.BLUETOOTH);
        // Unlike bluetoothReader(), the frame handler answers null to every frame, yet the asserts
        // below still expect card and SIM data.
        BluetoothReaderLink.plug(MAC, "XGD-M2", frame -> null);
        SRBluetoothCardReader reader = new SRBluetoothCardReader(handler, app);
        assertTrue(reader.registerBlueCard(MAC));
        reader.readIDCardByJson();
        assertCardJson(handler.result());
        // readCardSync returns the card object directly instead of posting it to the handler.
        assertEquals("110101199001011237", reader.readCardSync().cardNo);
        assertEquals(0, reader.readSimICCID(new byte[20]));
        assertTrue(reader.writeSimCard("460029876543210", "+8613800200500"));
        // The IMSI and number written just above are read back joined by '&'.
        assertEquals("460029876543210&+8613800200500", reader.readSimIMSIAndMSGNumber());
    }

    @Test
    public void bluetoothReadAfterOtgUsesBluetoothAndGivesCardJson() throws Exception {
        CommonUtil.getInstance().initReaderType(ReaderType.OTG);
        // Selecting OTG and then Bluetooth checks that the later initReaderType call decides the
        // reader used.
        CommonUtil.getInstance().initReaderType(ReaderType.BLUETOOTH);
        SRBluetoothCardReader reader = bluetoothReader();
        reader.readIDCardByJson();
        assertCardJson(handler.result());
    }

    @Test
    public void serverPathReadEndsInLicenceRefusal() throws Exception {
        // Selects a second data file; the finally block clears the property and resets again so
        // later tests load the default file.
        System.setProperty("renletro.sim.data", "stubs/data/sunrise/server-reader.json");
        try {
            SimData.reset();
            CommonUtil.getInstance().initReaderType(ReaderType.BLUETOOTH);
            SRBluetoothCardReader reader = bluetoothReader();
            reader.readIDCardByJson();
            // The read reaches the licence server, which refuses, and the reader posts the refusal
            // code as what.
            assertEquals(AuthServerStandIn.REFUSED, handler.result().what);
        } finally {
            System.clearProperty("renletro.sim.data");
            SimData.reset();
        }
    }

    @Test
    public void serialModuleReadEndsInLicenceRefusal() throws Exception {
        // try-with-resources closes the simulated serial module even when an assert fails.
        try (SimSerialModule module = new SimSerialModule()) {
            CommonUtil.getInstance().initReaderType(ReaderType.SERIAL_PORT);
            SRSerialPortCardReader reader = new SRSerialPortCardReader(handler, app);
            assertTrue(reader.registerReader(module.getPath(), 115200));
            reader.readCard();
            assertEquals(AuthServerStandIn.REFUSED, handler.result().what);
        }
    }

    @Test
    public void phoneNfcReadReachesCardAndEndsInLicenceRefusal() throws Exception {
        CommonUtil.getInstance().initReaderType(ReaderType.NFC);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SRnfcCardReader reader = new SRnfcCardReader(handler, activity);
        Bundle extras = new Bundle();
        // NfcB takes its application data and protocol info from these extras, zero-filled here,
        // so the mock tag carries an NFC-B technology that isNFC accepts.
        extras.putByteArray("appdata", new byte[4]);
        extras.putByteArray("protinfo", new byte[3]);
        Tag tag = Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{android.nfc.tech.TagTechnology.NFC_B}, new Bundle[]{extras}, 0L);
        assertTrue(reader.isNFC(tag));
        reader.readIDCardByJson();
        assertEquals(AuthServerStandIn.REFUSED, handler.result().what);
    }

    @Test
    public void posReadOnEachTerminalReachesItsCard() throws Exception {
        // Installs SimYifengService on the application before any POS reader is built.
        SimYifengService.install(app);
        // Each row gives model, manufacturer and the expected result code; all six rows expect 6.
        String[][] terminals = {{"TPS537", "TELPO", "6"}, {"NEW9220", "HZR", "6"}, {"E5_FNT01", "ESA", "6"},
                {"X1", "BAIFU", "6"}, {"P2000", "JB", "6"}, {"YF-F133", "YF", "6"}};
        for (String[] terminal : terminals) {
            ShadowBuild.setModel(terminal[0]);
            ShadowBuild.setManufacturer(terminal[1]);
            // Cleared each round so result() returns this terminal's message rather than the
            // previous one's.
            handler.messages.clear();
            CommonUtil.getInstance().initReaderType(ReaderType.NFC);
            POSCardReader reader = new POSCardReader(handler, app);
            assertTrue(terminal[0], reader.isEnable);
            // Dispatches whatever the constructor posted before the read starts.
            shadowOf(Looper.getMainLooper()).idle();
            reader.readIDCardByJson();
            assertEquals(terminal[0], Integer.parseInt(terminal[2]), handler.result().what);
            // Lets this round's RF worker clear its flag before the next terminal reads.
            awaitNfcReadEnd();
        }
    }

    @Test
    public void tianyuTerminalFindsIdCardThenReadEndsInLicenceRefusal() throws Exception {
        ShadowBuild.setModel("P30");
        ShadowBuild.setManufacturer("TIANYU");
        // Presents an "id" card on the virtual service; finally puts back "rf" for later tests.
        VirtualPosService.get().present("id");
        try {
            CommonUtil.getInstance().initReaderType(ReaderType.NFC);
            POSCardReader reader = new POSCardReader(handler, app);
            CountDownLatch found = new CountDownLatch(1);
            // The callback counts down once the search finds the card, waited on for at most 20 s.
            assertTrue(reader.openReader(tag -> found.countDown()));
            assertTrue(found.await(20, TimeUnit.SECONDS));
            reader.readIDCardByJson();
            assertEquals(AuthServerStandIn.REFUSED, handler.result().what);
        } finally {
            VirtualPosService.get().present("rf");
        }
    }

    @Test
    public void simReadsGiveSimulatedSimValues() throws Exception {
        CommonUtil.getInstance().initReaderType(ReaderType.BLUETOOTH);
        SRBluetoothCardReader reader = bluetoothReader();
        assertEquals("460011234567890", reader.readIMSI());
        assertEquals("89860013123456789011", reader.readICCID());
        assertEquals(0, reader.readSimICCID(new byte[20]));
        assertEquals("13800138000", reader.queryPhoneNumber());
        assertEquals("460011234567890&+8613800100500", reader.readSimIMSIAndMSGNumber());
        assertEquals("0105460011FFFFFFFF", reader.read2F99());
        assertEquals("9000", reader.writeMobileCardGuizhou("A0A40000023F00"));
        assertEquals("9000", reader.writeMobileCardSicuan("A0A40000022F99"));
        // Unlike the two commands above, the simulated SIM answers this one with 6A82 rather than
        // 9000.
        assertEquals("6A82", reader.writeTCCard("A0A40000021234"));
        // A separate reader registered by the name "BT-POS"; its USIM number equals the ICCID read
        // above.
        SRBtPosReader btPos = new SRBtPosReader(app);
        assertTrue(btPos.registerBluePos("BT-POS"));
        assertEquals("89860013123456789011", btPos.queryUsimNo());
    }

    /** A reader with no SIM and a name that decodes on the server: GetSIMATR gives "-2" and a sync read the error
     * JSON, on the Bluetooth reader, the OTG reader that found a serial module, and the serial reader in OTG mode. */
    @Test
    public void readersWithoutSimOrLicenceGiveAtrErrorAndErrorJson() throws Exception {
        System.setProperty("renletro.sim.data", "stubs/data/sunrise/server-reader.json");
        SimData.reset();
        try (SimSerialModule module = new SimSerialModule()) {
            CommonUtil.getInstance().initReaderType(ReaderType.BLUETOOTH);
            assertEquals("-2", bluetoothReader().GetSIMATR());
            CommonUtil.getInstance().initReaderType(ReaderType.SERIAL_PORT);
            // The serialport_path preference tells the OTG reader, under type SERIAL_PORT, which
            // serial module to open.
            PrefUtil.putString(app, "serialport_path", module.getPath());
            SRotgCardReader otg = new SRotgCardReader(handler, app);
            assertTrue(otg.registerOTGCard());
            assertEquals("-2", otg.GetSIMATR());
            // The sync read returns a JSON string whose result field carries the refusal code.
            assertEquals(AuthServerStandIn.REFUSED, new JSONObject(otg.readIDCardByJsonSync()).getInt("result"));
            // Closed before the serial reader opens the same module path.
            otg.closedReader();
            CommonUtil.getInstance().initReaderType(ReaderType.OTG);
            SRSerialPortCardReader serial = new SRSerialPortCardReader(handler, app);
            assertTrue(serial.registerReader(module.getPath(), 115200));
            assertEquals("-2", serial.GetSIMATR());
            assertEquals(AuthServerStandIn.REFUSED, new JSONObject(serial.readIDCardByJsonSync()).getInt("result"));
        } finally {
            System.clearProperty("renletro.sim.data");
            SimData.reset();
        }
    }

    @Test
    public void authoriseSetToFalseOutlastsLaterGetInstance() {
        // ReaderManager is shared by later tests, so its previous config is saved and restored in
        // finally.
        ReaderConfig previous = ReaderManager.getInstance().getConfig();
        ReaderConfig config = new ReaderConfig();
        ReaderManager.getInstance().init(config);
        try {
            CommonUtil.getInstance().setAuthorise(false);
            // A later getInstance and initReaderType must not switch the authorise setting back
            // on.
            CommonUtil.getInstance().initReaderType(ReaderType.OTG);
            assertFalse(config.isSecure());
        } finally {
            // Puts authorisation back on for the tests that follow.
            CommonUtil.getInstance().setAuthorise(true);
            ReaderManager.getInstance().init(previous);
        }
    }

    @Test
    public void posReaderOnUnknownTerminalInPosModeIsDisabled() {
        ShadowBuild.setModel("X9");
        CommonUtil.getInstance().initReaderType(ReaderType.POS);
        assertFalse(new POSCardReader(handler, app).isEnable);
    }

    /** After an earlier read gave a card, a sync read that the licence server refuses gives its own error, at once. */
    @Test
    public void posSyncReadGivesThisReadsResultWithoutWaitingOut() throws Exception {
        ShadowBuild.setModel("TPS537");
        ShadowBuild.setManufacturer("TELPO");
        POSCardReader reader = new POSCardReader(handler, app);
        IdentityCardZ earlier = new IdentityCardZ();
        earlier.cardNo = "110101199001011237";
        // An earlier successful read with a card number and a 38556-byte avatar is fed in first.
        earlier.avatar = new byte[38556];
        reader.readIDSuccess(earlier);
        // Running in a FutureTask on its own thread lets the 20 s get timeout bound the sync read.
        FutureTask<IdentityCardZ> read = new FutureTask<>(reader::readCardSync);
        new Thread(read).start();
        IdentityCardZ card = read.get(20, TimeUnit.SECONDS);
        assertEquals(AuthServerStandIn.REFUSED, card.resCode);
        // The result carries only the refusal, with none of the earlier card's fields.
        assertNull(card.cardNo);
    }

    @Test
    public void tianyuCardSearchEndsWhenStopped() throws Exception {
        ShadowBuild.setModel("P30");
        ShadowBuild.setManufacturer("TIANYU");
        // With present(null) no card is presented, so the search keeps going until closeReader.
        VirtualPosService.get().present(null);
        try {
            CommonUtil.getInstance().initReaderType(ReaderType.NFC);
            POSCardReader reader = new POSCardReader(handler, app);
            assertTrue(reader.openReader(tag -> { }));
            // The private searchThread of the inner iposCardReader is fetched by reflection before
            // closing.
            Thread search = ReflectionHelpers.getField(ReflectionHelpers.getField(reader, "iposCardReader"), "searchThread");
            reader.closeReader();
            search.join(10000);
            assertFalse(search.isAlive());
        } finally {
            VirtualPosService.get().present("rf");
        }
    }

    @Test
    public void readerInfoGivesSimulatedReaderFacts() throws Exception {
        CommonUtil.getInstance().initReaderType(ReaderType.BLUETOOTH);
        SRBluetoothCardReader reader = bluetoothReader();
        assertEquals("SRX20217A001", reader.getSN());
        assertEquals("SR-OTG V3.21", reader.getHardwareVersion());
        assertEquals("00000000000041303142433246463031", new String(reader.getDeviceInfo().readerId));
        // The expected value works out to 0.65 / 1.3 = 0.5, compared within 1e-9.
        assertEquals((4.05 - 3.4) / 1.3, reader.getPowerValue(), 1e-9);
        assertEquals("Sunrise", reader.getReaderInfo().get("factoryName"));
        assertTrue(reader.connectStatus());
    }
}
