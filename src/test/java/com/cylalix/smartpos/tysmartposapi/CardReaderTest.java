/*
 * Exercises ITYSmartPosApi against VirtualPosService, which holds one presented card (rf, ic, mag
 * or none) and answers its commands. Each test presents a card, then searches, reads or transmits
 * through the shared API singleton. A few replace the virtual card's answer to one command and put
 * the old answer back straight after the read. The step after each test presents the contactless
 * card again, so each following test starts with it. Expected encrypted tracks are recomputed with
 * the JDK's DESede under the track key.
 */
package com.cylalix.smartpos.tysmartposapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cylalix.smartpos.service.v30.VirtualPosService;
import com.cylalix.smartpos.tysmartposapi.modules.cardreader.CardInfo;
import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.FutureTask;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Card search, read card (swipe, contact and contactless EMV) and APDU pass-through on the virtual terminal. */
@RunWith(RobolectricTestRunner.class)
public class CardReaderTest {
    private ITYSmartPosApi api;

    @Before
    public void setUp() {
        api = ITYSmartPosApi.get(RuntimeEnvironment.getApplication());
        api.setLogLevel(5);
    }

    @After
    public void presentTheDataFilesCard() {
        VirtualPosService.get().present("rf");
    }

    /**
     * Takes two characters per byte, in either case. Integer.parseInt gives 0 to 255 and the cast
     * wraps, so FF becomes -1; an odd last character is ignored.
     */
    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    @Test
    public void contactlessCardIsFoundAndAnswersApdus() {
        VirtualPosService.get().present("rf");
        // 32 is the result when the contactless card is found; the stop test below gets 64 when no
        // card is there.
        assertEquals(32, api.startSearchCard(true, true, true, 5));
        OperationResult result = api.transmitRF(hex("0084000008"));
        assertEquals(0, result.getStatusCode());
        // The data ends with the card's two status bytes 90 00 after 8 data bytes.
        assertEquals("01020304050607089000", result.getData());
        assertEquals(0, api.stopSearchCard());
    }

    @Test
    public void stopEndsASearchWithoutCard() throws Exception {
        VirtualPosService.get().present(null);
        // The search runs on its own thread because, with no card, it would otherwise wait up to
        // its 60 second timeout.
        FutureTask<Integer> search = new FutureTask<>(() -> api.startSearchCard(true, true, true, 60));
        new Thread(search).start();
        // stopSearchCard is repeated every 50 ms until the task ends, so the test does not rely on
        // the other thread having entered the search before the first stop.
        while (!search.isDone()) {
            Thread.sleep(50);
            api.stopSearchCard();
        }
        // get rethrows any exception the search threw; 64 is the result of a stopped search.
        assertEquals(64, (int) search.get());
    }

    @Test
    public void contactlessReadGivesPanTrack2AndField55() {
        VirtualPosService.get().present("rf");
        // A 12-digit amount, the longest readCard takes.
        CardInfo info = api.readCard("100000000000", "20261212101010", (byte) 0, (byte) 5, null);
        assertEquals("00", info.getResponseStatus());
        // 03 marks the contactless read here, against 02 for the contact read and 01 for the swipe
        // below.
        assertEquals("03", info.getCardType());
        assertEquals("6212345678901234", info.getCardNo());
        assertEquals("2512", info.getCardValidThru());
        assertEquals("01", info.getCardSequence());
        assertEquals("ZHANG/SAN", info.getCardHolderName());
        assertNotNull(info.getEncTrack2());
        assertTrue(info.getIcData55().startsWith("9f26081a2b3c4d5e6f7081"));
        // The amount 100000000000 appears in 9F02 as six BCD bytes, and the trade time's date
        // 20261212 as 9A 261212.
        assertTrue(info.getIcData55().contains("9f02061000000000009a03261212"));
    }

    @Test
    public void contactlessReadGoesOnWithoutPanOrTrack2() {
        VirtualPosService rf = VirtualPosService.get();
        rf.present("rf");
        // The record without the PAN (5A): the card number stays empty, the rest comes from track 2.
        String record = rf.answer("rf", "00B2010C00", "70F3D046C812929B91F2302CE40F05A27FBBDA645A7AA8F002CEBE");
        CardInfo info = api.readCard("100", "20261212101010", (byte) 0, (byte) 5, null);
        // answer returns the previous answer, which is put back right after the read so later
        // tests see the unchanged record.
        rf.answer("rf", "00B2010C00", record);
        assertEquals("00", info.getResponseStatus());
        assertNull(info.getCardNo());
        // The expiry 2512 comes from track 2 here, and below it is null when only track 2 is gone,
        // so it follows track 2 alone.
        assertEquals("2512", info.getCardValidThru());
        assertNotNull(info.getEncTrack2());
        // The GPO answer without track 2 (57): no encrypted track 2 and no expiry.
        String gpo = rf.answer("rf", "80A80000", "773D82027C009404080101005F3401019F101307010103A00000010A01000000000065D3F1A8"
                + "9F26081A2B3C4D5E6F70819F2701809F360200129F6C0200009000");
        info = api.readCard("100", "20261212101010", (byte) 0, (byte) 5, null);
        rf.answer("rf", "80A80000", gpo);
        assertEquals("00", info.getResponseStatus());
        assertEquals("6212345678901234", info.getCardNo());
        assertNull(info.getCardValidThru());
        assertNull(info.getEncTrack2());
    }

