/*
 * Checks that UartDevice reads back the bytes written to it, both on the wired device name and on
 * a port sent over Channel.BT by init. loopBack opens at 9600 baud with even parity and 7 data
 * bits and writes five framed bytes. It then reads them in two parts to check offset handling and
 * the receive-empty flag.
 */
package com.landicorp.android.eptapi.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UartDeviceTest {
	private static void loopBack(UartDevice uart) {
		assertEquals(UartDevice.ERROR_NONE, uart.open(UartDevice.BaudRate.BPS_9600,
				UartDevice.Parity.EVEN, UartDevice.DataBit.DBS_7));
		byte[] data = {0x02, 'A', 'B', 'C', 0x03};
		assertEquals(5, uart.write(data, data.length));
		assertFalse(uart.isRxEmpty());
		byte[] buffer = new byte[8];
		// This call puts two bytes at offset 1 and leaves buffer[0] at zero, giving {0, 0x02,
		// 'A'}.
		assertEquals(2, uart.read(buffer, 1, 2, 100));
		assertArrayEquals(new byte[] {0, 0x02, 'A'}, Arrays.copyOf(buffer, 3));
		// The three remaining bytes are read from offset 0 of the same buffer, overwriting its
		// first three slots.
		assertEquals(3, uart.read(buffer, 100));
		assertArrayEquals(new byte[] {'B', 'C', 0x03}, Arrays.copyOf(buffer, 3));
		assertTrue(uart.isRxEmpty());
		assertEquals(0, uart.close());
	}

	@Test
	public void bytesWrittenAreReadBackOnTheWiredPort() {
		loopBack(UartDevice.getInstance(UartDevice.DEVICE_NAME));
	}

	@Test
	public void bytesWrittenAreReadBackThroughABluetoothDock() {
		UartDevice uart = UartDevice.getInstance("BASEUSBCOM1");
		// The channel is chosen before loopBack opens the port.
		uart.init(Channel.BT);
		loopBack(uart);
	}
}
