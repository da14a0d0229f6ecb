/*
 * Builds command APDU bytes from a header, optional data and an optional expected length.
 * toByteArray sizes the array first, then fills in the header, Lc, data and Le in that order.
 */
package com.cylalix.smartpos.tysmartposapi.ccid.model;

/**
 * 命令APDU：CLA INS P1 P2 [Lc Data] [Le]，数据域不少于256字节时Lc写成 00 Lh Ll
 */
public class CommandApdu {
	private final byte cla, ins, p1, p2;
	private final byte[] data;
	private final int ne;

	public CommandApdu(byte cla, byte ins, byte p1, byte p2) {
		this(cla, ins, p1, p2, null, 0);
	}

	public CommandApdu(byte cla, byte ins, byte p1, byte p2, int ne) {
		this(cla, ins, p1, p2, null, ne);
	}

	public CommandApdu(byte cla, byte ins, byte p1, byte p2, byte[] data) {
		this(cla, ins, p1, p2, data, 0);
	}

	private CommandApdu(byte cla, byte ins, byte p1, byte p2, byte[] data, int ne) {
		this.cla = cla;
		this.ins = ins;
		this.p1 = p1;
		this.p2 = p2;
		this.data = data;
		this.ne = ne;
	}

	public byte[] toByteArray() {
		int lcLen = 0;
		if (data != null && data.length > 0) {
			// For example, 3 data bytes use one Lc byte, while 300 bytes use three: 00 01 2C.
			lcLen = data.length < 256 ? 1 : 3;
		}
		int dataLen = data == null ? 0 : data.length;
		// For example, 3 data bytes with ne 0 give 4+1+3+0 = 8 bytes. Null or empty data leaves
		// out Lc entirely.
		byte[] apdu = new byte[4 + lcLen + dataLen + (ne > 0 ? 1 : 0)];
		apdu[0] = cla;
		apdu[1] = ins;
		apdu[2] = p1;
		apdu[3] = p2;
		int pos = 4;
		if (lcLen == 1) {
			apdu[pos++] = (byte) dataLen;
		} else if (lcLen == 3) {
			apdu[pos++] = 0;
			apdu[pos++] = (byte) (dataLen >> 8);
			apdu[pos++] = (byte) dataLen;
		}
		if (dataLen > 0) {
			System.arraycopy(data, 0, apdu, pos, dataLen);
			pos += dataLen;
		}
		if (ne > 0) {
			// Le is a single byte, so ne 256 is written as 00.
			apdu[pos] = (byte) ne;
		}
		return apdu;
	}
}
