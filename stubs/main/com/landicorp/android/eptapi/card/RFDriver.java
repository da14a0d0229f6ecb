// Stand-in for the terminal's contactless card reader driver: only holds the reader's device name.
package com.landicorp.android.eptapi.card;

public class RFDriver extends CpuCardDriver<RFDriver> {
	public RFDriver(String deviceName) {
		super(deviceName);
	}
}
