package com.landicorp.android.eptapi.listener;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EventCodeTest {
	@Test
	public void namesAnEventId() {
		assertEquals("EVENT_DOCKER_PAIR", EventCode.getDescription(2849));
		assertEquals("0x1001", EventCode.getDescription(4097));
	}
}
