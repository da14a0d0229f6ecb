/*
 * Pairs a WifiDocker and checks the dock status before and after. record adapts a list to the pair
 * listener, storing 0 for onPaired and the error code otherwise, so each list shows either outcome
 * as an integer. A dock that is connected after pairing must then accept addNetwork and
 * callPairActivity.
 */
package com.landicorp.android.eptapi.dock;

import static org.junit.Assert.assertEquals;

import com.landicorp.android.eptapi.TestEvents;
import com.landicorp.android.eptapi.utils.IntegerBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiDockerTest {
	private static WifiDocker.OnPairResultListener record(final List<Integer> results) {
		return new WifiDocker.OnPairResultListener() {
			public void onPaired() {
				results.add(0);
			}

			public void onError(int errCode) {
				results.add(errCode);
			}
		};
	}

	@Test
	public void pairConnectsTheDock() throws Exception {
		WifiDocker docker = WifiDocker.getInstance("com.test.wifi");
		IntegerBuffer status = new IntegerBuffer();
		assertEquals(0, docker.getDockStatus(status));
		assertEquals(Docker.STATUS_UNPAIRED, status.getData());

		final List<Integer> first = new ArrayList<Integer>();
		List<Integer> second = new ArrayList<Integer>();
		docker.pair(record(first));
		// A second pair while the first is pending is refused at once.
		docker.pair(record(second));
		// The refusal, code 1, arrives synchronously before any looper idling, while the first
		// pair's result comes later through TestEvents.await.
		assertEquals(1, (int) second.get(0));
		TestEvents.await(() -> !first.isEmpty());
		assertEquals(0, (int) first.get(0));

		assertEquals(0, docker.getDockStatus(status));
		// After a successful pair, the status moves from unpaired to channel connected.
		assertEquals(Docker.STATUS_CHANNEL_CONNECTED, status.getData());
		assertEquals(0, docker.addNetwork("SN-0001"));
		assertEquals(0, docker.callPairActivity());
	}
}
