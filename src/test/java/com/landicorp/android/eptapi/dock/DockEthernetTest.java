/*
 * Writes Ethernet settings to the dock reached through WifiDocker's ETH port and reads them back.
 * set and get share the results list. Each one clears it, starts an asynchronous call whose
 * listener adds a success value or an int error code, and waits with TestEvents.await for the
 * first entry. An error code makes set's equality check fail and get's cast to EthernetInfo throw.
 */
package com.landicorp.android.eptapi.dock;

import static org.junit.Assert.assertEquals;

import com.landicorp.android.eptapi.TestEvents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DockEthernetTest {
	private final List<Object> results = new ArrayList<Object>();

	private void set(DockEthernet eth, EthernetInfo info) throws Exception {
		results.clear();
		eth.setEthernetInfo(info, new DockEthernet.SetEthernetInfoListener() {
			public void onSuccess() {
				results.add("set");
			}

			public void onError(int errorCode) {
				results.add(errorCode);
			}
		});
		TestEvents.await(() -> !results.isEmpty());
		assertEquals("set", results.get(0));
	}

	private EthernetInfo get(DockEthernet eth) throws Exception {
		results.clear();
		eth.getEthernetInfo(new DockEthernet.GetEthernetInfoListener() {
			public void onSuccess(EthernetInfo info) {
				results.add(info);
			}

			public void onError(int errorCode) {
				results.add(errorCode);
			}
		});
		TestEvents.await(() -> !results.isEmpty());
		return (EthernetInfo) results.get(0);
	}

	@Test
	public void settingsSetAreReadBack() throws Exception {
		DockEthernet eth = WifiDocker.getInstance("com.test.eth").getDockEthernet(Docker.ETH);
		assertEquals(0, eth.open());
		EthernetInfo info = new EthernetInfo();
		info.setMode(1);
		info.setIp("192.168.100.200");
		info.setNetmask("255.255.255.0");
		info.setGateway("192.168.100.1");
		info.setDns1("8.8.8.8");
		set(eth, info);
		EthernetInfo read = get(eth);
		assertEquals(1, read.getMode());
		assertEquals("192.168.100.200", read.getIp());
		assertEquals("255.255.255.0", read.getNetmask());
		assertEquals("192.168.100.1", read.getGateway());
		assertEquals("8.8.8.8", read.getDns1());
		// dns2 was never set and reads back as an empty string, not null.
		assertEquals("", read.getDns2());

		// A shorter value replaces the whole field.
		info.setIp("10.0.0.7");
		set(eth, info);
		// The old 15-character address leaves no trailing characters after the 8-character one.
		assertEquals("10.0.0.7", get(eth).getIp());
		assertEquals(0, eth.close());
	}
}
