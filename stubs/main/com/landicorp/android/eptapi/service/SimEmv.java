// Stand-in for the EMV kernel behind the terminal service (request 16711683): keeps the TLVs,
// AIDs, CA keys and DOLs it is given and, after startEMV, steps one event per signalInNext
// through wait card, app selection, final select, read record (the card's TLVs from
// stubs/data/landi/card_tlv.txt), cardholder verify, online process and end process.
package com.landicorp.android.eptapi.service;

import android.os.Parcel;

import com.landicorp.android.eptapi.utils.BytesUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class SimEmv implements MasterController.Device {
	private static final int FAIL = 1;
	private static final int EMV_RESULT_NOAPP = 0xee02;
	private static final int EMV_RESULT_STOP = 0xee07;
	private static final int[] FLOW = {1, 2, 3, 4, 5, 6, 8};

	private final MasterController controller;
	private final Map<String, byte[]> tlvs = new LinkedHashMap<String, byte[]>();
	private final List<byte[]> aids = new ArrayList<byte[]>();
	private final List<byte[]> caKeys = new ArrayList<byte[]>();
	private final List<byte[]> recCerts = new ArrayList<byte[]>();
	private final Map<Integer, byte[]> dols = new HashMap<Integer, byte[]>();
	/** Position in FLOW, -1 when no process runs. */
	private int step = -1;
	private int cardType;

	SimEmv(MasterController controller) {
		this.controller = controller;
	}

	/** Stores each BER-TLV of data under its tag in hex. */
	private void putTlvs(byte[] data) {
		int i = 0;
		while (data != null && i < data.length) {
			int start = i;
			if ((data[i++] & 0x1f) == 0x1f) {
				while ((data[i++] & 0x80) != 0) {
				}
			}
			String tag = BytesUtil.bytes2HexString(Arrays.copyOfRange(data, start, i));
			int len = data[i++] & 0xff;
			if (len > 0x80) {
				int n = len - 0x80;
				len = 0;
				while (n-- > 0) {
					len = (len << 8) | (data[i++] & 0xff);
				}
			}
			tlvs.put(tag, Arrays.copyOfRange(data, i, i + len));
			i += len;
		}
	}

	private static void writeTlv(ByteArrayOutputStream out, String tag, byte[] value) {
		byte[] t = BytesUtil.hexString2Bytes(tag);
		out.write(t, 0, t.length);
		if (value.length > 0xff) {
			out.write(0x82);
			out.write(value.length >> 8);
		} else if (value.length > 0x7f) {
			out.write(0x81);
		}
		out.write(value.length);
		out.write(value, 0, value.length);
	}

	private byte[] tlvData(String... tags) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String tag : tags.length == 0 ? tlvs.keySet().toArray(new String[0]) : tags) {
			if (tlvs.containsKey(tag)) {
				writeTlv(out, tag, tlvs.get(tag));
			}
		}
		return out.toByteArray();
	}

	private static void manage(List<byte[]> list, int flag, byte[] item) {
		if (flag == 1 && item != null) {
			list.add(item);
		} else if (flag == 2) {
			for (int i = 0; i < list.size(); i++) {
				if (Arrays.equals(list.get(i), item)) {
					list.remove(i);
					break;
				}
			}
		} else if (flag == 3) {
			list.clear();
		}
	}

	private static void writeValue(Parcel reply, byte[] value) {
		reply.writeInt(value == null ? FAIL : 0);
		if (value != null) {
			reply.writeByteArray(value);
		}
	}

	private Parcel event(int eventId) {
		Parcel event = Parcel.obtain();
		event.writeInt(eventId);
		return event;
	}

	private void endProcess(String packageName, int result) {
		step = -1;
		Parcel event = event(8);
		event.writeInt(result);
		event.writeByteArray(result == 0 ? tlvData() : new byte[0]);
		controller.post(packageName, 1538, event);
	}

	/** Posts the event of the current step. */
	private void postStep(String packageName) {
		int eventId = FLOW[step];
		if (eventId == 8 || (eventId == 2 && aids.isEmpty())) {
			endProcess(packageName, eventId == 8 ? 0 : EMV_RESULT_NOAPP);
			return;
		}
		Parcel event = event(eventId);
		switch (eventId) {
		case 1:
			event.writeInt(cardType);
			break;
		case 2:
			event.writeInt(1);
			event.writeInt(aids.size());
			for (byte[] aid : aids) {
				event.writeByteArray(aid);
			}
			event.writeByteArray(new byte[0]);
			break;
		case 3:
			if (!tlvs.containsKey("4F")) {
				tlvs.put("4F", aids.get(0));
			}
			event.writeByteArray(tlvData("4F"));
			break;
		case 4:
			putTlvs(BytesUtil.hexString2Bytes(new String(MasterController.readData("card_tlv.txt")).replaceAll("\\s", "")));
			event.writeByteArray(tlvData("5A", "57", "5F24", "5F20", "9F79"));
			break;
		case 5:
			event.writeByteArray(tlvData("9F34"));
			break;
		default:
			event.writeByteArray(tlvData());
		}
		controller.post(packageName, 1538, event);
	}

	private void signal(String packageName, Parcel in, Parcel reply) {
		int signal = in.readInt();
		if (signal == 1) {
			cardType = in.readInt();
			in.createByteArray();
		}
		if (in.dataAvail() > 0) {
			putTlvs(in.createByteArray());
		}
		if (signal == 1 || signal == 0x11) {
			step = 0;
			postStep(packageName);
		} else if (signal == 2 && step >= 0) {
			step++;
			postStep(packageName);
		} else if (signal == 0xf0 && step >= 0) {
			endProcess(packageName, EMV_RESULT_STOP);
		} else if (signal == 0xc0) {
			tlvs.clear();
		} else if (signal != 0xf0) {
			reply.writeInt(FAIL);
			return;
		}
		reply.writeInt(0);
	}

	public synchronized void handle(String packageName, int code, Parcel in, Parcel reply) {
		int req = in.readInt();
		switch (req) {
		case 1: // init
			tlvs.clear();
			step = -1;
			reply.writeInt(0);
			break;
		case 5: // manage AID
			manage(aids, in.readInt(), in.createByteArray());
			reply.writeInt(0);
			break;
		case 7: // set CA key
		case 8: // set SM CA key
			caKeys.add(in.createByteArray());
			reply.writeInt(0);
			break;
		case 9: // manage recovery cert
			manage(recCerts, in.readInt(), in.createByteArray());
			reply.writeInt(0);
			break;
		case 103: // manage CA key
		case 104: // manage SM CA key
			manage(caKeys, in.readInt(), in.createByteArray());
			reply.writeInt(0);
			break;
		case 10: { // DOL: 1 set, 2 get
			int type = in.readInt();
			if (in.readInt() == 1) {
				dols.put(type, in.createByteArray());
				reply.writeInt(0);
			} else {
				writeValue(reply, dols.get(type));
			}
			break;
		}
		case 13: // balance
			writeValue(reply, tlvs.get("9F79"));
			break;
		case 14: // GET DATA: slot, tag
			in.readInt();
			writeValue(reply, tlvs.get(Integer.toHexString(in.readInt()).toUpperCase()));
			break;
		case 15: // ICC log
		case 16: // ECC log: no log records on the card
			reply.writeInt(0);
			reply.writeInt(0);
			break;
		case 18: { // set TLV: slot, tag, value
			in.readInt();
			String tag = BytesUtil.bytes2HexString(in.createByteArray());
			byte[] value = in.createByteArray();
			if (value == null) {
				tlvs.remove(tag);
			} else {
				tlvs.put(tag, value);
			}
			reply.writeInt(0);
			break;
		}
		case 19: // set TLV list
			in.readInt();
			putTlvs(in.createByteArray());
			reply.writeInt(0);
			break;
		case 20: // get TLV
			writeValue(reply, tlvs.get(BytesUtil.bytes2HexString(in.createByteArray())));
			break;
		case 24:
			signal(packageName, in, reply);
			break;
		case 102: // optimization
			reply.writeInt(0);
			reply.writeInt(in.readInt());
			break;
		case 6: // CA index list
		case 22: // card driver
		case 23: // offline PIN result
		case 26: // debug mode
		case 101: // transfer
			reply.writeInt(0);
			break;
		default:
			reply.writeInt(FAIL);
		}
	}
}