    @Test
    public void contactReadRunsGenerateAc() {
        // The card lists a Visa application before UnionPay's; the terminal lists UnionPay's only.
        VirtualPosService.get().present("ic");
        // Selection skips the card's first application because the terminal does not list it, and
        // the read goes on with the one it does.
        CardInfo info = api.readCard("100", "20261212101010", (byte) 0, (byte) 5, null);
        assertEquals("00", info.getResponseStatus());
        assertEquals("02", info.getCardType());
        assertEquals("6212345678905678", info.getCardNo());
        assertEquals("2706", info.getCardValidThru());
        assertTrue(info.getIcData55().startsWith("9f26089a8b7c6d5e4f3021"));
    }

    @Test
    public void swipeGivesPanAndEncryptedTracks() {
        VirtualPosService.get().present("mag");
        CardInfo info = api.readCard("100", "20261212101010", (byte) 0, (byte) 5, null);
        assertEquals("00", info.getResponseStatus());
        assertEquals("01", info.getCardType());
        assertEquals("6222021234567890123", info.getCardNo());
        assertEquals("2512", info.getCardValidThru());
        // The service code is the three digits after the expiry in track 2:
        // 6222021234567890123D2512 followed by 201.
        assertEquals("201", info.getServiceCode());
        assertNotNull(info.getEncTrack2());
        // Track 3 under the TDK (3DES ECB), as openssl des-ede gives it.
        assertTrue(info.getEncTrack3().startsWith("c3b066789e3441b9"));
    }

    @Test
    public void swipedTracksComeBackWhole() throws Exception {
        VirtualPosService.get().present("mag");
        CardInfo info = api.readCard("100", "20261212101010", (byte) 0, (byte) 5, null);
        // The tracks of stubs/data/smartpos/terminal.json under the TDK (3DES ECB, zero padded): track 1 as its
        // characters, tracks 2 (37 digits, F padded) and 3 as BCD.
        assertEquals(tdk("B6222021234567890123^ZHANG/SAN^25122010000000000000".getBytes(StandardCharsets.US_ASCII)),
                info.getEncTrack1());
        // Track 2's 37 digits plus the F pad make 19 bytes, which tdk zero-pads to 24 before
        // encrypting.
        assertEquals(tdk(hex("6222021234567890123D25122010000000050F")), info.getEncTrack2());
        assertEquals(tdk(hex("996222021234567890123D156156000000000000000000000000000000000000000000")),
                info.getEncTrack3());
    }

    /**
     * Zero-pads the track to a multiple of 8 and encrypts with DESede ECB under the 24-byte key
     * written out as K1 K2 K1. Track 1's 51 characters become 56 bytes. Returns lower-case hex,
     * the form the API's tracks take.
     */
    private static String tdk(byte[] track) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex("111111111111111122222222222222221111111111111111"), "DESede"));
        return GPMethods.bytesToHexString(cipher.doFinal(Arrays.copyOf(track, (track.length + 7) / 8 * 8)));
    }

    @Test
    public void readCardRejectsBadTradeTime() {
        // A trade time of 4 characters, instead of the 14 of yyyyMMddHHmmss used elsewhere, is
        // refused with status 07.
        assertEquals("07", api.readCard("100", "2026", (byte) 0, (byte) 5, null).getResponseStatus());
    }

    @Test
    public void contactCardPowerAndPsam() {
        VirtualPosService.get().present("ic");
        // IC channel closed: the reader answers 6A81, so isCardExists opens the channel and asks again.
        assertEquals(0, api.isCardExists());
        OperationResult atr = api.powerOn();
        assertEquals(0, atr.getStatusCode());
        // The ATR data also ends with the status bytes 90 00.
        assertEquals("3b6a00ff0031c173c8400000009000", atr.getData());
        assertEquals(0, api.openPSAMCard(1));
        assertEquals("11223344556677889000", api.transmitPSAM(1, hex("0084000008")).getData());
        // Slot 1 answers while slot 4 is refused with status 2.
        assertEquals(2, api.transmitPSAM(4, hex("0084000008")).getStatusCode());
        assertEquals(0, api.closePSAMCard(1));
    }

    @Test
    public void mifareBlocksValuesAndUltralightPages() {
        VirtualPosService.get().present("rf");
        assertEquals(32, api.startSearchCard(false, false, true, 5));
        // Key B of all zeros is refused with 6300, and reading block 4 fails the same way until
        // key A is verified.
        assertEquals(0x6300, api.verifyKeyB(1, hex("000000000000")));
        assertEquals(0x6300, api.readBlock(1, 4).getStatusCode());
        assertEquals(0, api.verifyKeyA(1, hex("FFFFFFFFFFFF")));
        assertEquals(0, api.writeBlock(1, 4, hex("0102030405060708090A0B0C0D0E0F10")));
        assertEquals("0102030405060708090a0b0c0d0e0f10", api.readBlock(1, 4).getData());
        assertEquals(0, api.increaseValue(1, 5, 10));
        // 6e is 110: the value block held 100 before increaseValue added 10.
        assertEquals("0000006e", api.readValue(1, 5).getData());
        // A negative first argument is refused with status 2.
        assertEquals(2, api.readBlock(-1, 4).getStatusCode());
        // Ultralight page 4 reads back the same 16 bytes just written to block 4.
        assertEquals("0102030405060708090a0b0c0d0e0f10", api.readMifareUltralightCard(4).getData());
        api.stopSearchCard();
    }
}
