// Stand-in for the terminal's contact card reader driver: only holds the reader's device name.
package com.landicorp.android.eptapi.card;

public class InsertDriver extends CpuCardDriver<InsertDriver> {
	public InsertDriver(String deviceName) {
		super(deviceName);
	}
}
