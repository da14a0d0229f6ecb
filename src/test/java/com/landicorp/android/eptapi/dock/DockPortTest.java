/*
 * Uses a DockPort from BTDocker on BASECOM0. Writes fail with ERROR_FAIL before open and after
 * close. In between, written bytes are read back in chunks no larger than the count asked for, and
 * an empty buffer gives ERROR_TIMEOUT.
 */
package com.landicorp.android.eptapi.dock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.eptapi.utils.BytesBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DockPortTest {
	@Test
	public void bytesWrittenAreReadBack() {
		DockPort port = BTDocker.getInstance("com.test.port").getDockPort(Docker.BASECOM0);
		assertEquals(DockPort.ERROR_FAIL, port.write(new byte[] {1}, 0));
		assertEquals(0, port.open(DockPort.BPS_115200, DockPort.DBS_8, DockPort.PAR_NONE));
		assertTrue(port.isBufferEmpty());

		// write returns 0 on success.
		assertEquals(0, port.write("hello dock".getBytes(), 100));
		assertFalse(port.isBufferEmpty());
		BytesBuffer in = new BytesBuffer();
		// The first read takes 5 of the 10 bytes. Asking for 64 next returns only the 5 left, so
		// the count is a maximum, and in is replaced each time, not appended to.
		assertEquals(0, port.read(5, in, 100));
		assertArrayEquals("hello".getBytes(), in.getData());
		assertEquals(0, port.read(64, in, 100));
		assertArrayEquals(" dock".getBytes(), in.getData());
		assertTrue(port.isBufferEmpty());
		// When nothing is left, read reports ERROR_TIMEOUT instead of returning 0 with no data.
		assertEquals(DockPort.ERROR_TIMEOUT, port.read(64, in, 20));

		assertEquals(0, port.close());
		assertEquals(DockPort.ERROR_FAIL, port.write(new byte[] {1}, 0));
	}
}
