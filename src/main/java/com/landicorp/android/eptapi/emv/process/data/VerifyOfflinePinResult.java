package com.landicorp.android.eptapi.emv.process.data;

import android.os.Parcel;

/**
 * Result of an offline PIN verification, sent back to the kernel.
 */
public class VerifyOfflinePinResult {
	private int result;
	private int sw1Sw2;

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public int getSw1Sw2() {
		return sw1Sw2;
	}

	public void writeToParcel(Parcel dest) {
		// Written as result then sw1Sw2; the reader must take the two ints in this order.
		dest.writeInt(result);
		dest.writeInt(sw1Sw2);
	}
}
