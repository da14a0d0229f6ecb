/*
 * Checks PrivateCmd.matchEvent, which maps a frame's leading bytes to an event number. Also checks
 * the AID store that PosServiceSupport keeps once initialised for a model.
 */
package com.cylalix.smartpos.support.posservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.cylalix.smartpos.tysmartposapi.ccid.port.PrivateCmd;
import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Decoding of the terminal service's events and the EMV parameter store kept through the service. */
@RunWith(RobolectricTestRunner.class)
public class PosServiceSupportTest {

    private static byte[] frame(String hex) {
        return GPMethods.str2bytes(hex);
    }

    @Test
    public void eventsAreDecodedByHeader() {
        // Both the second and third bytes can decide the number: fca1 followed by 00 gives 11 but
        // followed by 01 gives 0, while fc02 and fc05 frames both give 2.
        assertEquals(2, PrivateCmd.matchEvent(frame("fc020100")));
        assertEquals(2, PrivateCmd.matchEvent(frame("fc0500001122")));
        assertEquals(3, PrivateCmd.matchEvent(frame("fc030100")));
        assertEquals(5, PrivateCmd.matchEvent(frame("fc040200")));
        assertEquals(1, PrivateCmd.matchEvent(frame("fca00000")));
        assertEquals(11, PrivateCmd.matchEvent(frame("fca10000")));
        assertEquals(0, PrivateCmd.matchEvent(frame("fca10100")));
        assertEquals(21, PrivateCmd.matchEvent(frame("fca20000")));
        // A header-only frame, padded to four bytes.
        assertEquals(3, PrivateCmd.matchEvent(frame("fc03")));
    }

    @Test
    public void aidParametersAreKeptAsLines() {
        PosServiceSupport support = new PosServiceSupport();
        support.initPosService(RuntimeEnvironment.getApplication(), "P30");
        support.clearAIDParam();
        // addAid appends in call order, so the second AID is at index 1.
        support.addAid("9f0608a000000333010101");
        support.addAid("9f0608a000000333010102");
        List<byte[]> aids = support.getAids();
        assertEquals(2, aids.size());
        assertArrayEquals(frame("9f0608a000000333010102"), aids.get(1));
        // clearAIDParam empties the store, so the next getAids returns an empty list, not null.
        support.clearAIDParam();
        assertEquals(0, support.getAids().size());
    }
}
