package com.landicorp.android.eptapi.utils;

/**
 * Output holder for a byte array; empty until set.
 */
public class BytesBuffer {
	private byte[] data = new byte[0];

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		// Stores the array itself rather than a copy; null is accepted.
		this.data = data;
	}
}
