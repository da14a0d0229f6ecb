// Stand-in for the EMV kernel behind the terminal service (request 16711683): keeps the TLVs,
// AIDs, CA keys and DOLs it is given and, after startEMV, runs one step per signalInNext over the
// card of stubs/data/landi/card_tlv.txt: wait card; app selection of the card's AIDs (4F) that
// begin with a terminal AID; final select; read record, where offline data authentication needs
// the CA key of the AID's RID and the card's index (8F); the offline PIN (event 11) when the first
// rule of the card's CVM list (8E) whose condition holds asks for it; cardholder verify; the first
// GENERATE AC (the terminal asks AAC when the TVR meets the card's IAC-denial 9F0E, ARQC when it
// meets its IAC-online 9F0F, else TC; the card answers no higher than its own 9F27); for an ARQC
// online process, the request sent out (9) and the issuer's answer obtained (10), whose 8A (3030
// approves) decides the second GENERATE AC; end process with 9F27, the TVR (95) and 9F34.
package com.landicorp.android.eptapi.service;

import android.os.Parcel;

import com.landicorp.android.eptapi.emv.kernel.EMVKernel;
import com.landicorp.android.eptapi.listener.EventCode;
import com.landicorp.android.eptapi.utils.BytesUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class SimEmv implements MasterController.Device {
	private static final int FAIL = 1;
	private static final int EMV_RESULT_NOAPP = 0xee02;
	private static final int EMV_RESULT_NOPUBKEY = 0xee03;
	private static final int EMV_RESULT_STOP = 0xee07;
	private static final int EMV_RESULT_REFUSESERVICE = 0xee09;
	private static final int EMV_INS_TLVDATA = 0xa3;
	private static final String[] ONLINE_TAGS = "4F 5A 57 82 95 9C 9F02 9F27 9F34".split(" ");

	private final MasterController controller;
	private final Map<String, byte[]> tlvs = new LinkedHashMap<String, byte[]>();
	/** What setTLV gave, the data each new transaction starts with. */
	private final Map<String, byte[]> terminal = new LinkedHashMap<String, byte[]>();
	/** The inserted card's data, the AIDs (4F) it holds and those the terminal holds too. */
	private final Map<String, byte[]> card = new HashMap<String, byte[]>();
	private final List<byte[]> cardAids = new ArrayList<byte[]>();
	private final List<byte[]> candidates = new ArrayList<byte[]>();
	private final List<byte[]> aids = new ArrayList<byte[]>();
	/** CA keys, each beginning with its RID (5 bytes) and index. */
	private final List<byte[]> caKeys = new ArrayList<byte[]>();
	private final List<byte[]> recCerts = new ArrayList<byte[]>();
	private final Map<Integer, byte[]> dols = new HashMap<Integer, byte[]>();
	/** The event last posted, whose answer the process waits for; -1 when no process runs. */
	private int waiting = -1;
	private int cardType;
	private byte[] tvr = new byte[5];

	SimEmv(MasterController controller) {
		this.controller = controller;
	}

	/** Stores each BER-TLV of data under its tag in hex; with aids given, the AIDs (4F) go there. */
	private static void putTlvs(byte[] data, Map<String, byte[]> to, List<byte[]> aids) {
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
			if (aids != null && tag.equals("4F")) {
				aids.add(Arrays.copyOfRange(data, i, i + len));
			} else {
				to.put(tag, Arrays.copyOfRange(data, i, i + len));
			}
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

	/** Flag 1 adds item, 2 deletes it (failing when it is not there), 3 clears the list. */
	private static int manage(List<byte[]> list, int flag, byte[] item) {
		if (flag == 1 && item != null) {
			list.add(item);
			return 0;
		} else if (flag == 3) {
			list.clear();
			return 0;
		}
		for (int i = 0; flag == 2 && i < list.size(); i++) {
			if (Arrays.equals(list.get(i), item)) {
				list.remove(i);
				return 0;
			}
		}
		return FAIL;
	}

	private static void writeValue(Parcel reply, byte[] value) {
		reply.writeInt(value == null ? FAIL : 0);
		if (value != null) {
			reply.writeByteArray(value);
		}
	}

	private static boolean startsWith(byte[] data, byte[] prefix) {
		return data.length >= prefix.length && Arrays.equals(Arrays.copyOf(data, prefix.length), prefix);
	}

	private static long number(byte[] value, boolean bcd) {
		long n = 0;
		for (int i = 0; value != null && i < value.length; i++) {
			n = bcd ? n * 100 + (value[i] >> 4 & 0xf) * 10 + (value[i] & 0xf) : n << 8 | value[i] & 0xff;
		}
		return n;
	}

	private byte[] caKey(byte[] rid, int index) {
		for (byte[] key : caKeys) {
			if (key.length > 5 && startsWith(key, rid) && (key[5] & 0xff) == index) {
				return key;
			}
		}
		return null;
	}

	/** The CA key of the selected AID's RID and the card's index (8F), or null. */
	private byte[] cardCaKey() {
		return card.containsKey("8F") ? caKey(Arrays.copyOf(tlvs.get("4F"), 5), card.get("8F")[0] & 0xff) : null;
	}

	/** Whether a CVM condition holds for the amount (9F02) and the list's amounts X and Y. */
	private boolean holds(int condition, byte[] cvmList) {
		long amount = number(tlvs.get("9F02"), true);
		long x = number(Arrays.copyOf(cvmList, 4), false);
		long y = number(Arrays.copyOfRange(cvmList, 4, 8), false);
		switch (condition) {
		case 0: // always
		case 3: // if the terminal supports the CVM
			return true;
		case 6:
			return amount < x;
		case 7:
			return amount > x;
		case 8:
			return amount < y;
		case 9:
			return amount > y;
		default:
			return false;
		}
	}

	/** Whether the TVR has a bit that the card's action code under tag names. */
	private boolean meets(String tag) {
		byte[] code = card.get(tag);
		for (int i = 0; code != null && i < code.length && i < tvr.length; i++) {
			if ((tvr[i] & code[i]) != 0) {
				return true;
			}
		}
		return false;
	}

	/** AAC < ARQC < TC. */
	private static int rank(int cid) {
		return cid == 0x40 ? 2 : cid >> 7;
	}

	private Parcel event(int eventId) {
		waiting = eventId;
		Parcel event = Parcel.obtain();
		event.writeInt(eventId);
		return event;
	}

	private void post(String packageName, Parcel event) {
		controller.post(packageName, EventCode.EVENT_EMV_PROCESS_ON_RESPONSE, event);
	}

	private void endProcess(String packageName, int result) {
		Parcel event = event(8);
		waiting = -1;
		event.writeInt(result);
		event.writeByteArray(tlvData());
		post(packageName, event);
	}

	/** Runs the step that follows the answered event and posts the next event. */
	private void next(String packageName) {
		Parcel event;
		switch (waiting) {
		case 1: // the card is in: the candidates are its AIDs that begin with a terminal AID
			card.clear();
			cardAids.clear();
			candidates.clear();
			putTlvs(BytesUtil.hexString2Bytes(new String(MasterController.readData("card_tlv.txt")).replaceAll("\\s", "")),
					card, cardAids);
			for (byte[] aid : cardAids) {
				for (byte[] termAid : aids) {
					if (startsWith(aid, termAid) && !candidates.contains(aid)) {
						candidates.add(aid);
					}
				}
			}
			if (candidates.isEmpty()) {
				endProcess(packageName, EMV_RESULT_NOAPP);
				return;
			}
			event = event(2);
			event.writeInt(1);
			event.writeInt(candidates.size());
			for (byte[] aid : candidates) {
				event.writeByteArray(aid);
			}
			event.writeByteArray(new byte[0]);
			break;
		case 2: { // final select: the chosen AID (4F) when it is a candidate, else the first
			byte[] chosen = candidates.get(0);
			for (byte[] aid : candidates) {
				chosen = Arrays.equals(aid, tlvs.get("4F")) ? aid : chosen;
			}
			tlvs.put("4F", chosen);
			event = event(3);
			event.writeByteArray(tlvData("4F"));
			break;
		}
		case 3: { // read record; offline data authentication (AIP 82: SDA, DDA, CDA) needs the CA key
			tlvs.putAll(card);
			int aip = card.containsKey("82") ? card.get("82")[0] : 0;
			if ((aip & 0x61) == 0) {
				tvr[0] |= 0x80;
			} else if (cardCaKey() == null) {
				tvr[0] |= (aip & 0x01) != 0 ? 0x04 : (aip & 0x20) != 0 ? 0x08 : 0x40;
			}
			event = event(4);
			event.writeByteArray(tlvData("5A", "57", "5F24", "5F20", "9F79"));
			break;
		}
		case 4: { // cardholder verification by the first rule of the CVM list whose condition holds
			byte[] list = card.get("8E");
			int i = 8;
			while (list != null && i + 1 < list.length && !holds(list[i + 1], list)) {
				i += 2;
			}
			boolean found = list != null && i + 1 < list.length;
			int cvm = found ? list[i] & 0x3f : 0x3f;
			tlvs.put("9F34", new byte[] {found ? list[i] : 0x3f, found ? list[i + 1] : 0,
					(byte) (!found ? 1 : cvm == 0x1e ? 0 : 2)});
			tvr[2] |= found ? 0 : 0x80;
			if (cvm == 1 || cvm == 3 || cvm == 4 || cvm == 5) { // offline PIN: plain, or enciphered
				byte[] random = new byte[cvm < 4 ? 0 : 8];
				new SecureRandom().nextBytes(random);
				byte[] key = cvm < 4 ? null : cardCaKey();
				event = event(11);
				event.writeInt(card.containsKey("9F17") ? card.get("9F17")[0] : 3);
				event.writeByteArray(random);
				event.writeByteArray(key == null ? new byte[0] : key);
				break;
			}
		}
		// fall through: no offline PIN
		case 11:
			event = event(5);
			event.writeByteArray(tlvData("9F34"));
			break;
		case 5: { // first GENERATE AC, after the floor limit (9F1B) check
			if (number(tlvs.get("9F02"), true) > number(tlvs.get("9F1B"), false)) {
				tvr[3] |= 0x80;
			}
			int asked = meets("9F0E") ? 0 : meets("9F0F") ? 0x80 : 0x40;
			int own = card.containsKey("9F27") ? card.get("9F27")[0] & 0xc0 : 0x80;
			int cid = rank(asked) < rank(own) ? asked : own;
			tlvs.put("95", tvr);
			tlvs.put("9F27", new byte[] {(byte) cid});
			if (cid != 0x80) {
				endProcess(packageName, cid == 0x40 ? 0 : EMV_RESULT_REFUSESERVICE);
				return;
			}
			event = event(6);
			event.writeByteArray(tlvData());
			break;
		}
		case 6: // the online request goes out
			event = event(9);
			event.writeInt(EMV_INS_TLVDATA);
			event.writeByteArray(tlvData(ONLINE_TAGS));
			break;
		case 9: // the issuer's answer is obtained: response code, authentication data, scripts
			event = event(10);
			event.writeInt(EMV_INS_TLVDATA);
			event.writeByteArray(BytesUtil.hexString2Bytes("8A917172"));
			break;
		default: // 10: second GENERATE AC, TC when the issuer approved (8A 3030)
			boolean approved = Arrays.equals(tlvs.get("8A"), new byte[] {0x30, 0x30});
			tlvs.put("9F27", new byte[] {(byte) (approved ? 0x40 : 0)});
			endProcess(packageName, approved ? 0 : EMV_RESULT_REFUSESERVICE);
			return;
		}
		post(packageName, event);
	}

	private void signal(String packageName, Parcel in, Parcel reply) {
		int signal = in.readInt();
		// a new transaction starts with the terminal's data alone
		if (signal == EMVKernel.EMV_SIGNAL_ACT || signal == EMVKernel.EMV_SIGNAL_ACT_GPO) {
			tlvs.clear();
			tlvs.putAll(terminal);
		}
		if (signal == EMVKernel.EMV_SIGNAL_ACT) {
			cardType = in.readInt();
			in.createByteArray();
		}
		if (in.dataAvail() > 0) {
			putTlvs(in.createByteArray(), tlvs, null);
		}
		if (signal == EMVKernel.EMV_SIGNAL_ACT || signal == EMVKernel.EMV_SIGNAL_ACT_GPO) {
			tvr = new byte[5];
			Parcel event = event(1);
			event.writeInt(cardType);
			post(packageName, event);
		} else if (signal == EMVKernel.EMV_SIGNAL_NEXT && waiting >= 0 && waiting != 11) {
			next(packageName);
		} else if (signal == EMVKernel.EMV_SIGNAL_STOP && waiting >= 0) {
			endProcess(packageName, EMV_RESULT_STOP);
		} else if (signal == EMVKernel.EMV_SIGNAL_CLEAN) {
			tlvs.clear();
			terminal.clear();
		} else if (signal != EMVKernel.EMV_SIGNAL_STOP) {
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
			terminal.clear();
			waiting = -1;
			reply.writeInt(0);
			break;
		case 5: // manage AID
			reply.writeInt(manage(aids, in.readInt(), in.createByteArray()));
			break;
		case 6: { // CA index list of a RID: fails for an index whose key is not there
			byte[] rid = in.createByteArray();
			byte[] indexes = in.createByteArray();
			int ret = rid == null || rid.length != 5 ? FAIL : 0;
			for (int i = 0; ret == 0 && indexes != null && i < indexes.length; i++) {
				ret = caKey(rid, indexes[i] & 0xff) == null ? EMV_RESULT_NOPUBKEY : 0;
			}
			reply.writeInt(ret);
			break;
		}
		case 7: // set CA key
		case 8: // set SM CA key
			reply.writeInt(manage(caKeys, 1, in.dataAvail() > 0 ? in.createByteArray() : null));
			break;
		case 9: // manage recovery cert
			reply.writeInt(manage(recCerts, in.readInt(), in.createByteArray()));
			break;
		case 103: // manage CA key
		case 104: // manage SM CA key
			reply.writeInt(manage(caKeys, in.readInt(), in.createByteArray()));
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
				terminal.remove(tag);
			} else {
				tlvs.put(tag, value);
				terminal.put(tag, value);
			}
			reply.writeInt(0);
			break;
		}
		case 19: { // set TLV list
			in.readInt();
			byte[] list = in.createByteArray();
			putTlvs(list, tlvs, null);
			putTlvs(list, terminal, null);
			reply.writeInt(0);
			break;
		}
		case 20: // get TLV
			writeValue(reply, tlvs.get(BytesUtil.bytes2HexString(in.createByteArray())));
			break;
		case 22: { // card driver: type, name, 0
			int type = in.readInt();
			byte[] name = in.createByteArray();
			if (name == null || name.length == 0) {
				reply.writeInt(FAIL);
				break;
			}
			cardType = type;
			reply.writeInt(0);
			break;
		}
		case 23: // offline PIN result (0: verified), SW1SW2
			if (waiting != 11) {
				reply.writeInt(FAIL);
				break;
			}
			if (in.readInt() != 0) {
				tvr[2] |= 0x80;
				tlvs.get("9F34")[2] = 1;
			}
			reply.writeInt(0);
			next(packageName);
			break;
		case 24:
			signal(packageName, in, reply);
			break;
		case 26: // debug mode 1-3
			int mode = in.readInt();
			reply.writeInt(mode >= 1 && mode <= 3 ? 0 : FAIL);
			break;
		case 101: { // transfer: hex TLV text for the running process, which goes on in signal mode 24
			String text = new String(in.createByteArray(), StandardCharsets.ISO_8859_1);
			if (waiting < 0 || !text.matches("([0-9A-Fa-f]{2})*")) {
				reply.writeInt(FAIL);
				break;
			}
			putTlvs(BytesUtil.hexString2Bytes(text), tlvs, null);
			reply.writeInt(0);
			Parcel event = Parcel.obtain();
			event.writeInt(12);
			event.writeInt(24);
			post(packageName, event);
			break;
		}
		case 102: // optimization
			reply.writeInt(0);
			reply.writeInt(in.readInt());
			break;
		default:
			reply.writeInt(FAIL);
		}
	}
}
