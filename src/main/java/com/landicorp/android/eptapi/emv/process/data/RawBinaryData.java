package com.landicorp.android.eptapi.emv.process.data;

import com.landicorp.android.eptapi.utils.BinaryData;

/**
 * Base of the EMV data models: keeps the bytes exchanged with the service as they are.
 */
public abstract class RawBinaryData implements BinaryData {
	private byte[] data = new byte[0];

	public byte[] toBinary() {
		return data.clone();
	}

	public void fromBinary(byte[] data) {
		// Copies in both directions, so outside changes never reach the stored bytes; null becomes
		// empty.
		this.data = data == null ? new byte[0] : data.clone();
	}
}
