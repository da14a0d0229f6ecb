/*
 * Runs one signature session on SignPanel from open to close. Parameters are set and read back,
 * and startSign reports through a listener that TestEvents.await waits on while idling the main
 * looper; the first callback must be onSigned. getSignData must then return the bytes of
 * stubs/data/landi/sign.bmp together with their length.
 */
package com.landicorp.android.eptapi.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.eptapi.TestEvents;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.IntegerBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignPanelTest {
	@Test
	public void signSessionDeliversTheSignature() throws Exception {
		SignPanel panel = SignPanel.getInstance("com.test.sign", "SIGNPAD");
		assertTrue(panel.openDevice());
		// A refused value makes setSignParam return false without throwing, and the session
		// carries on.
		assertFalse(panel.setSignParam(SignPanel.SignCmd.SETPENTHICK, 11));
		assertTrue(panel.setSignParam(SignPanel.SignCmd.DATAFORMAT, SignPanel.DATA_TYPE_PBM));
		IntegerBuffer value = new IntegerBuffer();
		// getSignParam writes the value into the IntegerBuffer and reports success through its
		// return value.
		assertTrue(panel.getSignParam(SignPanel.SignCmd.DATAFORMAT, value));
		assertEquals(SignPanel.DATA_TYPE_PBM, value.getData());

		final List<String> results = new ArrayList<String>();
		panel.startSign("Please sign", 30000, new SignPanel.OnSignListener() {
			public void onSigned() {
				results.add("signed");
			}

			public void onCancel() {
				results.add("cancel");
			}

			public void onTimeout() {
				results.add("timeout");
			}

			public void onFail(int reason) {
				results.add("fail " + reason);
			}
		});
		TestEvents.await(() -> !results.isEmpty());
		assertEquals("signed", results.get(0));

		BytesBuffer data = new BytesBuffer();
		IntegerBuffer length = new IntegerBuffer();
		// getSignData fills both buffers, and the length must equal the data's byte count.
		assertTrue(panel.getSignData(data, length));
		byte[] expected = Files.readAllBytes(Paths.get("stubs/data/landi/sign.bmp"));
		assertArrayEquals(expected, data.getData());
		assertEquals(expected.length, length.getData());
		// endSign runs before closeDevice, which must still succeed.
		panel.endSign();
		assertTrue(panel.closeDevice());
	}
}
