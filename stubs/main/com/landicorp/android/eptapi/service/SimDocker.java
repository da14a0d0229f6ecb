// Stand-in for the docks behind the terminal service (request 5120): pairing, a loopback serial
// line per dock port and stored Ethernet settings.
package com.landicorp.android.eptapi.service;

import android.os.Parcel;

import com.landicorp.android.eptapi.dock.Docker;
import com.landicorp.android.eptapi.listener.EventCode;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class SimDocker implements MasterController.Device {
	private static final int ERROR_FAIL = 1;
	private static final int ERROR_TIMEOUT = 138;
	private static final int ERROR_PARAM = 139;
	private static final int ERROR_STATUS = 167;

	private final MasterController controller;
	private final Set<String> paired = new HashSet<String>();
	/** Bytes waiting on each open port, keyed by dock and port name. */
	private final Map<String, byte[]> ports = new HashMap<String, byte[]>();
	private final Map<String, byte[]> ethernet = new HashMap<String, byte[]>();

	SimDocker(MasterController controller) {
		this.controller = controller;
	}

	private static String text(byte[] gbk) {
		return gbk == null ? "" : new String(gbk, Charset.forName("GBK"));
	}

	private static boolean validConfig(int baud, int dataBits, int parity) {
		return baud >= 1 && baud <= 10 && (dataBits == 7 || dataBits == 8)
				&& (parity == 69 || parity == 78 || parity == 79);
	}

	private void postResult(String packageName, int eventId, int result, byte[] data, boolean withData) {
		Parcel event = Parcel.obtain();
		event.writeInt(result);
		if (withData) {
			event.writeByteArray(data);
		}
		controller.post(packageName, eventId, event);
	}

	public synchronized void handle(String packageName, int code, Parcel in, Parcel reply) {
		int cmd = in.readInt();
		String docker = text(in.createByteArray());
		if (cmd >= 256 && cmd <= 262) {
			handlePort(cmd, docker + "/" + text(in.createByteArray()), in, reply);
			return;
		}
		switch (cmd) {
		case 2: // status
			reply.writeInt(0);
			reply.writeInt(paired.contains(docker) ? Docker.STATUS_CHANNEL_CONNECTED : Docker.STATUS_UNPAIRED);
			break;
		case 3: // pair
			paired.add(docker);
			postResult(packageName, EventCode.EVENT_DOCKER_PAIR, 0, null, false);
			break;
		case 4: // add network
			reply.writeInt(in.createByteArray() == null ? ERROR_PARAM : 0);
			break;
		case 5: // call pair activity
		case 512: // ethernet open
		case 513: // ethernet close
			reply.writeInt(0);
			break;
		case 516: { // ethernet set
			String key = docker + "/" + text(in.createByteArray());
			ethernet.put(key, in.createByteArray());
			postResult(packageName, EventCode.EVENT_DOCKER_ETH_SET_INFO, 0, null, false);
			break;
		}
		case 517: // ethernet get
			postResult(packageName, EventCode.EVENT_DOCKER_ETH_GET_INFO, 0, ethernet.get(docker + "/" + text(in.createByteArray())), true);
			break;
		default:
			reply.writeInt(ERROR_PARAM);
		}
	}

	private void handlePort(int cmd, String port, Parcel in, Parcel reply) {
		byte[] line = ports.get(port);
		if (cmd == 256) { // open
			int baud = in.readInt(), dataBits = in.readInt(), parity = in.readInt();
			if (!validConfig(baud, dataBits, parity)) {
				reply.writeInt(ERROR_PARAM);
				return;
			}
			ports.put(port, line == null ? new byte[0] : line);
			reply.writeInt(0);
			return;
		}
		if (line == null) {
			reply.writeInt(ERROR_STATUS);
			return;
		}
		switch (cmd) {
		case 257: // close
			ports.remove(port);
			reply.writeInt(0);
			break;
		case 258: { // write
			byte[] data = in.createByteArray();
			byte[] joined = Arrays.copyOf(line, line.length + data.length);
			System.arraycopy(data, 0, joined, line.length, data.length);
			ports.put(port, joined);
			notifyAll();
			reply.writeInt(0);
			break;
		}
		case 259: { // read: up to expectedLen bytes, waiting up to timeout for the first
			int expectedLen = in.readInt();
			long end = System.currentTimeMillis() + in.readInt();
			while (ports.get(port) != null && ports.get(port).length == 0
					&& System.currentTimeMillis() < end) {
				try {
					wait(Math.max(1, end - System.currentTimeMillis()));
				} catch (InterruptedException e) {
					break;
				}
			}
			line = ports.get(port);
			if (line == null || line.length == 0) {
				reply.writeInt(line == null ? ERROR_FAIL : ERROR_TIMEOUT);
				return;
			}
			int n = Math.min(expectedLen, line.length);
			ports.put(port, Arrays.copyOfRange(line, n, line.length));
			reply.writeInt(0);
			reply.writeByteArray(Arrays.copyOf(line, n));
			break;
		}
		case 260: // is buffer empty: 1 empty, 0 data waiting
			reply.writeInt(0);
			reply.writeInt(line.length == 0 ? 1 : 0);
			break;
		case 261: // clear
			ports.put(port, new byte[0]);
			reply.writeInt(0);
			break;
		default: // 262 update config
			reply.writeInt(validConfig(in.readInt(), in.readInt(), in.readInt()) ? 0 : ERROR_PARAM);
		}
	}
}
