// Stand-in for the terminal's wired UART: a loopback plug, every byte written is read back from
// the port of the same name.
package com.landicorp.android.eptapi.device;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SerialPort {
	private static final Map<String, byte[]> LINES = new HashMap<String, byte[]>();

	private final String name;
	private boolean open;

	public SerialPort(String name) {
		this.name = name;
	}

	public int open() {
		synchronized (LINES) {
			open = true;
			if (!LINES.containsKey(name)) {
				LINES.put(name, new byte[0]);
			}
			return 0;
		}
	}

	/**
	 * baudCode is a DockPort.BPS_* code, parity 'E', 'O' or 'N', dataBits 7 or 8.
	 */
	public int init(int baudCode, int parity, int dataBits) {
		boolean valid = baudCode >= 1 && baudCode <= 10 && (dataBits == 7 || dataBits == 8)
				&& (parity == 'E' || parity == 'O' || parity == 'N');
		return open && valid ? 0 : -1;
	}

	public int close() {
		open = false;
		return 0;
	}

	public int read(byte[] buffer, int timeoutMs) {
		return read(buffer, 0, buffer.length, timeoutMs);
	}

	/**
	 * Waits up to timeoutMs for data; returns the count read (0 on timeout) or -1 when closed.
	 */
	public int read(byte[] buffer, int offset, int length, int timeoutMs) {
		synchronized (LINES) {
			long end = System.currentTimeMillis() + timeoutMs;
			while (open && LINES.get(name).length == 0 && System.currentTimeMillis() < end) {
				try {
					LINES.wait(Math.max(1, end - System.currentTimeMillis()));
				} catch (InterruptedException e) {
					return -1;
				}
			}
			if (!open) {
				return -1;
			}
			byte[] line = LINES.get(name);
			int n = Math.min(length, line.length);
			System.arraycopy(line, 0, buffer, offset, n);
			LINES.put(name, Arrays.copyOfRange(line, n, line.length));
			return n;
		}
	}

	public int write(byte[] data, int length) {
		synchronized (LINES) {
			if (!open) {
				return -1;
			}
			int n = Math.min(length, data.length);
			byte[] line = LINES.get(name);
			byte[] joined = Arrays.copyOf(line, line.length + n);
			System.arraycopy(data, 0, joined, line.length, n);
			LINES.put(name, joined);
			LINES.notifyAll();
			return n;
		}
	}

	public boolean isBufferEmpty(boolean input) {
		synchronized (LINES) {
			return !open || LINES.get(name).length == 0;
		}
	}

	public int clearInputBuffer() {
		synchronized (LINES) {
			if (!open) {
				return -1;
			}
			LINES.put(name, new byte[0]);
			return 0;
		}
	}
}
