/*
 * Wraps a card reply and splits it into the data and the last two status bytes.
 */
package com.cylalix.smartpos.tysmartposapi.ccid.model;

import java.util.Arrays;

/**
 * 响应APDU：数据 + SW1SW2
 */
public class ResponseApdu {
	private final byte[] apdu;

	public ResponseApdu(byte[] apdu) {
		this.apdu = apdu;
	}

	public int getSwValue() {
		if (apdu == null || apdu.length < 2) {
			return -1;
		}
		// For example, a reply ending in 90 00 gives 0x9000; a null reply or one under two bytes
		// gives -1.
		return ((apdu[apdu.length - 2] & 0xff) << 8) | (apdu[apdu.length - 1] & 0xff);
	}

	public boolean isSuccess() {
		return getSwValue() == 0x9000;
	}

	public byte[] getData() {
		if (apdu == null || apdu.length < 2) {
			return null;
		}
		return Arrays.copyOf(apdu, apdu.length - 2);
	}
}
