package com.cylalix.smartpos.support.posservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYCardSearchedListener;
import com.cylalix.smartpos.tysmartposapi.ccid.model.PosEvent;
import com.cylalix.smartpos.tysmartposapi.ccid.port.PrivateCmd;
import com.cylalix.smartpos.tysmartposapi.modules.upgrade.firmwareupdate.TYUpdate;
import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Decoding of the terminal service's events and the EMV parameter store kept through the service. */
@RunWith(RobolectricTestRunner.class)
public class PosServiceSupportTest {

    private static byte[] frame(String hex) {
        return GPMethods.str2bytes(hex);
    }

    @Test
    public void eventsAreDecodedByHeader() {
        assertEquals(2, PrivateCmd.matchEvent(frame("fc020100")));
        assertEquals(2, PrivateCmd.matchEvent(frame("fc0500001122")));
        assertEquals(3, PrivateCmd.matchEvent(frame("fc030100")));
        assertEquals(5, PrivateCmd.matchEvent(frame("fc040200")));
        assertEquals(1, PrivateCmd.matchEvent(frame("fca00000")));
        assertEquals(11, PrivateCmd.matchEvent(frame("fca10000")));
        assertEquals(0, PrivateCmd.matchEvent(frame("fca10100")));
        assertEquals(21, PrivateCmd.matchEvent(frame("fca20000")));
    }

    @Test
    public void listenerDispatchesCardsAndChipStart() {
        final List<String> calls = new ArrayList<>();
        final boolean[] chipStarted = new boolean[1];
        TYPosServiceListener listener = new TYPosServiceListener();
        listener.setCardSearchedListener(new TYCardSearchedListener() {
            @Override
            public void onICCardSearched(int status) {
                calls.add("ic " + status);
            }

            @Override
            public void onRFCardSearched(int status) {
                calls.add("rf " + status);
            }

            @Override
            public void onMAGCardSearched(byte[] data) {
                calls.add("mag " + data[2]);
            }
        });
        listener.setSecurityChipStartedListener(() -> chipStarted[0] = true);
        listener.onEvent(frame("fc040200"));
        assertEquals(5, PosEvent.eventType);
        listener.onEvent(frame("fc020100"));
        listener.onEvent(frame("fc030100"));
        assertEquals(3, PosEvent.eventType);
        assertEquals("[rf 2, mag 1, ic 1]", calls.toString());
        TYUpdate.isSecurityChipStart = false;
        listener.onEvent(frame("fca10000"));
        assertTrue(TYUpdate.isSecurityChipStart);
        assertTrue(chipStarted[0]);
    }

    @Test
    public void aidParametersAreKeptAsLines() {
        PosServiceSupport support = new PosServiceSupport();
        support.initPosService(RuntimeEnvironment.getApplication(), "P30");
        support.clearAIDParam();
        support.addAid("9f0608a000000333010101");
        support.addAid("9f0608a000000333010102");
        List<byte[]> aids = support.getAids();
        assertEquals(2, aids.size());
        assertArrayEquals(frame("9f0608a000000333010102"), aids.get(1));
        support.clearAIDParam();
        assertEquals(0, support.getAids().size());
    }
}
