/*
 * Drives the EMV engine on the virtual terminal. One test reads the contact card through the API
 * and then feeds issuer answers to the same engine, checking the tags it stores. Another narrows
 * the terminal's contact AID list to one the card lacks. A third passes a currency field in the
 * wrong form. After each test the contactless card is presented again.
 */
package com.cylalix.smartpos.emv.trade;

import static org.junit.Assert.assertEquals;

import com.cylalix.smartpos.service.v30.VirtualPosService;
import com.cylalix.smartpos.support.posservice.PosServiceSupport;
import com.cylalix.smartpos.tysmartposapi.ITYSmartPosApi;
import com.cylalix.smartpos.tysmartposapi.base.BasePos;
import com.cylalix.smartpos.tysmartposapi.inner.model.EMVTransData;
import com.cylalix.smartpos.tysmartposapi.modules.emv.TransResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** The EMV engine: application selection against the terminal's AIDs, and the issuer's answer after an online request. */
@RunWith(RobolectricTestRunner.class)
public class EmvProcessImplTest {

    @Test
    public void issuerAnswerCompletesAnOnlineTransaction() {
        ITYSmartPosApi api = ITYSmartPosApi.get(RuntimeEnvironment.getApplication());
        api.setLogLevel(5);
        // The contact card must be presented before readCard. The read it runs leaves the kernel's
        // tags for the engine obtained just below.
        VirtualPosService.get().present("ic");
        assertEquals("00", api.readCard("2500", "20261212101010", (byte) 0, (byte) 5, null).getResponseStatus());
        BasePos base = new BasePos();
        // The engine got here answers with the tags of the transaction readCard just ran, so 9F27
        // reflects that read.
        EmvProcessImpl emv = EmvProcessImpl.getInstance(base.getDeviceApi(), base.getTerminalApi(), base.getContext());
        // The card asked to go online (ARQC).
        assertEquals((byte) 0x80, emv.emvGetTlv(0x9F27)[0]);

        // A 00 response with an 8-byte 91 returns 0x10.
        assertEquals(0x10, emv.tradeResponse("00", "91081122334455667788"));
        // 8A holds the response code as ASCII. The 91 read back is the 8 bytes sent followed by 30
        // 30, the bytes of those two characters.
        assertEquals("00", new String(emv.emvGetTlv(0x8A), StandardCharsets.US_ASCII));
        // An 8-byte 91 gets the response code appended.
        assertEquals("11223344556677883030", toHex(emv.emvGetTlv(0x91)));
        // A second answer with code 05 and no issuer data returns 0x20 instead of 0x10.
        assertEquals(0x20, emv.tradeResponse("05", null));
    }

    @Test
    public void noApplicationInCommonEndsTheTransaction() {
        // The API is fetched so the card search below can go through it.
        ITYSmartPosApi api = ITYSmartPosApi.get(RuntimeEnvironment.getApplication());
        PosServiceSupport terminal = new PosServiceSupport();
        // The support object is initialised with the P30 model before its IC AID list is changed,
        // as in PosServiceSupportTest.
        terminal.initPosService(RuntimeEnvironment.getApplication(), "P30");
        // The card holds Visa and UnionPay applications; the terminal lists Mastercard's only.
        terminal.clearIcAIDParam();
        terminal.addIcAid("9f0607a0000000041010");
        VirtualPosService.get().present("ic");
        // A card search is started before emvProcess and stopped once it returns.
        api.startSearchCard(false, true, false, 5);
        BasePos base = new BasePos();
        // A one-element array lets the anonymous listener, which may only capture effectively
        // final locals, hand the TransResult back.
        TransResult[] result = new TransResult[1];
        int ret = EmvProcessImpl.getInstance(base.getDeviceApi(), base.getTerminalApi(), base.getContext())
                .emvProcess(new EMVTransData(), new DefaultListener() {
                    @Override
                    public void onTransResult(int status, TransResult transResult) {
                        result[0] = transResult;
                    }
                });
        // The search is stopped and the terminal's usual IC AID restored before any assertion, so
        // a failing assertion cannot leave the single-AID list for later tests.
        api.stopSearchCard();
        terminal.clearIcAIDParam();
        terminal.addIcAid("9f0608a000000333010101");
        // emvProcess returns -1, and the listener still receives a result carrying the level 2
        // error.
        assertEquals(-1, ret);
        // Level 2 error EMPTY CANDIDATE LIST.
        assertEquals(0x0A, result[0].getErrL2());
    }

    @Test
    public void aMalformedFieldFailsTheTransaction() {
        // Called only for the API's setup; its return value is not needed here.
        ITYSmartPosApi.get(RuntimeEnvironment.getApplication());
        BasePos base = new BasePos();
        EMVTransData data = new EMVTransData();
        Map<String, Object> extField = new HashMap<>();
        // The currency by its letters where the kernel takes its number (0156).
        extField.put("5F2A", "CNY");
        // No card is searched in this test; with this field set, emvProcess is expected to return
        // -1.
        data.setExtField(extField);
        assertEquals(-1, EmvProcessImpl.getInstance(base.getDeviceApi(), base.getTerminalApi(), base.getContext())
                .emvProcess(data, new DefaultListener()));
    }

    @After
    public void presentTheDataFilesCard() {
        VirtualPosService.get().present("rf");
    }

    /**
     * Gives two lower-case hex digits per byte. %02x on a Byte formats its unsigned value, so 0x88
     * gives 88, not a negative number.
     */
    private static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
