/*
 * Checks EventCode.getDescription: a known id yields its constant's name, and an unknown id such
 * as 4097 yields its hex form "0x1001".
 */
package com.landicorp.android.eptapi.listener;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EventCodeTest {
    @Test
    public void namesKnownIdsAndHexForOthers() {
        assertEquals("EVENT_DOCKER_PAIR", EventCode.getDescription(2849));
        assertEquals("EVENT_MAG_CARD_ON_SEARCH", EventCode.getDescription(EventCode.EVENT_MAG_CARD_ON_SEARCH));
        assertEquals("0x1001", EventCode.getDescription(4097));
    }
}
